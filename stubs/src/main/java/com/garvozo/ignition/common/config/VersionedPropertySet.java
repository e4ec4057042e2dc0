// Stand-in for the gateway host: a PropertySet that knows which properties changed in the last configuration.
package com.garvozo.ignition.common.config;

public interface VersionedPropertySet extends PropertySet {
    boolean isModified(Property<?> property);
}
