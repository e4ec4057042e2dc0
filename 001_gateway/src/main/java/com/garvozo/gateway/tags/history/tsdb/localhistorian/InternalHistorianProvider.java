package com.garvozo.gateway.tags.history.tsdb.localhistorian;

import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianSink;
import com.garvozo.gateway.tags.history.tsdb.HistorianProvider;
import com.garvozo.gateway.tags.history.tsdb.HistorianSink;
import com.garvozo.gateway.tsdb.api.HistorianSyncSource;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.gan.sync.SyncSettings;
import com.garvozo.ignition.gateway.gan.sync.Syncable;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.DefaultStoreAndForwardEngine;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;
import com.garvozo.ignition.gateway.history.stores.MemoryStore;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sync.DatabaseSyncIdTracker;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;
import com.garvozo.metro.api.ServerId;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class InternalHistorianProvider extends HistorianProvider {
    /**
     * Stays null until configureRemoteSync is called. Null disables remote sync.
     */
    protected TagHistorySyncSettings syncSettings = null;
    protected HistorianSyncable syncable = null;


    public InternalHistorianProvider(GatewayContext context, String name) {
        super(context, name);
    }

    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder().build("tags.history.InternalHistorian");
    }


    /**
     * Accepts the latest configuration regarding syncing tag history to a
     * remote Ignition system. The settings are stored and used when the
     * sink is next instantiated.
     *
     * @param syncSettings the updated synchronization settings
     */
    public void configureRemoteSync(TagHistorySyncSettings syncSettings) {
        // Takes effect only when instantiateSink runs next. A sink that is already running is not
        // changed.
        this.syncSettings = syncSettings;
    }

    /**
     * Determines whether the user has configured this instance to sync to remote or not.
     *
     * @return true if sync has been configured, false otherwise.
     */
    protected boolean useRemoteSync() {
        if (this.syncSettings == null || !this.syncSettings.isRemoteSyncEnabled()) {
            return false;
        }

        // Required because instantiateSink casts the historian to HistorianSyncSource for the
        // syncable.
        if (!(historian instanceof HistorianSyncSource)) {
            log.warn("Remote synchronization is enabled, but tag historian '" + historian.getClass().getSimpleName() + "' does not support synchronization.");
            return false;
        }

        if (StringUtils.isBlank(this.syncSettings.getRemoteServer()) || StringUtils.isBlank(this.syncSettings.getRemoteProvider())) {
            log.warn("Remote synchronization is enabled, but remote gateway or provider is not specified.");
            return false;
        }

        return true;
    }

    /**
     * Called only after useRemoteSync returned true, so syncSettings is non-null here. Returns
     * null when the schedule is disabled, blank or unparseable. Null means no schedule (see
     * isScheduleEnabled).
     */
    protected Timeline getSyncSchedule() {
        Timeline schedule = null;

        if (this.syncSettings.isScheduleEnabled() && !StringUtils.isBlank(this.syncSettings.getSchedule())) {
            try {
                schedule = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(this.syncSettings.getSchedule());
            } catch (Exception e) {
                log.error(String.format("Error parsing history sync schedule: '%s'", this.syncSettings.getSchedule()), e);
            }
        }


        return schedule;
    }

    /**
     * Always TRUE here. The sink calls this through its supplier on every license check, so an
     * override takes effect without rebuilding the sink.
     */
    protected Boolean isLicensed() {
        return Boolean.TRUE;
    }

    @Override
    protected DataSink instantiateSink() {
        HistorianSink hSink = new HistorianSink(this.context, name, this.historian);
        hSink.setLicenseProvider(this::isLicensed);

        // If setup of the remote sink or syncable throws, the error is logged and local storage
        // proceeds without remote sync.
        if (useRemoteSync()) {
            try {
                RemoteHistorianSink remote = new RemoteHistorianSink(this.context,
                        ServerId.fromString(this.syncSettings.getRemoteServer()),
                        this.syncSettings.getRemoteProvider(),
                        this.name, this.syncSettings.getMaxBatchSize());

                this.syncable = new HistorianSyncable(this.context, this.name,
                        (HistorianSyncSource)this.historian, remote,
                        this.syncSettings.getSyncFrequencyMS(),
                        this.getSyncSchedule());
            }
            catch (Exception e) {
                log.error("Error initializing remotely sync'ing local historian. " +
                        "Historian will be configured without remote sync.", e);
            }
        }

        // The sync worker's lifecycle is tied to this engine: it starts after the engine and stops
        // before it.
        return new DefaultStoreAndForwardEngine(new MemoryStore(name, 20000), hSink, 100L, 100, null) {
            @Override
            public void startup() {
                super.startup();

                if (InternalHistorianProvider.this.syncable != null) {
                    InternalHistorianProvider.this.syncable.startup();
                    log.debugf("Remote synchronization registered.");
                }
            }

            @Override
            public void shutdown() {
                // Stops sync first, reversing the startup order, so no sync runs while the engine
                // shuts down.
                if (InternalHistorianProvider.this.syncable != null) {
                    InternalHistorianProvider.this.syncable.shutdown();
                    log.debugf("Remote synchronization stopped.");
                }

                super.shutdown();
            }

            @Override
            public String getLogName() {
                return InternalHistorianProvider.this.name;
            }
        };
    }


    /**
     * Connects the local historian, as the sync source, with the remote
     * historian sink, and performs the synchronization of tag history
     * between the two systems.
     */
    protected static class HistorianSyncable implements Syncable, SyncSettings {
        GatewayContext context;
        String pipelineName;
        HistorianSyncSource source;
        DataSink target;
        long syncTimeMS;
        Timeline syncSchedule;
        DatabaseSyncIdTracker syncTracker;
        LoggerEx syncLog = LoggerEx.newBuilder().build("tags.history.InternalHistorian.HistorianSyncable");


        public HistorianSyncable(GatewayContext context,
                                 String pipelineName, HistorianSyncSource source,
                                 DataSink target,
                                 long syncTimeMS, Timeline schedule) {
            this.context = context;
            this.pipelineName = pipelineName;
            this.source = source;
            this.target = target;
            this.syncTimeMS = syncTimeMS;
            this.syncSchedule = schedule;
            // Progress is persisted in the source's datasource, keyed by the pipeline name.
            this.syncTracker = new DatabaseSyncIdTracker(this.context,
                    source.getDatasource(),
                    this.pipelineName);
        }


        public void startup() {
            this.syncLog.infof("Starting remote synchronization for '%s'", this.pipelineName);


            try {
                // The target is started before registering with the Sync Manager, so it is ready
                // when the first sync call arrives.
                this.target.startup();
                // When the source reports nothing syncable from id 0, the stored last sync id is
                // reset to 0.
                if (!TypeUtilities.toBool(this.getSyncableCount(0L))) {
                    this.setLastSyncId(0L);
                }

                // Registration failure is raised so the catch below logs it. Startup itself never
                // throws.
                if (!this.context.getSyncManager().register(this)) {
                    throw new IllegalStateException("Unable to register with Sync Manager");
                }
            }
            catch (Exception e) {
                this.syncLog.errorf("Error starting synchronization " +
                        "for history provider '%s'", this.pipelineName, e);
            }
        }

        public void shutdown() {
            try {
                // Deregisters before stopping the target so no sync call reaches a stopped sink.
                this.context.getSyncManager().deregister(this);
                this.target.shutdown();
            }
            catch (Exception e) {
                this.syncLog.errorf("Error stopping synchronization " +
                        "for history provider '%s'", this.pipelineName, e);
            }
        }


        /**
         * The key identifying this syncable.
         *
         * @return the pipeline name of this provider
         */
        public String getKey() {
            return this.pipelineName;
        }

        /**
         * A human readable descriptor of the type of data that is synced.
         *
         * @return a label describing the type of data managed by this provider
         */
        public String getSyncType() {
            return "Tag Historian";
        }

        /**
         * The number of sets in the underlying stored data that have not been synced yet.
         *
         * @param syncId the progress tracking identifier of the non-synced data
         * @return the number of sets that have not been synced yet
         */
        public int getSyncableCount(long syncId) {
            return this.source.getSyncableCount(syncId);
        }

        /**
         * Takes each pending set of stored data, starting at the given id, and stores it to the target sink.
         *
         * @param toSyncId the progress tracking identifier of the first set to synchronize
         * @return a success result holding the next sync id, or a failure if no set could be synced
         */
        public SyncResult sync(long toSyncId) throws Exception {
            // The count is read once. Sets added during this loop wait for the next call.
            int syncableCount = this.getSyncableCount(toSyncId);
            this.syncLog.debugf("Attempting to sync %s set(s)", syncableCount);
            int syncedCount = 0;

            try {
                while (syncedCount < syncableCount) {
                    this.syncLog.tracef("Syncing set %s of %s", syncedCount + 1, syncableCount);
                    // gather all data of this set into a single transaction, unwrapping nested transactions

                    BasicDataTransaction dataTransaction = new BasicDataTransaction();
                    // Set ids are consecutive from toSyncId. For example, toSyncId 40 with 3 sets
                    // reads 40, 41 and 42, then returns success(43).
                    this.source.sync(toSyncId + syncedCount).forEach(hd -> {
                        if (DataTransaction.class.isAssignableFrom(hd.getClass())) {
                            ((DataTransaction)hd).getData().forEach(dataTransaction::addData);
                        }
                        else {
                            dataTransaction.addData(hd);
                        }
                    });
                    // An empty set still counts as synced, so the id moves past it.
                    if (!dataTransaction.isEmpty()) {
                        target.storeData(dataTransaction);
                    }
                    ++syncedCount;
                }

                return SyncResult.success(toSyncId + syncedCount);
            }
            catch (InterruptedException ie) {
                // Rethrown so an interruption is not turned into a failure result.
                throw ie;
            }
            catch (Exception e) {
                try {
                    // Partial progress is kept, and the returned id points at the set that failed
                    // so it is retried. For example, failing on the third set from 40 returns
                    // success(42).
                    if (syncedCount > 0) {
                        this.syncLog.infof("Incrementing syncid to %s due to partial sync " +
                                "success, despite exception", toSyncId + syncedCount);
                        return SyncResult.success(toSyncId + syncedCount);
                    }
                }
                finally {
                    // In finally so the error is logged whether partial success or failure is
                    // returned.
                    this.syncLog.error("Error synchronizing data.", e);
                }
                return SyncResult.failure(QualityCode.Bad_Failure);
            }
        }

        /**
         * Informs the callee of the policies that should be in place for this syncable data.
         *
         * @return the settings
         */
        public SyncSettings getSyncSettings() {
            return this;
        }

        public boolean isEnabled() {
            // Sync runs only while the target sink is accepting data.
            return this.target.isAccepting();
        }


        // Sync Settings methods.
        public long getExecutionDelayMS() {
            return syncTimeMS;
        }

        @Nullable
        public Timeline getSchedule() {
            return this.syncSchedule;
        }

        public boolean isScheduleEnabled() {
            // Enabled exactly when a timeline was parsed and passed in.
            return this.syncSchedule != null;
        }

        public long getLastSyncId() {
            return this.syncTracker.getLastSyncId();
        }

        public void setLastSyncId(long value) {
            this.syncTracker.setLastSyncId(value);
        }

        public DatabaseSyncIdTracker getSyncIdTracker() {
            return this.syncTracker;
        }
    }





}
