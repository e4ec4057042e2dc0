// Stand-in for the gateway host: system properties with a settable gateway name and fixed edge values.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class BasicSystemPropertiesManager implements SystemPropertiesManager {
    private final List<SystemPropertiesListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Property<?>, Object> edgeValues;
    private volatile String systemName;

    public BasicSystemPropertiesManager(String systemName) {
        this(systemName, Collections.emptyMap());
    }

    public BasicSystemPropertiesManager(String systemName, Map<Property<?>, ?> edgeValues) {
        this.systemName = systemName;
        this.edgeValues = new HashMap<>(edgeValues);
    }

    @Override
    public String getSystemName() {
        return systemName;
    }

    /** Renames the gateway; listeners are told only when the name actually changes. */
    public void setSystemName(String name) {
        BasicPropertySet props;
        synchronized (this) {
            if (Objects.equals(systemName, name)) {
                return;
            }
            systemName = name;
            props = new BasicPropertySet();
            props.set(GatewaySystemProperties.SystemName, name);
        }
        for (SystemPropertiesListener l : listeners) {
            l.propertiesChanged(props);
        }
    }

    @Override
    public void addSystemPropsListener(SystemPropertiesListener listener) {
        listeners.add(listener);
    }

    @Override
    public Object getEdgePropertyValue(Property<?> property) {
        return edgeValues.containsKey(property) ? edgeValues.get(property) : property.getDefaultValue();
    }
}
