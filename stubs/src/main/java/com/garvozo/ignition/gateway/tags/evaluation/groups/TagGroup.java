// Stand-in for the gateway host: a tag group, a named execution rate whose settings are a property set.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

import com.garvozo.ignition.common.config.PropertySet;

public interface TagGroup extends PropertySet {
    String getName();

    // Milliseconds.
    int getRate();
}
