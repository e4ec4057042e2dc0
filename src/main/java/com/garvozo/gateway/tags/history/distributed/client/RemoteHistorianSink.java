/*
 * Forwards tag history, tag retirements and annotations from a local history pipeline to a history
 * storage service on a remote gateway. startup looks up the remote server and its storage service
 * and registers a state listener that records the remote platform version while the service is
 * Available. isAccepting and storeData both require that service to be Available. storeData sorts
 * incoming data by kind, converts each kind to a SampleSetPB protobuf message and sends it through
 * executeSend, which blocks until the remote replies. Scan-class messages may identify tags by
 * session ids cached from earlier SESSION_CREATED replies, and are rebuilt with full paths when
 * the remote answers SESSION_UNKNOWN.
 */
package com.garvozo.gateway.tags.history.distributed.client;

import com.garvozo.gateway.tags.history.distributed.StorageResult;
import com.garvozo.gateway.tags.history.distributed.common.TagHistoryStorageService;
import com.garvozo.gateway.tags.history.distributed.server.TagHistoryStorageIntent;
import com.garvozo.gateway.tags.history.util.SampleSetProto;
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
import com.garvozo.ignition.gateway.history.RetryHistoricalData;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.history.sf.sinks.AbstractSink;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.api.services.ServiceStateListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * A history sink that forwards tag history, tag retirements and annotations to a remote gateway.
 */
public class RemoteHistorianSink extends AbstractSink {

    /**
     * Thrown from storeData on an Edge edition that has neither plugin, so the pipeline receives a
     * failure instead of the data being dropped silently.
     */
    private static final String NO_EDGE_PLUGIN = "Neither the Enterprise plugin nor the Sync plugin is available on this Edge gateway. Tag history cannot be synced to a remote gateway.";
    /**
     * Minimum remote platform version that storeData requires before sending annotations; for
     * older remotes the annotation packets are skipped with a warning.
     */
    private static final Version ANNOTATION_VERSION = Version.parse("8.1.4");

    private final GatewayContext context;
    private final ServerId serverId;
    private final String provider;
    /**
     * Updated once per storeData call with the start time and total data count, and exposed
     * through both getInfo and updateStatMetrics.
     */
    private final StatMetric storageMetric = new StatMetric();
    private final BasicDataStoreStatus status = new BasicDataStoreStatus();
    /**
     * Accumulated datapoint count at which storeData flushes a batch of scan-class sets; zero or
     * negative disables splitting, so all sets of a transaction go in one message.
     */
    private final int maxGroupSize;

    /**
     * Set by the state listener when the service becomes Available and reset to null on any other
     * state; storeData reads it for the annotation version check.
     */
    private Version remoteVersion;

    private Service<TagHistoryStorageService> service;
    /**
     * Also acts as the started flag: startup only does its lookups while this is null, and
     * shutdown clears it.
     */
    private ServerInterface server;
    private ServiceStateListener stateListener;

    // false when the metro library doesn't provide diagnostic identifiers
    private boolean useDiagnosticId = true;

    /**
     * Creates a new history sink which pushes tag history data to a remote gateway
     *
     * @param remoteServer         the server to send data to
     * @param remoteHistoryProvider the target history provider id
     * @param pipelineName         the pipeline name this sink belongs to
     */
    public RemoteHistorianSink(@Nonnull final GatewayContext context,
                               @Nonnull final ServerId remoteServer,
                               @Nonnull final String remoteHistoryProvider,
                               @Nonnull final String pipelineName,
                               int maxGroupSize) {
        super(pipelineName);
        this.context = context;
        this.serverId = remoteServer;
        this.provider = remoteHistoryProvider;
        this.maxGroupSize = maxGroupSize;

        // Probes once for the diagnostic identifier class; executeSend uses the result to choose
        // between its two queue.call forms.
        try {
            Class.forName("com.garvozo.metro.api.DiagnosticIdentifier");
        } catch (ClassNotFoundException e) {
            useDiagnosticId = false;  //diagnostic messages aren't supported
        }
    }

    @Override
    public List<DataSinkInformation> getInfo() {
        DefaultDataSinkInfo info = new DefaultDataSinkInfo();
        info.setDescriptionKey("TagHistorian.RemoteSink.Name");
        info.setIsAvailable(isAccepting());
        info.setIsStore(false);
        info.setStatus(status);

        // A null service means startup has not run yet and is reported as Unknown; any state other
        // than Available adds a localized message naming the remote server and that state.
        ServiceState state = service == null ? ServiceState.Unknown : service.getState();
        if (state != ServiceState.Available) {
            info.addMessage(new LocalizedString("TagHistorian.RemoteSink.ServiceUnavailable", serverId.toDescriptiveString(), state));
        }

        info.setStorageMetric(storageMetric);

        return List.of(info);
    }

    @Override
    public boolean acceptsData(HistoryFlavor flavor) {
        // Only SQL tag history and annotation flavors are forwarded; anything else that still
        // reaches storeData is logged at debug level and dropped.
        return HistoryFlavor.SQLTAG.isCompatible(flavor) || AnnotationHistoricalData.FLAVOR.isCompatible(flavor);
    }

    @Override
    public boolean isLicensedFor(HistoryFlavor flavor) {
        // No separate license check per flavor; the Edge plugin check happens in storeData for
        // each call.
        return acceptsData(flavor);
    }

    @Override
    public boolean isAccepting() {
        // Requires both the base-class acceptance and live service availability, so the pipeline
        // stops handing over data while the remote service is down.
        return super.isAccepting() && serviceAvailable();
    }

    private boolean serviceAvailable() {
        return service != null && service.getState() == ServiceState.Available;
    }

    public void updateStatMetrics(Map<String, NamedValue<StatMetric>> statMetrics) {
        statMetrics.put("storageMetrics", NamedValue.of("Status.SQLTags.History.ProviderInfo.StorageMetric", storageMetric));
    }

    /**
     * Looks up the remote server and its history storage service, and tracks
     * the service state to learn the remote platform version.
     */
    @Override
    public void startup() {
        // A repeated startup without an intervening shutdown only logs; super.startup still runs
        // in both branches.
        if (server == null) {
            server = context.getGatewayAreaNetworkManager().getServer(serverId);
            service = context.getGatewayAreaNetworkManager().getServiceManager().getService(serverId, TagHistoryStorageService.class);
            // Runs on each state change; on Available it fetches the node details service of the
            // same remote server and parses its platform version, otherwise it clears the version.
            stateListener = state -> {
                getLogger().infof("Remote sink service state changed to '%s'", state);
                if (state == ServiceState.Available) {
                    GanNodeDetailsService ganNodeDetailsService = context.getGatewayAreaNetworkManager().getServiceManager().getService(serverId, GanNodeDetailsService.class).get();
                    remoteVersion = Version.parse(ganNodeDetailsService.getPlatformVersion());
                } else {
                    remoteVersion = null;
                }
            };

            // subscribe to service state
            service.addStateChangeListener(stateListener);

            getLogger().debugf("Initialized remote sink '%s', service state: %s", getPipelineName(), service.getState());
        } else {
            getLogger().debugf("Initialize of sink '%s' ignored, already initialized.", getPipelineName());
        }

        super.startup();
    }

    @Override
    public void shutdown() {
        // Removes the listener added in startup.
        if (service != null) {
            service.removeStateChangeListener(stateListener);
            // A later startup looks the server up and listens again.
            server = null;
        }
        super.shutdown();
    }

    protected void initialize() throws Exception {
        if (!serviceAvailable()) {
            throw new Exception(String.format("The history storage service is currently unavailable. Current state: %s", service.getState()));
        }

        // Asks the remote service directly whether it will accept storage requests for the target
        // provider id.
        if (!service.get().canAcceptData(provider)) {
            throw new Exception(String.format("The remote service has reported that it will not accept storage requests to '%s'", provider));
        }
    }

    @Override
    public void storeData(HistoricalData data) throws Exception {
        // Checked before service availability, so an unlicensed Edge gateway always fails with
        // this reason.
        if (PlatformEdition.isEdge()
            && !EdgePlugin.ENTERPRISE.isAvailable(context)
            && !EdgePlugin.SYNC.isAvailable(context)) {

            throw new Exception(NO_EDGE_PLUGIN);
        }

        if (!serviceAvailable()) {
            throw new Exception(String.format("The history storage service is currently unavailable. Current state: %s", service.getState()));
        }

        // Null data returns without touching the storage metric; it is only reached once the
        // service is available.
        if (data == null) {
            getLogger().debug("Received null historical data to store");
            return;
        }

        List<HistoricalData> dataList;
        // A transaction is unpacked into its members, and any other data becomes a one-element
        // list, so the loop below handles both the same way.
        if (DataTransaction.class.isAssignableFrom(data.getClass())) {
            dataList = ((DataTransaction) data).getData();
        } else {
            dataList = Collections.singletonList(data);
        }

        long start = System.currentTimeMillis();
        List<ScanclassHistorySet> sets = new ArrayList<>();
        int cnt = 0;

        // Scan-class sets are accumulated and sent in batches, while each retirement list and
        // annotation packet is sent at once as its own message, so these can reach the remote
        // before scan-class sets that precede them in the same transaction.
        for (HistoricalData d : dataList) {
            if (ScanclassHistorySet.class.isAssignableFrom(d.getClass())) {
                ScanclassHistorySet shs = (ScanclassHistorySet) d;
                sets.add(shs);
                cnt += shs.getDataCount();
                getLogger().debugf("Sending %s tag datapoints to '%s/%s'", shs.getDataCount(), server, provider);

                // The flush happens after the set that pushes the count over the limit has been
                // added, so a batch can exceed maxGroupSize by up to one set. Example: limit 100
                // and sets of 60, 60 and 30; after the second set the count is 120, so the first
                // two are sent together and the 30 is sent after the loop.
                if (maxGroupSize > 0 && cnt > maxGroupSize) {
                    sendScanclassHistorySet(sets);
                    sets.clear();
                    cnt = 0;
                }

            } else if (TagRetirementList.class.isAssignableFrom(d.getClass())) {
                getLogger().debugf("Sending %s retired tags to '%s/%s'", d.getDataCount(), server, provider);

                SampleSetPB sampleSet = toSampleSet((TagRetirementList) d);
                executeSend(sampleSet);

            } else if (AnnotationHistoricalData.class.isAssignableFrom(d.getClass())) {

                // Skipped annotation packets are still included in the count recorded in the
                // storage metric, which uses the count of the whole input.
                if (remoteVersion.compareTo(ANNOTATION_VERSION) < 0) {
                    // warn and skip/ignore this packet
                    getLogger().warnf("Remote server '%s' doesn't support storing remote annotations. Version: %s < %s",
                        serverId.getServerName(), remoteVersion.toParseableString(), ANNOTATION_VERSION.toParseableString());
                    continue;
                }

                getLogger().debugf("Sending %s annotations to '%s/%s'", d.getDataCount(), server, provider);

                SampleSetPB sampleSet = toSampleSet((AnnotationHistoricalData)d);
                executeSend(sampleSet);

            } else if (getLogger().isDebugEnabled()) {
                getLogger().debugf("Unsupported data type '%s' received by remote history sink, will be ignored.", d.getClass().getSimpleName());
            }
        }

        // Sends whatever is left after the last flush.
        if (!sets.isEmpty()) {
            sendScanclassHistorySet(sets);
        }

        // Records the count of the original data, including skipped annotations and unsupported
        // items.
        storageMetric.update(start, data.getDataCount());
        getLogger().debugf("Forwarded %d historical points across %d sample sets to '%s/%s' in %s'",
                data.getDataCount(), dataList.size(), server, provider, FormatUtil.formatDurationSince(start));
    }

    protected StorageResult executeSend(SampleSetPB sampleSet) throws Exception {
        if (getLogger().isTraceEnabled()) {
            getLogger().tracef("Sending data to remote history sink '%s/%s': %s", serverId, provider, sampleSet);
        }

        // Turns the callback-style remote call into a blocking result for the caller.
        CompletableFuture<StorageResult> cfResult = new CompletableFuture<>();
        // On error the sink is marked faulted, with a non-Exception throwable wrapped so
        // setFaulted gets an Exception, and the future completes exceptionally so the get below
        // throws.
        BiConsumer<StorageResult, Throwable> resultHandler = (r, t) -> {
            if (t == null) {
                cfResult.complete(r);
            } else {
                setFaulted("Error response received from remote gateway.", t instanceof Exception ? (Exception) t : new Exception("", t));
                cfResult.completeExceptionally(t);
            }
        };

        // Uses the server's dedicated queue for this service when it has one, and otherwise calls
        // the server itself as the queue.
        MessageQueue queue = server.getQueue("service_TagHistoryStorageService").orElse(server);
        if (useDiagnosticId) {
            queue.call(
                    Message.buildWithDiagnosticMsg(
                            TagHistoryStorageIntent.ID,
                            TagHistoryStorageIntent.class,
                            sampleSet
                    ),
                    resultHandler
            );
        } else {
            queue.call(TagHistoryStorageIntent.ID, sampleSet, resultHandler);
        }

        // Blocks the calling thread until the remote responds; no timeout is applied here.
        return cfResult.get();
    }

    protected void sendScanclassHistorySet(List<ScanclassHistorySet> scanclassHistorySets) throws Exception {
        // The first attempt lets tags be replaced by cached session ids.
        SampleSetPB sampleSet = toSampleSet(scanclassHistorySets, true);

        StorageResult res;
        try {
            res = executeSend(sampleSet);
            // SESSION_UNKNOWN means the remote did not recognise the session ids sent, so the
            // message is rebuilt with allowCache false, giving every tag its path, mode and type,
            // and sent once more; the second result is not checked for SESSION_UNKNOWN again.
            if (res.getResult().equals(StorageResult.Result.SESSION_UNKNOWN)) {
                getLogger().warn("Storage operation returned 'unknown item ids', will retry with full paths. Attempted data: " + sampleSet.toString());
                sampleSet = toSampleSet(scanclassHistorySets, false);
                res = executeSend(sampleSet);
            }
        } catch (Exception e) {
            // If either send throws, every retry-capable item in all the sets gets the failure
            // reason and has all values marked bad before the exception is rethrown to the caller
            // of storeData.
            scanclassHistorySets.forEach(scanclassHistorySet -> {
                RetryHistoricalData.onlyRetryHistoricalData(scanclassHistorySet)
                                        .forEach(d -> {
                                            d.setFailureReason(e);
                                            d.markAllAsBad();
                                        });
            });
            throw e;
        }

        // The reply holds one id per tag, in the order of the tags in the sent message, so index i
        // pairs each id with getTags(i); negative ids are not cached.
        if (res.getResult() == StorageResult.Result.SESSION_CREATED) {
            assert (res.getTagIds() != null && res.getTagIds().length == sampleSet.getTagsCount());

            for (int i = 0; i < res.getTagIds().length; i++) {
                if (res.getTagIds()[i] >= 0) {
                    tagIdCache.put(keyFor(sampleSet.getTags(i)), res.getTagIds()[i]);
                }
            }
            getLogger().infof("Registered new session ids for tags: %s", Arrays.toString(res.getTagIds()));
        }
    }

    /**
     * Maps a Multikey of path, mode and type to a remote session id; entries are added per new tag
     * and never removed in this class.
     */
    private Map<Object, Long> tagIdCache = new HashMap<>();

    protected SampleSetPB toSampleSet(List<ScanclassHistorySet> sets, boolean allowCache) {
        SampleSetPB.Builder builder = null;
        // One TagPB per full path across all sets, with the values of every set grouped under that
        // same path.
        Map<String, TagPB> tags = new HashMap<>();
        Map<String, TagValuesPB.Builder> tagToValues = new HashMap<>();

        for (ScanclassHistorySet set : sets) {
            for (HistoricalTagValue v : set) {
                String path = v.getSource().toStringFull();
                DataTypePB type = typeFor(v.getTypeClass());
                ValueModePB mode = v.getInterpolationMode() == InterpolationMode.Discrete ? ValueModePB.DISCRETE : ValueModePB.ANALOG;

                // Uses the value's own timestamp when its source is Value and the set's execution
                // time otherwise; since the timestamp is resolved here, every full TagPB is built
                // with the VALUE timestamp source.
                Date ts = v.getTimestampSource() == TimestampSource.Value ? v.getTimestamp() : set.getExecutionTime();

                // The key includes mode and type, so a tag whose type or interpolation mode
                // changed does not match an id cached for its old form.
                Long cachedId = tagIdCache.get(keyFor(path, mode, type));

                // The first value of a path decides its TagPB; later values of the same path in
                // this message reuse it, and the put below stores the same object again.
                TagPB tag = tags.get(path);
                if (tag == null) {
                    // A cached tag carries only its session id, with no path, mode or type.
                    if (allowCache && cachedId != null) {
                        tag = SampleSetProto.TagPB.newBuilder()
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

                tagToValues.computeIfAbsent(path, tv -> TagValuesPB.newBuilder())
                        .addValues(valueFromHtv(v, ts, type));
            }

            // Header fields come from the first set only; later sets in the same batch share them.
            // A blank gateway name falls back to the local system name.
            if (builder == null) {
                builder = SampleSetPB.newBuilder()
                        .setSystemId(StringUtils.isBlank(set.getGatewayName()) ? context.getSystemPropertiesManager().getSystemName() : set.getGatewayName())
                        .setProviderId(set.getProviderName())
                        .setTargetHistorian(provider);
            }
        }

        // The builder stays null only when the list of sets is empty, in which case null is
        // returned.
        if (builder != null) {
            Map<Integer, TagValuesPB> values = new HashMap<>();

            int i = 0;
            // Tags get consecutive indexes in the map's iteration order, and each index keys that
            // tag's values, which is how the receiver pairs them. Example: if paths A and B
            // iterate as B then A, B is tag 0 with values under key 0 and A is tag 1 under key 1.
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
        ssb.setSystemId(StringUtils.isBlank(retireList.getGatewayName()) ? context.getSystemPropertiesManager().getSystemName() : retireList.getGatewayName());
        // A retirement message carries only tag paths and the retire flag, with no values.
        ssb.setIsretire(true);
        ssb.setTargetHistorian(provider);

        for (TagPath p : retireList) {
            ssb.addTags(TagPB.newBuilder().setTagPath(p.toStringFull()).build());
        }

        return ssb.build();
    }

    protected SampleSetPB toSampleSet(AnnotationHistoricalData annotations) {
        SampleSetPB.Builder ssb = SampleSetPB.newBuilder();
        // Annotations always use the local system name, unlike the other two builders, which
        // prefer the data's gateway name.
        ssb.setSystemId(context.getSystemPropertiesManager().getSystemName());
        ssb.setTargetHistorian(provider);

        for (Annotation ann : annotations) {
            // A null storage id is sent as an empty string; deleted annotations carry only storage
            // id, path and the deleted flag.
            AnnotationPB.Builder ab = AnnotationPB.newBuilder()
                    .setStorageId(ann.getStorageId() == null ? "" : TypeUtilities.toString(ann.getStorageId()))
                    .setPath(ann.getPath().toString())
                    .setDeleted(ann.isDeleted());

            if (!ann.isDeleted()) {
                // A missing range end is sent as 0 and a never-updated annotation as -1 for
                // lastUpdated.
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
     * Builds the cache key from a tag in a sent message, matching the key used when the message
     * was built.
     */
    protected Object keyFor(TagPB tag) {
        return keyFor(tag.getTagPath(), tag.getMode(), tag.getType());
    }

    protected Object keyFor(String path, ValueModePB mode, DataTypePB type) {
        return new Multikey(path, mode, type);
    }

    /**
     * String and any type class not listed map to String; Boolean is never produced here, although
     * valueFromHtv handles it.
     */
    protected DataTypePB typeFor(DataTypeClass dtc) {
        switch (dtc) {
            case Integer:
                return DataTypePB.Int8;
            case Float:
                return DataTypePB.Float8;
            case DateTime:
                return DataTypePB.DateTime;
            case String:
            default:
                return DataTypePB.String;
        }
    }

    protected int qualityToInt(DataQuality q) {
        return q.getIntValue();
    }

    /**
     * The wire type decides which value field is filled: Boolean, Int8 and DateTime become a long,
     * Float8 a double, and String its text unless that converts to null; other types carry only
     * timestamp and quality.
     */
    protected ValuePB valueFromHtv(HistoricalTagValue v, Date timestamp, DataTypePB dtype) {
        int quality = qualityToInt(v.getQuality());
        ValuePB.Builder b = ValuePB.newBuilder()
                .setTstamp(timestamp.getTime())
                .setQuality(quality);

        switch (dtype) {
            case Boolean:
            case Int8:
            case DateTime:
                b.setIval(TypeUtilities.toLong(v.getValue()));
                break;
            case Float8:
                b.setDval(TypeUtilities.toDouble(v.getValue()));
                break;
            case String:
                String sV = TypeUtilities.toString(v.getValue());
                if (sV != null) {
                    b.setSval(sV);
                }
                break;
            default:
        }

        return b.build();
    }
}
