// Stand-in for the gateway host: a composite map key, equal by its elements in order.
package com.garvozo.ignition.common.util;

import java.util.Arrays;

public class Multikey {
    private final Object[] keys;

    public Multikey(Object... keys) {
        this.keys = keys == null ? new Object[0] : keys.clone();
    }

    public Object[] getKeys() {
        return keys;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Multikey && Arrays.equals(keys, ((Multikey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return Arrays.toString(keys);
    }
}
