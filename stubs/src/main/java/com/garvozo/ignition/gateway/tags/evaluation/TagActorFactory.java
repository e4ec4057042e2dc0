// Stand-in for the gateway host: a factory the tag engine asks for an actor for each applicable tag.
package com.garvozo.ignition.gateway.tags.evaluation;

import java.util.Set;

import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;

public interface TagActorFactory {
    ActorClassification getActorClassification();

    void configureTagModel(MutableConfigurationPropertyModel model);

    void configureTagGroupModel(MutableConfigurationPropertyModel model);

    Set<Property<?>> getMonitoredProperties();

    void startup(GatewayContext context);

    void shutdown();

    boolean isApplicable(PropertySet config);

    void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config);

    TagActor create(NodeContext context, PropertySet config);
}
