// Stand-in for the gateway host: where modules register tag actor factories.
package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;

public interface TagConfigurationManager {
    void registerActorFactory(TagActorFactory factory);

    void unregisterActorFactory(TagActorFactory factory);
}
