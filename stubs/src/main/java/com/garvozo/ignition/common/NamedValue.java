// Stand-in for the gateway host: a value with a name (status properties and metrics).
package com.garvozo.ignition.common;

public class NamedValue<T> {
    private final String name;
    private final T value;

    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public static <T> NamedValue<T> of(String name, T value) {
        return new NamedValue<>(name, value);
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }
}
