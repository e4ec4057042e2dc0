/*
 * Registers the tag history module's pieces with the gateway and removes them again on shutdown.
 * setup runs only when this instance is the hook registered under the module id. It registers a
 * sample-set codec, two resource bundles, the actor factory and the aggregation functions, then
 * registers either the edge provider set or the full provider set. The provider types and
 * aggregation modes it registers are recorded in lists, so shutdown removes exactly what was
 * added. The inner DSListener keeps one "datasource" history profile per datasource record,
 * matched by name, and acts only on the redundancy master.
 */
package com.garvozo.gateway.tags.history.module;

import com.garvozo.gateway.tags.history.actor.HistoryActorFactory;
import com.garvozo.gateway.tags.history.config.LegacySchemaUpgrader;
import com.garvozo.gateway.tags.history.config.TagHistorianProviderType;
import com.garvozo.gateway.tags.history.config.TagHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianProviderType;
import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.distributed.common.SampleSetCodec;
import com.garvozo.gateway.tags.history.distributed.common.TagHistoryStorageService;
import com.garvozo.gateway.tags.history.distributed.server.TagHistoryStorageIntent;
import com.garvozo.gateway.tags.history.distributed.server.TagHistoryStorageServiceImpl;
import com.garvozo.gateway.tags.history.edge.InternalHistorianProviderType;
import com.garvozo.gateway.tags.history.query.processing.aggregates.CountAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.EventCounterAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.LastValueAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.MinMaxAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.PercentAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.SimpleAverageAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.SumAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.TimeCounterAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.TimeWeightedAvgAggregate;
import com.garvozo.gateway.tags.history.query.processing.aggregates.VarianceAggregate;
import com.garvozo.gateway.tags.history.simulator.SimulationHistorianProviderType;
import com.garvozo.gateway.tags.history.thsplitter.TagHistorySplitterProviderType;
import com.garvozo.gateway.tags.history.thsplitter.config.SplitterSettings;
import com.garvozo.gateway.tags.history.util.SampleSetProto;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.tags.history.widedb.WideDbHistoryProviderType;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.codecs.MessageCodecFactory;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import simpleorm.dataset.SQuery;

public class TagHistorianGatewayHook extends AbstractGatewayModuleHook {

    public static final long EDGE_POINT_LIMIT = 10_000_000;
    /**
     * The 1000L literal makes the product a long; 86,400,000 ms × 35 = 3,024,000,000, which would
     * overflow an int (maximum 2,147,483,647).
     */
    public static final long EDGE_TIME_LIMIT_MS = 24 * 60 * 60 * 1000L * 35L;  // 35 days.

    private LoggerEx logger = LoggerEx.newBuilder().build("historian.ModuleHook");
    private GatewayContext context;
    /**
     * Filled by registerType and walked by shutdown to remove each provider type that was added.
     */
    private List<TagHistoryProviderType> registeredTypes = new ArrayList<>();

    private DSListener dsListener = new DSListener();
    protected final HistoryActorFactory actorFactory = new HistoryActorFactory();
    /**
     * Filled by register so shutdown can unregister each aggregation mode this hook added to the
     * shared registry.
     */
    private final List<AggregationMode> registeredAggregates = new ArrayList<>();

    @Override
    public void setup(GatewayContext context) {
        this.context = context;

        GatewayModule module = context.getModuleManager().getModule("com.garvozo.taghistorian");

        // Setup goes on only when this instance is the hook registered under the module id;
        // otherwise setup stops here.
        if (module == null || module.getHook() != this) {
            return;
        }

        // Shutdown unregisters this codec by the same message class, but only when context is set.
        MessageCodecFactory.get().registerCodecForClasses(new SampleSetCodec(), SampleSetProto.SampleSetPB.class);
        BundleUtil.get().addBundle("TagHistorian", getClass(), "TagHistorian");
        BundleUtil.get().addBundle("LocalHistorian", getClass(), "LocalHistorian");
        // Paired with unregisterActorFactory in shutdown, which passes the same final instance.
        context.getTagManager().getConfigManager().registerActorFactory(actorFactory);

        registerAggregationFunctions();

        // Edge gateways get only the internal historian type and its profile record; all other
        // editions get the full provider set plus the remote storage intent and service.
        if (PlatformEdition.isEdge()) {
            setupEdgeHistorian(context);
        } else {
            setupTagHistorian(context);
        }
    }

    /**
     * The type is added to registeredTypes only after the manager accepts it, so a type whose
     * registration throws is not removed at shutdown.
     */
    protected void registerType(TagHistoryProviderType type) throws Exception {
        context.getTagHistoryManager().addTagHistoryProviderType(type);
        registeredTypes.add(type);
    }

    private void setupTagHistorian(GatewayContext context) {

        // create the main provider
        try {
            // These four registrations and the schema upgrade share one try, so a failure in any
            // of them skips the rest of this block; the block below still runs.
            registerType(new TagHistorianProviderType());
            registerType(new InternalHistorianProviderType(false));
            registerType(new SimulationHistorianProviderType());
            registerType(new WideDbHistoryProviderType());


            // run any legacy schema upgrades on the DB.
            LegacySchemaUpgrader upgrader = new LegacySchemaUpgrader(context);
            // Runs after the provider types are registered, and only if all four registrations
            // succeeded.
            upgrader.run();
        } catch (Exception e) {
            logger.error("Error updating internal database.", e);
        }


        try {
            //fix any constraints or create any new tables that might be missing.
            context.getSchemaUpdater().updatePersistentRecords(SplitterSettings.META, RemoteHistorianSettingsRecord.META);

            this.context = context;
            // This block is separate from the one above, so a failure in the upgrade does not stop
            // the splitter and remote types from being registered.
            registerType(new TagHistorySplitterProviderType());
            registerType(new RemoteHistorianProviderType());
        } catch (Exception e) {
            logger.fatal("Error setting up Tag History Splitter type.", e);
        }

        // Add capability for area network intents to write remote history via intent and service.
        context.getGatewayAreaNetworkManager().registerIntent(new TagHistoryStorageIntent(context));
        // The intent and service registrations sit outside any try, so an exception here
        // propagates out of setup.
        context.getGatewayAreaNetworkManager().getServiceManager().registerService(
                TagHistoryStorageService.class,
                new TagHistoryStorageServiceImpl(context)
        );
    }

    private void setupEdgeHistorian(GatewayContext context) {
        try {
            // Passing true here, and false in setupTagHistorian, is the only difference between
            // the two registrations of the internal historian type.
            registerType(new InternalHistorianProviderType(true));

            String edgeHistorianName;
            // The edge property API is looked up by reflection first; when GatewayContext has no
            // getEdgeSystemProperties method, the fixed default name is used.
            if (edgeSysPropsAvailable()) {
                edgeHistorianName = (String) context.getSystemPropertiesManager().getEdgePropertyValue(EdgeSystemProperties.HistorianName);
            } else {
                edgeHistorianName = "Edge Historian";
            }

            // Ensure the tag history profile record exists
            SQuery<TagHistoryProviderRecord> query = new SQuery<>(TagHistoryProviderRecord.META)
                    .eq(TagHistoryProviderRecord.Type, "EdgeHistorian")
                    .eq(TagHistoryProviderRecord.Name, edgeHistorianName);

            boolean mainRecUpdated = false;

            TagHistoryProviderRecord tagHistoryProviderRecord = context.getPersistenceInterface().queryOne(query);
            // The record is created only when no record matches both the type and the name.
            // Running setup again with the same name finds the existing record, so no duplicate is
            // made.
            if (tagHistoryProviderRecord == null) {
                tagHistoryProviderRecord = context.getPersistenceInterface().createNew(TagHistoryProviderRecord.META);
                tagHistoryProviderRecord.setString(TagHistoryProviderRecord.Name, edgeHistorianName);
                tagHistoryProviderRecord.setString(TagHistoryProviderRecord.Type, "EdgeHistorian");
                context.getPersistenceInterface().save(tagHistoryProviderRecord);
                mainRecUpdated = true;
            }

            // Queue the notification after the dataset changes complete
            if (mainRecUpdated) context.getPersistenceInterface().notifyRecordAdded(tagHistoryProviderRecord);

        } catch (Exception e) {
            logger.error("Error creating edge historian record.", e);
        }

    }

    @Override
    public void startup(LicenseState activationState) {
        // Seeds the listener's id-to-name cache and then attaches it to datasource record events.
        dsListener.startup();
        logger.infof("%s module started.", "Tag Historian");
    }

    @Override
    public void shutdown() {
        dsListener.shutdown();

        // context is null only if setup was never called; in that case only the bundles are
        // removed.
        if (context != null) {
            try {
                // The intent is removed by a string id, while the service is removed by its
                // interface class.
                context.getGatewayAreaNetworkManager().unregisterIntent("_th_storage_");
                context.getGatewayAreaNetworkManager().getServiceManager().unregisterService(TagHistoryStorageService.class);
            } catch (Exception e) {
                logger.error("Error removing remote history intent.", e);
            }

            // Each removal has its own try, so one failing provider type does not stop the others
            // from being removed.
            for (TagHistoryProviderType t : registeredTypes) {
                try {
                    context.getTagHistoryManager().removeTagHistoryProviderType(t);
                } catch (Exception e) {
                    logger.error(String.format("Error removing tag history provider type '%s'.", t.getName()), e);
                }
            }
            context.getTagManager().getConfigManager().unregisterActorFactory(actorFactory);
            // Uses the modes recorded by register, so only aggregates added by this hook are
            // removed from the shared registry.
            registeredAggregates.forEach(AggregationFunctionRegistry.get()::unregister);
            MessageCodecFactory.get().unregisterCodecForClasses(SampleSetProto.SampleSetPB.class);
        }

        // The bundles are removed even when context is null, because they are held by BundleUtil
        // and not by the context.
        BundleUtil.get().removeBundle("TagHistorian");
        BundleUtil.get().removeBundle("LocalHistorian");
        logger.infof("%s module stopped.", "Tag Historian");
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    public List<ConfigCategory> getConfigCategories() {
        return Collections.emptyList();
    }

    @Override
    public List<? extends IConfigTab> getConfigPanels() {
        return Collections.emptyList();
    }

    // Automatically construct tag historian profile for datasources created
    protected class DSListener implements IRecordListener<DatasourceRecord> {

        /**
         * Maps a datasource id to its last known name. Rename and delete events use it to find the
         * profile under the name it had before the change.
         */
        private Map<Long, String> nameCache = new HashMap<>();

        public void startup() {

            // The cache is seeded before the listener is attached, so an update or delete of an
            // existing datasource already has its old name available.
            for (DatasourceRecord r : context.getLocalPersistenceInterface().query(new SQuery<>(DatasourceRecord.META))) {
                nameCache.put(r.getId(), r.getName());
            }

            DatasourceRecord.META.addRecordListener(this);
        }

        public void shutdown() {
            DatasourceRecord.META.removeRecordListener(this);
        }

        /**
         * Creates a "datasource" profile plus its settings record for the given name, unless a
         * profile of any type already has that name. After the saves it sends an added
         * notification.
         */
        protected void createTHRecord(String name) {
            PersistenceInterface pi = context.getPersistenceInterface();
            TagHistoryProviderRecord profile = null;

            try {
                // Matching ignores case: an existing profile named "PlantDB" blocks creating one
                // for a datasource named "plantdb".
                boolean nameExists = pi.query(new SQuery<>(TagHistoryProviderRecord.META)).stream()
                        .anyMatch(rec -> rec.getName().equalsIgnoreCase(name));

                if (nameExists) {
                    logger.warnf("Tag history profile record already exists with '%s' name. Will not create new record.", name);
                    return;
                }

                logger.debugf("Creating new Tag Historian settings record for datasource '%s'", name);
                profile = pi.createNew(TagHistoryProviderRecord.META);
                // The settings record is created in the profile's dataset and points at the
                // profile through its Profile reference.
                TagHistorianSettingsRecord newRec = pi.createNew(TagHistorianSettingsRecord.META, profile.getDataSet());
                newRec.setReference(TagHistorianSettingsRecord.Profile, profile);
                profile.setString(TagHistoryProviderRecord.Name, name);
                profile.setString(TagHistoryProviderRecord.Type, "datasource");
                // The profile is saved before the settings record that refers to it.
                pi.save(profile);
                pi.save(newRec);

            } catch (Exception e) {
                logger.error(String.format("Error adding new record for tag historian sink '%s'",
                        name), e);
            }

            // Queue the notification after the dataset changes complete
            if (profile != null) {
                try {
                    pi.notifyRecordAdded(profile);
                } catch (Exception e) {
                    logger.error("Error notifying system of new tag history profile.", e);
                }
            }
        }

        @Override
        public void recordUpdated(DatasourceRecord record) {
            PersistenceInterface pi = context.getPersistenceInterface();

            // put returns the previous name for this id, or null if the id was not cached. The
            // cache is updated even on a non-master node, so it stays current after a failover.
            String old = nameCache.put(record.getId(), record.getName());

            // Only the redundancy master changes profile records; other nodes just keep their
            // cache in step.
            if (context.getRedundancyManager().isMaster()) {

                TagHistoryProviderRecord r = pi.queryOne(new SQuery<>(TagHistoryProviderRecord.META)
                        .eq(TagHistoryProviderRecord.Name, old)
                        .eq(TagHistoryProviderRecord.Type, "datasource"));

                // When no "datasource" profile has the old name, a profile is created under the
                // new name instead. createTHRecord's name check stops a duplicate if one already
                // exists under that name.
                if (r == null) {
                    createTHRecord(record.getName());
                } else if (!TypeUtilities.equals(old, record.getName())) {
                    try {
                        // Only the profile name follows the datasource rename.
                        logger.debugf("Updating Tag Historian settings record for datasource rename '%s'->'%s'", old, record.getName());

                        r.setString(TagHistoryProviderRecord.Name, record.getName());
                        pi.save(r);
                        pi.notifyRecordUpdated(r);

                    } catch (Exception e) {
                        logger.error(String.format("Error notifying tag historian sink update for datasource '%s'",
                                record.getName()), e);
                    }
                }
            }
        }

        @Override
        public void recordAdded(DatasourceRecord record) {
            nameCache.put(record.getId(), record.getName());

            if (context.getRedundancyManager().isMaster())
                createTHRecord(record.getName());
        }

        @Override
        public void recordDeleted(KeyValue key) {
            // Removing the id from the cache returns the name the profile was created under. An id
            // that was never cached yields null, and nothing is deleted.
            String name = nameCache.remove(key.getAsLong());
            KeyValue kv = null;

            if (name != null && context.getRedundancyManager().isMaster()) {
                logger.debugf("Deleting Tag Historian settings record for datasource '%s'", name);

                // Both deletes happen in one session and take effect together at commit; the
                // session is closed by try-with-resources.
                try (PersistenceSession s = context.getPersistenceInterface().getSession()) {
                    TagHistoryProviderRecord r = s.queryOne(new SQuery<>(TagHistoryProviderRecord.META)
                            .eq(TagHistoryProviderRecord.Name, name)
                            .eq(TagHistoryProviderRecord.Type, "datasource"));

                    if (r != null) {
                        // The key is taken while the record still exists, so the deletion
                        // notification can be sent after the commit.
                        kv = new KeyValue(r);

                        TagHistorianSettingsRecord tr = s.queryOne(
                                new SQuery<>(TagHistorianSettingsRecord.META)
                                        .eq(TagHistorianSettingsRecord.ProfileId, r.getId())
                        );

                        // The settings record is found by the profile's id and deleted before the
                        // profile it references.
                        if (tr != null)
                            tr.deleteRecord();

                        r.deleteRecord();

                        // Commit happens only when a profile was found, so a datasource without a
                        // matching profile leaves the session uncommitted.
                        s.commit();
                    }
                } catch (Exception e) {
                    logger.error(String.format("Error removing tag historian record for datasource '%s'",
                            name), e);
                }

                // Queue the notification after the dataset changes complete
                if (kv != null) {
                    try {
                        context.getPersistenceInterface().notifyRecordDeleted(TagHistoryProviderRecord.META, kv);
                    } catch (Exception e) {
                        logger.errorf("Error notifying tag historian sink deletion for datasource '%s'", name, e);
                    }
                }
            }
        }
    }

    /**
     * Each mode passed here is recorded, so shutdown can unregister it.
     */
    protected void register(AggregationMode mode, AggregationFunction func) {
        AggregationFunctionRegistry.get().register(mode, func);
        registeredAggregates.add(mode);
    }

    /**
     * One mode maps to one function. MinMaxAggregate serves Minimum, Maximum, MinMax and Range,
     * and is told which through its mode argument; Average is bound to TimeWeightedAvgAggregate,
     * separate from SimpleAverage.
     */
    protected void registerAggregationFunctions() {
        register(AggregationMode.Minimum,        new MinMaxAggregate(AggregationMode.Minimum));
        register(AggregationMode.Maximum,        new MinMaxAggregate(AggregationMode.Maximum));
        register(AggregationMode.MinMax,         new MinMaxAggregate(AggregationMode.MinMax));

        register(AggregationMode.SimpleAverage,  new SimpleAverageAggregate());
        register(AggregationMode.Average,        new TimeWeightedAvgAggregate());

        register(AggregationMode.LastValue,      new LastValueAggregate());

        // The boolean picks which variant each shared class handles: true for CountOn and
        // DurationOn, false for CountOff and DurationOff.
        register(AggregationMode.CountOn,        new EventCounterAggregate(true));
        register(AggregationMode.CountOff,       new EventCounterAggregate(false));
        register(AggregationMode.DurationOn,     new TimeCounterAggregate(true));
        register(AggregationMode.DurationOff,    new TimeCounterAggregate(false));

        register(AggregationMode.Sum,            new SumAggregate());
        register(AggregationMode.Count,          new CountAggregate());

        register(AggregationMode.Range,          new MinMaxAggregate(AggregationMode.Range));

        register(AggregationMode.Variance,       new VarianceAggregate(AggregationMode.Variance));
        register(AggregationMode.StdDev,         new VarianceAggregate(AggregationMode.StdDev));

        register(AggregationMode.PctGood,        new PercentAggregate(AggregationMode.PctGood));
        register(AggregationMode.PctBad,         new PercentAggregate(AggregationMode.PctBad));
    }

    // Test whether the edge system property Gateway APIs are available.
    public static boolean edgeSysPropsAvailable() {
        boolean methodAvailable = false;

        try {
            // getMethod throws NoSuchMethodException when GatewayContext has no public method by
            // this name, and that leaves the result false.
            Method m = GatewayContext.class.getMethod("getEdgeSystemProperties");
            if (m != null) methodAvailable = true;
        } catch (NoSuchMethodException e) {
            // ignore
        }

        return methodAvailable;
    }

}
