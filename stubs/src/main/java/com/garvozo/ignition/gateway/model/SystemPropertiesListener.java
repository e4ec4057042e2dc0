// Stand-in for the gateway host: callback for changes to the gateway's system properties.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.PropertySet;

@FunctionalInterface
public interface SystemPropertiesListener {
    void propertiesChanged(PropertySet properties);
}
