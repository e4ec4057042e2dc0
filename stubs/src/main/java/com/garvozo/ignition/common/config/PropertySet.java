// Stand-in for the gateway host: a typed set of property values (iterates over the values that are set).
package com.garvozo.ignition.common.config;

public interface PropertySet extends Iterable<PropertyValue> {
    /** The value, or null when unset. */
    <T> T get(Property<T> property);

    /** Setting null unsets the property. */
    <T> void set(Property<T> property, T value);

    boolean contains(Property<?> property);

    /** Number of properties that are set. */
    int getCount();

    /** The value, or the property's default when unset. */
    default <T> T getOrDefault(Property<T> property) {
        T v = get(property);
        return v != null ? v : property.getDefaultValue();
    }

    /** The value, or fallback when unset. */
    default <T> T getNonNull(Property<T> property, T fallback) {
        T v = get(property);
        return v != null ? v : fallback;
    }
}
