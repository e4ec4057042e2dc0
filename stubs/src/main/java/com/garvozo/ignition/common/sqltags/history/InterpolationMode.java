// Stand-in for the gateway host: how values between samples are read; the int is stored (sqlth_te.querymode).
package com.garvozo.ignition.common.sqltags.history;

public enum InterpolationMode {
    Analog_Compressed(0),
    Discrete(1),
    Analog(2),
    Auto(3);

    private final int intValue;

    InterpolationMode(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    // Null for null or an unknown code.
    public static InterpolationMode getTypeForValue(Integer value) {
        if (value != null) {
            for (InterpolationMode m : values()) {
                if (m.intValue == value) {
                    return m;
                }
            }
        }
        return null;
    }
}
