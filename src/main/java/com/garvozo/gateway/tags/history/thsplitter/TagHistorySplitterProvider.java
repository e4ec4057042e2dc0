/*
 * Routes tag history across two named history connections. Each stored record is sent to both
 * connections, and each annotation is written to both, with one shared storage ID. Each query goes
 * to one connection: the first by default, the second when the first is down or the query starts
 * further back than the configured age limit. Paths are rewritten to the target connection's name
 * on the way in, and back to this provider's name on the way out. The constructor builds the data
 * sink, startup registers it with the history manager, and shutdown unregisters it.
 */
package com.garvozo.gateway.tags.history.thsplitter;

import com.garvozo.gateway.tags.history.thsplitter.config.SplitterSettings;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataStoreStatus;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalDataUtil;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.QuarantineManager;
import com.garvozo.ignition.gateway.history.StoreAndForwardEngine;
import com.garvozo.ignition.gateway.history.exceptions.DataOverflowException;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProviderInformation;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * The Tag Historian Provider itself.
 * <p>
 * This implementation does not actually store data, but merely logs it and relays it to other sources.
 */
public class TagHistorySplitterProvider implements TagHistoryProvider, AnnotationStorageProvider {
    private final GatewayContext context;
    private final LoggerEx log;
    private final String connectionA;
    private final String connectionB;
    /**
     * Set by validateConnections. It stays false when either connection is null, because the
     * equality check is skipped in that case.
     */
    private boolean isSameConnection = false;
    private boolean isNullConnection = false;
    private final String name;
    /**
     * Age limit in milliseconds for routing queries to the second connection; null means queries
     * are never routed by age.
     */
    private Long timeLimitMS;

    public TagHistorySplitterProvider(GatewayContext context, String name, SplitterSettings settings) {
        this.context = context;
        this.name = name;
        log = LoggerEx.newBuilder().mdcContext("provider-name", name).build("tags.history.splitter");

        connectionA = settings.getString(SplitterSettings.ConnectionA);
        connectionB = settings.getString(SplitterSettings.ConnectionB);

        // StringUtils.equalsIgnoreCase returns false when either side is null, so a missing
        // connection passes this check and is caught by validateConnections instead.
        if(StringUtils.equalsIgnoreCase(connectionA, name) || StringUtils.equalsIgnoreCase(connectionB, name)) {
            throw new IllegalArgumentException(String.format("Tag History Splitter cannot contain connection with same name as provider [%s]", name));
        }

        validateConnections();

        // The limit is only set when the converted time is zero or positive; a negative result
        // leaves timeLimitMS null and disables age routing.
        if(settings.getBoolean(SplitterSettings.QueryLimitEnabled)) {
            long time = TimeUnits.toMillis(TypeUtilities.toDouble(settings.getInt(SplitterSettings.QueryLimitSize)),settings.getEnum(SplitterSettings.QueryLimitUnits));
            if(time >= 0) {
                timeLimitMS = time;
            }
        }

        // The sink is created here but only handed to the history manager in startup.
        sink = new InternalDataSink();
    }

    /**
     * Logs the misconfiguration but does not throw; getStatus and storeData read the two flags to
     * report an error and to drop every incoming record. The same-connection test uses
     * case-sensitive equals, unlike the provider-name check in the constructor.
     */
    public void validateConnections() {
        isNullConnection = this.connectionA == null || connectionB == null;
        if (isNullConnection) {
            log.error("No connections specified. No data will be stored.");
        } else {
            isSameConnection = connectionA.equals(connectionB);
            if (isSameConnection) {
                log.error("Same provider specified for both connections. No data will be stored.");
            }
        }
    }

    DataSink sink;

    public DataSink getDataSink() {
        return sink;
    }

    /**
     * Registration failures are logged and swallowed, so a failed startup leaves the provider
     * without a registered sink but does not stop the caller.
     */
    public void startup() {
        try {
            context.getHistoryManager().registerSink(getDataSink());
        } catch (Exception e) {
            log.error("Error starting tag history splitter provider.", e);
        }
    }

    public void shutdown() {
        try {
            // The true argument is passed straight to the history manager's unregisterSink.
            context.getHistoryManager().unregisterSink(getDataSink(), true);
        } catch (Exception e) {
            log.error("Error stopping tag history splitter provider.", e);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public TagHistoryProviderInformation getStatusInformation() {
        TagHistoryProviderInformation info = new TagHistoryProviderInformation(this.name);
        info.setStatus(getStatus());
        info.getProperties().put("allowsStorage", NamedValue.of("Status.SQLTags.History.ProviderInfo.AllowsStorage", true));
        return info;
    }

    public boolean isAvailable() {
        // The provider counts as available when at least one connection is running, so
        // SplitterStatus can report available while getStatus reports an error.
        return isAvailable(connectionA) || isAvailable(connectionB);
    }

    protected boolean isAvailable(String name) {
        TagHistoryProvider p = getProvider(name);
        // A connection counts only if the tag history manager knows the name and that provider's
        // status is exactly RUNNING.
        return p != null && p.getStatus() == ProfileStatus.RUNNING;
    }

    protected List<QualifiedPath> adjustQualifiedPathsToConnection(List<QualifiedPath> paths, String connection) {
        if (paths == null || paths.isEmpty()) {
            return Collections.emptyList();
        }
        // Paths that come back null are dropped, so the output list can be shorter than the input.
        return paths.stream().map(path -> adjustQPToConnection(path, connection)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Replaces the tag provider portion of original QualifiedPath with our connectionName.
     */
    protected QualifiedPath adjustQPToConnection(QualifiedPath path, String connection) {
        return path == null ? null : path.replace("histprov", connection);
    }

    protected List<Annotation> adjustAnnotationToConnection(List<Annotation> annotations, String connection) {
        if (annotations == null) {
            return Collections.emptyList();
        }
        // Each annotation is rebuilt from a copy with only its path changed, and the path is
        // cloned before the replace call. An annotation with a null path would fail on
        // ann.getPath().clone().
        return annotations.stream().map(ann -> Annotation.newBuilder().copy(ann).path(adjustQPToConnection(ann.getPath().clone(), connection)).build()).collect(Collectors.toList());
    }

    protected TagHistoryProvider getProvider(String name) {
        return context.getTagHistoryManager().getTagHistoryProvider(name);
    }

    protected TagHistoryProvider selectProvider(Date start) {
        return getProvider(selectConnection(start));
    }

    protected String selectConnection(Date start) {
        boolean aOk = isAvailable(connectionA);
        boolean bOk = isAvailable(connectionB);
        // When exactly one connection is running, that one wins even if the age rule would pick
        // the other. When both or neither are running, the age rule below decides.
        if (aOk != bOk) {
            log.debugf("Will use the %s connection, as the other connection is not currently available.", aOk ? "first" : "second");
            return aOk ? connectionA : connectionB;
        }
        // Example: with a limit of 3,600,000 ms and a start two hours ago, the elapsed 7,200,000
        // exceeds the limit, so the second connection is chosen. A null start, as passed by
        // browse, always picks the first connection here.
        if (timeLimitMS != null && start != null && System.currentTimeMillis() - start.getTime() > timeLimitMS) {
            log.debugf("Will use second connection: %s, %s>%s", timeLimitMS, System.currentTimeMillis() - start.getTime(), timeLimitMS);
            return connectionB;
        } else {
            return connectionA;
        }
    }

    /**
     * Return the status of the provider itself.
     *
     * @return the status of the provider itself.
     */
    @Override
    public ProfileStatus getStatus() {
        // Checked first, because with a null or duplicate connection the availability checks below
        // would not be meaningful.
        if(isNullConnection || isSameConnection) {
            return ProfileStatus.ERRORED;
        }
        boolean aOk = isAvailable(connectionA);
        boolean bOk = isAvailable(connectionB);
        if(aOk && bOk) {
            return ProfileStatus.RUNNING;
        } else if (!aOk && !bOk) {
            return ProfileStatus.ERRORED;
        } else {
            // With exactly one connection down, the status is Errored and its message names the
            // connection that is unavailable.
            if(bOk) {
                return new ProfileStatus(ProfileStatus.State.Errored, connectionError(connectionA));
            } else {
                return new ProfileStatus(ProfileStatus.State.Errored, connectionError(connectionB));
            }
        }

    }

    @NotNull
    private LocalizedString connectionError(String connectionName) {
        return new LocalizedString("SplitterSettings.Errors.ConnectionUnavailable", connectionName);
    }

    ////// TAG HISTORY PROVIDER INTERFACE /////////////////////////////////////////////////////////////////////////////

    @Override
    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        log.debugf("Browsing under root '%s'", root);

        Results<Result> ret = null;
        // Passing null as the start date skips the age rule, so browsing uses the first connection
        // unless only the second is running.
        TagHistoryProvider prov = context.getTagHistoryManager().getTagHistoryProvider(selectConnection(null));
        Results<Result> results = prov == null ? null : prov.browse(adjustQPToConnection(root, prov.getName()), filter);

        if (results != null) {
            List<Result> newResults = new ArrayList<>(results.getResults().size());

            for (Result r : results.getResults()) {
                // Result paths are rewritten to this provider's name, so callers can feed them
                // back into this provider.
                newResults.add(new BasicResult(adjustQPToConnection(r.getPath(), getName()), r.hasChildren()));
            }

            ret = new Results<>(results.getResultQuality());
            ret.setResults(newResults);
            ret.setContinuationPoint(results.getContinuationPoint());
        }

        // Null when no connection provider is found; otherwise the quality and continuation point
        // are carried over from the underlying results.
        return ret;
    }


    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columnDefinitions,
                                            QueryController controller) {

        // The query's start date picks the connection, so one query reads entirely from one
        // connection even if its range crosses the age limit.
        TagHistoryProvider prov = selectProvider(controller.getQueryParameters().getStartDate());
        HistoryQueryExecutor ret = null;

        if (prov != null) {
            log.debugf("Querying from tag provider '%s'", prov.getName());

            List<ColumnQueryDefinition> adjustedCols = new ArrayList<>(columnDefinitions.size());

            for (ColumnQueryDefinition base : columnDefinitions) {
                // Only the path is rewritten; the aggregate and column name are passed through
                // unchanged.
                adjustedCols.add(new ColumnQueryDefinition(adjustQPToConnection(base.getPath(), prov.getName()),
                    base.getAggregate(),
                    base.getColumnName()));
            }

            ret = prov.createQuery(adjustedCols, controller);
        }

        return ret;
    }

    @Override
    public List<Aggregate> getAvailableAggregates() {
        Set<Aggregate> ret = new HashSet<>();

        // Returns only aggregates supported by both connections. If the second connection is
        // missing or reports none, the first connection's set is returned unfiltered; if the first
        // is missing, the result is empty.
        TagHistoryProvider prov = context.getTagHistoryManager().getTagHistoryProvider(connectionA);
        List<Aggregate> provAgg = prov == null ? null : prov.getAvailableAggregates();
        if (provAgg != null && !provAgg.isEmpty()) {
            ret.addAll(provAgg);
        }

        prov = context.getTagHistoryManager().getTagHistoryProvider(connectionB);
        provAgg = prov == null ? null : prov.getAvailableAggregates();
        if (provAgg != null && !provAgg.isEmpty()) {
            ret.retainAll(provAgg);
        }

        return new ArrayList<>(ret);
    }


    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {

        TagHistoryProvider prov = selectProvider(start);
        TimelineSet ret = null;

        if (prov != null) {
            log.debugf("Querying density from tag provider '%s'", prov.getName());
            // Paths are mapped to the chosen provider's name before the density query; a null or
            // empty path list becomes an empty list.
            List<QualifiedPath> adjustedPaths = adjustQualifiedPathsToConnection(paths, prov.getName());

            ret = prov.queryDensity(adjustedPaths, start, end, queryId);
        }

        return ret;

    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {

        TagHistoryProvider prov = selectProvider(start);
        List<Annotation> ret = null;

        if (prov != null) {
            log.debugf("Querying annotations from tag provider '%s'", prov.getName());
            List<QualifiedPath> adjustedPaths = adjustQualifiedPathsToConnection(paths, prov.getName());

            ret = prov.queryAnnotations(adjustedPaths, start, end, filter, queryId);
        }
        // Runs even when no provider was found: a null result becomes an empty list, and otherwise
        // each annotation path is mapped back to this provider's name.
        ret = adjustAnnotationToConnection(ret, getName());

        log.tracef("Returning annotations: %s", ret);
        return ret;
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        log.debugf("Storing %d annotations to [%s, %s]", annotations.size(), connectionA, connectionB);
        List<QualifiedValue> res = null;

        // A storage ID is assigned before either store, so both connections receive the same ID
        // for the same annotation.
        annotations = annotations.stream().map(ann -> {
            if (!ann.hasStorageId()) {
                ann = Annotation.newBuilder().copy(ann).storageId(UUID.randomUUID().toString()).build();
            }
            return ann;
        }).collect(Collectors.toList());

        if (!StringUtils.isBlank(connectionA)) {
            res = storeAnnotations(annotations, connectionA);
        }

        if (!StringUtils.isBlank(connectionB)) {
            List<QualifiedValue> resB = storeAnnotations(annotations, connectionB);
            // The first connection's result is returned unless it is null or that connection is
            // not currently running, in which case the second connection's result is used.
            if (res == null || !isAvailable(connectionA)) {
                res = resB;
            }
        }

        // When both connection names are blank, one Uncertain value with a null payload is
        // returned per annotation, keeping the result the same length as the input.
        return res == null ? Collections.nCopies(annotations.size(), new BasicQualifiedValue(null, QualityCode.Uncertain)) : res;

    }

    private List<QualifiedValue> storeAnnotations(List<Annotation> annotations, String provider) {
        // The annotations are rewritten to the target connection before storing, while the trace
        // log prints the list as it was passed in.
        List<Annotation> newAnnotations = adjustAnnotationToConnection(annotations, provider);
        log.tracef("Storing annotations to '%s': %s", provider, annotations);
        // Stores through the tag history manager rather than a looked-up provider, so no
        // availability check is made here.
        return context.getTagHistoryManager().storeAnnotations(newAnnotations);
    }

    /**
     * Store-and-forward engine registered with the history manager. It only relays each record to
     * the two connections, which is why quarantine is null and the status reports it is not a data
     * store.
     */
    protected class InternalDataSink implements StoreAndForwardEngine {

        @Override
        public boolean acceptsData(HistoryFlavor flavor) {
            // Accepts tag history and annotation records; both kinds go through storeData below.
            return flavor.isCompatible(HistoryFlavor.SQLTAG) || flavor.isCompatible(AnnotationHistoricalData.FLAVOR);
        }

        @Override
        public void storeData(HistoricalData data) throws Exception {
            // A misconfigured splitter accepts the data and silently drops it, since isAccepting
            // still returns true.
            if(isNullConnection || isSameConnection) {
                return;
            }

            // The second connection receives the result of HistoricalDataUtil.copy rather than the
            // object given to the first, and the copy is taken before the first store runs.
            HistoricalData copiedData = HistoricalDataUtil.copy(data);

            storeTagHistoryData(connectionA, data);
            storeTagHistoryData(connectionB, copiedData);
        }

        private void storeTagHistoryData(String connection, HistoricalData data) throws Exception {
            try {
                // Only DataOverflowException is caught. Any other exception leaves storeData, and
                // if it comes from the first connection, the second store is not attempted.
                context.getHistoryManager().storeHistory(connection, data);
            } catch (DataOverflowException e) {
                // The log is rate-limited through LogUtil.logOncePerMinute, which is passed WARN
                // and TRACE levels, so a repeatedly full connection does not flood the log while
                // storing to the other continues.
                LogUtil.logOncePerMinute(log, Level.WARN, Level.TRACE, "Failure encountered when storing tag history data to splitter's connection '%s'.".formatted(connection), e);
            }
        }

        @Override
        public List<DataSinkInformation<?>> getInfo() {
            return List.of(new SplitterStatus());
        }

        @Override
        public String getPipelineName() {
            // The pipeline is named after the provider.
            return name;
        }

        @Override
        public QuarantineManager getQuarantineManager() {
            return null;
        }

        @Override
        public boolean isAccepting() {
            // Always true, including when storeData will discard the data because of a bad
            // configuration.
            return true;
        }

        @Override
        public void startup() {
            //do nothing, we're not storing data
        }

        @Override
        public void shutdown() {
            //do nothing, we're not storing data
        }

        @Override
        public boolean isLicensedFor(HistoryFlavor flavor) {
            // Claims a licence for every flavor; acceptsData is what limits the flavors actually
            // stored.
            return true;
        }

        protected class SplitterStatus implements DataSinkInformation<StoreAndForwardEngine> {

            public DataStoreStatus getDataStoreStatus() {
                return null;
            }

            public String getDescriptionKey() {
                return "SplitterSettings.ProviderType.Name";
            }

            public boolean isAvailable() {
                return TagHistorySplitterProvider.this.isAvailable();
            }

            public boolean isDataStore() {
                return false;
            }

            /**
             * Builds zero, one or two messages, one for each connection that is not running.
             */
            public List<LocalizedString> getMessages() {
                ArrayList<LocalizedString> ret = new ArrayList<>();

                if (!TagHistorySplitterProvider.this.isAvailable(connectionA)) {
                    ret.add(connectionError(connectionA));
                }

                if (!TagHistorySplitterProvider.this.isAvailable(connectionB)) {
                    ret.add(connectionError(connectionB));
                }

                return ret;
            }

            public StatMetric getStorageMetric() {
                return null;
            }
        }
    }
}
