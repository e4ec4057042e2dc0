// Stand-in for the gateway host: the tag configuration model a factory can adjust (allowed values of a property).
package com.garvozo.ignition.common.config;

import java.util.Collection;

public interface MutableConfigurationPropertyModel {
    void setAllowedValues(Property<?> property, Collection<?> values);
}
