/*
 * Exposes tag history held on another gateway of the gateway network as a local history provider,
 * for browsing, queries, density and annotations. Each call swaps the history provider component
 * of its paths for the remote provider's name on the way out and back to this provider's name on
 * the way in. startup must run first: it finds the remote TagHistoryService, adds a listener that
 * keeps remoteVersion current, and registers a storage sink when settings allow storage. getStatus
 * combines the remote service state, the sink's fault state and the stored lifecycle status.
 * shutdown unregisters the sink and removes the listener.
 */
package com.garvozo.gateway.tags.history.distributed.client;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.gan.GanNodeDetailsService;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProviderInformation;
import com.garvozo.ignition.gateway.sqltags.history.distributed.RemoteTagHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistoryService;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.ErroredQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

public class RemoteHistorianProvider implements TagHistoryProvider, AnnotationStorageProvider {

    /**
     * Lowest remote platform version that can query or store annotations; older remotes get an
     * empty result or Bad_Unsupported.
     */
    private static final Version ANNOTATION_VERSION = Version.parse("8.1.4");
    /**
     * Good status reported after startup when storage is disabled, so only reads are offered.
     */
    private static final ProfileStatus RUNNING_READONLY = new ProfileStatus(ProfileStatus.State.Good, new LocalizedString("words.readonly"));
    /**
     * Fallback faulted status for a faulted sink that gives no fault reason.
     */
    private static final ProfileStatus SINK_FAULTED = new ProfileStatus(ProfileStatus.State.Errored, new LocalizedString("TagHistorian.Status.SinkFaulted"));

    private final LoggerEx logger;
    private final GatewayContext context;
    private final String name;
    private final RemoteHistorianSettings settings;

    /**
     * Lifecycle status set by startup and shutdown; getStatus returns it only when the remote
     * service is available and the sink is not faulted.
     */
    private ProfileStatus status = ProfileStatus.UNKNOWN;
    /**
     * Created and registered only when storage is allowed; stays null otherwise and is cleared by
     * shutdown.
     */
    private RemoteHistorianSink sink;
    private ServerId targetServer;
    private Service<TagHistoryService> tagProviderService;
    /**
     * Times each history query from creation in createQuery until its executor finishes reading.
     */
    private StatMetric queryMetric = new StatMetric();
    private Version remoteVersion; // discovered via the platform version on the GanNodeDetailsService when the target gateway becomes available
    /**
     * Kept so shutdown can detach the same listener instance it added.
     */
    private ServiceStateListener stateListener;

    public RemoteHistorianProvider(GatewayContext context, String name, RemoteHistorianSettings settings) {
        this.context = context;
        this.name = name;
        this.settings = settings;
        this.logger = LoggerEx.newBuilder().identObject(name).build("tags.history.provider");
    }

    /**
     * allowsStorage is true only when a sink exists and accepts SQLTAG data; the sink flags and
     * sink metrics are added only when a sink exists.
     */
    public TagHistoryProviderInformation getStatusInformation() {
        TagHistoryProviderInformation info = new TagHistoryProviderInformation(name);
        info.setStatus(getStatus());
        info.getProperties().put("allowsStorage", NamedValue.of("Status.SQLTags.History.ProviderInfo.AllowsStorage", sink != null && sink.acceptsData(HistoryFlavor.SQLTAG)));
        if (sink != null) {
            info.getProperties().put("sinkAccepting", NamedValue.of("TagHistorian.Status.Props.SinkAccepting", sink.isAccepting()));
            info.getProperties().put("sinkFaulted", NamedValue.of("TagHistorian.Status.Props.Faulted", sink.isFaulted()));
            sink.updateStatMetrics(info.getStatMetrics());
        }
        info.getStatMetrics().put("queryMetrics", NamedValue.of("Status.SQLTags.History.ProviderInfo.QueryMetric", queryMetric));
        return info;
    }

    /**
     * Returns null when startup never found a remote service, for example after invalid settings.
     */
    protected TagHistoryService provider() {
        return tagProviderService == null ? null : tagProviderService.get();
    }

    @Override
    public Results browse(QualifiedPath root, BrowseFilter filter) {
        Results ret = new Results();
        try {
            BrowseResults results = provider().browseHistoricalTags(transformPathToRemote(root), filter);
            ret.setContinuationPoint(results.getContinuationPoint());
            ret.setTotalAvailableResults(results.getTotalAvailableSize());

            Quality q = results.getResultQuality();
            // Any non-good remote quality becomes Bad, keeping the remote quality's name as the
            // derived detail.
            ret.setResultQuality(q.isGood() ? QualityCode.Good : QualityCode.Bad.derive(q.getName()));
            ret.setResults(transformResultsFromRemote(results.getResults()));
        } catch (Exception e) {
            logger.error("Error browsing remote historical tags.", e);
            ret.setResultQuality(QualityCode.Error_Exception.derive(e.getMessage()));
        }
        return ret;
    }

    /**
     * Copies each result into a BasicResult with its path remapped to this provider's name; a null
     * collection gives null and an empty one gives an empty list.
     */
    protected Collection<Result> transformResultsFromRemote(Collection<Result> results) {
        if (results == null)
            return null;
        List<Result> ret = new ArrayList<>(results.size());
        for (Result r : results) {
            BasicResult newR = new BasicResult(r);

            newR.setPath(transformPathFromRemote(r.getPath()));
            ret.add(newR);
        }

        return ret;
    }

    protected QualifiedPath transformPathFromRemote(QualifiedPath path) {
        return transformPath(path, true);
    }

    protected QualifiedPath transformPathToRemote(QualifiedPath path) {
        return transformPath(path, false);
    }

    /**
     * For a local provider named RemoteHist that points at remote provider Primary, an outgoing
     * histprov of RemoteHist becomes Primary, and a returned Primary becomes RemoteHist; a null
     * path stays null.
     */
    protected QualifiedPath transformPath(QualifiedPath path, boolean fromRemote) {
        if (path == null)
            return null;

        return path.replace("histprov", fromRemote ? name : settings.getProvider());
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController queryController) {

        // Without a remote service, an errored executor is returned in place of a remote one.
        if (tagProviderService == null)
            return new ErroredQueryExecutor();

        // Taken before the executor exists, so the recorded time covers the whole remote read and
        // not only its last stage.
        long start = System.currentTimeMillis();

        // Remap all the paths
        List<ColumnQueryDefinition> transformed =
                columns.stream()
                        .map(cqd -> new ColumnQueryDefinition(transformPathToRemote(cqd.getPath()), cqd.getAggregate(), cqd.getColumnName()))
                        .collect(Collectors.toList());


        // Each column is rebuilt with the same aggregate and column name and only its path
        // remapped, so the remote sees its own provider name.
        return new RemoteTagHistoryQueryExecutor(tagProviderService, transformed, queryController, LoggerEx.newBuilder().identObject(name).build("tags.history.query.dataloader.Remote")) {
            @Override
            public void endReading() {
                // The metric is updated after the base class finishes reading, so a failure inside
                // super.endReading skips the update.
                super.endReading();
                queryMetric.update(start);
            }
        };
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ProfileStatus getStatus() {

        // A missing service counts as ServerUnavailable, so a profile whose startup failed reports
        // that state and not its own status.
        ServiceState s = tagProviderService == null ? ServiceState.ServerUnavailable : tagProviderService.getState();
        if (s != ServiceState.Available)
            return new ProfileStatus(ProfileStatus.State.Errored, new LocalizedString("enums.servicestate." + s.name()));

        // Sink faults are checked only once the service is available, so an unavailable remote
        // hides any sink fault.
        if (sink != null && sink.isFaulted()) {
            // When a fault reason exists, its localized message is added as detail to a new status
            // in place of the shared constant.
            if (sink.getFaultReason() != null) {
                return new ProfileStatus(
                        ProfileStatus.State.Errored,
                        new LocalizedString("TagHistorian.Status.SinkFaulted"),
                        sink.getFaultReason().getLocalizedMessage()
                );
            }
            else {
                return SINK_FAULTED;
            }
        }
        return status;
    }

    @Override
    public List<Aggregate> getAvailableAggregates() {
        // The aggregates offered are those the remote reports for its configured provider; none
        // without a remote service.
        return tagProviderService == null ? Collections.emptyList() : provider().getAvailableAggregates(settings.getProvider());
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        // With no remote service the density is empty and nothing is sent.
        if (tagProviderService == null) {
            return new TimelineSet(Collections.emptyList());
        }
        else {
            List < QualifiedPath > transformed =
                paths.stream()
                    .map(this::transformPathToRemote)
                    .collect(Collectors.toList());
            // Paths are remapped before the call, so the returned timeline comes back without any
            // path rewriting here.
            TagHistoryService tagHistoryService = tagProviderService.get();
            return tagHistoryService.queryDensity(transformed, start, end, queryId);
        }
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {

        List<Annotation> annotations = Collections.emptyList();
        // remoteVersion is null until the listener sees the service become Available, so a remote
        // that is not yet connected gives an empty list and no warning.
        if (tagProviderService != null && remoteVersion != null) {
            // For example, a remote reporting 8.1.4 or later is queried, while 8.1.3 falls through
            // to the throttled warning.
            if (remoteVersion.compareTo(ANNOTATION_VERSION) >= 0) {

                List<QualifiedPath> transformed =
                    paths.stream()
                        .map(this::transformPathToRemote)
                        .collect(Collectors.toList());
                long startTime = System.currentTimeMillis();

                // The log shows the local paths as the caller gave them, not the remapped ones.
                logger.debugf("(id=%s) Starting remote history annotation query for [%s->%s]: %s",
                    queryId, start, end, paths);

                TagHistoryService tagHistoryService = tagProviderService.get();
                annotations = tagHistoryService.queryAnnotations(transformed, start, end, filter, queryId);

                logger.debugf("(id=%s) History annotation query completed in %s",
                    queryId, FormatUtil.formatDurationSince(startTime));

                // Transform paths
                for (Annotation ann : annotations) {
                    // Annotations are updated in place so callers see this provider's name in each
                    // path.
                    ann.updatePath(transformPathFromRemote(ann.getPath()));
                }
            }
            else {
                // Logged at most once a minute at WARN, with DEBUG for repeats, because queries
                // may recur often against an old remote.
                LogUtil.logOncePerMinute(
                    logger,
                    Level.WARN,
                    Level.DEBUG,
                    String.format(
                        "Remote server '%s' doesn't support querying remote annotations. Version: %s < %s",
                        targetServer.getServerName(),
                        remoteVersion.toParseableString(),
                        ANNOTATION_VERSION.toParseableString()
                ));
            }
        }

        return annotations;
    }

    public void startup() {
        logger.infof("Starting remote historian profile '%s'", name);
        // Blank server or provider names stop setup before any service, listener or sink is
        // created, so shutdown later finds nothing to remove.
        if (StringUtils.isBlank(settings.getServer()) || StringUtils.isBlank(settings.getProvider())) {
            logger.error("Invalid settings, remote gateway name or provider name not specified.");
            status = ProfileStatus.ERRORED;
        } else {

            targetServer = ServerId.fromString(settings.getServer());
            tagProviderService = context.getGatewayAreaNetworkManager().getServiceManager().getService(targetServer, TagHistoryService.class);
            // Keeps remoteVersion in step with the remote service: it is set from the remote
            // platform version when the service becomes Available and cleared on any other state.
            stateListener = state -> {
                if (state == ServiceState.Available) {

                    // The node details service is looked up on each availability change and read
                    // at once; an exception here escapes the listener and leaves remoteVersion
                    // unchanged.
                    GanNodeDetailsService ganNodeDetailsService =
                        context.getGatewayAreaNetworkManager().getServiceManager()
                            .getService(targetServer, GanNodeDetailsService.class)
                            .get();

                    remoteVersion = Version.parse(ganNodeDetailsService.getPlatformVersion());
                }
                else {
                    remoteVersion = null;
                }
            };
            tagProviderService.addStateChangeListener(stateListener);


            // The sink is what store calls go through; storeAnnotations hands data to it.
            if (settings.isStorageAllowed()) {
                sink = new RemoteHistorianSink(context, targetServer, settings.getProvider(), name, settings.maxGroupingSize());
                context.getHistoryManager().registerSink(sink);
            }
            // Reached only with valid settings; the read-only status marks that no sink was
            // registered.
            status = settings.isStorageAllowed() ? ProfileStatus.RUNNING : RUNNING_READONLY;
        }
    }

    public void shutdown() {


        // Clearing the field after unregistering makes getStatusInformation and getStatus treat
        // the profile as storage-less.
        if (sink != null) {
            context.getHistoryManager().unregisterSink(sink, false);
            sink = null;
        }

        // The service reference itself is kept, so getStatus still reports the remote state after
        // shutdown.
        if (tagProviderService != null) {
            tagProviderService.removeStateChangeListener(stateListener);
        }

        logger.infof("Shutting down remote historian profile '%s'", name);
        // Set last; a later getStatus still shows a remote service state ahead of DISABLED while
        // that service is not available.
        status = ProfileStatus.DISABLED;
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {

        // Holds one value per annotation, in input order, carrying that annotation's storage id;
        // only the quality differs between outcomes.
        List<QualifiedValue> results = new ArrayList<>();

        if (settings.isStorageAllowed()) {
            // A null remoteVersion means the remote service is not Available, so each annotation
            // gets Bad_NotConnected.
            if (remoteVersion != null) {

                    // Remote annotations are STRICTLY fire-n-forget

                    for (Annotation ann : annotations) {
                        // Results are filled before storing is attempted; the sink only accepts
                        // the data, so the remote outcome is not awaited.
                        results.add(BasicQualifiedValue.fromObject(ann.getStorageId()));
                    }

                if (remoteVersion.compareTo(ANNOTATION_VERSION) >= 0) {
                    try {
                        // Relies on the sink that startup registered when storage is allowed.
                        sink.storeData(new AnnotationHistoricalData(annotations));
                    } catch (Exception e) {
                        logger.error("Error storing annotations to remote historian sink.", e);
                        // On failure every annotation gets the same Error_Exception quality, since
                        // the batch was handed to the sink as one unit.
                        QualityCode quality = QualityCode.Error_Exception.derive(e.getMessage());
                        for (QualifiedValue res : results) {
                            ((BasicQualifiedValue) res).setQuality(quality);
                        }
                    }
                }
                else {
                    // Unlike queries, this warning is not throttled and is logged on every store
                    // call to an old remote.
                    logger.warnf("Remote server '%s' doesn't support storing remote annotations. Version: %s < %s",
                        targetServer.getServerName(),
                        remoteVersion.toParseableString(),
                        ANNOTATION_VERSION.toParseableString()

                    );
                    // Every result is marked Bad_Unsupported; nothing is sent to the sink.
                    for (QualifiedValue res : results) {
                        ((BasicQualifiedValue) res).setQuality(QualityCode.Bad_Unsupported);
                    }
                }
            }
            else {
                logger.warnf("Remote server '%s' is not connected. Unable to store annotations.", settings.getServer());
                for (Annotation ann : annotations)
                    results.add(new BasicQualifiedValue(ann.getStorageId(), QualityCode.Bad_NotConnected));
            }
        } else {
            logger.warnf("Storage isn't allowed for remote historical provider '%s'. Unable to store annotations.", name);
            // With storage disabled no sink exists, so each annotation is returned Bad_Unsupported
            // without checking the remote.
            for (Annotation ann : annotations)
                results.add(new BasicQualifiedValue(ann.getStorageId(), QualityCode.Bad_Unsupported));
        }

        return results;
    }
}
