// Stand-in for the gateway host: a typed, named configuration key (identity equality).
package com.garvozo.ignition.common.config;

public interface Property<T> {
    String getName();

    T getDefaultValue();
}
