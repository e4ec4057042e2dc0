// Stand-in for the gateway host: time units with fixed millisecond lengths (MONTH = 30 days, YEAR = 365 days).
package com.garvozo.ignition.common.util;

public enum TimeUnits {
    MS(1L),
    SEC(1_000L),
    MIN(60_000L),
    HOUR(3_600_000L),
    DAY(86_400_000L),
    WEEK(7 * 86_400_000L),
    MONTH(30 * 86_400_000L),
    YEAR(365 * 86_400_000L);

    private final long milliMultiplier;

    TimeUnits(long milliMultiplier) {
        this.milliMultiplier = milliMultiplier;
    }

    public long getMilliMultiplier() {
        return milliMultiplier;
    }

    // Rounded to the nearest millisecond; a null unit counts as milliseconds.
    public static long toMillis(double amount, TimeUnits units) {
        return Math.round(amount * (units == null ? 1L : units.milliMultiplier));
    }
}
