package com.garvozo.gateway.tags.history.storage;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.garvozo.gateway.tags.history.config.TagHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.module.TagHistoryLicense;
import com.garvozo.gateway.tags.history.partitions.FixedSpanPartitionManager;
import com.garvozo.gateway.tags.history.partitions.MonthlyParitionManager;
import com.garvozo.gateway.tags.history.partitions.NoPartitionManager;
import com.garvozo.gateway.tags.history.partitions.ParitionDropMaintenanceTask;
import com.garvozo.gateway.tags.history.partitions.Partition;
import com.garvozo.gateway.tags.history.partitions.PartitionManager;
import com.garvozo.gateway.tags.history.query.BrowseResultCacheTree;
import com.garvozo.gateway.tags.history.query.DatasourceTagLister;
import com.garvozo.gateway.tags.history.util.RawTagValue;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Multikey;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.RetryHistoricalData;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.sf.sinks.AbstractDatasourceSink;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateAdapter;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Store and forward sink that writes tag history and annotations to a datasource. Initialization
 * waits until the first store. It caches system and provider ids, scan class ids, tag entries per
 * system and the browse tree.
 */
public class TagHistoryDatasourceSink extends AbstractDatasourceSink implements AnnotationStorageProvider {

    //-- Fields.
    protected boolean checkEnabled = false;
    private String localGatewayName;
    
    /**
     * Guards systemInfo and the local system name.
     */
    private final Object idCacheLock = new Object();
    //Cache for system id's and names as well as the mapping of provider name to id
    private final Map<String,SystemProviderDetails> systemInfo = new HashMap<>();
    //Cache the partition manager for the various systems
    private final Map<Integer, PartitionManager> pMgrs = new HashMap<>();
    private final Map<Integer, OptimizedTableEngine> optMgrs = new HashMap<>();

    private ParitionDropMaintenanceTask maintTask = null;
    private TagHistorianSettingsRecord settings = null;

    private ScheduledFuture<?> initFuture = null;

    private final Map<Multikey,Integer> scIdCache = new HashMap<>();
    //Cache the tag definitions for a given gateway name.
    private final Map<Integer,Multimap<String,HistoricalTagInfo>> sysTagIdCache = new HashMap<>();

    private TagHistoryLicense histLicense;
    //We keep track of when the activity state toggles. The tag id cache is cleared on a state change.
    private ActivityLevel lastActivityLevel = null;
    private final StatMetric storageMetric = new StatMetric();
    //Tag browsing cache
    private Map<String,BrowseResultCacheTree> cache = null;
    private final Object cacheLock = new Object();

    /**
     * Entries retired within the last hour, keyed as provider id and lower-cased path.
     */
    private final Cache<String,HistoricalTagInfo> retiredTagCache = CacheBuilder.newBuilder().expireAfterWrite(1, TimeUnit.HOURS).build();
    private final LoggerEx annSLog = LoggerEx.newBuilder()
            .build("tags.history.annotation.storage.DB");

    public TagHistoryDatasourceSink(GatewayContext context, TagHistoryProviderRecord profile, TagHistorianSettingsRecord settings) {
        super(context, profile.getName());
        localGatewayName = context.getSystemPropertiesManager().getSystemName();
        // Keeps the local system record named after the gateway's current system name.
        context.getSystemPropertiesManager().addSystemPropsListener(gatewayProps -> updateSystemName(gatewayProps.get(GatewaySystemProperties.SystemName)));
        context.getRedundancyManager().addRedundancyStateListener(new RedundancyStateAdapter() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                // lastActivityLevel starts as null, so the first state event always clears the tag
                // id cache.
                if (newState.getActivityLevel() != lastActivityLevel) {
                    lastActivityLevel = newState.getActivityLevel();
                    synchronized (sysTagIdCache) {
                        //Activity level changed; tag history entries from other gateways may have changed 
                        //since this object last updated its cache.  Invalidate the cache so that it's reloaded
                        //at the next store.
                        sysTagIdCache.clear();
                    }
                }
            }
        });
        updateSettings(profile, settings);
    }
    
    protected String getLocalGatewayName() {
        return localGatewayName;
    }
    
    /**
     * Update the settings for the tag history store and forward sink; this should be called whenever the settings table
     * has been updated. This will cause a full reinitialization of the sink if the datasource has changed or the tracking of partitions
     * has changed.
     * @param settings
     */
    public synchronized void updateSettings(TagHistoryProviderRecord profile, TagHistorianSettingsRecord settings) {
        boolean fullReInit = false;
        boolean restartOptimized = false;
        
        // A full reinit happens on the first call, when the datasource name changes, or when
        // partition size, unit or enablement changes. Partition managers are built from those
        // values.
        if( this.settings == null || !TypeUtilities.equalsIgnoreCase(getDatasourceName(), profile.getName()) ||
                (this.settings != null && (this.settings.getPartitionSize() != settings.getPartitionSize() || 
                this.settings.getPartitionSizeUnits() != settings.getPartitionSizeUnits() || 
                this.settings.isPartitioningEnabled() != settings.isPartitioningEnabled())) ) {
            fullReInit = true;
        }
        
        // On a pruning change the old task is unregistered and replaced. If a full reinit follows,
        // initialize() registers the task instead, so it is not started here as well. With pruning
        // off there is no new task to start.
        if( this.settings == null || this.settings.isPruningEnabled() != settings.isPruningEnabled() || 
                this.settings.getPruneAge() != settings.getPruneAge() || this.settings.getPruneAgeUnits() != settings.getPruneAgeUnits() ) {
            if( this.maintTask != null ) {
                stopMaintenanceTasks();
            }
            if( settings.isPruningEnabled() ) {
                this.maintTask = new ParitionDropMaintenanceTask(getContext(), settings.getPruneAge(), settings.getPruneAgeUnits());
            }
            if( !fullReInit && maintTask != null ) {
                startMaintenanceTasks();
            }
        }
        
        // A processing change shuts down every optimized engine. A change of window only counts
        // while processing is on.
        if( this.settings == null || this.settings.isProcessingEnabled() != settings.isProcessingEnabled() || 
                (settings.isProcessingEnabled() && (this.settings.getProcessingWindowSeconds() != settings.getProcessingWindowSeconds()))) {
            
            for( OptimizedTableEngine e : optMgrs.values() ) {
                e.shutdown();
            }
            optMgrs.clear();
            
            restartOptimized = true;
        }
        
        // Settings must be assigned before startup() so that new partition managers read the new
        // values.
        this.settings = settings;
        if( fullReInit ) {
            shutdown();
            setDatasourceName(profile.getName());
            startup();
        } else if( restartOptimized ) {
            for( Entry<Integer, PartitionManager> e : pMgrs.entrySet() ) {
                startOptimizedEngine(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Updates the datasource name of this sink, but only if it differs from the current one.
     */
    @Override
    public void setDatasourceName(String dataSource) {
        //Prevent setting the same name from updating the datasource
        if( !TypeUtilities.equals(dataSource,this.getDatasourceName()) ) {
            super.setDatasourceName(dataSource);
        }
    }

    @Override
    public void updateStatusProperties(List<NamedValue> properties) {

    }

    @Override
    public void  updateStatMetrics(Map<String, NamedValue<StatMetric>> statMetrics) {
        statMetrics.put("storageMetrics", NamedValue.of("Status.SQLTags.History.ProviderInfo.StorageMetric", storageMetric));
    }
    
    @Override
    protected String getDescriptionKey() {
        return "StoreAndForward.DataSinks.Datasource.TagSink.Name";
    }
    
    @Override
    public boolean acceptsData(HistoryFlavor dataType) {
        // A null flavor is rejected.
        return dataType != null && (dataType.isCompatible(HistoryFlavor.SQLTAG) || dataType.isCompatible(AnnotationHistoricalData.FLAVOR));
    }

    @Override
    public boolean isLicensedFor(HistoryFlavor dataType) {
        // The answer does not depend on the flavor. It is false until startup creates the license.
        return histLicense != null && histLicense.canStore();
    }

    @Override
    protected boolean tryToInit() {
        // Until maybeInit sets checkEnabled, initialization is refused so unused providers open no
        // connections.
        if( checkEnabled ) {
            return super.tryToInit();
        } else {
            return false;
        }
    }
    
    public void maybeInit() throws Exception {
        if( !isInitialized() && !checkEnabled ) {
            //set the check enabled bit so that we can tell that we should try to initialize the first time we're
            //storing data.  This avoids overhead for initializing connections to datasources/system information
            //for history providers that store information for other sources that are unused.
            checkEnabled = true;
            // If the first initialization fails, this store fails instead of writing to an
            // uninitialized sink. checkEnabled stays true afterwards.
            if( !tryToInit() ) {
                throw new Exception("Could not store data, tag history store could not be initialized. Will try again soon.");
            }
        }
    }

    @Override
    public void startup() {
        if( !isStarted() ) {
            histLicense = TagHistoryLicense.create(getContext());
            super.startup();
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        if (histLicense != null) {
            histLicense.shutdown();
        }
    }

    @Override
    protected void initialize() {
        if( isStarted() ) {
            try {
                super.initialize();
                checkTables();

                //initialize the local system information
                getOrCreatePartitionManager(getSystemDetails(getLocalGatewayName(),true).getSystemId());
                startMaintenanceTasks();

                // On success, any pending retry is canceled.
                if (initFuture != null) {
                    initFuture.cancel(true);
                    initFuture = null;
                }
            } catch (InterruptedException ie) {
                getLogger().debug("Initialization of tag history datasource sink has been interrupted.", ie);
            } catch (Exception e) {
                getLogger().warn("There is a problem checking the tag history database tables during initialization of the " +
                        "store and forward engine which could prevent tag history data from being forwarded properly. " +
                        "Trying again in 60 seconds.", e);
                // The new retry is scheduled first and any pending one is canceled afterwards, so
                // only the latest stays. RETRY_INIT_PERIOD_MS is 60000 ms, the 60 seconds named in
                // the message.
                ScheduledFuture<?> currFuture = initFuture;
                initFuture = getContext().getExecutionManager().executeOnce(this::initialize, RETRY_INIT_PERIOD_MS, TimeUnit.MILLISECONDS);
                if (currFuture != null && !currFuture.isDone()) {
                    //just in case we had a previous timer scheduled.
                    currFuture.cancel(true);
                }
            }
        }
    }

    @Override
    protected void uninitialize() {
        try {
            // Engine shutdown errors are logged so that partition managers and the maintenance
            // task are still shut down.
            for( OptimizedTableEngine ote : optMgrs.values() ) {
                ote.shutdown();
            }
            optMgrs.clear();
        } catch( Exception e ) {
            getLogger().error("Error stopping optimized table engine.", e);
        }
        for( PartitionManager pm : pMgrs.values() ) {
            pm.shutdown();
        }
        stopMaintenanceTasks();
        pMgrs.clear();
        super.uninitialize();
    }

    protected PartitionManager getOrCreatePartitionManager(Integer systemId) throws Exception {
        PartitionManager ret = pMgrs.get(systemId);
        if( ret == null ) {
            ret = createPartitionManager(systemId, settings.getPartitionSize(), settings.getPartitionSizeUnits());
            // The manager is initialized before it is cached, so a failing initialize leaves no
            // entry and the next call tries again.
            ret.initialize();
            // The optimized engine receives its own partition manager, which is never put in
            // pMgrs.
            if( settings.isProcessingEnabled() ) {
                //the optimized engine always uses monthly partitions
                startOptimizedEngine(systemId, createPartitionManager(systemId, 1, TimeUnits.MONTH));
            }
            pMgrs.put(systemId, ret);
        }
        return ret;
    }

    protected void startOptimizedEngine(Integer systemId, PartitionManager pm) {
        try {
            // The processing window is converted from seconds to milliseconds, e.g. 60 becomes
            // 60000.
            OptimizedTableEngine ote = new OptimizedTableEngine( getContext(), getDatasourceName(), settings.getProcessingWindowSeconds() * 1000, pm );
            ote.startup();
            optMgrs.put(systemId, ote );
        } catch( Exception e ) {
            // On failure no engine is registered for the system, so insertTagValues finds none and
            // skips optimized storage.
            getLogger().error("Error starting optimized data processing engine. Data will not be stored to pre-processed " +
                    "tables until the system is restarted.",e);
        }
    }

    protected PartitionManager createPartitionManager(Integer systemId, int time, TimeUnits units) throws Exception {
        if( settings.isPartitioningEnabled() ) {
            // Exactly one month uses MonthlyParitionManager. Any other size, including 2 months,
            // becomes a fixed span in milliseconds. With partitioning off, the size is ignored.
            if( units == TimeUnits.MONTH && time == 1 ) {
                return new MonthlyParitionManager(getContext(), getDatasourceName(), systemId);
            } else {
                return new FixedSpanPartitionManager(getContext(), getDatasourceName(), systemId, TimeUnits.toMillis(time,units));
            }
        } else {
            return new NoPartitionManager(getContext(), getDatasourceName(), systemId);
        }
    }

    @Override
    public boolean isAccepting() {
        // Before the first store, this reports accepting so that data is routed here and triggers
        // the lazy initialization.
        if( !checkEnabled ) {
            return true;
        } else {
            return super.isAccepting();
        }
    }

    protected boolean useSce(ScanclassHistorySet data) {
        // Scan class executions are tracked only for positive rates and for sets other than
        // "_exempt_" and "_onchange_", compared ignoring case.
        return settings.isTrackSceEnabled() && data.getExecRate() > 0 && 
                !"_exempt_".equalsIgnoreCase(data.getSetName()) && !"_onchange_".equalsIgnoreCase(data.getSetName());
    }
    
    /**
     * Get the provider registration id for a given string name of the providing gateway and provider name. Note that
     * this means that no two providers with the same name on a single gateway can exist.
     * @param gatewayName gateway/system name that is providing the historical tag value.
     * @param providerName name of the tag provider for the scanclass map packet
     * @return
     * @throws Exception
     */
    public ProviderId getProviderId(String gatewayName, String providerName) throws Exception {
        if( StringUtils.isBlank(gatewayName) || StringUtils.isBlank(providerName) ) {
            throw new IllegalArgumentException("Gateway name or provider name not specified.");
        }
        
        SystemProviderDetails details = getSystemDetails(gatewayName, true);
        // A known system without this provider gets a provider row and is then reloaded from the
        // database.
        if( details != null && !details.hasProvider(providerName) ) {
            insertProvider(gatewayName, providerName);
            details = getSystemDetails(gatewayName, true);
        }
        
        ProviderId ret = null;
        
        if( details == null ) {
            ret = null;
        } else {
            ret = new ProviderId(details.getSystemId(),details.getProviderId(providerName));           
        }

        // Negative ids count as unresolved, the same as ERR_PI.
        if( ret == null || ret.getSystemId() < 0 || ret.getProviderId() < 0 ) {
            throw new IllegalArgumentException(String.format("Cannot locate provider id for '%s/%s'",gatewayName,providerName));
        }
        
        return ret;
    }
    /**
     * Retrieve the currently cached information about the system and its providers, or create information if it doesn't
     * exist. For storage of data from different providers we identify it with the name of the providing system and the
     * name of the provider.
     * @param systemName
     * @param create
     * @return
     * @throws Exception
     */
    protected SystemProviderDetails getSystemDetails(String systemName, boolean create) throws Exception {
        synchronized( idCacheLock ) {
            // The key is the lower-cased name, so gateway names that differ in case share one
            // entry. Loading happens under the lock so concurrent callers do not both insert.
            String key = systemName.toLowerCase();
            SystemProviderDetails details = systemInfo.get(key);
            // With create false, an uncached system returns null.
            if (details == null && create) {
                details = loadOrCreateSystemDetails(systemName);
                if (details != null) {
                    systemInfo.put(key, details);
                }
            }
            return details;
        }
    }
    
    /**
     * Retrieve the currently cached information about the system associated with its id. For storage of data from 
     * different providers we identify it with the tag history system id and the provider id from the remote provider.
     * @param systemId
     * @return
     */
    protected SystemProviderDetails getSystemDetails(int systemId) {
        synchronized( idCacheLock ) {
            // This is a linear scan, and it finds only systems already loaded by name.
            for( SystemProviderDetails d : systemInfo.values() ) {
                if( d.getSystemId() == systemId ) {
                    return d;
                }
            }
        }
        return null;
    }

    /**
     * Retrieve provider information for a gateway from the database, or create if necessary.
     * @param systemName
     * @return
     * @throws Exception
     */
    protected SystemProviderDetails loadOrCreateSystemDetails( String systemName ) throws Exception {
        SystemProviderDetails ret;
        SRConnection conn = null;
        String query = getQueryCache().getQuery("sel_gw_provids1",TagHistoryTables.Drivers.queryProvidersForSystem_v2());
        ret = new SystemProviderDetails(systemName);
        try {
            int rowCount = 0, attempts = 0;
            String sysLower = systemName.toLowerCase();
            conn = getDatasource().getConnection();
            //Query for existing records with the right system name match up to two times. If no system name matches
            //are returned from the database then create the system/provider records as necessary with an auto-created
            //entry.
            do {
                // At most two queries are made. If the first finds nothing, a system row is
                // inserted and the query runs again. If the second is also empty, the details are
                // returned with no providers. Column 0 is the id and column 2 the provider name.
                attempts++;
                Dataset res = conn.runPrepQuery(query, sysLower);
                if( res != null && res.getRowCount() > 0 ) {
                    for( int i = 0; i < res.getRowCount(); i++ ) {
                        Integer id = TypeUtilities.toInteger(res.getValueAt(i, 0));
                        @SuppressWarnings("unused")
						String sysName = TypeUtilities.toString(res.getValueAt(i, 1));
                        String provName = TypeUtilities.toString(res.getValueAt(i, 2));
                        ret.addProvider(id,provName);
                        rowCount++;
                    }
                } else if( attempts < 2 ) {
                    //do the insert if there isn't a matching record.
                    String insQuery = getQueryCache().getQuery("ins_gw_provid", TagHistoryTables.Drivers.queryInsert());
                    // A null provider name creates the system row alone.
                    conn.runPrepUpdate(insQuery, sysLower, null);
                }
            } while( rowCount == 0 && attempts < 2 );
            
        } finally {
            DBUtilities.close(conn);
        }

        return ret;
    }

    /**
     * Insert a new system and provider record into the tag history.
     * @param systemName
     * @param providerName
     * @throws Exception
     */
    protected void insertProvider(String systemName, String providerName) throws Exception {
        
        SRConnection conn = null;
        try {
            conn = getDatasource().getConnection();
            
            String sysKey = systemName.toLowerCase();
            String insQuery = getQueryCache().getQuery("ins_gw_provid", TagHistoryTables.Drivers.queryInsert());
            conn.runPrepUpdate(insQuery, sysKey, providerName.toLowerCase());

            //we inserted a new system/provider struct, so invalidate our cache.
            synchronized (idCacheLock) {
                systemInfo.remove(sysKey);
            }
            //Tag browsing cache is invalidated.
            clearCache();
            
        } finally {
            DBUtilities.close(conn);
        }
    }

    @Override
    protected void storeToDatasource(Datasource ds, HistoricalData data) throws Exception {
        if (data instanceof DataTransaction) {
            DataTransaction dataTransaction = (DataTransaction) data;
            HashMap<String, Set<Long>> pathToTimestamps = new HashMap<>();
            // Values with the same source path and the same millisecond are removed across all
            // scan class sets of one transaction before storage. Example: two values for one tag
            // at 5000 in two sets; the second is dropped. The map lives only for this call, so
            // duplicates arriving in separate calls are both stored.
            dataTransaction.getData()
                           .stream()
                           .filter(ScanclassHistorySet.class::isInstance)
                           .map(ScanclassHistorySet.class::cast)
                           .forEach(shs -> shs.removeIf(value -> isDuplicateTimestamp(pathToTimestamps, value)));
        }
        super.storeToDatasource(ds, data);
    }

    private boolean isDuplicateTimestamp(Map<String, Set<Long>> pathToTimestamps, HistoricalTagValue value) {
        // The full source path is lower-cased, so paths that differ only in case count as one tag.
        String path = value.getSource().toString().toLowerCase();
        long timestamp = value.getTimestamp().getTime();

        Set<Long> timestamps = pathToTimestamps.computeIfAbsent(path, p -> new HashSet<>());
        if (!timestamps.add(timestamp)) {
            getLogger().tracef(
                "Ignoring value=%s for tag=%s. " +
                    "A value with the same timestamp=%d has already been specified.",
                value.getValue(),
                value.getSource(),
                timestamp
            );
            return true;
        }

        return false;
    }

    /**
     * Store data from different sources sharing a single database connection for batched processing.<br>
     * <br>
     * Note: This currently only supports {@link ScanclassHistorySet}, {@link TagRetirementList}
     * and {@link AnnotationHistoricalData} data.
     * @param conn Datasource connection that is already established for executing prepared statements.
     * @param data The historical data object to be stored.
     */
    protected void storeDataToDatasource(SRConnection conn, HistoricalData data) throws Exception {
        if( data == null ) {
            //nothing to do.
            return;
        } 
        
        //This will cause the sink to be initialized the first time we are trying to store data. This means with 
        //multiple tag history stores we can keep from creating database connections for history providers that are
        //installed but never used.
        maybeInit();
        
        if( data instanceof ScanclassHistorySet) {
            storeScanClassSet(conn,(ScanclassHistorySet)data);
        } else if( data instanceof TagRetirementList ) {
            retireTags(conn,(TagRetirementList)data);
        } else if (data instanceof AnnotationHistoricalData) {
            storeAnnotations(conn, (AnnotationHistoricalData)data);
        } else {
            // Unknown types are dropped, with a warning at most once a minute.
            LogUtil.logOncePerMinute(getLogger(), Level.WARN, String.format("Unknown data type received by history sink, " +
                    "will not be stored: %s",data.getClass()));
        }
    }
    
    /**
     * Helper method for inner processing of a scanclass based tag history value set. This will look up the 
     * scanclass execution information (void if not enabled), find matching tag ids based on historical tag information
     * and store tag history data to the appropriate partition tables.
     * @param conn
     * @param data
     * @throws Exception
     */
    protected void storeScanClassSet(SRConnection conn, ScanclassHistorySet data) throws Exception {
        long start = System.currentTimeMillis();
        // A blank gateway name means the data came from the local gateway.
        String gw = StringUtils.defaultIfBlank(data.getGatewayName(),getLocalGatewayName());
        ProviderId provId = getProviderId(gw,data.getProviderName());
        if( useSce(data) ) {
            updateSCExecRecord(conn, provId, data.getSetName(), data.getExecRate(), data.getExecutionTime());
        }
        HistoricalData badData = data.badData();
        // Values already marked bad are excluded: 50 values with 5 bad gives 45, and rows are
        // inserted only when the count is above 0. The metric is updated even when nothing was
        // inserted.
        int size = data.getDataCount() - (badData != null ? badData.getDataCount() : 0);
        if( size > 0 ) { 
            insertTagValues(conn, data, provId);
        }
        if( getLogger().isDebugEnabled() ) {
            getLogger().debug(String.format("Inserted %d values for scan class '%s' in %s",size,data.getSetName(),FormatUtil.formatDurationSince(start)));
        }
        storageMetric.update(start, size);
    }

    /**
     * Called when the system name has been updated. If the name differs from the previous setting, the matching
     * system record in the database is renamed.
     * @param newName
     */
    protected void updateSystemName(String newName) {
        synchronized( idCacheLock ) {
            // Blank or unchanged names are ignored. The field changes even before initialization,
            // but the database row is renamed only once the sink is initialized. A rename failure
            // is logged and the new name is kept.
            if( !TypeUtilities.equals(newName, localGatewayName) && !StringUtils.isBlank(newName) ) {
                String oldName = localGatewayName;
                localGatewayName = newName;
                if( isInitialized() ) {
                    String query = getQueryCache().getQuery("upd_drv_name", TagHistoryTables.Drivers.queryUpdate());
                    SRConnection conn = null;
                    try {
                        conn = getDatasource().getConnection();
                        //rename the system record from the old name to the new one
                        conn.runPrepUpdate(query, newName.toLowerCase(),oldName);
                    } catch (Exception e) {
                        getLogger().error("Error updating system name.", e);
                    } finally {
                        DBUtilities.close(conn);
                    }
                }
            }
        }
    }
    
    /**
     * Initialize maintenance tasks that we support for the provider.
     */
    protected void startMaintenanceTasks() {
        if( maintTask == null && settings != null && settings.isPruningEnabled() ) {
            maintTask = new ParitionDropMaintenanceTask(getContext(), settings.getPruneAge(), settings.getPruneAgeUnits());
        }
        if( maintTask != null ) {
            getLogger().debugf("Registering maintenance task for tag history sink '%s'.", getPipelineName());
            maintTask.setPartitionManagers(pMgrs);
            // The task is registered under "prune_task[pipeline]", and stopMaintenanceTasks must
            // build the same name to unregister it.
            getContext().getExecutionManager().register("TagHistoryDatasourceSink", 
                    String.format("%s[%s]",EXEC_MAINT_TASK,getPipelineName()), maintTask);
        }
    }

    /**
     * Stops maintenance tasks registered with this provider.
     */
    protected void stopMaintenanceTasks() {
        if( maintTask != null ) {
            getLogger().debugf("Unregistering maintenance task for tag history sink '%s'.", getPipelineName());
            getContext().getExecutionManager().unRegister("TagHistoryDatasourceSink", 
                    String.format("%s[%s]",EXEC_MAINT_TASK,getPipelineName()));
            // Cleared so that startMaintenanceTasks recreates the task from the current settings.
            maintTask = null;
        }
    }

    /**
     * Executed for every packet to make sure that we have the scan class info for the execution rate.
     * <br>
     * We are making an implicit assumption that the execution rate doesn't change, but it isn't forbidden from
     * changing so we may need to adjust in the future.
     * @param conn
     * @param scName
     * @param rate
     * @param execTime
     * @throws Exception
     */
    protected void updateSCExecRecord(SRConnection conn, ProviderId provId, String scName, int rate, Date execTime) throws Exception {
        if( rate == 0 ) {
            //Skip anything with a 0 rate; these don't get scan class execution records.
            return;
        }
        
        int scId = getIdOfScanclassName(provId, scName); //insert temp if not found
        String query = getQueryCache().getQuery("cnt_upd_end_time", TagHistoryTables.ScanclassExecutions.queryGetCountSCToUpdate());
        
        long execMS = execTime.getTime();
        // Example: rate 1000 ms, multiplier 2, execution at 10000 gives endTime 8000. The count
        // query receives scId, rate, execMS and this endTime to decide whether an existing record
        // can be extended.
        long endTime = execMS - (settings.getStaleMultiplier() * rate);
        
        int res = TypeUtilities.toInteger(conn.runScalarPrepQuery(query, scId, rate, execMS, endTime));
        if( getLogger().isTraceEnabled() ) {
            getLogger().trace(String.format("Update of scan class '%s' would affect %d record(s).",scName,res));
        }
        // If none is counted, a new record starts and ends at execMS. Otherwise the record's end
        // time moves to execMS.
        if( res == 0 ) {
            query = getQueryCache().getQuery("ins_new_exec", TagHistoryTables.ScanclassExecutions.queryInsertExec());
            conn.runPrepUpdate(query, scId, execMS, execMS, rate );
            if( getLogger().isDebugEnabled() ) {
                getLogger().debug(String.format("New SCE record inserted for scan class '%s'",scName));
            }
        } else {
            //updateSCExecTime
            query = getQueryCache().getQuery("upd_end_time", TagHistoryTables.ScanclassExecutions.queryUpdateEndTime());
            conn.runPrepUpdate(query, execMS, scId, rate, execMS, endTime );
        }
    }
    
    /**
     * Retrieve the scan class id for tag history tables using a given scan class name, or insert the provided name if
     * it isn't found.
     * @param scName Scan class name.
     * @return
     * @throws Exception
     */
    protected int getIdOfScanclassName(ProviderId pid, String scName) throws Exception {
        Integer provId = pid.getProviderId();
        // The key is the lower-cased name plus the provider id, matching the lower-cased name
        // stored in the table.
        Multikey key = new Multikey(scName.toLowerCase(),provId);
        Integer retVal = scIdCache.get(key);
        if( retVal == null ) {
            SRConnection conn = null;
            String query = getQueryCache().getQuery("sel_id_scname", TagHistoryTables.ScanclassInfo.queryScIdForName());
            try {
                conn = getDatasource().getConnection();
                Object res = conn.runScalarPrepQuery(query, scName.toLowerCase(),provId);
                if( res == null ) {
                    query = getQueryCache().getQuery("ins_scname", TagHistoryTables.ScanclassInfo.queryInsert());
                    // A newly inserted id is returned but not cached. The next call finds it by
                    // query and caches it then.
                    res = conn.runPrepInsertGetKey(query, "sqlth_scinfo", "id", scName.toLowerCase(),provId);                                
                } else {
                    scIdCache.put(key,TypeUtilities.toInteger(res));
                }
                retVal = TypeUtilities.toInteger(res);
            } finally {
                DBUtilities.close(conn);
            }
        }
        
        return retVal;
    }

    
    protected String getKeyForTagIdCache(int providerId, String path) {
        // Example: provider 12 and path "Folder/Tag" give "12:folder/tag". Every cache lookup and
        // put must use this so that case differences map to one key.
        return providerId + ":" + path.toLowerCase();
    }
    
    /**
     * Loads the active tags of the given system into the tag id cache, so that ids don't have to be looked up
     * per request. This should save requests to the database.
     * @throws Exception
     */
    protected void loadTagIdCache( Integer systemId ) throws Exception {
        // The system must already be loaded by name into systemInfo. Callers hold the
        // sysTagIdCache lock.
        SystemProviderDetails details = getSystemDetails(systemId.intValue());
        Set<Integer> provIds = details.getProviderIds();
        // One placeholder is generated per provider id of the system.
        String query = getQueryCache().getQuery(null,TagHistoryTables.TagRecord.queryGetActiveTagsForSystem(provIds.size()));
        SRConnection conn = null;
        Dataset data = null;
        long start = System.currentTimeMillis();
        
        try {
            conn = getDatasource().getConnection();
            data = conn.runPrepQuery(query, provIds.toArray(new Integer[0]));
        
            if( data != null ) {
                //These records were retrieved from the database so we can provide them as is.
                getLogger().debugf("Reloading tag id cache for gateway '%s'...", details.getSystemName());
                synchronized(sysTagIdCache) {
                    // A fresh multimap replaces the system's previous cache. Columns are 0 id, 1
                    // path, 2 data type, 3 scan class id, 4 query mode, 5 created, 6 provider id.
                    // Rows with a null path are skipped, and bad rows are logged one by one.
                    Multimap<String,HistoricalTagInfo> cache = HashMultimap.create();
                    sysTagIdCache.put(details.getSystemId(), cache);
                    getLogger().debugf("Loaded %d rows for tag id cache.",data.getRowCount());
                    for( int i = 0; i < data.getRowCount(); i++ ) {
                        
                        String tagPath = TypeUtilities.toString(data.getValueAt(i, 1));
                        Integer id = TypeUtilities.toInteger(data.getValueAt(i, 0));
                        int provId = TypeUtilities.toInteger(data.getValueAt(i, 6));
                        if( tagPath != null ) {
                            HistoricalTagInfo info = new HistoricalTagInfo();
                            try {
                                info.setId(id);
                                info.setTagPath(tagPath);
                                info.setDType(DataTypeClass.getTypeForValue(TypeUtilities.toInteger(data.getValueAt(i,2))));
                                info.setScId(TypeUtilities.toInteger(data.getValueAt(i,3)));
                                info.setQueryMode(InterpolationMode.getTypeForValue(TypeUtilities.toInteger(data.getValueAt(i,4))));
                                info.setCreatedTime(TypeUtilities.toLong(data.getValueAt(i,5)));
                                info.setProviderId(provId);
                                cache.put(getKeyForTagIdCache(provId,info.getTagPath()),info);
                            } catch( Exception e ) {
                                getLogger().error(String.format("Error loading tag info record for id '%s' from sqlth_te.",id),e);
                            }
                        }
                    }
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
        getLogger().debug(String.format("Reloaded tag id cache in %s.",FormatUtil.formatDurationSince(start)));
    }
    
    /**
     * Returns list of tag ids keyed off the tag paths specified in the collection. Note that tags that are currently
     * not known on the ids are nonetheless set in the return map. Those entries will have an value of -1.
     * @param tagPathKeys List of tag paths to be used for looking up currently known tag ids.
     * @return
     * @throws Exception
     */
    public Map<String,Long> getCurrentTagIds(ProviderId provId, Collection<String> tagPathKeys) throws Exception {
        
        Map<String,Long> ret = new HashMap<>();
        Multimap<String, HistoricalTagInfo> sysCache = null;
        
        synchronized(sysTagIdCache) {
            // The system's cache is loaded on first use, under the same lock used for updates.
            if( !sysTagIdCache.containsKey(provId.getSystemId()) ) {
                loadTagIdCache(provId.getSystemId());
            }
            sysCache = sysTagIdCache.get(provId.getSystemId());
            for( String pathKey : tagPathKeys ) {
                
                if( ret.containsKey(pathKey) ) {
                    continue;
                }
                
                String pathId = getKeyForTagIdCache(provId.getProviderId(),pathKey);
                Collection<HistoricalTagInfo> info = sysCache.get(pathId);
                HistoricalTagInfo match = null;
                // When several cached entries share the path, the highest id wins; -1 means none.
                // Repeated keys are processed once.
                for( HistoricalTagInfo inf : info ) {
                    if( TypeUtilities.equals(inf.getProviderId(), provId.getProviderId()) ) {
                        //find the newest tag id.
                        if( match == null || inf.getId() > match.getId() ) {
                            match = inf;
                        }
                    }
                }
                
                ret.put(pathKey, (match == null ? -1L : match.getId()));
            }
        }
        
        return ret;
    }

    /**
     * Given a data set specify for historical tag storage determine if the value will fit in an existing tag.
     * If the tag changes, make sure to close out any previous tags.<br>
     * <br>
     * This method includes significant complexity for the reason of backfilling. See the following skipped case documented:
     * Note that we're operating on the backfill case documented below. In the case where we have existing tag entries, we
     * have an entry for an older tag (tag1) and we're receiving data for a newer tag (tag2) simultaneously:
     * <pre>
     * |______tag1_______|_gap1_|________tag2________|
     *                   ^      ^
     *      <----------------------------backfill--------------X
     *                         tLastSeen
     *                                tFirstSeen
     * </pre>
     * 
     * @param data Actual data sets that we are receiving.
     * @param provId Ids of the system and provider for filtering to a specific system replication instance.
     * @return map that contains all tags specified in the list of values, keyed off the tag paths for the tag.
     * @throws Exception
     */
    protected Map<String,HistoricalTagInfo> getTagIds(ScanclassHistorySet data, ProviderId provId) throws Exception {

        List<HistoricalTagInfo> toRetire = new ArrayList<>();
        List<HistoricalTagInfo> toAdd = new ArrayList<>();
        Set<String> addIds = new HashSet<>();
        Map<String,HistoricalTagInfo> ret = new HashMap<>();
        
        long dataTime = data.getExecutionTime().getTime();
        boolean tryNotToMakeNewTag = "_existing_".equals(data.getSetName());
        String scanclassName = useSce(data) ? data.getSetName() : "_exempt_";
        
        int scanclassId = getIdOfScanclassName(provId,scanclassName);
        
        /**
         * This is where we look up the tag information for the system/provider and figure out if we need to update
         * the information. If the data uses the existing scanclass, any current tag entry with the same data type
         * is reused.
         */
        Multimap<String, HistoricalTagInfo> sysCache = null;
        synchronized(sysTagIdCache) {
            if( !sysTagIdCache.containsKey(provId.getSystemId()) ) {
                loadTagIdCache(provId.getSystemId());
            }            
            sysCache = sysTagIdCache.get(provId.getSystemId());
            
            for( HistoricalTagValue value : data ) {
                String pathKey = value.getSource().toStringPartial().toLowerCase();
                if( ret.containsKey(pathKey) ) {
                    continue;
                }
    
                //We are using the paths of each tag value to determine what exists and doesn't exist and then updating
                //as necessary.
                //First we check what is in the table
                String pathId = getKeyForTagIdCache(provId.getProviderId(),value.getSource().toStringPartial());
                Collection<HistoricalTagInfo> info = sysCache.get(pathId);
                HistoricalTagInfo match = null;
                //need to keep track of walking over time that we don't mark tags outside gaps.
                //need to keep the largest observed end time that is less than the current packet time from its opening.
                long gapEnd = 0;
    
                Long time;
                int tagScId;
                
                if( value.getTimestampSource() == TimestampSource.System ) {
                    tagScId = scanclassId;
                    time = dataTime;
                } else {
                    //values with their own timestamp use that time and the exempt scan class.
                    tagScId = getIdOfScanclassName(provId, "_exempt_"); //sets an event stamped scan class
                    time = value.getTimestamp().getTime();
                }
                

                // For each cached entry of this provider, the entry is reused only when it covers
                // the value time: created at or before it, and either open (retired null or 0) or
                // retired after it. It must also have the same data type. Unless the set is
                // "_existing_", it must also have the same scan class id and interpolation mode.
                // If several entries qualify, the last one iterated wins.
                for( HistoricalTagInfo inf : info ) {
                    if( TypeUtilities.equals(inf.getProviderId(), provId.getProviderId()) ) {
                        boolean isSameDType = inf.getDType() == value.getTypeClass();
                        if( ((tryNotToMakeNewTag && isSameDType) || (isSameDType && 
                                TypeUtilities.equals(inf.getScId(),tagScId) && 
                                inf.getQueryMode() == value.getInterpolationMode())) && 
                                time >= inf.getCreatedTime() && 
                                (inf.getRetiredTime() == null || inf.getRetiredTime() == 0 || time < inf.getRetiredTime()) ) {
                            match = inf;
                        } else if( time > inf.getCreatedTime() ) {
                            if( inf.getRetiredTime() == null || inf.getRetiredTime() == 0 ) {
                                inf.setRetiredTime(time);
                            }
                            toRetire.add(inf);
                        } else if( inf.getCreatedTime() > gapEnd ) {
                            //we know that the entry is after the packet. Its been inserted in history already it seems,
                            //so it would be a backfill. See method description comment for more info about this case.
                            //The only time this trips is when there is an inserted tag entry while our packet is old.
                            gapEnd = inf.getCreatedTime();
                        }
                    }
                }
                
                if( match == null && !addIds.contains(pathId) ) {
                    addIds.add(pathId);
                    match = new HistoricalTagInfo();
                    match.setTagPath(value.getSource().toStringPartial());
                    match.setDType(value.getTypeClass());
                    match.setQueryMode(value.getInterpolationMode());
                    match.setScId(tagScId);
                    match.setCreatedTime(time);
                    match.setProviderId(provId.getProviderId());
                    // A new entry for a backfilled value ends where the later entry begins, so the
                    // two do not overlap. Example: an existing entry was created at 8000 and a
                    // value arrives at 3000 with nothing covering it. The new entry spans 3000 to
                    // 8000.
                    if( gapEnd > 0 ) {
                        match.setRetiredTime(gapEnd);
                        if( getLogger().isDebugEnabled() ) {
                            getLogger().debug(String.format("Creating tag entry for backfill gap. Tag ['%s'], range [%s->%s].",match.getTagPath(), match.getCreatedTime(), match.getRetiredTime()));
                        }
                    }
                    toAdd.add(match);
                }
    
                ret.put(pathKey,match);
            }
            
            if( !toAdd.isEmpty() || !toRetire.isEmpty() ) {
                //Retire the tag entries that no longer match and insert the new ones.
                SRConnection conn = null;
                long opStart = System.currentTimeMillis();
                try {
                    String query;
                    conn = getDatasource().getConnection();
                    
                    if( !toRetire.isEmpty() ) {
                        retireTagsInternal(conn,provId,toRetire);
                    }
                    if( !toAdd.isEmpty() ) {
                        
                        query = getQueryCache().getQuery("ins_tag_info", TagHistoryTables.TagRecord.queryInsTag());
                        for( HistoricalTagInfo t : toAdd ) {
                            int id;
                            // An entry retired within the last hour can cover the new creation
                            // time. Example: retired entry 1000 to 9000, new entry created at
                            // 4000. In that case its id is reused and no row is inserted. Such an
                            // entry is not put back into the id cache, so the next packet for the
                            // path looks it up again.
                            HistoricalTagInfo retiredInfo = retiredTagCache.getIfPresent(getKeyForTagIdCache(provId.provId,t.getTagPath()));
                            boolean cache = true;
                            if (retiredInfo != null &&
                                retiredInfo.getCreatedTime() <= t.getCreatedTime() &&
                                retiredInfo.getRetiredTime() >= t.getCreatedTime()) {
                                id = retiredInfo.getId();
                                cache = false;
                            } else {
                                id = Math.toIntExact(conn.runPrepInsertGetKey(query, "sqlth_te", "id", t.getTagPath().toLowerCase(), t.getScId(),
                                                                              t.getDType().getIntValue(), t.getQueryMode().getIntValue(),
                                                                              t.getCreatedTime(), t.getRetiredTime()));
                            }
                            t.setId(id);
                            if (cache) {
                                String keyForTagIdCache = getKeyForTagIdCache(provId.getProviderId(), t.getTagPath());
                                sysCache.put(keyForTagIdCache, t);
                                getLogger().tracef("Created tag entry '%s' id=%s", keyForTagIdCache, id);
                            }
                        }
                    }
    
                    /* clear cache here as well */
                    clearCache();
                } catch( Exception e ) {
                    getLogger().error("Error modifying tag information in the database.",e);
                } finally {
                    DBUtilities.close(conn);
                }
                if( getLogger().isDebugEnabled() ) {
                    getLogger().debug(String.format("Added %d tags, retired %d tags, in %s",toAdd.size(), toRetire.size(), FormatUtil.formatDurationSince(opStart)));
                }
            }
        }
        
        return ret;
    }

    /**
     * Retire the HistoricalTagInfo objects for the given tag paths. This will look up the HistoricalTagInfo objects from the in memory
     * cache and update their end times in the cache and database. In the case that the tag paths don't have tag definition's 
     * in the cache, no changes are made.
     * @param conn Provided database connection to use.
     * @param paths List of {@link com.garvozo.ignition.common.sqltags.model.TagPath}s to be retired.
     * @throws Exception 
     */
    protected void retireTags(SRConnection conn, TagRetirementList paths) throws Exception {
        
        // Paths are grouped by source, so there is one provider id lookup per source.
        ImmutableListMultimap<String, TagPath> bySource = Multimaps.index(paths, TagPath::getSource);
        // Only a null gateway name falls back to the local one; a blank name is rejected by
        // getProviderId.
        String gw = StringUtils.defaultString(paths.getGatewayName(),getLocalGatewayName());
        
        for( String p : bySource.keySet() ) {
            retireTags(conn, getProviderId(gw, p), bySource.get(p));
        }
        
        clearCache();
    }
    protected void retireTags(SRConnection conn, ProviderId pid, List<TagPath> paths) throws Exception {
        
        synchronized(sysTagIdCache) {
            Multimap<String, HistoricalTagInfo> systemCache = sysTagIdCache.get(pid.getSystemId());
            List<HistoricalTagInfo> toRetire = new ArrayList<>();
            
            for( TagPath path : paths ) {
                String pathKey = path.toStringPartial();
                Collection<HistoricalTagInfo> info = (systemCache == null ? null : systemCache.get(getKeyForTagIdCache(pid.getProviderId(),pathKey)));
                // Every cached entry for the path under this provider is retired, not only the
                // newest.
                if( info != null && !info.isEmpty() ) {
                    toRetire.addAll(info);
                }
            }
            
            retireTagsInternal(conn,pid,toRetire);
        }
    }

    /**
     * Retire tags contained in the list. Note that nothing is retired if the system has no cached tag information.
     * @param conn
     * @param pid
     * @param toRetire
     * @throws Exception 
     */
    protected void retireTagsInternal(SRConnection conn, ProviderId pid, List<HistoricalTagInfo> toRetire) throws Exception {
        // Callers must hold the sysTagIdCache lock, because this reads and changes the system's
        // cached multimap. When the system has no cached map, nothing is retired, either in memory
        // or in the database.
        Multimap<String, HistoricalTagInfo> systemCache = sysTagIdCache.get(pid.getSystemId());
        long time = System.currentTimeMillis();
        
        if( !toRetire.isEmpty() && systemCache != null ) {
            String query = getQueryCache().getQuery("retire_tag", TagHistoryTables.TagRecord.queryRetireTag());
            PreparedStatement stmt = null;
            int batches = 0;
            try {
                stmt = conn.prepareStatement(query);
                for( HistoricalTagInfo t : toRetire ) {
                    // Retirement stamps the current clock, not the packet time. An entry is
                    // restamped only if it is unretired or its retired time is earlier than now. A
                    // retired time set from the packet time in getTagIds therefore survives only
                    // if it lies in the future.
                    if( t.getRetiredTime() == null || time > t.getRetiredTime() ) {
                        int j = 1;
                        String cacheKey = getKeyForTagIdCache(t.getProviderId(), t.getTagPath());
                        systemCache.remove(getKeyForTagIdCache(t.getProviderId(), t.getTagPath()), t);
                        t.setRetiredTime(time);
                        // Kept for an hour so getTagIds can reuse this id when a backfilled value
                        // falls inside the retired span.
                        retiredTagCache.put(cacheKey, t);
                        // Parameter order is retired time, then tag id.
                        stmt.setLong(j++,time);
                        stmt.setInt(j++, t.getId());
                        stmt.addBatch();
                        batches++;
                    }
                }
                if( batches > 0 ) {
                    stmt.executeBatch();
                }
            } finally {
                DBUtilities.close(stmt);
            }
        }
        if( getLogger().isDebugEnabled() ) {
            getLogger().debug(String.format("Retired %d tags in %s",toRetire.size(),FormatUtil.formatDurationSince(time)));
        }
        
    }
    
    /**
     * Inserts the data contained in theData into the partition tables.
     * @param conn
     * @param theData
     * @throws Exception
     */
    protected void insertTagValues(SRConnection conn, ScanclassHistorySet theData, ProviderId ids) throws Exception {
        String query = getQueryCache().getQuery("ins_tagval","INSERT INTO %s($tagid$, $intvalue$, $floatvalue$, "+
                "$stringvalue$, $datevalue$, $dataintegrity$, $t_stamp$) VALUES(?,?,?,?,?,?,?)");

        // Tag entries are resolved, created or retired before partitioning, because every row
        // needs its tag id.
        Map<String,HistoricalTagInfo> tagInfoMap = getTagIds(theData, ids);

        if (tagInfoMap == null) {
            throw new Exception("Could not store values, tag information could not be loaded for the data. Other errors likely occurred.");
        }

        PartitionManager partitionManager = getOrCreatePartitionManager(ids.getSystemId());
        Multimap<String, HistoricalTagValue> breakup = breakupByPartition(partitionManager, theData);
        boolean logTrace = getLogger().isTraceEnabled(); //save cpu when we don't need to call trace.
        OptimizedTableEngine ote = optMgrs.get(ids.getSystemId());
        PreparedStatement stmt;
        // Sets with retry enabled, or any set when batching is off, are inserted row by row so a
        // single failing value can be marked bad. Otherwise rows are queued and sent in batches.
        TagInsert tagInsert = (theData.retryEnabled() || !useBatching())
                ? new SingleTagInsert(tagInfoMap, theData)
                : new BatchedTagInsert(tagInfoMap);

        getLogger().debugf("Inserting %d data points across partitions [%s]. Is retry=%s, useBatching=%s",
            theData.size(), breakup.keySet(), theData.retryEnabled(), useBatching());
        for( String partition : breakup.keySet() ) {
            // The partition table name replaces %s in the query. Each partition gets its own
            // statement.
            String curQuery = String.format(query,partition);
            stmt = conn.prepareStatement(curQuery);
            try {
                for( HistoricalTagValue value : breakup.get(partition) ) {
                    if( logTrace ) {
                        getLogger().trace(String.format("Storing value to tag history: %s",value));
                    }
                    Integer tagId = tagInsert.insert(stmt, value);
                    // A null tag id means SingleTagInsert marked the value bad, so it is kept out
                    // of the optimized engine as well. BatchedTagInsert returns the id as soon as
                    // the row is queued.
                    if (ote != null && tagId != null) {
                        storeValueToOptimized(ote, value, tagId, value.getTimestamp().getTime());
                    }
                }
                tagInsert.onComplete(stmt);
            } finally {
                DBUtilities.close(stmt);
            }
        }
    }

    /**
     * Fully load all available tags on the system for searching purposes. This should not be called more than once
     * per search invocation. This could get heavy.
     * @return
     */
    protected List<TagPath> loadAllTags() {
        long opStart = System.currentTimeMillis();
        List<TagPath> retVal = new ArrayList<>();
        try {
            DatasourceTagLister lister = new DatasourceTagLister(getContext(), getDatasourceName());
            Set<TagPath> temp = lister.getTags();
            if( temp != null && !temp.isEmpty() ) {
                retVal.addAll(temp);
            }
        } catch( Exception e ) {
            getLogger().error(String.format("Error retrieving available Tag History tags from '%s'.", getDatasourceName()), e);
        }
        getLogger().debugf("Loaded all tags (%d results) in %s", retVal.size(), FormatUtil.formatDurationSince(opStart));
        return retVal;
    }

    private void buildCache() {
        getLogger().debug("Building tag browse cache...");
        List<TagPath> paths = loadAllTags();
        cache = new HashMap<>();
        for( TagPath p : paths ) {
            // Paths without a system share the "" key, and keys are lower-cased. The caller holds
            // cacheLock.
            String sys = p.getSystem() == null ? "" : p.getSystem();
            BrowseResultCacheTree provCache = cache.get(sys.toLowerCase());
            if( provCache == null ) {
                provCache = new BrowseResultCacheTree();
                cache.put(sys.toLowerCase(), provCache);
            }
            provCache.put(p, p);
        }
    }
    private void clearCache() {
        synchronized( cacheLock ) {
            cache = null;
        }
    }

    public Results browse( QualifiedPath root, BrowseFilter filter ) {
        List<Result> results;
        synchronized( cacheLock ) {

            // The tree is rebuilt when none exists, when browsing starts at the root, or when it
            // starts at a "histprov" node, so the top level reflects the current tags.
            if( root == null || cache == null || "histprov".equals(root.getLastPathComponentId()) ) {
                buildCache();
            }

            if( root != null && !"histprov".equals(root.getLastPathComponentId()) ) {
                String tagPart = root.getPathComponent("tag");
                TagPath tp = StringUtils.isBlank(tagPart) ? null : TagPathParser.parseSafe(tagPart);
                //Qualify the driver with the local gateway name if it doesn't name a gateway
                root = adjustDriverPathComponent(root);
                // The tree is looked up by the drv component after it has been qualified with a
                // gateway name.
                BrowseResultCacheTree provCache = cache.get(root.getPathComponent("drv"));
                results = provCache == null ? null : provCache.getResults(root, tp);
                //Only add if paths match
                if( results != null && filter != null && filter.getNameFilters() != null ) {
                    Iterator<Result> rItr = results.iterator();
                    while( rItr.hasNext() ) {
                        Result r = rItr.next();
                        // Results with children are always kept so folders stay browsable; leaves
                        // must pass the name filter.
                        if( !(r.hasChildren() || filter.checkNameFilters(r.getPath()) )) {
                            rItr.remove();
                        }
                    }
                }
            } else {
                if( root == null ) {
                    root = new QualifiedPath();
                }
                results = new ArrayList<>();
                for( String prov : cache.keySet() ) {
                    QualifiedPath provPath = root.extend("drv",prov);
                    if( filter == null || filter.checkNameFilters(provPath) ) {
                        results.add(new BasicResult(provPath,true));
                    }
                }
            }
        }
        return new Results(results);
    }

    /**
     * Returns mapping of historical tag values keyed off the partition names that includes the entire list specified
     * within theData. Data sets are automatically prepared for insertion into the appropriate tables.<p>
     * Note: the values are not copied; the returned map references the same value objects as theData.
     *
     * @param pm PartitionManager from the current data sink that is maintaining tag partitioning.
     * @param theData The tag historical data set to be stored by the data sink.
     * @return
     * @throws Exception
     */
    protected Multimap<String,HistoricalTagValue> breakupByPartition( PartitionManager pm, ScanclassHistorySet theData ) throws Exception {
        // ArrayListMultimap keeps values in arrival order within each partition.
        Multimap<String, HistoricalTagValue> ret = ArrayListMultimap.create(1, theData.getDataCount());
        Partition curP = null;
        for( HistoricalTagValue htv : theData ) {
            //Use the value timestamp for grouping across changing time thresholds.
            long valueTime = htv.getTimestamp().getTime();
            // Values are grouped by their own timestamp, not by the execution time, so one set can
            // span several partitions. The last partition is reused while values keep falling into
            // it, which saves a lookup per value.
            if( curP == null || !curP.isMatch(valueTime, 0) ) {
                curP = pm.getPartition(valueTime, 0);
            }
            ret.put(curP.getName(), htv);
        }
        return ret;
    }
    
    /**
     * Converts a historical tag value into a raw tag value so that it may be stored in the optimized table.<p>
     *
     * @param v The historical value to be stored.
     * @param tagid The unique identifier for the tag path of the value.
     * @param ts the timestamp to be associated with this value for storage to the optimized table.
     */
    protected void storeValueToOptimized(OptimizedTableEngine engine, HistoricalTagValue v, int tagid, long ts) {
        if( engine != null && engine.isAccepting() ) {
            RawTagValue raw = new RawTagValue();
            raw.setDataType(v.getTypeClass());
            raw.setValue(v.getValue());
            raw.setQuality(v.getQuality().getQualityCode());
            raw.setTimestamp(ts);
            raw.setTagID(tagid);
            try {
                engine.putValue(raw);
            } catch( Exception e ) {
                // Logged once per minute so a failing engine does not flood the log.
                LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.TRACE, e.toString());
            }
        } else if (getLogger().isTraceEnabled()) {
            getLogger().trace("Will not store value to optimized table engine: the engine is not configured, or is not accepting data.");
        }
    }

    protected ProviderId getProviderIdForPath(QualifiedPath p) {
        String gw, prov = null;
        if( p.hasPathComponent("drv") ) {
            String drv = p.getPathComponent("drv");
            // The separator may be "/", "|" or ":", e.g. "site1:default" gives gateway site1 and
            // provider default. A drv without a separator leaves the provider null unless a "prov"
            // component is present. In that case getProviderId throws and ERR_PI is returned.
            // getProviderId may also insert system and provider rows for names not seen before.
            String[] parts = drv.split("[/|:]");

            if( parts.length > 1 ) {
                gw = parts[0];
                prov = parts[1];
            } else {
                gw = drv;
            }

            if( p.hasPathComponent("prov") ) {
                prov = p.getPathComponent("prov");
            }
        } else {
            gw = p.getPathComponent("sys");
            prov = p.getPathComponent("prov");
        }

        try {
            return getProviderId(gw, prov);
        } catch( Exception e ) {
            return ERR_PI;
        }
    }

    protected Map<QualifiedPath,Long> getTagPathIds( ProviderId pid, Collection<QualifiedPath> qualifiedPaths ) throws Exception {

        List<QualifiedPath> qpList = new ArrayList<>(qualifiedPaths);
        Map<String, QualifiedPath> keys = new HashMap<>();
        Map<QualifiedPath, Long> ret = new HashMap<>();

        for( QualifiedPath qp : qpList ) {
            String tag = qp.getPathComponent("tag");
            // A blank tag maps to -1. Tags are lower-cased, so among paths whose tags differ only
            // in case, only the last keeps the key.
            if( StringUtils.isBlank(tag) ) {
                ret.put(qp, -1L);
            } else {
                keys.put(tag.toLowerCase(), qp);
            }
        }
        Map<String, Long> ids = getCurrentTagIds(pid, keys.keySet());
        for( Entry<String, Long> e : ids.entrySet() ) {
            ret.put(keys.get(e.getKey()), e.getValue());
        }
        return ret;
    }

    //region Annotation Storage
    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        annSLog.debugf("Starting storage of %d annotations: %s", annotations.size(), annotations);
        try (SRConnection conn = getDatasource().getConnection()) {
            return storeAnnotations(conn, annotations);
        } catch (Exception e) {
            annSLog.debug("Error executing annotation storage.", e);
            // Every annotation gets the same error value, so there is still exactly one result per
            // input.
            return Collections.nCopies(annotations.size(), QualityCode.Error_Exception.derive("Error executing storage queries: " + e.getMessage()).toValue());
        }
    }

    protected List<QualifiedValue> storeAnnotations(SRConnection conn, List<Annotation> annotations) throws Exception {
        long opStart = System.currentTimeMillis();
        OperationAggregator<Annotation, QueryType, QualifiedValue> opAgg = new OperationAggregator<>();
        // Each annotation's drv is qualified before grouping, so provider and tag lookups see the
        // gateway-qualified form.
        annotations.forEach(a -> a.updatePath(adjustDriverPathComponent(a.getPath())));
        // A stored and deleted annotation is a DELETE, and a stored and updated one is an UPDATE.
        // Everything else is an INSERT, including stored annotations that are neither updated nor
        // deleted.
        opAgg.put(
                annotations,
                a -> a.hasStorageId() && (a.isUpdated() || a.isDeleted())
                        ? a.isDeleted()
                        ? QueryType.DELETE
                        : QueryType.UPDATE
                        : QueryType.INSERT
        );

        for (AggregationSet<Annotation, QueryType, QualifiedValue> set : opAgg) {
            switch (set.getKey()) {
                case INSERT:
                    set.setResults(insertAnnotations(conn, set.getValues()));
                    break;
                case UPDATE:
                    set.setResults(executeAnnotationQuery(
                            conn,
                            getQueryCache().getQuery("upd_annotation", TagHistoryTables.Annotations.getUpdateQuery()),
                            set.getValues(),
                            a -> TypeUtilities.toString(a.getStorageId()),
                            QueryType.UPDATE
                    ));
                    break;
                case DELETE:
                    set.setResults(executeAnnotationQuery(
                            conn,
                            getQueryCache().getQuery("del_annotation", TagHistoryTables.Annotations.getDeleteQuery()),
                            set.getValues(),
                            a -> TypeUtilities.toString(a.getStorageId()),
                            QueryType.DELETE
                    ));
                    break;
            }
        }

        List<QualifiedValue> results = opAgg.getResults();
        annSLog.debugf("Finished annotation storage in %s, results: %s", FormatUtil.formatDurationSince(opStart), results);
        return results;
    }

    protected List<QualifiedValue> insertAnnotations(SRConnection conn, List<Annotation> annotations) throws Exception {
        List<QualifiedValue> results = new ArrayList<>();
        Multimap<ProviderId, QualifiedPath> provPaths = Multimaps.index(annotations.stream().map(Annotation::getPath).collect(Collectors.toList()), this::getProviderIdForPath);
        Map<QualifiedPath, Long> allIds = new HashMap<>();
        for (ProviderId pid : provPaths.keySet()) {
            // Paths whose provider could not be resolved are skipped, so their annotations get
            // Bad_NotFound.
            if (pid.getSystemId() >= 0) {
                allIds.putAll(getTagPathIds(pid, provPaths.get(pid)));
            }
        }

        String q = getQueryCache().getQuery("ins_annotation", TagHistoryTables.Annotations.getInsertQuery());

        for (Annotation a : annotations) {
            Long tagId = allIds.getOrDefault(a.getPath(), -1L);
            if (tagId < 0) {
                annSLog.tracef("No tag id found for path '%s'", a.getPath());
                results.add(QualityCode.Bad_NotFound.toValue());
                continue;
            }

            // An existing storage id is kept; otherwise a random UUID is generated. That string is
            // returned as the result.
            String sid = a.hasStorageId() ? a.getStorageId().toString() : UUID.randomUUID().toString();
            annSLog.tracef("Executing 'INSERT' for annotation, for annotation id '%s': %s", sid, a);

            conn.runPrepUpdate(q,
                    tagId,
                    a.getType(),
                    a.getRangeStart().getTime(),
                    a.getRangeEnd() == null ? null : a.getRangeEnd().getTime(),
                    a.getData(),
                    sid);

            results.add(BasicQualifiedValue.fromObject(sid));
        }
        return results;
    }

    protected List<QualifiedValue> executeAnnotationQuery(SRConnection conn,
                                                          String query,
                                                          List<Annotation> annotations,
                                                          Function<Annotation, String> idRetriever,
                                                          QueryType qt) throws Exception {
        List<QualifiedValue> results = new ArrayList<>();
        PreparedStatement ps = conn.prepareStatement(query);
        int cnt = 0;

        List<Annotation> toInsert = new ArrayList<>();
        try {
            for (Annotation a : annotations) {
                String id = idRetriever.apply(a);
                if (id != null) {
                    annSLog.tracef("Executing '%s' for annotation, for annotation id '%s': %s", qt, id, a);
                    int j = 1;

                    // UPDATE binds type, start, end, data, then id; DELETE binds only the id. A
                    // missing end or data is bound as a typed null.
                    if (qt != QueryType.DELETE) {
                        ps.setString(j++, a.getType());
                        ps.setLong(j++, a.getRangeStart().getTime());
                        if (a.getRangeEnd() == null) {
                            ps.setNull(j++, Types.BIGINT);
                        } else {
                            ps.setLong(j++, a.getRangeEnd().getTime());
                        }
                        if (a.getData() == null) {
                            ps.setNull(j++, Types.VARCHAR);
                        } else {
                            ps.setString(j++, a.getData());
                        }
                    }
                    ps.setString(j, id);
                    ps.addBatch();
                    results.add(BasicQualifiedValue.fromObject(id));
                    cnt++;
                } else {
                    results.add(QualityCode.Bad_NotFound.toValue());
                    annSLog.warnf("Annotation id not found for path '%s'", a.getPath());
                }
            }

            if (cnt > 0) {
                int[] res = ps.executeBatch();
                if (qt == QueryType.UPDATE) {//update
                    for (int x = 0; x < res.length; x++) {
                        if (res[x] == 0) {//could not be found, add to list of ones to insert!
                            annSLog.tracef("Couldn't find annotation id '%s' to update. Will insert instead.", annotations.get(x).getStorageId());
                            toInsert.add(annotations.get(x));
                        }
                    }
                }
            }
        } finally {
            DBUtilities.close(ps);
        }

        // Updates that matched no row are inserted instead. The returned results still report the
        // ids; the insert results are not returned.
        if (!toInsert.isEmpty()) {
            insertAnnotations(conn, toInsert);
        }
        return results;
    }
    //endregion

    private QualifiedPath adjustDriverPathComponent(QualifiedPath qp) {
        String drv = StringUtils.lowerCase(qp.getPathComponent("drv"));
        // Example: "default" with local gateway "GW1" becomes "gw1:default". Values already
        // containing ":" are only lower-cased.
        if (drv != null && !drv.contains(":")) {
            drv = getLocalGatewayName().toLowerCase() + ":" + drv;
        }
        qp = qp.replace("drv", drv);
        return qp;
    }

    /**
     * Verify the tables needed to for storage and retrieval of tag history records. We check to make sure that all the
     * tables that we need exist and have the proper columns.
     * @throws Exception 
     */
    protected void checkTables() throws Exception {
        List<DBTableSchema> schemas = new ArrayList<>();
        DBTableSchema schema;
        
        // All tables are checked on one connection. The first failure propagates to initialize,
        // which schedules a retry.
        DBTranslator translator = getDatasource().getTranslator();
        schema = new DBTableSchema("sqlth_drv", translator);
        schemas.add(schema);
        schema.addRequiredColumn("id", DataType.Int4,EnumSet.of(ColumnProperty.AutoIncrement,ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("name", DataType.String,null);
        schema.addRequiredColumn("provider", DataType.String,null);
        
        schema = new DBTableSchema("sqlth_scinfo", translator);
        schemas.add(schema);
        schema.addRequiredColumn("id", DataType.Int4,EnumSet.of(ColumnProperty.AutoIncrement,ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("scname", DataType.String,null);
        schema.addRequiredColumn("drvid", DataType.Int4,null);
        
        schema = new DBTableSchema("sqlth_sce", translator);
        schemas.add(schema);
        schema.addRequiredColumn("scid", DataType.Int4,null);
        schema.addRequiredColumn("start_time", DataType.Int8,EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("end_time", DataType.Int8,EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("rate",DataType.Int4,null);
        
        schema = new DBTableSchema("sqlth_te", translator);
        schemas.add(schema);
        schema.addRequiredColumn("id",DataType.Int4,EnumSet.of(ColumnProperty.AutoIncrement,ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("tagpath",DataType.String,EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("scid",DataType.Int4,null);
        schema.addRequiredColumn("datatype",DataType.Int4,null);
        schema.addRequiredColumn("querymode",DataType.Int4,null);
        schema.addRequiredColumn("created",DataType.Int8,null);
        schema.addRequiredColumn("retired",DataType.Int8,null);
        
        schema = new DBTableSchema("sqlth_partitions", translator);
        schemas.add(schema);
        schema.addRequiredColumn("pname",DataType.String,null);
        schema.addRequiredColumn("drvid",DataType.Int4,null);
        schema.addRequiredColumn("start_time",DataType.Int8,null);
        schema.addRequiredColumn("end_time",DataType.Int8,null);
        schema.addRequiredColumn("blocksize",DataType.Int4,null);
        schema.addRequiredColumn("flags",DataType.Int4,null);
        
        schema = new DBTableSchema("sqlth_annotations", translator);
        schemas.add(schema);
        schema.addRequiredColumn("id", DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
        schema.addRequiredColumn("tagid", DataType.Int4, null);
        schema.addRequiredColumn("start_time", DataType.Int8, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("end_time", DataType.Int8, EnumSet.of(ColumnProperty.Indexed));
        schema.addRequiredColumn("type", DataType.String, null);
        schema.addRequiredColumn("datavalue", DataType.String, null);
        schema.addRequiredColumn("annotationid", DataType.String, null);
        
        SRConnection conn = null;
        try {
            conn = getDatasource().getConnection();
            for( DBTableSchema s : schemas ) {
                s.verifyAndUpdate(conn);
            }
            getLogger().info("Tag history tables verified successfully.");
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Tracks various types of inserts that can occur
     */
    private abstract static class TagInsert {

        private final Map<String, HistoricalTagInfo> tagInfoMap;

        TagInsert(Map<String, HistoricalTagInfo> tagInfoMap) {
            this.tagInfoMap = tagInfoMap;
        }

        private HistoricalTagInfo getTagInfo(HistoricalTagValue value) {
            // This key must be built the same way as in getTagIds: the partial path, lower-cased.
            return tagInfoMap.get(value.getSource().toStringPartial().toLowerCase());
        }

        abstract Integer insert(PreparedStatement statement, HistoricalTagValue value) throws Exception;

        abstract void onComplete(PreparedStatement statement) throws Exception;

        /**
         * @return tag id of the value
         */
        Integer populatePreparedStatement(PreparedStatement stmt, HistoricalTagValue value) throws Exception {
            HistoricalTagInfo info = getTagInfo(value);
            // A path missing from the map fails the insert, or for a retry set marks the value
            // bad.
            if (info == null) {
                throw new Exception(
                        String.format("Could not store data. Tag information was not found for the path '%s'", value.getSource())
                );
            }

            long dataTimestamp = value.getTimestamp().getTime();
            Integer tagId = info.getId();
            // Parameter order follows the insert statement: tagid, intvalue, floatvalue,
            // stringvalue, datevalue, dataintegrity, t_stamp. A null value or an unlisted type
            // class leaves all four value columns null, while quality and timestamp are still
            // written.
            int j = 1;
            stmt.setInt(j++, tagId);

            //Only the column matching the value's type class gets the value; the others are set to null
            if (value.getValue() == null) {
                stmt.setNull(j++, Types.BIGINT);
                stmt.setNull(j++, Types.DOUBLE);
                stmt.setNull(j++, Types.VARCHAR);
                stmt.setNull(j++, Types.DATE);
            } else {
                switch (value.getTypeClass()) {
                    case Integer:
                        stmt.setObject(j++, value.getValue(), Types.BIGINT);
                        stmt.setNull(j++, Types.DOUBLE);
                        stmt.setNull(j++, Types.VARCHAR);
                        stmt.setNull(j++, Types.DATE);
                        break;
                    case Float:
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setObject(j++, value.getValue(), Types.DOUBLE);
                        stmt.setNull(j++, Types.VARCHAR);
                        stmt.setNull(j++, Types.DATE);
                        break;
                    case String:
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setNull(j++, Types.DOUBLE);
                        stmt.setObject(j++, value.getValue(), Types.VARCHAR);
                        stmt.setNull(j++, Types.DATE);
                        break;
                    case DateTime:
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setNull(j++, Types.DOUBLE);
                        stmt.setNull(j++, Types.VARCHAR);
                        // DateTime values are converted through TypeUtilities.toDate and stored as
                        // an SQL timestamp, whereas t_stamp holds epoch milliseconds.
                        stmt.setObject(j++, new Timestamp(TypeUtilities.toDate(value.getValue()).getTime()), Types.TIMESTAMP);
                        break;
                    default:
                        stmt.setNull(j++, Types.BIGINT);
                        stmt.setNull(j++, Types.DOUBLE);
                        stmt.setNull(j++, Types.VARCHAR);
                        stmt.setNull(j++, Types.DATE);
                }
            }

            stmt.setInt(j++, value.getQuality().getIntValue());
            stmt.setLong(j, dataTimestamp);

            return tagId;
        }
    }

    /**
     * Queues rows and sends them in batches of 1000 per statement.
     */
    private static class BatchedTagInsert extends TagInsert {

        private final int batchSize = 1000;
        private int valCnt = 0;

        BatchedTagInsert(Map<String, HistoricalTagInfo> tagInfoMap) {
            super(tagInfoMap);
        }

        @Nullable
        @Override
        public Integer insert(PreparedStatement statement, HistoricalTagValue value) throws Exception {
            valCnt++;
            Integer tagId = populatePreparedStatement(statement, value);
            statement.addBatch();
            // Example: 2500 values in one partition send batches at 1000 and 2000, and onComplete
            // sends the last 500. With exactly 2000 values the remainder is 0, so onComplete sends
            // nothing.
            if (valCnt % batchSize == 0) {
                statement.executeBatch();
            }
            return tagId;
        }

        @Override
        public void onComplete(PreparedStatement statement) throws SQLException {
            if (valCnt % batchSize > 0) {
                statement.executeBatch();
            }
            // The counter is reset per statement because one instance is reused for every
            // partition's statement.
            valCnt = 0;
        }
    }

    /**
     * Executes each row on its own so that a failure affects only that value.
     */
    private static class SingleTagInsert extends TagInsert {

        private final ScanclassHistorySet data;
        private final boolean isRetry;

        SingleTagInsert(Map<String, HistoricalTagInfo> tagInfoMap, ScanclassHistorySet data) {
            super(tagInfoMap);
            this.data = data;
            this.isRetry = data.retryEnabled();
            // The set is marked attempted before any row is written.
            if (isRetry) {
                data.setRetry(RetryHistoricalData.RetryState.ATTEMPTED);
            }
        }

        @Override
        public Integer insert(PreparedStatement statement, HistoricalTagValue value) throws Exception {
            try {
                Integer tagId = populatePreparedStatement(statement, value);
                statement.executeUpdate();
                return tagId;
            } catch (Exception e) {
                // With retry on, the reason is recorded and only this value is marked bad; the
                // remaining values still go in. Without retry, the exception ends the whole
                // insert.
                if (isRetry) {
                    data.setFailureReason(e);
                    data.markAsBad(value);
                    return null;
                } else {
                    throw e;
                }
            }
        }

        @Override
        public void onComplete(PreparedStatement statement) throws Exception {
            //no-op
        }
    }
    /**
     * Class for simplifying ids assigned to the system and provider.
     */
    protected static class ProviderId {
        private final Integer sysId;
        private final Integer provId;
        
        public ProviderId( Integer sysId, Integer provId) {
            this.sysId = sysId;
            this.provId = provId;
        }
        
        public Integer getSystemId() {
            return sysId;
        }
        
        public Integer getProviderId() {
            return provId;
        }
    }

    /**
     * System id -1 marks an unresolved path; insertAnnotations skips it.
     */
    private static final ProviderId ERR_PI = new ProviderId(-1,-1);
    private static final String ERR_TP = "_err_";

    private static final int RETRY_INIT_PERIOD_MS = 60000;
    private static final String EXEC_OWNER = "TagHistoryDatasourceSink";
    private static final String EXEC_MAINT_TASK = "prune_task";
    
    private enum QueryType {
        INSERT, UPDATE, DELETE
    }
}
