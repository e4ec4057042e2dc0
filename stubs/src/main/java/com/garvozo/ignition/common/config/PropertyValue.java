// Stand-in for the gateway host: one (property, value) entry of a PropertySet.
package com.garvozo.ignition.common.config;

public final class PropertyValue {
    private final Property<?> property;
    private final Object value;

    public PropertyValue(Property<?> property, Object value) {
        this.property = property;
        this.value = value;
    }

    public Property<?> getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
