/*
 * Exposes a gateway datasource as a tag history provider. startup builds a datasource sink and
 * registers it with the history manager; the sink then serves browsing, annotation storage and
 * storage metrics. Queries split the requested tag paths into groups by system and provider, and
 * run one datasource-backed executor or interface per group. ProviderId is the grouping key,
 * derived from a path's drv, sys and prov components, and it compares without regard to case. The
 * sink is null until startup runs, and shutdown unregisters it; every query that createQuery
 * builds reports its timing into the shared queryMetric.
 */
package com.garvozo.gateway.tags.history.module;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.gateway.tags.history.config.TagHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.processing.GatewayContextConnectionProvider;
import com.garvozo.gateway.tags.history.query.DatasourceAnnotationQuery;
import com.garvozo.gateway.tags.history.query.DatasourceHistoryInterface;
import com.garvozo.gateway.tags.history.query.DatasourceQueryExecutor;
import com.garvozo.gateway.tags.history.storage.TagHistoryDatasourceSink;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProviderInformation;
import com.garvozo.ignition.gateway.sqltags.history.query.AggregateHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag history provider backed by Ignition gateway datasource.
 */
public class TagHistoryProvider implements com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider, AnnotationStorageProvider {

    /**
     * Returned by getStatus when no datasource has this provider's name or its extended status is
     * anything other than VALID.
     */
    private static final ProfileStatus DATASOURCE_UNAVAILABLE = new ProfileStatus(ProfileStatus.State.Errored,
            new LocalizedString("TagHistorian.Status.DatasourceUnavailable"));
    /**
     * Returned by getStatus once the datasource is usable but TagHistoryLicense reports the
     * license inactive.
     */
    private static final ProfileStatus DEMO_EXPIRED_RO = new ProfileStatus(ProfileStatus.State.Errored,
        new LocalizedString("TagHistorian.Status.ReadOnlyDemoExpired"));

    /**
     * Captured once from the profile; used as the datasource name for status lookups, query
     * executors, connection providers and logger identity.
     */
    String name;
    TagHistoryProviderRecord profile;
    TagHistorianSettingsRecord settings;
    GatewayContext context;
    /**
     * Null until startup; browse and queryAnnotations check for that, storeAnnotations
     * dereferences it directly.
     */
    TagHistoryDatasourceSink sink;
    /**
     * Updated with the createQuery start time through the callback handed to the aggregate
     * executor.
     */
    StatMetric queryMetric = new StatMetric();

    public TagHistoryProvider(GatewayContext context,
                              TagHistoryProviderRecord profile,
                              TagHistorianSettingsRecord settings) {

        this.name = profile.getName();
        this.context = context;
        this.profile = profile;
        this.settings = settings;
    }

    public void startup() {
        // The sink gets the same context, profile and settings as the provider; registering it in
        // the pipeline is what routes stored history to it.
        sink = new TagHistoryDatasourceSink(context, profile, settings);
        context.getHistoryManager().registerSinkInPipline(sink);
    }

    public void shutdown() {
        context.getHistoryManager().unregisterSink(sink, false);
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    @Override
    public ProfileStatus getStatus() {
        // The datasource is checked before the license, so a missing or invalid datasource is
        // reported even when the license is also inactive.
        Datasource ds = context.getDatasourceManager().getDatasource(name);
        if (ds == null || ds.getExtendedStatus() != DatasourceStatus.VALID)
            return DATASOURCE_UNAVAILABLE;

        if (!TagHistoryLicense.isActive(context))
            return DEMO_EXPIRED_RO;

        return ProfileStatus.RUNNING;
    }

    public TagHistoryProviderInformation getStatusInformation() {
        TagHistoryProviderInformation info = new TagHistoryProviderInformation(name);
        info.setStatus(getStatus());
        // Reported as false before startup, because no sink exists yet to accept SQLTAG data.
        info.getProperties().put("allowsStorage",
                NamedValue.of("Status.SQLTags.History.ProviderInfo.AllowsStorage", sink != null && sink.acceptsData(HistoryFlavor.SQLTAG)));
        if (sink != null) {
            sink.updateStatMetrics(info.getStatMetrics());
        }
        info.getStatMetrics().put("queryMetrics",
                NamedValue.of("Status.SQLTags.History.ProviderInfo.QueryMetric", queryMetric));
        return info;
    }

    @Override
    public List<Aggregate> getAvailableAggregates() {
        return AggregationFunctionRegistry.get().getAvailableAggregates();
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> cols, QueryController controller) {
        // Taken before grouping, so the metric covers executor construction as well as execution.
        final long startTime = System.currentTimeMillis();
        final List<HistoryQueryExecutor> executors = new ArrayList<>();
        OperationAggregator<ColumnQueryDefinition, ProviderId, HistoryNode> opAgg = new OperationAggregator<>();

        String thisSys = context.getSystemPropertiesManager().getSystemName();

        // Each column is keyed by the ProviderId of its path; columns whose system and provider
        // match case-insensitively share one executor.
        opAgg.put(cols, (value) -> providerIdFrom(value.getPath(), thisSys));

        for (AggregationSet<ColumnQueryDefinition, ProviderId, HistoryNode> set : opAgg) {
            List<ColumnQueryDefinition> provCols = set.getValues();
            final HistoryQueryExecutor hqe = new DatasourceQueryExecutor(
                    context, controller, provCols, name,
                    set.getKey().getSystem(), set.getKey().getProvider());
            executors.add(hqe);

            // The executor's column nodes are copied into this set's results, and opAgg.getResults
            // later hands them to the aggregate executor.
            set.setResults(new ArrayList<>(hqe.getColumnNodes()));
        }

        return AggregateHistoryQueryExecutor.create(
                executors,
                opAgg.getResults(),
                () -> queryMetric.update(startTime));
    }

    /**
     * Performs a tag browse operation.
     */
    @Override
    public Results browse(QualifiedPath root, BrowseFilter filter) {
        // Answers with a Bad-quality Results instead of throwing when startup has not run.
        return sink == null
                ? new Results(QualityCode.Bad.derive("Provider not started."))
                : sink.browse(root, filter);
    }

    protected ProviderId providerIdFrom(final QualifiedPath qp, String thisSysName) {
        ProviderId ret;

        // Legacy drv handling: "SiteA:default" gives system "sitea" and provider "default"; a bare
        // "SiteA" leaves the provider null, and the separate prov component is then used if
        // present. A blank drv falls back to this gateway's system name.
        if (qp.hasPathComponent("drv")) {
            // legacy path: system (and possibly provider) come from the drv component
            String system = qp.getPathComponent("drv");
            ret = ProviderId.parse(system, thisSysName);

            if (ret.getProvider() == null && qp.hasPathComponent("prov")) {
                ret = new ProviderId(ret.getSystem(), qp.getPathComponent("prov"));
            }
        } else {
            // A blank or missing sys component means the local system; prov may stay null, giving
            // a key with no provider.
            ret = new ProviderId(
                    StringUtils.defaultIfBlank(qp.getPathComponent("sys"), thisSysName),
                    qp.getPathComponent("prov"));
        }

        return ret;
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        String defaultSysName = context.getSystemPropertiesManager().getSystemName();

        // The HashMultimap drops duplicate tags within one provider, and lower-casing merges names
        // that differ only in case, so each tag is loaded once.
        Multimap<ProviderId, String> breakup = HashMultimap.create();

        for (QualifiedPath p : paths) {
            breakup.put(
                    providerIdFrom(p, defaultSysName),
                    p.getPathComponent("tag").toLowerCase()
            );
        }

        // Stays null, and is returned as null, when paths is empty; otherwise the first provider's
        // histogram becomes the target that later ones merge into.
        TimelineSet timelines = null;

        for (ProviderId pId : breakup.keySet()) {
            DatasourceHistoryInterface ifc = new DatasourceHistoryInterface(
                    new GatewayContextConnectionProvider(context, name),
                    pId.getSystem(), pId.getProvider(),
                    queryId,
                    LoggerEx.newBuilder().identObject(name).build("tags.history.query.dataloader.DB"));

            // Dates become epoch milliseconds for the datasource histogram query.
            TimelineSet tempTL = ifc.loadDataHistogram(breakup.get(pId), start.getTime(), end.getTime());

            if (timelines == null) {
                timelines = tempTL;
            } else {
                timelines.merge(tempTL);
            }
        }

        return timelines;
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {
        // the sink may not be initialized yet; make sure it is before querying
        List<Annotation> annotations = new LinkedList<>();
        // Missing sink or a failed init yields an empty list rather than an exception; the cause
        // is only logged at debug level.
        if (sink == null) {
            LoggerEx.newBuilder().identObject(name).build("tags.history.annotation.query")
                    .debug("Cannot query annotations: history sink not set");
            return annotations;
        } else {
            try {
                sink.maybeInit();
            } catch (Exception e) {
                LoggerEx.newBuilder().identObject(name).build("tags.history.annotation.query")
                        .debug("Cannot query annotations", e);
                return annotations;
            }
        }


        String defaultSysName = context.getSystemPropertiesManager().getSystemName();
        Multimap<ProviderId, QualifiedPath> breakup = HashMultimap.create();
        for (QualifiedPath p : paths) {
            breakup.put(providerIdFrom(p, defaultSysName), p);
        }

        // Every provider group appends into the same list; order across groups follows
        // HashMultimap key iteration and is not fixed.
        for (ProviderId pId : breakup.keySet()) {
            DatasourceAnnotationQuery q = new DatasourceAnnotationQuery(context, name, pId.getSystem(), pId.getProvider(), queryId);
            q.execute(annotations, breakup.get(pId), start, end, filter);
        }

        return annotations;
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        // When the sink refuses data, one Bad_Failure value is returned per annotation so the
        // result size matches the input; three annotations give three identical failures naming
        // the pipeline.
        if (sink.isAccepting()) {
            return sink.storeAnnotations(annotations);
        } else {
            return Collections.nCopies(
                annotations.size(),
                QualityCode.Bad_Failure.derive(
                    String.format(
                        "Data sink '%s' is not accepting data.",
                        sink.getPipelineName())).toValue());
        }
    }


    /**
     * Identifies a system and provider pair, used as a map key for grouping paths; both parts may
     * be null.
     */
    protected static class ProviderId {
        String system;
        String provider;

        public ProviderId(String sys, String prov) {
            system = sys;
            provider = prov;
        }

        /**
         * With no default system, a driver name lacking a system part yields a null system.
         */
        public static ProviderId parse(String driverName) {
            return parse(driverName, null);
        }

        public static ProviderId parse(String driverName, String defaultSystem) {
            final String systemName;
            final String providerName;

            // Splits on the last colon, so "a:b:c" gives system "a:b" and provider "c"; ":prov"
            // leaves a blank system that falls back to the default, and "sys:" gives a null
            // provider because nothing follows the colon. A blank or null name skips the split
            // entirely.
            int ndx = StringUtils.isBlank(driverName) ? -1 : driverName.lastIndexOf(":");
            if (ndx >= 0) {
                String tmp = driverName.substring(0, ndx);
                systemName = tmp == null ? null : tmp.toLowerCase();

                tmp = driverName.length() > ndx + 1 ? driverName.substring(ndx + 1) : null;
                providerName = tmp == null ? null : tmp.toLowerCase();
            } else {
                // No colon means the whole name is the system; a blank name is replaced by
                // defaultSystem below.
                systemName = (driverName == null ? null : driverName.toLowerCase());
                providerName = null;
            }

            return new ProviderId(StringUtils.isBlank(systemName) ? defaultSystem : systemName, providerName);
        }

        public String getSystem() {
            return system;
        }

        public String getProvider() {
            return provider;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProviderId that = (ProviderId) o;

            // Names are compared ignoring case, and a null part matches only another null.
            if (provider != null ? !provider.equalsIgnoreCase(that.provider) : that.provider != null) return false;
            if (system != null ? !system.equalsIgnoreCase(that.system) : that.system != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Lower-cased, as equals ignores case.
            int result = system != null ? system.toLowerCase().hashCode() : 0;
            result = 31 * result + (provider != null ? provider.toLowerCase().hashCode() : 0);
            return result;
        }
    }
}
