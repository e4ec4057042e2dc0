// Stand-in for the gateway host: an int of bit flags.
package com.garvozo.ignition.common.util;

public class Flags {
    private final int value;

    public Flags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    // True when every bit of the mask is set.
    public boolean hasFlag(int mask) {
        return (value & mask) == mask;
    }
}
