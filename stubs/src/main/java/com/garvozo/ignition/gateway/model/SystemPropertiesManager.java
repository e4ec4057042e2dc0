// Stand-in for the gateway host: access to the gateway's system properties (name, edge settings).
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.Property;

public interface SystemPropertiesManager {
    String getSystemName();

    void addSystemPropsListener(SystemPropertiesListener listener);

    Object getEdgePropertyValue(Property<?> property);
}
