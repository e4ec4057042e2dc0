// Stand-in for the gateway host: PropertySet backed by an insertion-ordered map; equal by contents.
package com.garvozo.ignition.common.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BasicPropertySet implements PropertySet {
    private final Map<Property<?>, Object> values = new LinkedHashMap<>();

    public BasicPropertySet() {
    }

    /** A copy of the values of another set. */
    public BasicPropertySet(PropertySet toCopy) {
        putAll(toCopy);
    }

    final void putAll(PropertySet other) {
        if (other != null) {
            for (PropertyValue pv : other) {
                putValue(pv.getProperty(), pv.getValue());
            }
        }
    }

    final void putValue(Property<?> property, Object value) {
        if (value == null) {
            values.remove(property);
        } else {
            values.put(property, value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Property<T> property) {
        return (T) values.get(property);
    }

    @Override
    public <T> void set(Property<T> property, T value) {
        putValue(property, value);
    }

    @Override
    public boolean contains(Property<?> property) {
        return values.containsKey(property);
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public Iterator<PropertyValue> iterator() {
        List<PropertyValue> list = new ArrayList<>(values.size());
        values.forEach((p, v) -> list.add(new PropertyValue(p, v)));
        return list.iterator();
    }

    /** Equal to any PropertySet holding the same properties with equal values. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PropertySet) || ((PropertySet) o).getCount() != getCount()) {
            return false;
        }
        PropertySet other = (PropertySet) o;
        for (Map.Entry<Property<?>, Object> e : values.entrySet()) {
            if (!other.contains(e.getKey()) || !Objects.deepEquals(e.getValue(), other.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }
}
