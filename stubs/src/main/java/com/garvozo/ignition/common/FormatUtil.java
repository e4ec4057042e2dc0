// Stand-in for the gateway host: formatting of durations and dates for logs.
package com.garvozo.ignition.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatUtil {
    public static String formatDurationSince(long startMillis) {
        return formatDuration(System.currentTimeMillis() - startMillis);
    }

    public static String formatDurationSinceNano(long startNanos) {
        long nanos = System.nanoTime() - startNanos;
        return nanos < 1_000_000L ? String.format("%.3f ms", nanos / 1_000_000d) : formatDuration(nanos / 1_000_000L);
    }

    /** E.g. "850 ms", "12.345 s", "3m 5.000s", "2h 0m 1.000s", "1d 2h 3m 4.000s". */
    public static String formatDuration(long millis) {
        String sign = millis < 0 ? "-" : "";
        long ms = Math.abs(millis);
        if (ms < 1000) {
            return sign + ms + " ms";
        }
        if (ms < 60_000) {
            return String.format("%s%d.%03d s", sign, ms / 1000, ms % 1000);
        }
        long days = ms / 86_400_000L;
        long hours = ms / 3_600_000L % 24;
        long minutes = ms / 60_000L % 60;
        String secs = String.format("%d.%03ds", ms / 1000 % 60, ms % 1000);
        if (days > 0) {
            return String.format("%s%dd %dh %dm %s", sign, days, hours, minutes, secs);
        }
        return hours > 0 ? String.format("%s%dh %dm %s", sign, hours, minutes, secs) : String.format("%s%dm %s", sign, minutes, secs);
    }

    public static String formatDateFull(Date date) {
        return date == null ? "null" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS zzz").format(date);
    }
}
