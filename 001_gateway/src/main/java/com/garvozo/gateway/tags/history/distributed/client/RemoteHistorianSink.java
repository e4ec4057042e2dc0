package com.garvozo.gateway.tags.history.distributed.client;

import com.garvozo.gateway.tags.history.distributed.StorageResult;
import com.garvozo.gateway.tags.history.distributed.common.TagHistoryStorageService;
import com.garvozo.gateway.tags.history.distributed.server.TagHistoryStorageIntent;
import com.garvozo.gateway.tags.history.util.SampleSetProto.AnnotationPB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.DataTypePB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.SampleSetPB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.TagPB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.TagValuesPB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.TimestampSourcePB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.ValueModePB;
import com.garvozo.gateway.tags.history.util.SampleSetProto.ValuePB;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.gateway.gan.GanNodeDetailsService;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.BasicDataStoreStatus;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.history.sf.sinks.AbstractSink;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 *  A Metro-compatible implementation of a data sink that will forward all stored data onto a
 *  remote historian.
 */
@SuppressWarnings( "deprecation" )
public class RemoteHistorianSink extends AbstractSink {

    private static final String NO_EDGE_PLUGIN = "Neither the Enterprise plugin nor the Sync plugin is available on this " +
        "Edge gateway. Tag history cannot be synced to a remote gateway.";
    /**
     * Lowest remote platform version that accepts annotation storage.
     */
    private static final Version ANNOTATION_VERSION = Version.parse("8.1.4");

    private GatewayContext context;
    private Service<TagHistoryStorageService> service;
    private ServerInterface server;
    private ServerId serverId;
    private String provider;
    private Version remoteVersion;


    private StatMetric storageMetric = new StatMetric();
    private BasicDataStoreStatus status = new BasicDataStoreStatus();
    /**
     * Point count per send; 0 means all scan sets of one call go in a single message.
     */
    private int maxGroupSize = 0;
    private boolean useDiagnosticId = true;

    public RemoteHistorianSink(GatewayContext context, ServerId remoteServer, String remoteHistoryProvider, String pipelineName, int maxGroupSize) {
        super(pipelineName);
        this.context = context;
        this.serverId = remoteServer;
        this.provider = remoteHistoryProvider;
        this.maxGroupSize = maxGroupSize;

        try {
            // Diagnostic messages are only used when the platform provides this class
            Class.forName("com.garvozo.metro.api.DiagnosticIdentifier");
        } catch (ClassNotFoundException e) {
            // Without the class, executeSend falls back to the plain call form.
            useDiagnosticId = false;
        }
    }

    @Override
    public List<DataSinkInformation> getInfo() {
        DefaultDataSinkInfo info = new DefaultDataSinkInfo();
        info.setDescriptionKey("TagHistorian.RemoteSink.Name");
        info.setIsAvailable(isAccepting());
        info.setIsStore(false);
        info.setStatus(status);

        // Reported as Unknown before startup has looked up the service.
        ServiceState state = service == null ? ServiceState.Unknown : service.getState();
        if (state != ServiceState.Available) {
            info.addMessage(new LocalizedString("TagHistorian.RemoteSink.ServiceUnavailable", serverId.toDescriptiveString(), state));
        }

        info.setStorageMetric(storageMetric);

        return List.of(info);
    }

    public boolean acceptsData(HistoryFlavor flavor) {
        return HistoryFlavor.SQLTAG.isCompatible(flavor) || AnnotationHistoricalData.FLAVOR.isCompatible(flavor);
    }

    public boolean isLicensedFor(HistoryFlavor flavor) {
        // there isn't really a license level we can make this depend on, so just check the flavor
        return acceptsData(flavor);
    }

    public boolean isAccepting() {
        // service is null until startup, so the sink does not accept data before then.
        return super.isAccepting() && (service != null && service.getState() == ServiceState.Available);
    }

    public void updateStatMetrics(Map<String, NamedValue<StatMetric>> statMetrics) {
        statMetrics.put("storageMetrics", NamedValue.of("Status.SQLTags.History.ProviderInfo.StorageMetric", storageMetric));
    }

    public void startup() {
        // startup is idempotent for the connection: a second call only logs, but super.startup()
        // still runs each time.
        if (server == null) {

            server = context.getGatewayAreaNetworkManager().getServer(serverId);
            service = context.getGatewayAreaNetworkManager().getServiceManager().getService(serverId, TagHistoryStorageService.class);
            // Refreshes remoteVersion on every state change. It is null whenever the service is
            // not Available.
            service.addStateChangeListener(state -> {
               getLogger().infof("Remote sink service state changed to '%s'", state);
               if (state == ServiceState.Available) {
                   GanNodeDetailsService ganNodeDetailsService = context.getGatewayAreaNetworkManager().getServiceManager()
                       .getService(serverId, GanNodeDetailsService.class).get();
                   remoteVersion = Version.parse(ganNodeDetailsService.getPlatformVersion());
               } else {
                   remoteVersion = null;
               }
            });

            getLogger().debugf("Initialized remote sink '%s', service state: %s", getPipelineName(), service.getState());

        } else {
            getLogger().debugf("Initialize of sink '%s' ignored, already initialized.", getPipelineName());
        }

        super.startup();
    }

    /**
     * Fails if the service is not Available, or if the remote refuses the configured provider.
     */
    protected void initialize() throws Exception {
        ServiceState s = service.getState();

        if (s != ServiceState.Available) {
            throw new Exception(String.format("The history storage service is currently unavailable. Current state: %s", s));
        }

        if (!service.get().canAcceptData(provider)) {
            throw new Exception(String.format("The remote service has reported that it will not accept storage requests to '%s'", provider));
        }
    }

    @Override
    public void storeData(HistoricalData data) throws Exception {
        // This check runs before the null check, so on Edge without either plugin even null data
        // throws.
        if (PlatformEdition.isEdge() && !EdgePlugin.ENTERPRISE.isAvailable(context) && !EdgePlugin.SYNC.isAvailable(context)) {
            throw new Exception(NO_EDGE_PLUGIN);
        }
        if (data == null) {
            getLogger().debug(("Received null historical data to store"));
            return;
        }

        List<HistoricalData> dataList;
        // A transaction is unwrapped into its parts. Any other data is handled as a one-element
        // list.
        if (DataTransaction.class.isAssignableFrom(data.getClass())) {
            dataList = ((DataTransaction)data).getData();
        } else {
            dataList = Collections.singletonList(data);
        }

        long start = System.currentTimeMillis();

        List<ScanclassHistorySet> sets = new ArrayList<>();
        int cnt = 0;
        for (HistoricalData d : dataList) {
            if (ScanclassHistorySet.class.isAssignableFrom(d.getClass())) {
                ScanclassHistorySet shs = (ScanclassHistorySet)d;
                sets.add(shs);
                cnt += shs.getDataCount();

                getLogger().debugf("Sending %s tag datapoints to '%s/%s'", shs.getDataCount(), server, provider);

                // Flush the accumulated sets once the configured group size is exceeded
                if (maxGroupSize > 0 && cnt > maxGroupSize) {
                    sendScanclassHistorySet(sets);
                    sets.clear();
                    cnt = 0;
                }
                continue;
            }

            if (TagRetirementList.class.isAssignableFrom(d.getClass())) {
                getLogger().debugf("Sending %s retired tags to '%s/%s'", d.getDataCount(), server, provider);
                executeSend(toSampleSet((TagRetirementList)d));
                continue;
            }

            if (AnnotationHistoricalData.class.isAssignableFrom(d.getClass())) {
                // Annotations need a remote at 8.1.4 or later. For older remotes they are logged
                // and dropped, not failed. remoteVersion is set by the state listener from
                // startup.
                if (remoteVersion.compareTo(ANNOTATION_VERSION) < 0) {
                    getLogger().warnf("Remote server '%s' doesn't support storing remote annotations. Version: %s < %s", serverId.getServerName(), remoteVersion.toParseableString(), ANNOTATION_VERSION.toParseableString());
                } else {
                    getLogger().debugf("Sending %s annotations to '%s/%s'", d.getDataCount(), server, provider);
                    executeSend(toSampleSet((AnnotationHistoricalData)d));
                }
                continue;
            }

            if (getLogger().isDebugEnabled()) {
                getLogger().debugf("Unsupported data type '%s' received by remote history sink, will be ignored.", d.getClass().getSimpleName());
            }
        }

        if (!sets.isEmpty()) {
            sendScanclassHistorySet(sets);
        }

        // The metric counts every point in the incoming data, including items skipped above.
        storageMetric.update(start, data.getDataCount());
        getLogger().debugf("Forwarded %d historical points across %d sample sets to '%s/%s' in %s'",
            data.getDataCount(), dataList.size(), server, provider, FormatUtil.formatDurationSince(start));
    }

    protected StorageResult executeSend(SampleSetPB sampleSet) throws Exception {
        if (getLogger().isTraceEnabled()) getLogger().tracef("Sending data to remote history sink '%s/%s': %s", serverId, provider, sampleSet);

        // Blocks the caller until the reply handler runs. On an error the sink is marked faulted
        // first, then get() throws with the error as its cause.
        CompletableFuture<StorageResult> cfResult = new CompletableFuture<>();
        BiConsumer<StorageResult, Throwable> resultHandler = (r, t) -> {
            if (t == null) {
                cfResult.complete(r);
            } else {
                // Throwables that are not Exceptions are wrapped with an empty message so
                // setFaulted can accept them.
                setFaulted("Error response received from remote gateway.",
                    t instanceof Exception ? (Exception) t : new Exception("", t) );
                cfResult.completeExceptionally(t);
            }
        };

        // Both paths send the same "_th_storage_" message. Only the envelope differs, depending on
        // whether diagnostic ids are available.
        if (useDiagnosticId) {
            server.call(Message.buildWithDiagnosticMsg("_th_storage_", TagHistoryStorageIntent.class, sampleSet), resultHandler);
        } else {
            server.call("_th_storage_", sampleSet, resultHandler);
        }

        return cfResult.get();
    }

    /**
     * Sends the provided set of scan class sets to a target server if available. If
     * the target server responds that it does not recognize the target items, re-send
     * with full paths so the target server can associate ids for future storage.
     *
     * @param sch a set of sampling sets
     * @throws Exception
     */
    protected void sendScanclassHistorySet(List<ScanclassHistorySet> sch) throws Exception {
        // send using actual tag ids that were previously recorded
        SampleSetPB sampleSet = toSampleSet(sch, true);
        StorageResult res = executeSend(sampleSet);

        // Retry only once. The result of the full-path resend is not checked for SESSION_UNKNOWN
        // again.
        if (res.getResult().equals(StorageResult.Result.SESSION_UNKNOWN)) {
            getLogger().warn("Storage operation returned 'unknown item ids', will retry with full paths. Attempted data: " + sampleSet.toString());

            // resend everything, with full paths
            sampleSet = toSampleSet(sch, false);
            res = executeSend(sampleSet);
        }

        // If returned as a "session created" result, cache the new tag ids for later use.
        if (res.getResult() == StorageResult.Result.SESSION_CREATED) {
            // Returned ids line up by index with the tags that were sent.
            assert(res.getTagIds() != null && res.getTagIds().length == sampleSet.getTagsCount());

            for(int i=0; i<res.getTagIds().length; i++) {
                // Negative ids are not cached, so those tags are sent by full path next time.
                if (res.getTagIds()[i] >= 0) {
                    tagIdCache.put(keyFor(sampleSet.getTags(i)), res.getTagIds()[i]);
                }
            }

            getLogger().infof("Registered new session ids for tags: %s", Arrays.toString(res.getTagIds()));
        }
    }

    /**
     * Maps keyFor(path, mode, type) to the remote session id. It is filled only from
     * SESSION_CREATED replies, and this class never removes entries.
     */
    private Map<Object, Long> tagIdCache = new HashMap<>();

    protected SampleSetPB toSampleSet(List<ScanclassHistorySet> sets, boolean allowCache) {
        SampleSetPB.Builder builder = null;

        Map<String, TagPB> tags = new HashMap<>();
        Map<String, TagValuesPB.Builder> tagToValues = new HashMap<>();

        for (ScanclassHistorySet set : sets) {
            for (HistoricalTagValue v : set) {
                String path = v.getSource().toStringFull();

                DataTypePB type = typeFor(v.getTypeClass());
                ValueModePB mode = v.getInterpolationMode() == InterpolationMode.Discrete ?
                    ValueModePB.DISCRETE : ValueModePB.ANALOG;
                // Use the value's own timestamp only when its source is Value; otherwise use the
                // scan set's execution time. Each value carries a resolved timestamp, so tags are
                // always declared with TimestampSourcePB.VALUE.
                Date ts = v.getTimestampSource() == TimestampSource.Value ? v.getTimestamp() : set.getExecutionTime();

                // The cache key is path plus mode plus type. If a tag's mode or type changes, its
                // old cached id no longer matches, and the tag is described by full path again.
                Long cachedId = tagIdCache.get(keyFor(path, mode, type));

                // Only the first value seen for a path decides its TagPB. Later values for the
                // same path reuse it, even if their mode or type differs.
                TagPB tag = tags.get(path);
                if (tag == null) {
                    if (allowCache && cachedId != null) {
                        tag = TagPB.newBuilder()
                            .setSessionid(cachedId)
                            .build();
                    } else {
                        tag = TagPB.newBuilder()
                            .setTagPath(path)
                            .setMode(mode)
                            .setType(type)
                            .setTimesrc(TimestampSourcePB.VALUE)
                            .build();
                    }
                }
                tags.put(path, tag);

                tagToValues.computeIfAbsent(path, str -> TagValuesPB.newBuilder())
                    .addValues(valueFromHtv(v, ts, type));
            }

            // System id and provider id come from the first set only. A blank gateway name falls
            // back to the local system name.
            if (builder == null) {
                builder = SampleSetPB.newBuilder()
                    .setSystemId(StringUtils.isBlank(set.getGatewayName()) ? context.getSystemProperties().getSystemName() : set.getGatewayName())
                    .setProviderId(set.getProviderName())
                    .setTargetHistorian(provider);
            }
        }

        // The builder stays null only when no sets were passed, so an empty list yields null
        // rather than an empty sample set.
        if (builder != null) {
            // roll up tags and values into a single map
            Map<Integer, TagValuesPB> values = new HashMap<>();
            int i = 0;
            // Each tag's position in the tag list is also its key in the values map. The two must
            // stay aligned, which is why they are filled in the same loop.
            for (Map.Entry<String, TagPB> e : tags.entrySet()) {
                builder.addTags(i, e.getValue());
                values.put(i, tagToValues.get(e.getKey()).build());
                i++;
            }
            builder.putAllValues(values);
        }

        return builder == null ? null : builder.build();
    }

    protected SampleSetPB toSampleSet(TagRetirementList retireList) {
        SampleSetPB.Builder ssb = SampleSetPB.newBuilder();

        ssb.setSystemId(StringUtils.isBlank(retireList.getGatewayName()) ? context.getSystemProperties().getSystemName() : retireList.getGatewayName())
            .setIsretire(true)
            .setTargetHistorian(provider);

        for (TagPath p : retireList) {
            // Retirement entries carry only the full tag path, with no mode, type or values.
            ssb.addTags(TagPB.newBuilder()
                .setTagPath(p.toStringFull())
                .build());
        }

        return ssb.build();
    }

    protected SampleSetPB toSampleSet(AnnotationHistoricalData annotations) {
        SampleSetPB.Builder ssb = SampleSetPB.newBuilder();

        // Annotations always use the local system name, unlike the other sample sets, which prefer
        // the gateway name.
        ssb.setSystemId(context.getSystemProperties().getSystemName());
        ssb.setTargetHistorian(provider);

        for (Annotation ann : annotations) {
            AnnotationPB.Builder ab = AnnotationPB.newBuilder()
                .setStorageId(ann.getStorageId() == null ? "" : TypeUtilities.toString(ann.getStorageId()))
                .setPath(ann.getPath().toString())
                .setDeleted(ann.isDeleted());
            // Deleted annotations carry only id, path and the deleted flag.
            if (!ann.isDeleted()) {
                // A missing range end is sent as 0. lastUpdated is -1 when the annotation was not
                // updated.
                ab.setType(ann.getType())
                  .setRangeStart(ann.getRangeStart().getTime())
                  .setRangeEnd(ann.getRangeEnd() == null ? 0 : ann.getRangeEnd().getTime())
                  .setLastUpdated(!ann.isUpdated() ? -1 : ann.getLastUpdated().getTime())
                  .setData(ann.getData());
            }
            ssb.addAnnotations(ab.build());
        }

        return ssb.build();
    }

    /**
     * Builds the same key as the path, mode and type form, so ids returned for sent tags match
     * later lookups.
     */
    protected Object keyFor(TagPB tag) {
        return keyFor(tag.getTagPath(), tag.getMode(), tag.getType());
    }

    protected Object keyFor(String path, ValueModePB mode, DataTypePB type) {
        return new Multikey(path, mode, type);
    }

    /**
     * Only Integer, Float and DateTime have their own wire types. Every other type class is stored
     * as String.
     */
    protected DataTypePB typeFor(DataTypeClass dtc) {
        switch (dtc) {
            case Integer:
                return DataTypePB.Int8;
            case Float:
                return DataTypePB.Float8;
            case DateTime:
                return DataTypePB.DateTime;
            default:
                return DataTypePB.String;
        }
    }

    protected int qualityToInt(DataQuality q) {
        return q.getIntValue();
    }

    protected ValuePB valueFromHtv(HistoricalTagValue v, Date timestamp, DataTypePB dtype) {
        int quality = qualityToInt(v.getQuality());

        ValuePB.Builder b = ValuePB.newBuilder()
            .setTstamp(timestamp.getTime())
            .setQuality(quality);

        // Boolean, Int8 and DateTime share the integer field. For DateTime this is the long
        // produced by TypeUtilities.toLong.
        switch(dtype) {
            case Boolean:
            case Int8:
            case DateTime:
                b.setIval(TypeUtilities.toLong(v.getValue()));
                break;
            case String:
                String sV = TypeUtilities.toString(v.getValue());
                // A null string value leaves sval unset rather than sending a placeholder.
                if (sV != null) b.setSval(sV);
                break;
            case Float8:
                    b.setDval(TypeUtilities.toDouble(v.getValue()));
                break;
        }

        return b.build();
    }

}
