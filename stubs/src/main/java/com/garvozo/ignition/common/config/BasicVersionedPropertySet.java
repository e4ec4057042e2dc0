// Stand-in for the gateway host: the new configuration of a node, with the properties that differ from the previous one.
package com.garvozo.ignition.common.config;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class BasicVersionedPropertySet extends BasicPropertySet implements VersionedPropertySet {
    private final Set<Property<?>> modified = new HashSet<>();

    /** Holds the values of current; a property is modified when its value differs between previous and current. */
    public BasicVersionedPropertySet(PropertySet previous, PropertySet current) {
        super(current);
        for (PropertyValue pv : this) {
            if (previous == null || !Objects.deepEquals(pv.getValue(), previous.get(pv.getProperty()))) {
                modified.add(pv.getProperty());
            }
        }
        if (previous != null) {
            for (PropertyValue pv : previous) {
                if (!contains(pv.getProperty())) {
                    modified.add(pv.getProperty());
                }
            }
        }
    }

    /** Setting a property also marks it modified. */
    @Override
    public <T> void set(Property<T> property, T value) {
        super.set(property, value);
        modified.add(property);
    }

    @Override
    public boolean isModified(Property<?> property) {
        return modified.contains(property);
    }
}
