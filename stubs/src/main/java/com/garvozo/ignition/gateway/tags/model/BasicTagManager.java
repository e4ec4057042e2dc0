// Stand-in for the gateway host: one tag provider holding plain tags by path, running registered actor factories'
// actors on them, with tag groups (a "Default" group at 1 s) and batch operations.
package com.garvozo.ignition.gateway.tags.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.BasicVersionedPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.BasicTagPath;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.BasicBatchContext;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.groups.BasicTagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.groups.BasicTagGroupManager;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

public class BasicTagManager implements GatewayTagManager, TagConfigurationManager, ProviderContext {
    public static final String DEFAULT_GROUP = "Default";

    private static final Logger LOG = Logger.getLogger(BasicTagManager.class);

    private final GatewayContext gatewayContext;
    private final String providerName;
    private final ScheduledThreadPoolExecutor scheduler;
    private final BasicBatchContext batchContext;
    private final BasicTagGroupManager groupManager;
    private final List<TagActorFactory> factories = new CopyOnWriteArrayList<>();
    private final Map<TagPath, BasicTag> tags = new ConcurrentHashMap<>();

    public BasicTagManager(GatewayContext gatewayContext) {
        this(gatewayContext, "default");
    }

    public BasicTagManager(GatewayContext gatewayContext, String providerName) {
        this.gatewayContext = gatewayContext;
        this.providerName = providerName;
        AtomicInteger count = new AtomicInteger();
        scheduler = new ScheduledThreadPoolExecutor(2, r -> {
            Thread t = new Thread(r, "tag-provider-" + providerName + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        scheduler.setRemoveOnCancelPolicy(true);
        batchContext = new BasicBatchContext(this, scheduler);
        groupManager = new BasicTagGroupManager(scheduler);
        groupManager.putGroup(new BasicTagGroup(DEFAULT_GROUP, 1000));
    }

    @Override
    public TagConfigurationManager getConfigManager() {
        return this;
    }

    // Starts the factory, then gives it the chance to put an actor on every existing tag.
    @Override
    public void registerActorFactory(TagActorFactory factory) {
        factory.startup(gatewayContext);
        factories.add(factory);
        for (BasicTag tag : tags.values()) {
            synchronized (tag) {
                attach(tag, factory);
            }
        }
    }

    // Destroys the factory's actors (Normal), runs pending batch operations, then stops the factory.
    @Override
    public void unregisterActorFactory(TagActorFactory factory) {
        if (!factories.remove(factory)) {
            return;
        }
        for (BasicTag tag : tags.values()) {
            synchronized (tag) {
                TagActor actor = tag.actors.remove(factory);
                if (actor != null) {
                    actor.destroy(tag, ShutdownReason.Normal);
                }
            }
        }
        batchContext.flush();
        factory.shutdown();
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext security) {
        List<QualifiedValue> values = new ArrayList<>(paths.size());
        for (TagPath p : paths) {
            BasicTag tag = p == null ? null : tags.get(qualify(p));
            values.add(tag != null ? tag.getValue() : new BasicQualifiedValue(null, QualityCode.Bad_NotFound, new Date()));
        }
        return CompletableFuture.completedFuture(values);
    }

    @Override
    public String getName() {
        return providerName;
    }

    @Override
    public BasicBatchContext getBatchContext() {
        return batchContext;
    }

    @Override
    public BasicTagGroupManager getTagGroupManager() {
        return groupManager;
    }

    @Override
    public GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    public BasicTag getTag(TagPath path) {
        return tags.get(qualify(path));
    }

    // Tags live under this provider: a path without a source is taken as one of this provider's.
    public TagPath qualify(TagPath path) {
        return path.getSource() != null ? path : new BasicTagPath(providerName, Collections.singletonList(path.toStringPartial()));
    }

    // config: the tag's settings (history enabled, provider, sample mode, ...); it is copied.
    public BasicTag addTag(TagPath path, DataType dataType, PropertySet config) {
        path = qualify(path);
        BasicTag tag = new BasicTag(this, path, dataType, effectiveConfig(config, path, dataType));
        synchronized (tag) {
            if (tags.putIfAbsent(path, tag) != null) {
                throw new IllegalArgumentException("Tag already exists: " + path);
            }
            for (TagActorFactory f : factories) {
                attach(tag, f);
            }
        }
        return tag;
    }

    // Passes the value through the tag's actors in turn; the last result becomes the tag's value.
    public QualifiedValue writeValue(TagPath path, QualifiedValue value) {
        BasicTag tag = require(path);
        synchronized (tag) {
            QualifiedValue v = value;
            for (TagActor actor : tag.actors.values()) {
                try {
                    QualifiedValue r = actor.processValue(v);
                    if (r != null) {
                        v = r;
                    }
                } catch (Exception e) {
                    LOG.error("Error in tag actor for " + path, e);
                }
            }
            tag.value = v;
            return v;
        }
    }

    // Destroys the tag's actors with ShutdownReason.Deleted.
    public boolean deleteTag(TagPath path) {
        BasicTag tag = tags.remove(qualify(path));
        if (tag == null) {
            return false;
        }
        synchronized (tag) {
            destroyAll(tag, ShutdownReason.Deleted);
        }
        return true;
    }

    // A rename is a change of the Path property: the actors are reconfigured (and keep running under the new
    // path) or, if they refuse, destroyed as Deleted, since the old path is gone, and replaced.
    public void renameTag(TagPath from, TagPath to) {
        BasicTag tag = require(from);
        TagPath newPath = qualify(to);
        synchronized (tag) {
            BasicTag other = tags.get(newPath);
            if (other != null && other != tag) {
                throw new IllegalArgumentException("Tag already exists: " + newPath);
            }
            tags.remove(tag.path);
            tags.put(newPath, tag);
            tag.path = newPath;
            reconfigure(tag, effectiveConfig(tag.config, newPath, tag.dataType), ShutdownReason.Deleted);
        }
    }

    // Replaces the tag's settings. Actors whose monitored properties changed get attemptConfiguration with the
    // changes marked; those that refuse are destroyed (Normal) and the factories asked again.
    public void updateConfig(TagPath path, PropertySet config) {
        BasicTag tag = require(path);
        synchronized (tag) {
            DataType type = config.get(WellKnownTagProps.DataType);
            if (type != null) {
                tag.dataType = type;
            }
            reconfigure(tag, effectiveConfig(config, tag.path, tag.dataType), ShutdownReason.Normal);
        }
    }

    // Destroys all actors (Normal), runs pending batch operations, and stops the factories and the threads.
    public void shutdown() {
        for (BasicTag tag : tags.values()) {
            synchronized (tag) {
                destroyAll(tag, ShutdownReason.Normal);
            }
        }
        batchContext.flush();
        for (TagActorFactory f : factories) {
            try {
                f.shutdown();
            } catch (Exception e) {
                LOG.error("Error shutting down actor factory", e);
            }
        }
        groupManager.shutdown();
        scheduler.shutdownNow();
    }

    private BasicTag require(TagPath path) {
        BasicTag tag = tags.get(qualify(path));
        if (tag == null) {
            throw new IllegalArgumentException("No such tag: " + path);
        }
        return tag;
    }

    private void attach(BasicTag tag, TagActorFactory factory) {
        if (tag.actors.containsKey(factory) || !factory.isApplicable(tag.config)) {
            return;
        }
        TagActor actor = factory.create(tag, tag.config);
        if (actor != null) {
            actor.initialize(tag, tag.config);
            tag.actors.put(factory, actor);
        }
    }

    private void destroyAll(BasicTag tag, ShutdownReason reason) {
        for (TagActor actor : tag.actors.values()) {
            try {
                actor.destroy(tag, reason);
            } catch (Exception e) {
                LOG.error("Error destroying tag actor for " + tag.getPath(), e);
            }
        }
        tag.actors.clear();
    }

    private void reconfigure(BasicTag tag, PropertySet newConfig, ShutdownReason refusedReason) {
        VersionedPropertySet changed = new BasicVersionedPropertySet(tag.config, newConfig);
        tag.config = newConfig;
        for (TagActorFactory f : factories) {
            TagActor actor = tag.actors.get(f);
            if (actor != null) {
                if (f.getMonitoredProperties().stream().noneMatch(changed::isModified)
                        || actor.attemptConfiguration(tag, changed)) {
                    continue;
                }
                tag.actors.remove(f);
                actor.destroy(tag, refusedReason);
            }
            attach(tag, f);
        }
    }

    private static PropertySet effectiveConfig(PropertySet config, TagPath path, DataType dataType) {
        BasicPropertySet copy = new BasicPropertySet(config);
        copy.set(WellKnownTagProps.DataType, dataType);
        setRaw(copy, WellKnownTagProps.Path, path);
        return copy;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setRaw(PropertySet set, Property<?> property, Object value) {
        set.set((Property) property, value);
    }
}
