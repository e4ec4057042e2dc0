// Stand-in for the gateway host: the tag history manager (provider types, running providers, queries).
package com.garvozo.ignition.gateway.sqltags;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryParameters;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import simpleorm.dataset.SQuery;

/**
 * Holds the provider types the modules register and, once started, runs one provider per profile
 * record (TagHistoryProviderRecord) of a registered type: created by the type, then started. The
 * providers follow the record listeners (added, updated: restarted, deleted: stopped) and the
 * types (a type added later starts its profiles, a removed type stops them).
 */
public class TagHistoryManager {
    private static final Logger log = Logger.getLogger("gateway.TagHistoryManager");
    private static final int FLAG_READ_BOUNDING_VALUES = 16;

    private final GatewayContext context;
    private final Map<String, TagHistoryProviderType> types = new LinkedHashMap<>();
    private final Map<Long, RunningProvider> providers = new LinkedHashMap<>();
    private final IRecordListener<TagHistoryProviderRecord> profileListener = new ProfileListener();
    private final AtomicLong queryIds = new AtomicLong();
    private boolean started;

    public TagHistoryManager(GatewayContext context) {
        this.context = context;
    }

    /** Starts a provider for every profile of a registered type and begins following the profile records. */
    public synchronized void startup() {
        if (started) {
            return;
        }
        started = true;
        TagHistoryProviderRecord.META.addRecordListener(profileListener);
        for (TagHistoryProviderRecord profile : profiles(null)) {
            start(profile);
        }
    }

    public synchronized void shutdown() {
        if (!started) {
            return;
        }
        started = false;
        TagHistoryProviderRecord.META.removeRecordListener(profileListener);
        for (Long id : new ArrayList<>(providers.keySet())) {
            stop(id);
        }
    }

    public synchronized void addTagHistoryProviderType(TagHistoryProviderType type) throws Exception {
        if (types.containsKey(type.getName())) {
            throw new IllegalArgumentException("A tag history provider type with id '" + type.getName() + "' is already registered.");
        }
        types.put(type.getName(), type);
        if (started) {
            for (TagHistoryProviderRecord profile : profiles(type.getName())) {
                start(profile);
            }
        }
    }

    public synchronized void removeTagHistoryProviderType(TagHistoryProviderType type) throws Exception {
        if (types.remove(type.getName()) == null) {
            return;
        }
        for (Map.Entry<Long, RunningProvider> e : new ArrayList<>(providers.entrySet())) {
            if (e.getValue().typeId.equals(type.getName())) {
                stop(e.getKey());
            }
        }
    }

    /** The registered provider type with this id, or null. */
    public synchronized TagHistoryProviderType getTagHistoryProviderType(String typeId) {
        return typeId == null ? null : types.get(typeId);
    }

    /** The running provider with this name (case-insensitive), or null. */
    public synchronized TagHistoryProvider getTagHistoryProvider(String name) {
        if (name == null) {
            return null;
        }
        for (RunningProvider r : providers.values()) {
            if (name.equalsIgnoreCase(r.provider.getName())) {
                return r.provider;
            }
        }
        return null;
    }

    /** Names of the running providers. */
    public synchronized List<String> getProviderNames() {
        List<String> names = new ArrayList<>();
        for (RunningProvider r : providers.values()) {
            names.add(r.provider.getName());
        }
        return names;
    }

    /**
     * Stores each annotation through the provider named by the "histprov" part of its path. One
     * result per annotation, in input order.
     */
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        List<QualifiedValue> ret = new ArrayList<>(Collections.nCopies(annotations.size(), null));
        Map<String, List<Integer>> byProvider = new LinkedHashMap<>();
        for (int i = 0; i < annotations.size(); i++) {
            QualifiedPath path = annotations.get(i).getPath();
            String name = path == null ? null : path.getPathComponent("histprov");
            byProvider.computeIfAbsent(name, k -> new ArrayList<>()).add(i);
        }
        for (Map.Entry<String, List<Integer>> group : byProvider.entrySet()) {
            TagHistoryProvider provider = getTagHistoryProvider(group.getKey());
            List<Integer> positions = group.getValue();
            if (!(provider instanceof AnnotationStorageProvider)) {
                QualityCode code = provider == null
                        ? QualityCode.Bad_NotFound.derive("No tag history provider named '" + group.getKey() + "'.")
                        : QualityCode.Bad_Unsupported.derive("Provider '" + group.getKey() + "' cannot store annotations.");
                positions.forEach(i -> ret.set(i, code.toValue()));
                continue;
            }
            List<Annotation> subset = new ArrayList<>();
            positions.forEach(i -> subset.add(annotations.get(i)));
            List<QualifiedValue> results;
            try {
                results = ((AnnotationStorageProvider) provider).storeAnnotations(subset);
            } catch (RuntimeException e) {
                log.error("Error storing annotations to provider '" + group.getKey() + "'.", e);
                results = Collections.nCopies(subset.size(), QualityCode.Error_Exception.derive(String.valueOf(e.getMessage())).toValue());
            }
            for (int j = 0; j < positions.size(); j++) {
                QualifiedValue qv = results != null && j < results.size() ? results.get(j) : null;
                ret.set(positions.get(j), qv != null ? qv : QualityCode.Bad_Failure.derive("No result from the provider.").toValue());
            }
        }
        return ret;
    }

    /**
     * Runs a history query as the gateway does: createQuery, initialize, startReading, processData
     * until done, endReading. aggregate null asks for raw values; otherwise returnSize (above 0) is
     * the number of blocks. flags are the query flag bits (8 no interpolation, 16 bounding values,
     * ...). Returns, per path in order, the column's values with quality and timestamp: raw values
     * in [start, end) (all values read, seed and post included, with flag 16), or one value per
     * block level stamped with the block start.
     */
    public List<List<QualifiedValue>> queryValues(String providerName, List<QualifiedPath> paths, Date start, Date end,
                                                  Aggregate aggregate, int returnSize, int flags) throws Exception {
        TagHistoryProvider provider = requireProvider(providerName);
        boolean raw = aggregate == null;
        if (!raw && returnSize <= 0) {
            throw new IllegalArgumentException("An aggregated query needs a return size above 0.");
        }
        QueryController controller = new QueryController(nextQueryId(),
                new QueryParameters(start, end, raw ? -1 : returnSize, new Flags(flags)));
        List<ColumnQueryDefinition> columns = new ArrayList<>();
        for (QualifiedPath p : paths) {
            columns.add(new ColumnQueryDefinition(p, aggregate, p.toString()));
        }

        HistoryQueryExecutor exec = provider.createQuery(columns, controller);
        if (exec == null) {
            exec = new ErroredQueryExecutor();
        }
        try {
            exec.initialize();
            exec.startReading();
            while (exec.hasMore() && exec.processData() >= 0) {
                // each call feeds one point to the columns
            }
        } finally {
            exec.endReading();
        }

        List<? extends HistoryNode> nodes = exec.getColumnNodes();
        List<List<QualifiedValue>> ret = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            HistoryNode node = nodes != null && i < nodes.size() ? nodes.get(i) : null;
            if (node == null) {
                ret.add(List.of(new BasicQualifiedValue(null, QualityCode.Bad, start)));
            } else if (raw) {
                ret.add(readRaw(node, controller, (flags & FLAG_READ_BOUNDING_VALUES) != 0));
            } else {
                ret.add(readBlocks(node, controller));
            }
        }
        return ret;
    }

    private List<QualifiedValue> readRaw(HistoryNode node, QueryController controller, boolean boundingValues) {
        List<QualifiedValue> rows = new ArrayList<>();
        if (node.isErrored()) {
            rows.add(new BasicQualifiedValue(null, node.getQuality(), new Date(controller.getQueryStart())));
            return rows;
        }
        long previous = Long.MIN_VALUE;
        long t;
        while ((t = node.getNextAvailableTime()) != Long.MAX_VALUE && t > previous) {
            int level = 0;
            do {
                Object value = node.getValue(t, level++);
                if (boundingValues || (t >= controller.getQueryStart() && t < controller.getQueryEnd())) {
                    rows.add(new BasicQualifiedValue(value, node.getQuality(), new Date(t)));
                }
            } while (node.hasMore());
            previous = t;
        }
        return rows;
    }

    private List<QualifiedValue> readBlocks(HistoryNode node, QueryController controller) {
        List<QualifiedValue> rows = new ArrayList<>();
        long size = controller.getBlockSize();
        for (int k = 0; k < controller.getBlockCount(); k++) {
            long blockStart = controller.getQueryStart() + k * size;
            long blockId = controller.getBlockId(blockStart);
            int level = 0;
            do {
                Object value = node.getValue(blockId, level++);
                rows.add(new BasicQualifiedValue(value, node.getQuality(), new Date(blockStart)));
            } while (node.hasMore());
        }
        return rows;
    }

    public Results<Result> browse(String providerName, QualifiedPath root, BrowseFilter filter) {
        return requireProvider(providerName).browse(root, filter);
    }

    public TimelineSet queryDensity(String providerName, List<QualifiedPath> paths, Date start, Date end) throws Exception {
        return requireProvider(providerName).queryDensity(paths, start, end, nextQueryId());
    }

    public List<Annotation> queryAnnotations(String providerName, List<QualifiedPath> paths, Date start, Date end,
                                             TypeFilter filter) throws Exception {
        return requireProvider(providerName).queryAnnotations(paths, start, end, filter, nextQueryId());
    }

    private TagHistoryProvider requireProvider(String name) {
        TagHistoryProvider provider = getTagHistoryProvider(name);
        if (provider == null) {
            throw new IllegalArgumentException("No tag history provider named '" + name + "' is running.");
        }
        return provider;
    }

    private String nextQueryId() {
        return "thq-" + queryIds.incrementAndGet();
    }

    private List<TagHistoryProviderRecord> profiles(String typeId) {
        PersistenceInterface persistence = context.getPersistenceInterface();
        if (persistence == null) {
            return Collections.emptyList();
        }
        SQuery<TagHistoryProviderRecord> query = new SQuery<>(TagHistoryProviderRecord.META);
        if (typeId != null) {
            query.eq(TagHistoryProviderRecord.Type, typeId);
        }
        return persistence.query(query);
    }

    /** (Re)starts the provider of a profile; a profile whose type is not registered gets none. */
    private synchronized void start(TagHistoryProviderRecord profile) {
        Long id = profile.getId();
        stop(id);
        String typeId = profile.getString(TagHistoryProviderRecord.Type);
        TagHistoryProviderType type = typeId == null ? null : types.get(typeId);
        if (type == null) {
            return;
        }
        TagHistoryProvider provider = null;
        try {
            provider = type.createHistoryProvider(profile, context);
            provider.startup();
            providers.put(id, new RunningProvider(typeId, provider));
        } catch (Exception e) {
            log.error("Error starting tag history provider '" + profile.getName() + "' of type '" + typeId + "'.", e);
            if (provider != null) {
                try {
                    provider.shutdown();
                } catch (Exception ex) {
                    log.debug("Error shutting down the failed provider '" + profile.getName() + "'.", ex);
                }
            }
        }
    }

    private synchronized void stop(Long profileId) {
        RunningProvider running = providers.remove(profileId);
        if (running != null) {
            try {
                running.provider.shutdown();
            } catch (Exception e) {
                log.error("Error shutting down tag history provider '" + running.provider.getName() + "'.", e);
            }
        }
    }

    private static final class RunningProvider {
        final String typeId;
        final TagHistoryProvider provider;

        RunningProvider(String typeId, TagHistoryProvider provider) {
            this.typeId = typeId;
            this.provider = provider;
        }
    }

    private class ProfileListener implements IRecordListener<TagHistoryProviderRecord> {
        @Override
        public void recordAdded(TagHistoryProviderRecord record) {
            synchronized (TagHistoryManager.this) {
                if (started) {
                    start(record);
                }
            }
        }

        @Override
        public void recordUpdated(TagHistoryProviderRecord record) {
            recordAdded(record);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            synchronized (TagHistoryManager.this) {
                if (started) {
                    stop(key.getAsLong());
                }
            }
        }
    }
}
