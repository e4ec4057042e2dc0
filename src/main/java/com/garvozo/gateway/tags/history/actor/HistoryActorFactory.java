package com.garvozo.gateway.tags.history.actor;

import com.garvozo.gateway.tags.history.actor.compression.AnalogFanCompressor;
import com.garvozo.gateway.tags.history.actor.compression.DeadbandCompressor;
import com.garvozo.gateway.tags.history.actor.compression.NonCompressor;
import com.garvozo.gateway.tags.history.actor.compression.ValueCompressor;
import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.ignition.common.config.VersionedPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.HistoryEvaluator;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.PackedHistoricalQualifiedValue;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;
import com.garvozo.ignition.gateway.tags.actors.ArrayEvaluator;
import com.garvozo.ignition.gateway.tags.evaluation.AbstractBatchOperation;
import com.garvozo.ignition.gateway.tags.evaluation.ActorClassification;
import com.garvozo.ignition.gateway.tags.evaluation.ShutdownReason;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;
import com.garvozo.ignition.gateway.tags.evaluation.TagActorFactory;
import com.garvozo.ignition.gateway.tags.evaluation.groups.GroupTask;
import com.garvozo.ignition.gateway.tags.evaluation.groups.GroupTaskHandle;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroup;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupListener;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class HistoryActorFactory implements TagActorFactory {
    private static final LoggerEx logger = TagLoggers.EXEC_ACTORS.createSubLogger("history");
    /**
     * Data type, all history properties and the path make up the monitored set; these are the
     * properties whose changes this factory reports as relevant.
     */
    private static final Set<Property<?>> KEY_PROPS = new HashSet<>();
    static {
        KEY_PROPS.add(WellKnownTagProps.DataType);
        KEY_PROPS.addAll(TagHistoryProps.VALUES);
        KEY_PROPS.add(WellKnownTagProps.Path);
    }

    private GatewayContext context;
    protected Map<Multikey, AbstractEvaluationContainer> containers = new HashMap<>();
    private final AbstractEvaluationContainer invalidGroupContainer = new ErroredContainer();
    private ScheduledExecutorService executor;

    public HistoryActorFactory() {
        // The pool size comes from the system property ignition.tags.history.maxthreads and
        // defaults to 1. A non-numeric value makes the constructor throw NumberFormatException.
        // The pool is shared by periodic scheduling and tag group executions.
        executor = Executors.newScheduledThreadPool(Integer.parseInt(
                System.getProperty("ignition.tags.history.maxthreads", "1")),
                new NamedThreadFactory("tags-history"));

        // These aliases map the older property names to the current ones.
        TagPropertyDirectory.getInstance().registerAlias("PrimaryHistoryProvider", "historyProvider");
        TagPropertyDirectory.getInstance().registerAlias("HistoricalScanclass", "historyTagGroup");
        TagPropertyDirectory.getInstance().registerAlias("InterpolationMode", "historicalDeadbandStyle");
    }

    protected void execute(Runnable task) {
        executor.execute(task);
    }

    @Override
    public ActorClassification getActorClassification() {
        return ActorClassification.HISTORY;
    }

    @Override
    public void configureTagModel(MutableConfigurationPropertyModel model) {
        TagHistoryProps.register(model);
        // This uses the gateway context, so startup must have run before the model is configured.
        model.setAllowedValues(TagHistoryProps.HistoryProvider, context.getHistoryManager().getStores(HistoryFlavor.SQLTAG));
    }

    @Override
    public void configureTagGroupModel(MutableConfigurationPropertyModel model) {
        TagHistoryProps.registerTagGroupProps(model);
    }

    @Override
    public Set<Property<?>> getMonitoredProperties() {
        return KEY_PROPS;
    }

    @Override
    public void startup(GatewayContext gwContext) {
        context = gwContext;
    }

    @Override
    public void shutdown() {
        logger.debug("Shutdown history actor factory.");
    }

    @Override
    public boolean isApplicable(PropertySet config) {
        // A missing HistoryEnabled value counts as false.
        return config.getNonNull(TagHistoryProps.HistoryEnabled, false);
    }

    @Override
    public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc, PropertySet config) {
        desc.attributes(CommonTagAttributes.History);
    }

    @Override
    public TagActor create(NodeContext context, PropertySet config) {
        AbstractEvaluationContainer container = getOrCreateContainer(context, config);
        return container.instantiateActor(context, config);
    }

    /**
     * Core container logic; looks up existing evaluation groups if they've been created, otherwise creates one and adds it to the map.
     *
     * @param context
     * @param config
     * @return the already stored evaluation group, otherwise a new evaluation group for the configured sample mode
     */
    protected AbstractEvaluationContainer getOrCreateContainer(NodeContext context, PropertySet config) {
        SampleMode mode = config.getNonNull(TagHistoryProps.HistorySampleMode, SampleMode.OnChange);

        Multikey key = null;
        boolean isNew = false;
        String historyProvider = config.getOrDefault(TagHistoryProps.HistoryProvider);
        // A blank provider sends the tag to the shared errored container, and nothing is stored
        // for it. The warning is only written when debug logging is on.
        if (StringUtils.isBlank(historyProvider)) {
            if (logger.isDebugEnabled()) {
                logger.warnf("[%s] History is enabled, but history provider is not defined.", context.getPath());
            }
            return invalidGroupContainer;
        }

        AbstractEvaluationContainer c;
        synchronized (containers) {
            switch (mode) {
                case Periodic:
                    // The period in milliseconds is the unit multiplier times the rate, e.g. rate
                    // 5 in SEC gives 5000. A missing rate gives 0, and start never schedules a
                    // task for such a container.
                    long evalTimeMS = config.getNonNull(TagHistoryProps.HistorySampleRateUnits, TimeUnits.SEC).getMilliMultiplier() *
                            config.getNonNull(TagHistoryProps.HistorySampleRate, 0);
                    // The period is part of the key, so tags that share a tag provider, history
                    // provider and rate share one container. isValid compares the rate again, so a
                    // rate change makes the actor rebuild into another container.
                    key = new Multikey(context.getProviderContext().getName(), historyProvider, mode, evalTimeMS);
                    c = containers.get(key);
                    if (c == null) {
                        c = new PeriodicEvaluationContainer(context.getProviderContext(), key, evalTimeMS);
                        isNew = true;
                    }
                    break;
                case TagGroup:
                    String grp = config.getOrDefault(TagHistoryProps.HistoricalTagGroup);
                    // A blank group also goes to the errored container, and no key is built for
                    // it.
                    if (StringUtils.isBlank(grp)) {
                        c = invalidGroupContainer;
                        if (logger.isDebugEnabled()) {
                            logger.warnf("[%s] Tag Group mode selected for history, but tag group is not specified.",
                                    context.getPath());
                        }
                    } else {
                        key = new Multikey(context.getProviderContext().getName(), historyProvider, mode, grp);
                        c = containers.get(key);
                        if (c == null) {
                            c = new TagGroupEvaluationContainer(context.getProviderContext(), key, grp);
                            isNew = true;
                        }
                    }
                    break;
                default:
                    key = new Multikey(context.getProviderContext().getName(), historyProvider, mode);
                    c = containers.get(key);
                    if (c == null) {
                        c = new OnChangeEvaluationContainer(context.getProviderContext(), key);
                        isNew = true;
                    }
                    break;
            }
            // The container is started before it is published in the map, both under the
            // containers lock, so no caller can get a container that has not been started.
            if (isNew) {
                logger.debugf("Created new evaluation group '%s'", key);
                c.start(context);
                containers.put(key, c);
            }
        }

        return c;
    }

    protected interface HistoryActor extends TagActor {
        void configureGroupSettings(TagGroup group);
    }

    protected static class AtomicHistorizer implements HistoryActor, Diagnosable {
        SamplingAgeManager maxAgeMgr = null;
        ValueCompressor comp = null;
        TagPath path;
        DataType dtype;
        EvaluationContainer container;
        long lastStoredTS = 0;
        long storedCount = 0;

        public AtomicHistorizer(EvaluationContainer container, TagPath path) {
            this.path = path;
            this.container = container;
        }

        public void maybeInstallTestClock(Clock clock) {
            // The clock is a static field, so it applies to every time-based age manager, not only
            // this actor's.
            if (maxAgeMgr != null && maxAgeMgr instanceof SamplingAgeManager.TimeBasedAgeManager) {
                SamplingAgeManager.TimeBasedAgeManager.clock = clock;
            }
        }

        @Override
        public ActorClassification actorClassification() {
            return ActorClassification.HISTORY;
        }

        protected boolean hasChanged(PropertySet config, Property<?> prop) {
            return (config instanceof VersionedPropertySet) ? ((VersionedPropertySet) config).isModified(prop) : true;
        }

        protected boolean hasChanged(PropertySet config, Collection<Property<?>> props) {
            if (config instanceof VersionedPropertySet) {
                return PropertyUtils.anyModified((VersionedPropertySet) config, props);
            }
            return true;
        }

        @Override
        public void initialize(NodeContext context, PropertySet config) {
            configure(config);
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            // Returning false makes the caller discard this actor and create a new one through the
            // factory.
            if (config.isModified(TagHistoryProps.HistoryEnabled) && !config.getNonNull(TagHistoryProps.HistoryEnabled, false)) {
                //throw away this guy, it's turning off history.
                return false;
            } else if (config.isModified(TagHistoryProps.HistoryProvider) || config.isModified(TagHistoryProps.HistoricalTagGroup)) {
                // A changed history provider or tag group needs a different container, so this actor is thrown away
                // and a new one is created.
                return false;
            } else if (config.isModified(WellKnownTagProps.DataType) && config.getNonNull(WellKnownTagProps.DataType, DataType.Int4).isArray()) {
                //throw away this actor, it used to be scalar and is now an array
                return false;
            } else if (!container.isValid(config)) {
                return false;
            }

            // A renamed tag keeps its actor. The old path is queued for retirement and values
            // continue under the new path.
            if (hasChanged(config, WellKnownTagProps.Path)) {
                TagPath oldPath = path;
                path = context.getPath();
                logger.tracef("Path changed %s->%s", oldPath, path);
                container.queueRetirement(oldPath);
            }

            configure(config);
            return true;
        }

        @Override
        public void configureGroupSettings(TagGroup group) {
            SamplingAgeManager newMgr = SamplingAgeManager.create(group);
            // The manager is replaced only when it differs, so an equal manager keeps its state.
            if (!newMgr.equals(maxAgeMgr)) {
                maxAgeMgr = newMgr;
                logger.tracef("Max age manager configured based on tag group '%s': %s", group.getName(), maxAgeMgr);
            }
        }

        protected void configure(PropertySet config) {
            /*
            We will merge the settings in the evaluation container (group)
            over top of settings in the actor itself, so that the declared
            group wins in a conflict. This 'full config' is used to build
            the age manager.
             */
            PropertySet fullConfig = (container.getContainerSettings() == null ? config : ExtendedPropertySet.extend(config, container.getContainerSettings()));

            // dtype holds the component type, so array element historizers see the element type.
            // With a plain PropertySet hasChanged is always true, so initialize always sets it.
            if (hasChanged(config, WellKnownTagProps.DataType)) {
                dtype = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4).getComponentDataType();
            }

            if (hasChanged(config, TagHistoryProps.AGE_PROPERTIES)) {
                SamplingAgeManager newMgr = SamplingAgeManager.create(fullConfig);
                if (!newMgr.equals(maxAgeMgr)) {
                    //this is a different manager, so use the new one
                    maxAgeMgr = newMgr;
                }
            }

            if (hasChanged(config, Arrays.asList(WellKnownTagProps.DataType,
                    TagHistoryProps.HistoricalDeadband,
                    TagHistoryProps.HistoricalDeadbandMode,
                    WellKnownTagProps.EngHigh,
                    WellKnownTagProps.EngLow,
                    TagHistoryProps.HistoricalDeadbandStyle))) {
                double deadband = config.getNonNull(TagHistoryProps.HistoricalDeadband, 0.0001D);
                // A value is historized as analog if
                // - it is given an analog style explicitly, or
                // - the style is Auto and the data type is floating point.
                InterpolationMode dbStyle = config.getOrDefault(TagHistoryProps.HistoricalDeadbandStyle);
                // After this, dbStyle is only ever Analog_Compressed or Discrete. For example,
                // Auto with a float type becomes Analog_Compressed, and Auto with an integer type
                // becomes Discrete.
                if ((dbStyle == InterpolationMode.Auto && dtype.getTypeClass() == DataTypeClass.Float) ||
                        dbStyle == InterpolationMode.Analog_Compressed || dbStyle == InterpolationMode.Analog) {
                    dbStyle = InterpolationMode.Analog_Compressed;
                }
                else {
                    dbStyle = InterpolationMode.Discrete;
                }

                // No compression when the deadband is off or zero; otherwise analog values use the fan compressor
                // and everything else a plain deadband.
                if (config.getNonNull(TagHistoryProps.HistoricalDeadbandMode, DeadbandMode.Absolute) == DeadbandMode.Off || deadband == 0.0D) {
                    comp = new NonCompressor(dbStyle);
                } else if ((dbStyle == InterpolationMode.Auto && dtype.getTypeClass() == DataTypeClass.Float) ||
                        dbStyle == InterpolationMode.Analog_Compressed || dbStyle == InterpolationMode.Analog) {
                    // Because dbStyle was normalized above, this branch is taken exactly when it
                    // is Analog_Compressed.
                    comp = new AnalogFanCompressor(deadband, dtype);
                } else {
                    DeadbandMode dbMode = config.getOrDefault(TagHistoryProps.HistoricalDeadbandMode);
                    Deadband d;
                    // Non-numeric types such as strings get no deadband, so every change is passed
                    // on.
                    if (!dtype.isNumeric()) {
                        d = Deadband.NO_DEADBAND;
                    } else if (dbMode == null || dbMode == DeadbandMode.Absolute) {
                        // The second argument is true for numeric types that are not floating
                        // point.
                        d = Deadband.createAbsolute(deadband, !dtype.isFloatingPoint());
                    } else {
                        // Percent mode scales the deadband by the EngLow to EngHigh range from the
                        // tag's own config.
                        d = Deadband.createPercent(config.getOrDefault(WellKnownTagProps.EngLow),
                                config.getOrDefault(WellKnownTagProps.EngHigh),
                                deadband);
                    }
                    comp = new DeadbandCompressor(d);
                }
            }
            // The last stored time is reset on every configure, so the first value after a
            // reconfiguration is never dropped as a duplicate or out-of-order value.
            lastStoredTS = 0L;
            logger.tracef("Historizer configured, path=%s, compressor=%s, maxAge=%s", path, comp, maxAgeMgr);
        }

        /**
         * Will examine the list of raw QualifiedValues which are being stored and convert them to HistoricalTagValues.
         *
         * @param values
         * @return
         */
        protected List<HistoricalTagValue> generateHtv(List<QualifiedValue> values) {
            // Null or empty input yields an empty list.
            if (values == null || values.isEmpty()) {
                return Collections.emptyList();
            }
            InterpolationMode mode = comp.getDeadbandMode();
            TimestampSource tsSrc = container.getTimestampSource();
            // Paths are downgraded before packing. Every value carries the compressor's
            // interpolation mode and the container's timestamp source.
            return values.stream().map(v -> new PackedHistoricalQualifiedValue(TagPathUtils.downgrade(path), dtype.getTypeClass(), mode, tsSrc, v)).collect(Collectors.toList());
        }

        protected boolean queue(List<HistoricalTagValue> values) throws Exception {
            if (values == null || values.isEmpty()) return false;
            //drop duplicate and out-of-order value timestamps (backfilled values excepted).
            Iterator<HistoricalTagValue> iterator = values.iterator();
            HistoricalTagValue timeRemoved = null;
            long newMaxTime = lastStoredTS;

            while (iterator.hasNext()) {
                HistoricalTagValue v = iterator.next();
                long thisTime = v.getTimestamp().getTime();
                // A timestamp equal to the last stored one is always dropped, and an older one is
                // dropped unless its quality is GOOD_BACKFILL. With lastStoredTS=1000, plain
                // values at 1000 and 900 are removed, while a backfilled 900 and a good 1500 are
                // kept.
                if (thisTime == lastStoredTS || (thisTime < lastStoredTS && v.getQuality() != DataQuality.GOOD_BACKFILL)) {
                    iterator.remove();
                    timeRemoved = v;
                } else if (v.getQuality().isGood()) {
                    // newMaxTime follows the last good value kept and never falls below the
                    // previous lastStoredTS. Values that are not good do not move it.
                    newMaxTime = Math.max(thisTime, lastStoredTS);
                }
            }

            if (timeRemoved != null) {
                logger.tracef("[%s] Won't store- value timestamp equal or less than an already stored time. Last timestamp=%s [%s], current timestamp=%s [%s], value=%s",
                        path,
                        lastStoredTS, new Date(lastStoredTS),
                        timeRemoved.getTimestamp().getTime(), timeRemoved.getTimestamp(), timeRemoved);
            }

            //list is empty after removal of dups.
            if (values.isEmpty()) return false;

            // This is reached only when at least one value survived, and the container receives
            // the list after the dropped values have been removed.
            lastStoredTS = newMaxTime;
            storedCount += values.size();
            container.queueForStorage(values);
            return true;
        }

        /**
         * Returns the values held back by the age manager. If there are no values pending,
         * whatever is left in the compressor is flushed and returned instead.
         *
         * @return the values to store
         */
        private List<HistoricalTagValue> getPendingOrFlush() {
            List<HistoricalTagValue> ret = null;

            //check if there are pending values, return them if so.
            ret = maxAgeMgr.getAndClearPending();

            //otherwise flush whatever the compressor still holds.
            if (ret == null || ret.isEmpty()) {
                // Pending values take priority; the compressor is flushed only when the age
                // manager holds nothing.
                ret = generateHtv(comp.flush());
            }
            return ret;
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            // local variable needed to transfer data outside of 'synchronized'
            try {
                List<HistoricalTagValue> toStore = null;
                // Compression and the age checks run under the actor lock. Queueing to the
                // container happens after the lock is released.
                synchronized (this) {
                    // CYCLE_EVALUATION is a marker compared by identity. Containers send it on
                    // each evaluation cycle; it is not a real value.
                    if (value == HistoryEvaluator.CYCLE_EVALUATION) {
                        //evaluation cycle without a new value: check whether pending
                        //or compressed values are old enough to be stored.
                        if (maxAgeMgr.markNoValuesAndCheckAge()) {
                            toStore = getPendingOrFlush();
                        }
                    } else {
                        List<HistoricalTagValue> vals = generateHtv(comp.putValue(value));
                        logger.tracef("Process value, raw = %s, result = %s", value, vals);
                        if (vals == null || vals.isEmpty()) {
                            if (maxAgeMgr.markNoValuesAndCheckAge()) {
                                toStore = getPendingOrFlush();
                            }
                        } else {
                            //at least one value was produced- check whether it is too soon to store it.
                            long minMS = maxAgeMgr.checkMinAge(vals);
                            // A positive result is the number of milliseconds still to wait, and
                            // the compressed values are not stored on this call.
                            if (minMS <= 0) {
                                //no need to delay, store the values from the compressor.
                                toStore = vals;
                            } else {
                                logger.tracef("Values generated too quickly, will wait '%s' ms", minMS);
                            }
                        }
                    }
                }

                //done with sync'ed section; now do more expensive work
                if (toStore != null && !toStore.isEmpty() && queue(toStore)) {
                    // The age manager is given the stored timestamp from queue, not the current
                    // time.
                    maxAgeMgr.markValuesStored(new Date(lastStoredTS));
                }
            } catch (Exception e) {
                // Errors are only logged at debug level, and the incoming value is still returned
                // unchanged.
                logger.debugf("[%s] Error storing tag value.", path, e);
            }

            return value;
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            if (container != null) {
                if (reason == ShutdownReason.Deleted) {    //this is correct; rename is handled by changing config, not by shutdown
                    // Only deletion retires the path; any other shutdown leaves the stored history
                    // under it.
                    container.queueRetirement(path);
                }
                // Removing the last actor shuts the container down and drops it from the factory's
                // map.
                container.remove(this);
            }
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addInfo("Is Historical", Boolean.TRUE.toString());
            DiagnosticsSample history = sample.getSubSample("History");
            history.addInfo("Stored Value Count (since startup)", storedCount);
            if (maxAgeMgr instanceof Diagnosable) {
                ((Diagnosable) maxAgeMgr).sampleDiagnostics(history.getSubSample("Min/Max Age"));
            }
            if (comp instanceof Diagnosable) {
                ((Diagnosable) comp).sampleDiagnostics(history.getSubSample("Deadband"));
            }
        }

        @Override
        public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
            desc.attributes(CommonTagAttributes.History);
        }

    }

    /**
     * <p>A version of the AtomicHistorizer which is used with non-self-evaluating
     * historization containers. Incoming values are only remembered; on each evaluation
     * cycle the last seen value is processed, or a bad stale value if none has arrived yet.
     */
    protected class DelayedAtomicHistorizer extends AtomicHistorizer {
        QualifiedValue lastValue = null;

        public DelayedAtomicHistorizer(EvaluationContainer container, TagPath path) {
            super(container, path);
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            if (value == HistoryEvaluator.CYCLE_EVALUATION) {
                //time to evaluate a group member; it's a tick
                //use the last value seen, or a stale value if there is none
                QualifiedValue evalVal = (lastValue == null ? new BasicQualifiedValue(null, QualityCode.Bad_Stale) :
                        new BasicQualifiedValue(lastValue.getValue(), lastValue.getQuality()));

                // Only the value and quality of the last value are copied. Until a first value
                // arrives, each cycle stores a null value with Bad_Stale quality.
                super.processValue(evalVal);
            } else {
                // Values arriving between cycles only replace lastValue, so just the most recent
                // one per cycle is historized.
                lastValue = value;
            }
            return value;
        }
    }

    /**
     * This historizer holds one history actor per array element and is also the container handed
     * to those element actors. Storage and retirement are forwarded to the real container. add and
     * remove are no-ops, so destroying an element never shuts the real container down.
     */
    protected static class ArrayHistorizer extends ArrayEvaluator<HistoryActor> implements HistoryActor, Diagnosable, EvaluationContainer {
        private NodeContext context;
        private TagPath rootPath;
        private PropertySet config;
        private EvaluationContainer container;

        public ArrayHistorizer(EvaluationContainer container, TagPath rootPath) {
            this.container = container;
            this.rootPath = rootPath;
        }

        @Override
        public ActorClassification actorClassification() {
            return ActorClassification.HISTORY;
        }

        @Override
        protected LoggerEx getLogger() {
            return logger;
        }

        @Override
        public void initialize(NodeContext context, PropertySet configuration) {
            this.context = context;
            this.config = configuration;
        }

        @Override
        public boolean attemptConfiguration(NodeContext context, VersionedPropertySet config) {
            if (!config.getNonNull(TagHistoryProps.HistoryEnabled, false)) {
                return false;
            }
            DataType type = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
            if (!type.isArray()) {
                return false;
            } else if (config.isModified(TagHistoryProps.HistoryProvider) || config.isModified(TagHistoryProps.HistoricalTagGroup)) {
                // As for a single tag, another history provider or tag group needs another container.
                return false;
            } else if (!container.isValid(config)) {
                return false;
            }

            boolean pathChanged = config.isModified(WellKnownTagProps.Path);
            synchronized (this) {
                // Elements created from here on take the current path.
                rootPath = context.getPath();
                for (int i = 0; i < getEvaluators().size(); i++) {
                    HistoryActor thisActor = getEvaluators().get(i);

                    // If the tag path changed, OR if the configuration can NOT be set
                    // we destroy the actor and create a new one.
                    if (pathChanged || !thisActor.attemptConfiguration(context, config)) {
                        // Elements of a renamed array are destroyed as Deleted, so their old paths
                        // are retired. Elements rejected for other reasons are shut down normally.
                        // In both cases the element is replaced in the same slot.
                        thisActor.destroy(context, pathChanged ? ShutdownReason.Deleted : ShutdownReason.Normal);
                        getEvaluators().set(i, createEvaluator(i));
                    }
                }
            }
            return true;
        }

        protected TagPath getPath(int index) {
            // The element path is a sibling of the root with the index appended, e.g. Folder/Arr
            // with index 2 gives Folder/Arr[2].
            return rootPath.getParentPath().getChildPath(String.format("%s[%d]", rootPath.getItemName(), index));
        }

        @Override
        protected HistoryActor createEvaluator(int index) {
            // Element actors come from the real container, so their kind matches its sample mode,
            // but they get this historizer as their container. This uses the context and config
            // stored by initialize, so initialize must run first.
            HistoryActor r = container.instantiateAtomicActor(this, getPath(index));
            r.initialize(context, config);
            return r;
        }

        @Override
        protected void destroyEvaluator(HistoryActor evaluator, int index) {
            evaluator.destroy(context, ShutdownReason.Deleted);
        }

        @Override
        public QualifiedValue processValue(QualifiedValue value) {
            evaluate(value);
            return value;
        }

        @Override
        protected void evaluate(HistoryActor evaluator, int index, QualifiedValue arrayValue) {
            evaluator.processValue(arrayValue);
        }

        @Override
        public void destroy(NodeContext context, ShutdownReason reason) {
            for (TagActor e : this.getEvaluators()) {
                e.destroy(context, reason);
            }
            container.remove(this);
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addInfo("Is Historical", Boolean.TRUE.toString());
        }

        /**
         * Element actors are not tracked here; the array historizer itself is the actor
         * registered with the real container.
         */
        @Override
        public void add(HistoryActor actor) {
        }

        @Override
        public void remove(HistoryActor actor) {
        }

        @Override
        public PropertySet getContainerSettings() {
            return container.getContainerSettings();
        }

        @Override
        public TimestampSource getTimestampSource() {
            return container.getTimestampSource();
        }

        @Override
        public void queueForStorage(List<HistoricalTagValue> value) throws Exception {
            container.queueForStorage(value);
        }

        @Override
        public void queueRetirement(TagPath path) {
            container.queueRetirement(path);
        }

        @Override
        public HistoryActor instantiateAtomicActor(EvaluationContainer container, TagPath path) {
            return null;
        }

        @Override
        public boolean isValid(PropertySet config) {
            // Always true, because validity is decided once for the whole array against the real
            // container in attemptConfiguration.
            return true;
        }

        @Override
        public void configureGroupSettings(TagGroup group) {
            for (HistoryActor a : getEvaluators()) {
                a.configureGroupSettings(group);
            }
        }

        @Override
        public void addBrowseTraits(NodeDescription.NodeDescriptionBuilder desc) {
            desc.attributes(CommonTagAttributes.History);
        }
    }

    /**
     * Interface for a container of evaluators, which defines the criteria for valid atomic evaluators
     * and also hosts data storage operations and (if necessary) handles work scheduling.
     */
    protected interface EvaluationContainer {
        /**
         * Registers an actor with this container.
         *
         * @param actor
         */
        void add(HistoryActor actor);

        /**
         * Called when an actor is destroyed, to unregister it from this container.
         */
        void remove(HistoryActor actor);

        /**
         * Tests whether the given configuration is still valid for this container.
         *
         * @param config
         * @return
         */
        boolean isValid(PropertySet config);

        PropertySet getContainerSettings();

        HistoryActor instantiateAtomicActor(EvaluationContainer container, TagPath path);

        /**
         * Hands values to the container for storage; delayed containers queue them and store
         * them on their next evaluation.
         *
         * @param valueWithDupHandled
         * @throws Exception
         */
        void queueForStorage(List<HistoricalTagValue> valueWithDupHandled) throws Exception;

        void queueRetirement(TagPath path);

        default TimestampSource getTimestampSource() {
            return TimestampSource.Value;
        }
    }

    /**
     * Core container logic for all evaluation groups; all evaluation groups have an identifying key which notes the role of this
     * evaluation group as well as a set of actors they contain.
     */
    protected abstract class AbstractEvaluationContainer implements EvaluationContainer {
        List<HistoryActor> actors = new LinkedList<>();
        Multikey key;
        ProviderContext provContext;

        public AbstractEvaluationContainer(ProviderContext context, Multikey key) {
            this.key = key;
            provContext = context;
        }

        public String getTagProvider() {
            // This relies on the key order built in getOrCreateContainer: index 0 is the tag
            // provider name and index 1 the history provider name, in every sample mode.
            return (String) key.getKeys()[0];
        }

        public String getHistoricalProvider() {
            return (String) key.getKeys()[1];
        }

        /**
         * Settings the container contributes to the configuration of its actors; none by default.
         *
         * @return
         */
        @Override
        public PropertySet getContainerSettings() {
            return null;
        }

        public void start(NodeContext nc) {
        }

        public void shutdown() {
        }

        public HistoryActor instantiateActor(NodeContext context, PropertySet config) {
            DataType dType = config.getNonNull(WellKnownTagProps.DataType, DataType.Int4);
            HistoryActor ret = null;
            if (dType.isArray()) {
                ret = new ArrayHistorizer(this, context.getPath());
            } else {
                ret = instantiateAtomicActor(this, context.getPath());
            }
            // Every actor, array or atomic, is registered so the container knows when it becomes
            // empty.
            add(ret);
            return ret;
        }

        @Override
        public abstract boolean isValid(PropertySet config);

        /**
         * These two keep track of which actors are really in a group to ensure that groups
         * shut down only when they are truly empty.
         *
         * @param actor
         */
        @Override
        public void add(HistoryActor actor) {
            synchronized (actors) {
                actors.add(actor);
            }
        }

        @Override
        public void remove(HistoryActor actor) {
            boolean shutdown = false;
            synchronized (actors) {
                // The lock order here is actors, then containers. An empty container is dropped
                // from the map under both locks, so a later getOrCreateContainer builds a fresh
                // one. shutdown runs after both locks are released.
                synchronized (containers) {
                    actors.remove(actor);
                    if (actors.isEmpty()) {
                        shutdown = true;
                        containers.remove(key);
                    }
                }
            }
            if (shutdown) {
                shutdown();
            }
        }

        @Override
        public void queueRetirement(TagPath path) {
            // The batch operation is looked up by name in the provider's batch context on each
            // retirement.
            logger.tracef("Marking for retirement: '%s'", path);
            ((TagRetirementBatchOperation)provContext.getBatchContext().getBatchOperation("tagRetirement", TagRetirementBatchOperation.class)).retire(getHistoricalProvider(), path);
        }
    }

    /**
     * OnChange evaluation container- is valid whenever onChange sampling is set on the tag. Values are processed as they
     * change, and the container evaluates once a second.
     *
     * It just wraps the general 'periodic' evaluation container, requiring its own period.
     */
    protected class OnChangeEvaluationContainer extends PeriodicEvaluationContainer {
        /**
         * Creates an on-change container for the tag provider and history provider in the key.
         *
         * @param context
         * @param key
         */
        public OnChangeEvaluationContainer(ProviderContext context, Multikey key) {
            // This uses a fixed one-second period. Actors here are plain AtomicHistorizers that
            // process values as they arrive. The cycle drives the age checks and sends queued
            // values to storage.
            super(context, key, 1000);
        }

        @Override
        public HistoryActor instantiateAtomicActor(EvaluationContainer container, TagPath path) {
            return new AtomicHistorizer(container, path);
        }

        @Override
        public boolean isValid(PropertySet config) {
            return SampleMode.OnChange == config.getOrDefault(TagHistoryProps.HistorySampleMode);
        }
    }

    /**
     * Special type of container which needs to delay/batch results for storage back into the
     * DB.
     */
    protected abstract class DelayedEvaluationContainer extends AbstractEvaluationContainer implements Runnable {
        List<HistoricalTagValue> toStore = new LinkedList<>();

        public DelayedEvaluationContainer(ProviderContext context, Multikey key) {
            super(context, key);
        }

        /**
         * The name of the set being collected and pushed into storage. It might be a tag group, or a
         * placeholder name for containers without a group.
         *
         * @return
         */
        protected String getSetName() {
            return "_exempt_";
        }

        /**
         * The rate for this set, if the set is of static rate. If the rate is variable or unknown,
         * return a negative number.
         *
         * @return
         */
        protected int getSetRate() {
            return -1;
        }

        @Override
        public HistoryActor instantiateAtomicActor(EvaluationContainer container, TagPath path) {
            return new DelayedAtomicHistorizer(container, path);
        }

        @Override
        public void run() {
            try {
                //give every actor an evaluation cycle, so they can queue any values that are due.
                synchronized (actors) {
                    for (HistoryActor actor : actors) {
                        actor.processValue(HistoryEvaluator.CYCLE_EVALUATION);
                    }
                }

                //then send whatever has been queued to storage
                process();
            } catch (Throwable t) {
                logger.error("Unhandled exception processing history", t);
            }
        }

        @Override
        public void queueForStorage(List<HistoricalTagValue> value) {
            synchronized (toStore) {
                logger.tracef("Queuing for storage to %s, from provider: %s, values=%s", getHistoricalProvider(), getTagProvider(), value);
                toStore.addAll(value);
            }
        }

        //whether a set is sent to storage even when no values are queued
        protected boolean sendEmptySets() {
            return false;
        }

        /**
         * Takes all queued values and attempts to send them to the
         * context history storage handler.
         */
        protected void process() {
            BasicScanclassHistorySet set = null;
            synchronized (toStore) {
                // Containers that send empty sets store a set on every run; the others skip
                // storage when nothing is queued.
                if (toStore.isEmpty() && !sendEmptySets()) {
                    return;
                }

                logger.debugf("Sending for storage to %s, from provider: %s, values=%s", getHistoricalProvider(), getTagProvider(),
                        logger.isTraceEnabled() ? toStore : toStore.size());

                set = new BasicScanclassHistorySet(context.getSystemPropertiesManager().getSystemName(), getTagProvider(), getSetName(), getSetRate());
                set.addAll(toStore);
                // The queue is emptied before storing. Values from a store that fails are logged
                // and not queued again.
                toStore.clear();
            }

            //store outside of the 'toStore' lock.
            try {
                // storeHistory runs outside the lock, so actors can queue new values meanwhile.
                context.getHistoryManager().storeHistory(getHistoricalProvider(), set);
            } catch (IllegalArgumentException e) {
                //only the message is logged for this exception.
                logger.debugf(e.getMessage());
            } catch (Exception e) {
                logger.error("Error storing tag history data", e);
            }
        }
    }

    protected class TagGroupEvaluationContainer extends DelayedEvaluationContainer implements TagGroupListener, GroupTask {
        String groupName;
        TagGroup curGroup;

        GroupTaskHandle handle;
        TagGroupManager mgr;
        NodeContext context;

        /**
         * Because we need to know the group name (both for storage and also to schedule this guy) we must
         * also pass a groupName in.
         *
         * @param context
         * @param key
         * @param group
         */
        public TagGroupEvaluationContainer(ProviderContext context, Multikey key, String group) {
            super(context, key);
            groupName = group;
        }

        @Override
        public TimestampSource getTimestampSource() {
            // Tag group values are stored with the system timestamp source instead of the value
            // timestamp.
            return TimestampSource.System;
        }

        @Override
        protected String getSetName() {
            return groupName;
        }

        @Override
        protected int getSetRate() {
            return (curGroup == null ? -1 : curGroup.getRate());
        }

        @Override
        protected boolean sendEmptySets() {
            // A set is stored on every group execution, even when it holds no values.
            return true;
        }

        @Override
        public PropertySet getContainerSettings() {
            // The group returned here is merged over each actor's own config in
            // AtomicHistorizer.configure, so group settings win. When the group is missing or
            // deleted, this is null and only the tag's config applies.
            return curGroup;
        }

        @Override
        public boolean isValid(PropertySet config) {
            return SampleMode.TagGroup == config.getOrDefault(TagHistoryProps.HistorySampleMode) &&
                    !StringUtils.isBlank(config.getOrDefault(TagHistoryProps.HistoricalTagGroup));
        }

        @Override
        public void start(NodeContext nc) {
            context = nc;
            mgr = nc.getProviderContext().getTagGroupManager();
            // addListener returns the current group, which becomes the container settings from
            // this point on.
            curGroup = mgr.addListener(groupName, this);
            handle = mgr.registerTask(groupName, this);
        }

        @Override
        public void shutdown() {
            if (handle != null) {
                handle.cancel();
                handle = null;
            }
            if (mgr != null) {
                mgr.removeListener(groupName, this);
                mgr = null;
            }
            curGroup = null;
        }

        @Override
        public void scheduleTaskEvaluation() {
            logger.tracef("Group execution [key=%s]", key);
            // The group evaluation runs on the factory's executor, not on the caller's thread.
            HistoryActorFactory.this.execute(this);
        }

        @Override
        public void onGroupModified(TagGroup group) {
            curGroup = group;

            // only reconfigure actors once start() has been called.
            if (context != null && actors != null) {
                logger.debugf("Updating actor for modified group properties: %s", group.getName());
                synchronized (actors) {
                    for (HistoryActor a : actors) {
                        a.configureGroupSettings(group);
                    }
                }
            }
        }

        @Override
        public void onGroupDeleted(TagGroup group) {
            // After deletion, the set rate becomes -1 and no group settings are merged.
            curGroup = null;
        }

        @Override
        public void onGroupLeaseStateChanged(TagGroup group, boolean leased) {
        }

        @Override
        public void requestEvaluation(TagGroup group) {
            scheduleTaskEvaluation();
        }

    }

    protected class PeriodicEvaluationContainer extends DelayedEvaluationContainer {
        long timeMS;
        ScheduledFuture<?> task = null;

        public PeriodicEvaluationContainer(ProviderContext context, Multikey key, long evalTimeMS) {
            super(context, key);
            timeMS = evalTimeMS;
        }

        @Override
        public boolean isValid(PropertySet config) {
            long newEvalTimeMs = config.getNonNull(TagHistoryProps.HistorySampleRateUnits, TimeUnits.SEC).getMilliMultiplier() *
                    config.getNonNull(TagHistoryProps.HistorySampleRate, 0);

            return SampleMode.Periodic == config.getOrDefault(TagHistoryProps.HistorySampleMode) &&
                    (newEvalTimeMs == timeMS);
        }

        @Override
        public void start(NodeContext nc) {
            super.start(nc);
            if (timeMS > 0) {
                // A period of zero or less schedules nothing, so actors in this container receive
                // no evaluation cycles.
                task = executor.scheduleWithFixedDelay(this, timeMS, timeMS, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void shutdown() {
            super.shutdown();
            if (task != null) {
                // Passing false lets an evaluation that is already running finish.
                task.cancel(false);
                task = null;
            }
        }


    }

    protected class ErroredContainer extends AbstractEvaluationContainer {
        public ErroredContainer() {
            // This container has no key and no provider context, so getTagProvider and
            // getHistoricalProvider cannot be used on it. Storage and retirement are no-ops
            // instead. One instance is shared by all misconfigured tags.
            super(null, null);
        }

        @Override
        public boolean isValid(PropertySet config) {
            // An actor stays on this container only while its config selects TagGroup mode with a
            // blank group and a blank history provider. Any other config returns false, so the
            // actor is discarded and rebuilt through getOrCreateContainer.
            if (config.getOrDefault(TagHistoryProps.HistorySampleMode) == SampleMode.TagGroup &&
                    StringUtils.isBlank(config.getOrDefault(TagHistoryProps.HistoricalTagGroup))) {
                return StringUtils.isBlank(config.getOrDefault(TagHistoryProps.HistoryProvider));
            }
            return false;
        }

        @Override
        public void queueForStorage(List<HistoricalTagValue> value) {

        }

        @Override
        public void queueRetirement(TagPath path) {

        }

        @Override
        public HistoryActor instantiateAtomicActor(EvaluationContainer container, TagPath path) {
            return new AtomicHistorizer(container, path);
        }
    }

    /**
     * Batch operation which collects the paths of tags to retire, grouped by history provider,
     * and sends them to the history providers as retirement lists.
     */
    public static class TagRetirementBatchOperation extends AbstractBatchOperation {
        protected Map<String, List<TagPath>> paths = new HashMap<>();

        @Override
        public boolean shouldSchedule() {
            synchronized (this) {
                return !paths.isEmpty();
            }
        }

        /**
         * Queues a path for retirement at the given history provider and requests execution.
         *
         * @param historicalProvider
         * @param path
         */
        public void retire(String historicalProvider, TagPath path) {
            synchronized (this) {
                // Provider names are lowercased, so names that differ only in case share one list.
                paths.computeIfAbsent(historicalProvider.toLowerCase(), k -> new ArrayList<>()).add(path);
            }
            requestExecution();
        }

        /**
         * Swaps out the collected map under the lock, then stores the retirements outside of it.
         *
         * @param context
         */
        @Override
        public void execute(ProviderContext context) {
            String sysName = context.getGatewayContext().getSystemPropertiesManager().getSystemName();
            Map<String, List<TagPath>> pathsCopy = null;
            synchronized (this) {
                // The map is swapped under the lock, so paths retired during execution go into the
                // new map for the next run.
                pathsCopy = paths;
                paths = new HashMap<>();
            }

            for (Map.Entry<String, List<TagPath>> e : pathsCopy.entrySet()) {
                try {
                    TagRetirementList rl = new TagRetirementList(sysName);
                    e.getValue().forEach(p -> rl.add(TagPathUtils.downgrade(p)));
                    context.getGatewayContext().getHistoryManager().storeHistory(e.getKey(), rl);

                    logger.debugf("Retired %d tags for history provider %s", rl.size(), e.getKey());
                } catch (Exception ex) {
                    logger.error("Error storing tag retirement data.", ex);
                }
            }
        }

    }
}
