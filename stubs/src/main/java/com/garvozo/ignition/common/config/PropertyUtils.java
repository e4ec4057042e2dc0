// Stand-in for the gateway host: helpers over property sets.
package com.garvozo.ignition.common.config;

import java.util.Collection;

public class PropertyUtils {
    public static boolean anyModified(VersionedPropertySet set, Collection<? extends Property<?>> properties) {
        for (Property<?> p : properties) {
            if (set.isModified(p)) {
                return true;
            }
        }
        return false;
    }
}
