// Stand-in for the gateway host: keys of the edge edition's system properties.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public final class EdgeSystemProperties {
    public static final Property<String> HistorianName = new BasicProperty<>("HistorianName", String.class);

    private EdgeSystemProperties() {
    }
}
