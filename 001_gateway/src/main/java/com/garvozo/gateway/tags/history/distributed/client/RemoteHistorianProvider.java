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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Tag history provider that forwards browsing, queries and optional storage to a named history
 * provider on another gateway. Paths use this profile's name locally and the configured remote
 * provider name on the wire.
 */
public class RemoteHistorianProvider implements TagHistoryProvider, AnnotationStorageProvider {
    /**
     * Annotation queries and storage are only sent to remote gateways at or above this version,
     * compared against remoteVersion.
     */
    private static final Version ANNOTATION_VERSION = Version.parse("8.1.4");

    private static final ProfileStatus RUNNING_READONLY =
            new ProfileStatus(ProfileStatus.State.Good, new LocalizedString("words.readonly"));

    private static final ProfileStatus SINK_FAULTED = new ProfileStatus(ProfileStatus.State.Errored,
                                                                        new LocalizedString("TagHistorian.Status.SinkFaulted"));
    private final LoggerEx logger;

    private final GatewayContext context;
    private final String name;
    private final RemoteHistorianSettings settings;

    private ProfileStatus status = ProfileStatus.UNKNOWN;

    private RemoteHistorianSink sink;
    private ServerId targetServer;
    private Service<TagHistoryService> tagProviderService;
    private StatMetric queryMetric = new StatMetric();

    private Version remoteVersion;

    public RemoteHistorianProvider(GatewayContext context, String name, RemoteHistorianSettings settings) {
        this.context = context;
        this.name = name;
        this.settings = settings;
        logger = LoggerEx.newBuilder().identObject(name).build("tags.history.provider");
    }

    public TagHistoryProviderInformation getStatusInformation() {
        TagHistoryProviderInformation info = new TagHistoryProviderInformation(name);
        info.setStatus(getStatus());
        info.getProperties().put("allowsStorage",
                                 NamedValue.of("Status.SQLTags.History.ProviderInfo.AllowsStorage",
                                               sink != null && sink.acceptsData(HistoryFlavor.SQLTAG)));
        if (sink != null) {
            info.getProperties().put("sinkAccepting", NamedValue.of("TagHistorian.Status.Props.SinkAccepting", sink.isAccepting()));
            info.getProperties().put("sinkFaulted", NamedValue.of("TagHistorian.Status.Props.Faulted", sink.isFaulted()));
            sink.updateStatMetrics(info.getStatMetrics());
        }

        info.getStatMetrics().put("queryMetrics", NamedValue.of("Status.SQLTags.History.ProviderInfo.QueryMetric", queryMetric));
        return info;
    }

    /**
     * Returns null until startup has resolved the remote service, including when the settings were
     * invalid.
     */
    protected TagHistoryService provider() {
        return tagProviderService == null ? null : tagProviderService.get();
    }

    @Override
    public Results browse(QualifiedPath root, BrowseFilter filter) {
        Results ret = new Results();

        try {
            // Any failure here, including a missing service, is caught below and reported as an
            // Error_Exception quality with no results.
            BrowseResults results = provider().browseHistoricalTags(transformPathToRemote(root), filter);
            ret.setContinuationPoint(results.getContinuationPoint());
            ret.setTotalAvailableResults(results.getTotalAvailableSize());
            Quality q = results.getResultQuality();
            // The remote Quality is mapped to a QualityCode; a bad quality keeps its name as the
            // diagnostic text.
            ret.setResultQuality(q.isGood() ? QualityCode.Good : QualityCode.Bad.derive(q.getName()));
            ret.setResults(transformResultsFromRemote(results.getResults()));

        } catch (Exception e) {
            logger.error("Error browsing remote historical tags.", e);
            ret.setResultQuality(QualityCode.Error_Exception.derive(e.getMessage()));
        }

        return ret;
    }

    /**
     * Copies each remote result so its path names this profile instead of the remote provider.
     * Null input stays null.
     */
    protected Collection<Result> transformResultsFromRemote(Collection<Result> results) {
        if (results == null) {
            return null;
        }
        List<Result> ret = new ArrayList<Result>(results.size());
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
     * Replaces the histprov part of the path. For example, with profile "Remote1" and remote
     * provider "Main", outgoing paths get Main and returned paths get Remote1 back.
     */
    protected QualifiedPath transformPath(QualifiedPath path, boolean fromRemote) {
        if (path == null) {
            return null;
        }

        return path.replace("histprov", fromRemote ? name : settings.getProvider());
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController queryController) {
        // Without a service, the query fails through an errored executor instead of throwing here.
        if (tagProviderService == null) {
            return new ErroredQueryExecutor();
        }

        // Captured when the query is created, so the metric covers the whole query up to
        // endReading.
        final long start = System.currentTimeMillis();

        List<ColumnQueryDefinition> transformed = columns.stream().map(cqd ->
                new ColumnQueryDefinition(transformPathToRemote(cqd.getPath()), cqd.getAggregate(), cqd.getColumnName())
        ).collect(Collectors.toList());

        return new RemoteTagHistoryQueryExecutor(tagProviderService,
                                                 transformed,
                                                 queryController,
                                                 LoggerEx.newBuilder().identObject(name).build("tags.history.query.dataloader.Remote")) {
            // The metric is updated after the base class finishes reading, so it records total
            // time from creation.
            public void endReading() {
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
        // A missing service counts as ServerUnavailable, so a profile that was never started or
        // has invalid settings reports Errored.
        ServiceState serviceState = tagProviderService == null ? ServiceState.ServerUnavailable : tagProviderService.getState();

        // Order matters here. An unavailable service outranks a faulted sink, and the lifecycle
        // status from startup and shutdown is shown only when both are fine.
        if (serviceState != ServiceState.Available) {
            return new ProfileStatus(ProfileStatus.State.Errored,
                                     new LocalizedString("enums.servicestate." + serviceState.name()));
        } else if (sink != null && sink.isFaulted()) {
            if (sink.getFaultReason() != null) {
                return new ProfileStatus(ProfileStatus.State.Errored,
                                         new LocalizedString("TagHistorian.Status.SinkFaulted"),
                                         sink.getFaultReason().getLocalizedMessage());
            } else {
                return SINK_FAULTED;
            }
        } else {
            return status;
        }
    }

    @Override
    public List<Aggregate> getAvailableAggregates() {
        return provider().getAvailableAggregates(settings.getProvider());
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        // No service yields an empty timeline instead of an error.
        if (tagProviderService == null) {
            return new TimelineSet(Collections.emptyList());

        } else {
            List<QualifiedPath> transformed = paths.stream().map(this::transformPathToRemote).collect(Collectors.toList());
            TagHistoryService tagHistoryService = tagProviderService.get();
            return tagHistoryService.queryDensity(transformed, start, end, queryId);
        }
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) throws Exception {
        List<Annotation> annotations = Collections.emptyList();
        // remoteVersion is null until the service first becomes Available, and again whenever it
        // leaves that state.
        if (tagProviderService == null || remoteVersion == null) {
            // nothing we can do here
        } else if (remoteVersion.compareTo(ANNOTATION_VERSION) >= 0) {
            List<QualifiedPath> transformed = paths.stream().map(this::transformPathToRemote).collect(Collectors.toList());

            long startTime = System.currentTimeMillis();
            logger.debugf("(id=%s) Starting remote history annotation query for [%s->%s]: %s",
                          queryId,
                          start,
                          end,
                          paths);

            TagHistoryService tagHistoryService = tagProviderService.get();
            annotations = tagHistoryService.queryAnnotations(transformed, start, end, filter, queryId);

            logger.debugf("(id=%s) History annotation query completed in %s", queryId, FormatUtil.formatDurationSince(startTime));

            // Returned annotations carry remote provider paths, so they are rewritten to this
            // profile's name.
            for (Annotation ann : annotations) {
                ann.updatePath(transformPathFromRemote(ann.getPath()));
            }
        } else {
            // Throttled because every query would repeat it. The caller gets an empty list.
            LogUtil.logOncePerMinute(logger, Level.WARN, Level.DEBUG,
                                     String.format(
                                             "Remote server '%s' doesn't support querying remote annotations. Version: %s < %s",
                                             targetServer.getServerName(),
                                             remoteVersion.toParseableString(),
                                             ANNOTATION_VERSION.toParseableString()));
        }

        return annotations;
    }

    /**
     * A blank server or provider leaves the profile Errored with no service, so queries return
     * empty or errored results.
     */
    public void startup() {
        logger.infof("Starting remote historian profile '%s'", name);
        if (StringUtils.isBlank(settings.getServer()) || StringUtils.isBlank(settings.getProvider())) {
            logger.error("Invalid settings, remote gateway name or provider name not specified.");
            status = ProfileStatus.ERRORED;
            return;
        }

        targetServer = ServerId.fromString(settings.getServer());

        tagProviderService = context.getGatewayAreaNetworkManager()
                .getServiceManager()
                .getService(targetServer, TagHistoryService.class);

        // The platform version is fetched again on every transition to Available. That keeps the
        // annotation version checks tied to the gateway currently connected.
        tagProviderService.addStateChangeListener((state) -> {
            if (state == ServiceState.Available) {
                Service<GanNodeDetailsService> r = context.getGatewayAreaNetworkManager()
                        .getServiceManager()
                        .getService(targetServer, GanNodeDetailsService.class);
                GanNodeDetailsService ganNodeDetailsService = r.get();
                remoteVersion = Version.parse(ganNodeDetailsService.getPlatformVersion());
            } else {
                remoteVersion = null;
            }
        });

        // A sink exists only when storage is allowed. Otherwise sink stays null and the profile
        // reports read-only.
        if (settings.isStorageAllowed()) {
            sink = new RemoteHistorianSink(context, targetServer, settings.getProvider(), name, settings.maxGroupingSize());
            context.getHistoryManager().registerSink(sink);
        }

        status = settings.isStorageAllowed() ? ProfileStatus.RUNNING : RUNNING_READONLY;
    }

    public void shutdown() {
        if (sink != null) {
            // The sink is unregistered before the reference is dropped, so the history manager no
            // longer holds it.
            context.getHistoryManager().unregisterSink(sink, false);
            sink = null;
        }

        logger.infof("Shutting down remote historian profile '%s'", name);

        status = ProfileStatus.DISABLED;
    }

    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        // Returns one result per annotation, in input order, carrying its storage id. The quality
        // tells the caller whether it was stored.
        List<QualifiedValue> results = new ArrayList<>();

        if (settings.isStorageAllowed()) {
            // A null remoteVersion means the remote service is not currently Available.
            if (remoteVersion != null) {
                for (Annotation ann : annotations) {
                    // Results are built before storing so a failure can mark every one of them
                    // with the exception quality.
                    results.add(BasicQualifiedValue.fromObject(ann.getStorageId()));
                }

                if (remoteVersion.compareTo(ANNOTATION_VERSION) >= 0) {
                    try {
                        // All annotations are sent as one batch, so a single failure marks every
                        // result bad.
                        sink.storeData(new AnnotationHistoricalData(annotations));
                    } catch (Exception e) {
                        logger.error("Error storing annotations to remote historian sink.", e);
                        QualityCode quality = QualityCode.Error_Exception.derive(e.getMessage());
                        for (QualifiedValue res : results) {
                            ((BasicQualifiedValue) res).setQuality(quality);
                        }
                    }
                } else {
                    logger.warnf("Remote server '%s' doesn't support storing remote annotations. Version: %s < %s",
                                 targetServer.getServerName(),
                                 remoteVersion.toParseableString(),
                                 ANNOTATION_VERSION.toParseableString());

                    for (QualifiedValue res : results) {
                        ((BasicQualifiedValue) res).setQuality(QualityCode.Bad_Unsupported);
                    }
                }
            } else {
                logger.warnf("Remote server '%s' is not connected. Unable to store annotations.", targetServer.getServerName());
                for (Annotation ann : annotations) {
                    results.add(new BasicQualifiedValue(ann.getStorageId(), QualityCode.Bad_NotConnected));
                }
            }
        } else {
            logger.warnf("Storage isn't allowed for remote historical provider '%s'. Unable to store annotations.", name);
            for (Annotation ann : annotations) {
                results.add(new BasicQualifiedValue(ann.getStorageId(), QualityCode.Bad_Unsupported));
            }
        }

        return results;
    }
}
