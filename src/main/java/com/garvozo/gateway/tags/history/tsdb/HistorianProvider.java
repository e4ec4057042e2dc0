/*
 * Adapts a Historian implementation, chosen by class name in the property set, to the gateway's
 * tag history, annotation storage and annotation query interfaces. Callers run initialize first,
 * then startup, which registers a HistorianSink only if a historian was created; shutdown
 * unregisters that sink and then shuts down and clears the historian. Queries go to a
 * HistorianQueryExecutor built over the current historian. Browsing is served from a map of path
 * trees built from the historian's browse list and grouped by lowercased source. Status and
 * annotation support depend on whether the historian field is set.
 */
package com.garvozo.gateway.tags.history.tsdb;

import com.garvozo.gateway.tags.history.query.BrowseResultCacheTree;
import com.garvozo.gateway.tsdb.api.Historian;
import com.garvozo.gateway.tsdb.api.Status;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationQueryProvider;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProviderInformation;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class HistorianProvider implements TagHistoryProvider, AnnotationStorageProvider, AnnotationQueryProvider {

    /**
     * Read only by initialize, where it must hold a fully qualified class name.
     */
    public static final Property<String> IMPLEMENTATION = new BasicProperty<>("implementation", String.class);

    protected GatewayContext context;
    protected Historian historian;
    protected String name;
    protected LoggerEx log;
    /**
     * Set only by startup, and only when a historian exists.
     */
    protected DataSink sink;

    public HistorianProvider(GatewayContext context, String name) {
        this.context = context;
        this.name = name;
        this.log = createLogger();
    }

    /**
     * Uses the runtime class's simple name, so a subclass logs under its own name.
     */
    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder().build(getClass().getSimpleName());
    }

    /**
     * The IMPLEMENTATION property must name a class with a public no-argument constructor that
     * implements Historian. A blank value throws IllegalArgumentException. Lookup, construction,
     * cast and initialization failures propagate to the caller, leaving historian unset.
     */
    public void initialize(PropertySet properties) throws Exception {
        String impl = properties.get(IMPLEMENTATION);
        if (StringUtils.isBlank(impl)) {
            throw new IllegalArgumentException("Implementation not specified for local historian.");
        }
        Class<?> clazz = Class.forName(impl);
        Constructor<?> ctor = clazz.getConstructor();
        Historian h = (Historian) ctor.newInstance();
        h.initialize(properties);
        historian = h;
    }

    /**
     * Called by startup after a successful initialize; subclasses can override it to register a
     * different sink.
     */
    protected DataSink instantiateSink() {
        return new HistorianSink(context, name, historian);
    }

    /**
     * If initialize failed or was never called, nothing is registered and getStatus keeps
     * reporting ERRORED.
     */
    public void startup() {
        if (historian != null) {
            sink = instantiateSink();
            context.getHistoryManager().registerSink(sink);
        }
    }

    /**
     * The sink is unregistered before the historian is shut down and set to null; after this,
     * getStatus returns ERRORED.
     */
    public void shutdown() {
        if (sink != null) {
            context.getHistoryManager().unregisterSink(sink, true);
        }
        if (historian != null) {
            historian.shutdown();
            historian = null;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<Aggregate> getAvailableAggregates() {
        // Comes from the shared registry and does not depend on the historian being available.
        return AggregationFunctionRegistry.get().getAvailableAggregates();
    }

    @Override
    public ProfileStatus getStatus() {
        return historian == null ? ProfileStatus.ERRORED : ProfileStatus.RUNNING;
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> paths, QueryController controller) {
        // Passes whatever historian is current, which is null before initialize succeeds or after
        // shutdown.
        return new HistorianQueryExecutor(historian, paths, controller);
    }

    /**
     * A null value means the cache has not been built yet. The volatile field lets a finished map
     * be published with a single reference write.
     */
    volatile Map<String, BrowseResultCacheTree> cache = null;

    /**
     * Paths that fail to parse are dropped, and paths without a source are grouped under "". For
     * example, "[MyHist]a/b" lands in the "myhist" tree. A null browse result yields an empty
     * cache rather than an error, as does a missing historian. The cache is filled before it
     * replaces the previous one, so a concurrent browse sees either whole.
     */
    protected void buildBrowseCache() {
        List<String> strs = historian == null ? null : historian.browse(Optional.empty());
        List<TagPath> paths = strs == null ? Collections.emptyList()
                : strs.stream().map(TagPathParser::parseSafe).filter(Objects::nonNull).collect(Collectors.toList());
        Map<String, BrowseResultCacheTree> cache = new HashMap<>();
        for (TagPath p : paths) {
            String sys = p.getSource() == null ? "" : p.getSource();
            // Keys are lowercased, so "[MyHist]a" and "[myhist]b" land in the same tree.
            BrowseResultCacheTree provCache = cache.get(sys.toLowerCase());
            if (provCache == null) {
                provCache = new BrowseResultCacheTree();
                cache.put(sys.toLowerCase(), provCache);
            }
            provCache.put(p, p);
        }
        this.cache = cache;
    }

    @Override
    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {

        // update the cache if necessary
        if (root == null || cache == null || "histprov".equals(root.getLastPathComponentId())) {
            buildBrowseCache();
        }

        List<Result> results;

        // Provider listing: each cache key becomes one result under a "drv" component and is
        // marked as having children so it can be expanded.
        if (root == null || "histprov".equals(root.getLastPathComponentId())) { // listing providers

            if (root == null) {
                // A null root is replaced by an empty path so the provider components can be
                // appended to it.
                root = new QualifiedPath();
            }
            results = new ArrayList<>();

            for (String prov : cache.keySet()) {
                QualifiedPath provPath = root.extend("drv", prov);

                if (filter != null && ! filter.checkNameFilters(provPath)) {
                    continue;
                }
                results.add(new BasicResult(provPath, true));
            }

        } else {
            String tagPart = root.getPathComponent("tag");
            // tp is null when the tag component is blank or fails to parse.
            TagPath tp = StringUtils.isBlank(tagPart) ? null : TagPathParser.parseSafe(tagPart);
            // The driver is lowercased to match the cache keys. A value such as "Sys:MyHist"
            // becomes "sys:myhist", and the next step reduces it to "myhist".
            String driver = StringUtils.lowerCase(root.getPathComponent("drv"));

            if ( driver != null && driver.contains(":")) {
                driver = StringUtils.substringAfterLast(driver, ":");
            }

            // Use the cleaned 'driver' as a replacement in the root path.
            root = root.replace("drv", driver);

            BrowseResultCacheTree provCache = cache.get(driver);
            // A driver with no cached tree produces null results rather than an empty list.
            results = provCache == null ? null : provCache.getResults(root, tp);

            if (results != null && filter != null && filter.getNameFilters() != null) {
                // Name filters are applied only to leaves; entries with children are kept so
                // browsing can still descend into them.
                results.removeIf(r -> !r.hasChildren() && !filter.checkNameFilters(r.getPath()));
            }

        }

        return new Results<>(results);
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        //no op
        return new TimelineSet(Collections.emptyList());
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {
        // The call is delegated only when the loaded historian also implements the interface;
        // otherwise an empty list is returned.
        if (historian != null && historian instanceof AnnotationQueryProvider) {
            return ((AnnotationQueryProvider) historian).queryAnnotations(paths, start, end, filter, queryId);
        }

        return Collections.emptyList();
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        if (historian != null && historian instanceof AnnotationStorageProvider) {
            return ((AnnotationStorageProvider) historian).storeAnnotations(annotations);
        }

        // Returns one Bad_Unsupported value per annotation, so the results line up by position
        // with the input list.
        return Collections.nCopies(annotations.size(), QualityCode.Bad_Unsupported.toValue());
    }

    public TagHistoryProviderInformation getStatusInformation() {
        TagHistoryProviderInformation info = new TagHistoryProviderInformation(getName());
        info.setStatus(getStatus());
        // Storage is reported as allowed only when a historian exists and its storage status is
        // Available.
        info.getProperties().put("allowsStorage", NamedValue.of("Status.SQLTags.History.ProviderInfo.AllowsStorage",
                historian != null && historian.getStorageStatus() == Status.Available));
        return info;
    }
}
