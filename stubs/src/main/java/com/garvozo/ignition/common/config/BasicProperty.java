// Stand-in for the gateway host: a Property with a name, a value type and an optional default.
package com.garvozo.ignition.common.config;

public class BasicProperty<T> implements Property<T> {
    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public BasicProperty(String name, Class<T> type) {
        this(name, type, null);
    }

    public BasicProperty(String name, Class<T> type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public T getDefaultValue() {
        return defaultValue;
    }
}
