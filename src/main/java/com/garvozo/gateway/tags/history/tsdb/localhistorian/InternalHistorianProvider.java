/*
 * Builds the data sink for a tag history provider: a HistorianSink that writes into the historian,
 * wrapped in a store-and-forward engine with an in-memory store. When remote sync settings pass
 * the checks in useRemoteSync, it also builds a HistorianSyncable that reads numbered sets from
 * the historian, as a HistorianSyncSource, and stores them into a RemoteHistorianSink. The
 * engine's startup and shutdown also start and stop that syncable. configureRemoteSync must be
 * called before instantiateSink, because the settings are read only while the sink is being built.
 */
package com.garvozo.gateway.tags.history.tsdb.localhistorian;

import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianSink;
import com.garvozo.gateway.tags.history.tsdb.HistorianProvider;
import com.garvozo.gateway.tags.history.tsdb.HistorianSink;
import com.garvozo.gateway.tsdb.api.HistorianSyncSource;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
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
import org.apache.log4j.Level;

/**
 * Tag history provider backed by an internal historian, with optional
 * synchronization to a remote historian provider.
 */
public class InternalHistorianProvider extends HistorianProvider {
	/**
	 * Stays null until configureRemoteSync is called, and a null value simply disables remote
	 * sync; getSyncSchedule does no null check, so it relies on useRemoteSync having passed first.
	 */
	protected TagHistorySyncSettings syncSettings = null;
	/**
	 * Assigned only in instantiateSink when the remote setup succeeds; while it is null, the
	 * engine's startup and shutdown skip remote sync.
	 */
	protected HistorianSyncable syncable = null;

	public InternalHistorianProvider(GatewayContext context, String name) {
		super(context, name);
	}

	@Override
	protected LoggerEx createLogger() {
		return LoggerEx.newBuilder().build("tags.history.InternalHistorian");
	}

	public void configureRemoteSync(TagHistorySyncSettings syncSettings) {
		this.syncSettings = syncSettings;
	}

	/**
	 * Returns true only if settings exist, remote sync is enabled, the historian implements
	 * HistorianSyncSource (the cast in instantiateSink needs this), and both remote server and
	 * provider are non-blank; each rejected case logs a warning.
	 */
	protected boolean useRemoteSync() {
		if (syncSettings != null && syncSettings.isRemoteSyncEnabled()) {
			if (!(historian instanceof HistorianSyncSource)) {
				log.warn("Remote synchronization is enabled, but tag historian '" + historian.getClass().getSimpleName() + "' does not support synchronization.");
				return false;
			} else if (StringUtils.isBlank(syncSettings.getRemoteServer()) || StringUtils.isBlank(syncSettings.getRemoteProvider())) {
				log.warn("Remote synchronization is enabled, but remote gateway or provider is not specified.");
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns null when scheduling is off, the schedule text is blank, or time-of-day parsing
	 * throws (the error is logged); HistorianSyncable treats null as no schedule.
	 */
	protected Timeline getSyncSchedule() {
		Timeline schedule = null;

		if (syncSettings.isScheduleEnabled() && !StringUtils.isBlank(syncSettings.getSchedule())) {
			try {
				schedule = Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(syncSettings.getSchedule());
			} catch (Exception e) {
				log.error(String.format("Error parsing history sync schedule: '%s'", syncSettings.getSchedule()), e);
			}
		}

		return schedule;
	}

	/** Always licensed; subclasses may override. */
	protected Boolean isLicensed() {
		return true;
	}

	@Override
	protected DataSink instantiateSink() {
		final HistorianSink hSink = new HistorianSink(context, name, historian);
		
		// A method reference rather than a fixed value, so a subclass override of isLicensed is
		// consulted each time the sink checks its license.
		hSink.setLicenseProvider(this::isLicensed);

		if (useRemoteSync()) {
			// Any failure here, such as a server id string that cannot be parsed, is caught and
			// logged, leaving syncable null so local history storage still works.
			try {
				RemoteHistorianSink remote = new RemoteHistorianSink(
						context,
						ServerId.fromString(syncSettings.getRemoteServer()),
						syncSettings.getRemoteProvider(),
						name,
						syncSettings.getMaxBatchSize());

				syncable = new HistorianSyncable(
						context,
						name,
						((HistorianSyncSource)historian),
						remote,
						syncSettings.getSyncFrequencyMS(),
						getSyncSchedule());
			} catch (Exception e) {
				log.error("Error initializing remotely sync'ing local historian. Historian will be configured without remote sync.", e);
			}
		}

		// The anonymous engine ties the syncable's lifetime to its own: the local engine starts
		// before the syncable and stops after it.
		return new DefaultStoreAndForwardEngine(new MemoryStore(name, 20_000), hSink, 100, 100, null) {
			@Override
			public void startup() {
				super.startup();

				if (syncable != null) {
					syncable.startup();
					log.debugf("Remote synchronization registered.");
				}
			}

			@Override
			public void shutdown() {
				if (syncable != null) {
					syncable.shutdown();
					log.debugf("Remote synchronization stopped.");
				}

				super.shutdown();
			}

			@Override
			public String getLogName() {
				// Uses the outer provider's name, so the engine logs under the provider's name.
				return InternalHistorianProvider.this.name;
			}
		};
	}

	/**
	 * Serves as both the Syncable and its own SyncSettings (getSyncSettings returns this);
	 * pipelineName is the sync key and the tracker's name.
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

		public HistorianSyncable(GatewayContext context, String pipelineName, HistorianSyncSource source, DataSink target,
								 long syncTimeMS, Timeline schedule) {
			this.context = context;
			this.pipelineName = pipelineName;
			this.source = source;
			this.target = target;
			this.syncTimeMS = syncTimeMS;
			this.syncSchedule = schedule;

			// The last synced id is stored through the historian's own datasource under the
			// pipeline name, so progress is kept in the database rather than only in memory.
			syncTracker = new DatabaseSyncIdTracker(context, source.getDatasource(), pipelineName);
		}

		/**
		 * Starts the remote sink before registering, so isEnabled and sync see a running target.
		 * When no sets are syncable from id 0, the tracker is reset to 0 so syncing starts fresh.
		 * Any failure, including a refused registration, is logged rather than thrown.
		 */
		public void startup() {
			syncLog.infof("Starting remote synchronization for '%s'", pipelineName);

			try {
				// Initialize Sink
				target.startup();

				// If nothing is syncable from the start...
				if (!TypeUtilities.toBool(getSyncableCount(0))) {
					// Reset the SyncId tracker so sync re-starts as new
					setLastSyncId(0);
				}

				// Register our synchable...
				if(!context.getSyncManager().register(this)) {
					// Thrown only so that the catch below logs it the same way as other startup
					// errors.
					throw new IllegalStateException("Unable to register with Sync Manager");
				}
			} catch (Exception e) {
				syncLog.errorf("Error starting synchronization for history provider '%s'",
						pipelineName, e);
			}
		}

		/**
		 * Reverses startup order: it deregisters before stopping the target, and logs errors
		 * instead of throwing them.
		 */
		public void shutdown() {
			try {
				context.getSyncManager().deregister(this);
				target.shutdown();
			} catch (Exception e) {
				syncLog.errorf("Error stopping synchronization for history provider '%s'",
						pipelineName, e);
			}
		}

		public String getKey() {
			return pipelineName;
		}

		public String getSyncType() {
			return "Tag Historian";
		}

		public int getSyncableCount(long syncId) {
			return source.getSyncableCount(syncId);
		}

		/**
		 * Fails at once without reading when the target is not accepting data. Otherwise it reads
		 * every syncable set starting at syncId, sends each non-empty set to the target as one
		 * transaction, and returns the id after the last set handled. For example, syncId 40 with
		 * 3 sets returns success(43).
		 */
		public SyncResult sync(long syncId) throws Exception {
			if (!target.isAccepting()) {
				String unavailableMessage = "Remote historian sink isn't accepting data at this time. " +
						"Likely that the remote gateway is unavailable.";

				LogUtil.logOncePerMinute(syncLog, Level.WARN, Level.DEBUG, unavailableMessage);

				return SyncResult.failure(QualityCode.Bad_Failure.derive(unavailableMessage));
			}

			int syncableCount = getSyncableCount(syncId);
			syncLog.debugf("Attempting to sync %s set(s)", syncableCount);

			int syncedCount = 0;
			try {
				// The counter is declared outside the try so the catch block can see how many sets
				// were stored.
				for(; syncedCount < syncableCount; syncedCount++) {
					syncLog.tracef("Syncing set %s of %s", syncedCount + 1, syncableCount);
					final BasicDataTransaction dataTransaction = new BasicDataTransaction();

					source.sync(syncId + syncedCount)
						  .forEach(hd -> {
							  // Nested transactions are flattened, so the target receives one flat
							  // transaction per set.
							  if (DataTransaction.class.isAssignableFrom(hd.getClass())) {
								  ((DataTransaction)hd).getData().forEach(dataTransaction::addData);
							  }  else {
								  dataTransaction.addData(hd);
							  }
						  });

					// Empty sets are still counted as synced, so the returned id moves past them.
					if (!dataTransaction.isEmpty()) {
						this.target.storeData(dataTransaction);
					}
				}

				return SyncResult.success(syncId + syncedCount);
			} catch (InterruptedException ie) {
				// Interruption is rethrown instead of becoming a failure result, so the caller
				// sees that the thread was interrupted.
				throw ie;
			} catch (Exception e) {
				try {
					// If we had any success, increment the syncid to allow other values through
					if (syncedCount > 0) {
						syncLog.infof("Incrementing syncid to %s due to partial sync success, despite exception", syncId + syncedCount);
						return SyncResult.success(syncId+syncedCount);
					}
				} finally {
					syncLog.error("Error synchronizing data.", e);
				}

				// Reached only when the first set failed, so no progress is reported.
				return SyncResult.failure(QualityCode.Bad_Failure);
			}
		}

		public SyncSettings getSyncSettings() {
			return this;
		}

		public boolean isEnabled() {
			// Sync counts as enabled only while the remote sink accepts data.
			return target.isAccepting();
		}

		public long getExecutionDelayMS() {
			return syncTimeMS;
		}

		@Nullable
		public Timeline getSchedule() {
			return syncSchedule;
		}

		public boolean isScheduleEnabled() {
			// Scheduling is enabled exactly when getSyncSchedule produced a parsed timeline.
			return syncSchedule != null;
		}

		public long getLastSyncId() {
			return syncTracker.getLastSyncId();
		}

		public void setLastSyncId(long value) {
			syncTracker.setLastSyncId(value);
		}

		public DatabaseSyncIdTracker getSyncIdTracker() {
			return syncTracker;
		}
	}
}
