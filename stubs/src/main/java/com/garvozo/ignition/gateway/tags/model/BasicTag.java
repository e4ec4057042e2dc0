// Stand-in for the gateway host: a plain tag (path, data type, configuration, current value) and its actors.
package com.garvozo.ignition.gateway.tags.model;

import java.util.LinkedHashMap;
import java.util.Map;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

// Changed only by BasicTagManager, under this tag's lock.
public class BasicTag implements NodeContext {
    private final ProviderContext provider;
    volatile TagPath path;
    volatile DataType dataType;
    volatile PropertySet config;
    volatile QualifiedValue value = QualifiedValue.INITIAL_VALUE;
    final Map<TagActorFactory, TagActor> actors = new LinkedHashMap<>();

    BasicTag(ProviderContext provider, TagPath path, DataType dataType, PropertySet config) {
        this.provider = provider;
        this.path = path;
        this.dataType = dataType;
        this.config = config;
    }

    @Override
    public TagPath getPath() {
        return path;
    }

    @Override
    public ProviderContext getProviderContext() {
        return provider;
    }

    public DataType getDataType() {
        return dataType;
    }

    // The configuration the actors see: the tag's own settings plus its data type and path.
    public PropertySet getConfig() {
        return config;
    }

    public QualifiedValue getValue() {
        return value;
    }

    public synchronized boolean hasActor(TagActorFactory factory) {
        return actors.containsKey(factory);
    }
}
