// Stand-in for the gateway host: an actor that every new value of a tag passes through.
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

public interface TagActor {
    ActorClassification actorClassification();

    void initialize(NodeContext context, PropertySet config);

    // False: the host destroys this actor and asks the factory for a new one.
    boolean attemptConfiguration(NodeContext context, VersionedPropertySet config);

    QualifiedValue processValue(QualifiedValue value);

    void destroy(NodeContext context, ShutdownReason reason);

    default void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
    }
}
