/*
 * Stores tag history, tag metadata and annotations in a SQLite database, either a file or a shared
 * in-memory database, and answers range queries, annotation queries and sync requests against it.
 * initialize must run first: it fixes the JDBC URL, creates or upgrades the schema, fills the tag
 * cache with non-retired tags and sets the storage sync id. After that it marks the historian
 * available. Writers use a storage session that takes the fair dbLock in init and releases it in
 * close, batching inserts into one transaction in between. Queries, maintenance, sync reads and
 * tag registration take the same lock for each call. The in-memory tagCache, keyed by lower-cased
 * path, supplies tag ids and data types to storage, browsing and queries. Every stored row carries
 * the current sync id, and newSyncId advances it after writes so that sync can hand data out group
 * by group.
 */
package com.garvozo.gateway.tsdb.historians;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.gateway.tags.history.tsdb.HistorianUtils;
import com.garvozo.gateway.tsdb.api.Historian;
import com.garvozo.gateway.tsdb.api.HistorianProperties;
import com.garvozo.gateway.tsdb.api.HistorianSyncSource;
import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.gateway.tsdb.api.QueryResult;
import com.garvozo.gateway.tsdb.api.ResultDataPoint;
import com.garvozo.gateway.tsdb.api.Status;
import com.garvozo.gateway.tsdb.api.StorageSession;
import com.garvozo.gateway.tsdb.impl.BasicDataPoint;
import com.garvozo.gateway.tsdb.impl.BasicPathInfo;
import com.garvozo.gateway.tsdb.impl.BasicQueryResult;
import com.garvozo.gateway.tsdb.impl.BasicResultDataPoint;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationQueryProvider;
import com.garvozo.ignition.gateway.sqltags.history.AnnotationStorageProvider;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteDataSource;

import static com.garvozo.gateway.tags.history.tsdb.HistorianUtils.qualifiedPathToString;
import static com.garvozo.ignition.common.FormatUtil.formatDurationSince;
import static com.garvozo.ignition.common.FormatUtil.formatDurationSinceNano;
import static com.garvozo.ignition.common.TypeUtilities.coerce;
import static com.garvozo.ignition.common.TypeUtilities.coerceNullSafe;
import static com.garvozo.ignition.common.TypeUtilities.toBool;
import static com.garvozo.ignition.common.TypeUtilities.toInteger;
import static com.garvozo.ignition.common.TypeUtilities.toLong;
import static com.garvozo.ignition.common.util.SimplePatternSearcher.matches;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.join;
import static org.apache.commons.lang3.StringUtils.lowerCase;
import static org.apache.commons.lang3.StringUtils.substringAfter;

/**
 * One object serves as historian, sync source and annotation reader and writer over a single
 * database. The methods below do their database work while holding dbLock, and they read and
 * update the shared tagCache and the sync-id counters.
 */
public class SQLiteHistorian implements Historian, HistorianSyncSource, AnnotationQueryProvider, AnnotationStorageProvider {
    /**
     * Path of the database file. initialize requires it unless the in-memory flag is set, and
     * throws IllegalArgumentException when it is missing.
     */
    public static final Property<String> FILE_PATH = new BasicProperty<>("filePath", String.class);
    /**
     * Minimum time between maintenance runs, in milliseconds. The declared default 1000 * 60 is
     * 60000 ms, and executeMaintenance returns at once while less time than this has passed since
     * the last run.
     */
    static final Property<Integer> MAX_MAINTENANCE_MS = new BasicProperty<>("maintMillis", Integer.class, 1000 * 60);
    /**
     * When true, initialize builds a private shared in-memory database instead of opening a file,
     * and getTotalDataCount re-runs count(*) on every call.
     */
    static final Property<Boolean> IN_MEMORY_DB = new BasicProperty<>("inMemory", Boolean.class, false);

    /**
     * Number of queued values a storage session may hold before store flushes them. The flush
     * happens once the pending count exceeds this value.
     */
    static final Property<Integer> MAX_BATCH_SIZE = new BasicProperty<>("maxBatchSize", Integer.class, 1000 * 10);
    /**
     * How many tag ids delete places in each IN (...) list, so that one large delete becomes
     * several statements of bounded size.
     */
    static final Property<Integer> DELETE_BATCH_SIZE = new BasicProperty<>("deleteBatchSize", Integer.class, 1000);
    /**
     * Sentinel that query uses for paths missing from tagCache. It is compared by reference, so
     * its id is never sent to the database.
     */
    private static final Tag NOT_FOUND = new Tag(-1, "_notfound_", null);


    /**
     * Separate logger categories let engine, data query and annotation query/storage output be
     * tuned independently.
     */
    private final Logger log = LoggerFactory.getLogger("tags.history.InternalHistorian.Engine");
    private final Logger queryLog = LoggerFactory.getLogger("tags.history.query.internal");
    private final Logger annQLog = LoggerFactory.getLogger("tags.history.annotation.query.internal");
    private final Logger annSLog = LoggerFactory.getLogger("tags.history.annotation.storage.internal");


    private static final String DRIVER_CLASS = "org.sqlite.JDBC";

    /**
     * Created once, on the first getDatasource call, from whatever url holds at that moment. A
     * later change to url does not reach an existing datasource, so url must be final before the
     * first connection.
     */
    private SQLiteDataSource datasource;
    private String url;
    private PropertySet properties = new BasicPropertySet();
    /**
     * Keys are lower-cased paths, so lookups are case-insensitive. A tag that unregister retires
     * stays here with a retired time, while delete removes the entry. Iterating the map needs a
     * synchronized block on it.
     */
    private final Map<String, Tag> tagCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Reported for both query and storage status. It is Unavailable until initialize finishes and
     * again after shutdown.
     */
    private Status status = Status.Unavailable;
    private int deleteBatchSize;
    /**
     * System.nanoTime value of the last completed maintenance run. executeMaintenance compares it
     * against MAX_MAINTENANCE_MS.
     */
    private long lastMaintenanceNano = 0;
    /**
     * The lock is fair, so waiting threads get it in arrival order. It is also reentrant, which
     * lets a storage session that already holds it call executeMaintenance or createTag on the
     * same thread.
     */
    private final ReentrantLock dbLock = new ReentrantLock(true);

    /**
     * Open for the life of an in-memory historian: SQLite discards a shared in-memory database
     * once its last connection closes.
     */
    private Connection memoryConnection;


    /**
     * Leaves url null, so initialize must set it before any connection is opened.
     */
    public SQLiteHistorian() {
    }

    /**
     * Builds a file URL ahead of initialize, which replaces it with one built from the settings.
     */
    public SQLiteHistorian(String filePath) {
        this.url = String.format("jdbc:sqlite:%s", filePath);
    }

    /**
     * TotalPoints is computed from the database, or from the cached count, on each request. Every
     * other property comes from the property set given to initialize, falling back to the
     * property's default.
     */
    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(Property<T> prop) {
        if (prop.equals(HistorianProperties.TotalPoints)) {
            return (T) Long.valueOf(getTotalDataCount());
        }

        else return this.properties.getOrDefault(prop);
    }

    /**
     * The lock is taken before the closeable is built, so callers must use the result in
     * try-with-resources. That way close runs unlock exactly once, even when the guarded work
     * throws.
     */
    protected DBLockClosable lockDB() {
        dbLock.lock();
        return new DBLockClosable();
    }

    // protected by dbLock
    private volatile boolean queryTotalCount = true;
    /**
     * Holds the cached row count of tagdata. Storage sessions and maintenance adjust it by the
     * rows they add or delete, so the file-based mode can answer without counting again. The
     * volatile flag above is true while the next call must run count(*).
     */
    private long totalCountCache = 0;
    /**
     * In file mode the first call runs count(*) and caches it, for example 5000. A session that
     * then stores 200 points brings the cached value to 5200 with no new query. The flag is
     * checked before locking and read again after; on a database error the method returns -1 and
     * leaves the flag set.
     */
    protected long getTotalDataCount() {
        if( !queryTotalCount)
            return this.totalCountCache;

        try (DBLockClosable ignored = lockDB()) {
            long start = System.currentTimeMillis();
            try (Connection c = getConnection()) {
                totalCountCache = TypeUtilities.toLong(SQLiteUtils.runScalarQuery(c, "SELECT count(*) FROM " + Tables.TagData.TABLE));

                // In-memory mode keeps the flag set, so every call counts again.
                if (!properties.getNonNull(IN_MEMORY_DB, false)) queryTotalCount = false;
                if (log.isTraceEnabled()) {
                    log.trace("Total data count query took {}, result: {}", formatDurationSince(start), totalCountCache);
                }
                return totalCountCache;
            } catch (Exception e) {
                log.error("Error retrieving count", e);
                return -1;
            }
        }
    }

    @Override
    public Status getQueryStatus() {
        return status;
    }

    @Override
    public Status getStorageStatus() {
        return status;
    }

    /**
     * Each call opens a new connection that the caller must close. This method does not take
     * dbLock itself.
     */
    protected Connection getConnection() throws SQLException {
        return getDatasource().getConnection();
    }

    /**
     * Loading the class by name registers the SQLite JDBC driver with DriverManager. Any failure
     * is rethrown with a clearer message.
     */
    public void initDriver() throws Exception {
        try {
            Class.forName(DRIVER_CLASS).newInstance();
        }
        catch (Exception e) {
            throw new Exception("Unable to load SQLite JDBC Driver.", e);
        }
    }

    /**
     * Order matters here. url is chosen before the first getConnection because the datasource
     * captures it once. The schema check, the cache load and the sync setup all run before status
     * becomes Available. deleteBatchSize is read last from the new property set.
     */
    @Override
    public void initialize(PropertySet properties) throws Exception {
        initDriver();
        if (properties.getNonNull(IN_MEMORY_DB, false)) {
            // A random UUID as the database name gives each instance its own in-memory database,
            // and cache=shared lets later connections opened with the same URL see the same data.
            String id = UUID.randomUUID().toString();
            this.url = String.format("jdbc:sqlite:file:%s?mode=memory&cache=shared", id);
            memoryConnection = getConnection();
        }
        else {
            if (!properties.contains(FILE_PATH)) {
                throw new IllegalArgumentException("The historian settings do not specify a file path.");
            }
            this.url = String.format("jdbc:sqlite:%s", properties.get(FILE_PATH));
        }

        this.properties = properties;
        try (DBLockClosable ignored = lockDB(); Connection c = getConnection() ) {
            Tables.verifyTables(c);
        }

        loadTagCache();
        initializeSync();
        status = Status.Available;
        deleteBatchSize = this.properties.getNonNull(DELETE_BATCH_SIZE, 1000);
    }

    /**
     * Closing memoryConnection lets an in-memory database go once no session or query connection
     * is still open on it.
     */
    @Override
    public void shutdown() {
        status = Status.Unavailable;
        DBUtilities.close(memoryConnection);
    }

    /**
     * The busy timeout of 30000 ms makes a connection wait that long for a database lock held
     * elsewhere before an operation fails.
     */
    @Override
    public DataSource getDatasource() {
        if( datasource == null) {
            SQLiteConfig sqLiteConfig = new SQLiteConfig();
            sqLiteConfig.setBusyTimeout(30000);
            datasource = new SQLiteDataSource(sqLiteConfig);
            datasource.setUrl(url);
        }
        return datasource;
    }

    /**
     * A null set and an empty set count as equal; only two non-empty sets are compared with
     * equals. Example: stored null and incoming empty give false, while stored empty and incoming
     * {dataType} give true.
     */
    protected boolean propertiesDiffer(PropertySet a, PropertySet b) {
        boolean aEmpty = a == null || a.getCount() == 0;
        boolean bEmpty = b == null || b.getCount() == 0;

        if( aEmpty && bEmpty) return false; //count a wash
        if( aEmpty != bEmpty) return true; //one empty and not the other is obviously different

        return !a.equals(b); //only now is direct comparison ok
    }

    /**
     * Creates the database rows for a path that is unknown or retired. It rewrites the stored
     * properties only when they changed, then always installs the incoming set on the cached tag.
     */
    @Override
    public void register(String tagPath, PropertySet properties) throws Exception {
        String key = tagPath.toLowerCase();
        Tag tag = tagCache.get(key);

        // If we've never seen this tag, create an entry in the tag table for it
        if (null == tag || tag.isRetired()) {
            // createTag reuses the id of a retired row for the same path when one exists and
            // clears its retired time; otherwise it inserts new rows.
            tag = createTag(tagPath);
            tagCache.put(key, tag);
        }

        // If the incoming properties differ from the stored ones, we need to update our database and the cached tag
        if (propertiesDiffer(tag.getProperties(), properties)) {
            try (DBLockClosable ignored = lockDB(); Connection c = getConnection()) {
                // Delete-then-insert replaces the tag's whole property list, so a null property
                // set leaves no property rows.
                SQLiteUtils.runPrepUpdateQuery(c, Tables.TagProperties.Q_DELETE_PROPS, tag.getId());

                if (null != properties) {
                    for (PropertyValue pv : properties) {
                        // Each value's type comes from its Java class, with null values and
                        // unmapped classes stored as String. The value is written as text next to
                        // the type code, which loadTagCache uses to read it back.
                        DataType dt = (pv.getValue() == null ? null :
                            DataType.getTypeForClass(pv.getValue().getClass()));
                        if (dt == null) dt = DataType.String;
                        SQLiteUtils.runPrepUpdateQuery(c, Tables.TagProperties.Q_INSERT_PROP,
                            tag.getId(), pv.getProperty().getName(),
                            TypeUtilities.toString(coerce(pv.getValue(), dt.getJavaType())), dt.getIntValue());
                    }

                    // Also update the data type in the tagdetails table
                    SQLiteUtils.runPrepUpdateQuery(c, Tables.TagDetails.Q_UPDATE_TAG_DATATYPE,
                        properties.get(HistorianProperties.DataTypeProperty).getIntValue(), tag.getId());
                }
            }
        }

        // The whole set is replaced, including any CreatedTime or RetiredTime that createTag
        // placed on a new Tag, so isRetired afterwards depends only on the incoming properties.
        tag.setProperties(properties);
        log.trace("Successfully registered tag {}", tagPath);
    }

    /**
     * Stamps the tag as retired in the cache and in tagdetails, together with the current sync id,
     * and then advances the sync id so the retirement forms part of a finished sync group. The tag
     * stays cached but browse hides it, and register recreates it. The sync id advances even when
     * the path is unknown.
     */
    @Override
    public void unregister(String tagPath) throws Exception {
        Tag t = tagCache.get(tagPath.toLowerCase());
        if (null != t) {
            try (DBLockClosable ignored = lockDB(); Connection c = getConnection()) {
                t.setRetiredTime(System.currentTimeMillis());
                // The tag id is formatted into the IN (...) list, while the retired time and the
                // sync id are bound as parameters.
                SQLiteUtils.runPrepUpdateQuery(c, format(Tables.TagDetails.Q_UPDATE_RETIRED_SYNC, t.getId()), t.getRetiredTime(), getStorageSyncId());
            }
        }
        newSyncId();
    }

    /**
     * The caller must hold dbLock and supply the connection. If a retired row exists for the path,
     * its id is reused and its retired and sync id columns are reset. Otherwise the newest tags
     * row for the path is found, or one is inserted, and a tagdetails row is added with the
     * current time. A Q_TAGID id below 1 is taken to mean that no tags row exists yet.
     */
    protected Tag createTag(Connection c, String tagPath) throws Exception {
        Tag tag = new Tag(tagPath);
        long id = Objects.requireNonNullElse((Integer) SQLiteUtils.runPrepScalarQuery(c, Tables.TagDetails.Q_SELECT_TAG_ID,
            tagPath), -1).intValue();
        if( id < 0) {
            id = toLong(SQLiteUtils.runPrepScalarQuery(c, Tables.Tags.Q_TAGID, tagPath));
            if (id < 1) {
                SQLiteUtils.runPrepUpdateQuery(c, Tables.Tags.Q_INSERTAG, tagPath);
                id = toLong(SQLiteUtils.runPrepScalarQuery(c, Tables.Tags.Q_TAGID, tagPath));
            }
            tag.setCreatedTime(System.currentTimeMillis());
            // Retired and datatype start out null; register fills in the datatype once the tag's
            // properties arrive.
            SQLiteUtils.runPrepUpdateQuery(c, Tables.TagDetails.Q_INSERT_TAG, id, tag.getCreatedTime(), null, null);
        }
        else {
            //ensure it is flagged as not retired
            SQLiteUtils.runPrepUpdateQuery(c, Tables.TagDetails.Q_UPDATE_TAG_RESET, id);
            tag.setRetiredTime(null);
        }

        tag.setId(id);
        return tag;
    }

    /**
     * Locking wrapper for callers outside a storage session; the session variant reuses its own
     * connection and lock.
     */
    protected Tag createTag(String tagPath) throws Exception {
        try (DBLockClosable dbLockClosable = lockDB(); Connection c = getConnection()) {
            return createTag(c, tagPath);
        }
    }

    /**
     * The returned session holds dbLock from init until close, so callers must close it or every
     * other database operation will wait.
     */
    @Override
    public StorageSession createStorageSession() throws Exception {
        SQLiteStorageSession s = new SQLiteStorageSession();
        s.init();
        return s;
    }

    @Override
    public List<String> browse(Optional<String> filter) {
        // Iterating a synchronized map needs its own lock. An empty filter keeps every non-retired
        // key, and the keys come back lower-cased.
        synchronized (tagCache) {
            return tagCache.keySet().stream().filter(v -> filter.map(s -> matches(s, v)).orElse(true) && !tagCache.get(v).isRetired()).collect(Collectors.toList());
        }
    }

    @Override
    public void delete(List<String> paths) {
        if (paths == null || paths.isEmpty()) return;

        // Entries leave the cache before the database work, so a failure below leaves them removed
        // from the cache but still present in the database. Unknown paths are skipped.
        Long[] ids = paths.stream()
            .map(p -> tagCache.remove(p.toLowerCase()))
            .filter(Objects::nonNull)
            .map(Tag::getId)
            .toArray(Long[]::new);

        // Chunks ids into lists of deleteBatchSize. Example: 2500 ids with size 1000 give the
        // ranges 0-1000, 1000-2000 and 2000-2500; each deletes that chunk's data rows and stamps
        // its tagdetails rows retired at the current time.
        int index = 0;
        if( ids.length > 0) {
            try (DBLockClosable ignored = lockDB()) {
                try (Connection c = getConnection()) {
                    while (index < ids.length) {
                        String idList = StringUtils.join(Arrays.copyOfRange(ids, index, Math.min(index + deleteBatchSize, ids.length)), ",");
                        index += deleteBatchSize;
                        SQLiteUtils.runPrepUpdateQuery(c, format(Tables.TagData.Q_DELETE_ID_IN, idList));
                        SQLiteUtils.runPrepUpdateQuery(c, format(Tables.TagDetails.Q_UPDATE_RETIRED_IN, idList), System.currentTimeMillis());
                        log.debug("Successfully deleted tags {}", paths);
                    }
                }
                catch (Exception e) {
                    log.error("Error deleting tags: {}", paths, e);
                }
            }
        }
    }

    /**
     * Builds one PathInfo per requested path, indexed by its position in the request. A multimap
     * links each tag id to every position that asks for it; for example, "A" and "a" both map to
     * the same id at positions 0 and 1. Paths not in the cache go to badTags. The Query starts on
     * a new thread and is returned at once, so results arrive through publish while the caller
     * reads.
     */
    @Override
    public QueryResult query(List<String> tags, long startTime, long endTime, boolean includeBounding) {
        List<PathInfo> pathInfos = new ArrayList<>();
        List<PathInfo> badTags = new ArrayList<>();
        // Look up the ids for the paths provided in the tag cache
        // We'll want to keep this position map so we can write in the appropriate position on the response array
        Multimap<Long, Integer> idToPos = HashMultimap.create();
        for (String t : tags) {
            Tag tag = tagCache.getOrDefault(t.toLowerCase(), NOT_FOUND);
            PathInfo p = new BasicPathInfo(pathInfos.size(), t, tag.getType(), tag.getInterpolationMode(), tag.getProperties());
            pathInfos.add(p);
            if (tag == NOT_FOUND) badTags.add(p);
            else idToPos.put(tag.getId(), p.index());
        }

        Query q = new Query(pathInfos, badTags, idToPos, startTime, endTime, includeBounding);
        new Thread(q).start();
        return q;
    }

    // protected by dbLock
    private void loadTagCache() throws SQLException {
        // Rebuilds the cache from the database. Only tags without a retired time are loaded, and
        // then their stored properties. Of those properties only the data type and interpolation
        // mode are applied to the tags; other names are read and ignored.
        tagCache.clear();

        try (DBLockClosable ignored = lockDB();Connection c = getConnection()) {
            String tagPathQuery = "SELECT a.id, a.tagpath FROM tags a INNER JOIN tagdetails b ON a.id = b.tagid WHERE b.retired IS NULL";

            Map<Integer, Tag> tagIdMap = new HashMap<>();
            try (Statement stmt = c.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(tagPathQuery)) {
                    while (rs.next()) {
                        Integer id = rs.getInt(Tables.Tags.ID);
                        Tag t = new Tag(id, rs.getString(Tables.Tags.TAGPATH));
                        tagIdMap.put(id, t);
                        tagCache.put(t.getPath().toLowerCase(), t);
                    }
                }

                // The IN list holds the ids just loaded, so property rows of retired tags are not
                // read. A row whose id is not in the map is skipped below.
                String tagPropQuery = format(Tables.TagProperties.Q_SELECT_PROPS + " WHERE " + Tables.TagProperties.TAGID + " IN (%s)",
                    StringUtils.join(tagIdMap.keySet(), ","));

                try (ResultSet rs = stmt.executeQuery(tagPropQuery)) {
                    while (rs.next()) {
                        // tagid, name, value, datatype
                        Integer id = rs.getInt(1);
                        Tag t = tagIdMap.get(id);
                        if (t != null) {
                            String pName = rs.getString(2);

                            // Now value
                            Integer dTypeInt = rs.getInt(4);
                            DataType dtype = DataType.fromIntValue(dTypeInt);
                            Object value = null;
                            // The stored type code decides which getter reads the value column.
                            // Type classes other than these three leave the value null.
                            switch (dtype.getTypeClass()) {
                                case String:
                                    value = rs.getString(3);
                                    break;
                                case Integer:
                                    value = rs.getInt(3);
                                    break;
                                case Float:
                                    value = rs.getFloat(3);
                                    break;
                            }

                            if (HistorianProperties.DataTypeProperty.getName().equalsIgnoreCase(pName)) {
                                t.setType(TypeUtilities.coerceGeneric(value, DataType.class));
                            } else if (HistorianProperties.InterpolationModeProperty.getName().equalsIgnoreCase(pName)) {
                                t.setInterpolationMode(TypeUtilities.coerceGeneric(value,
                                    InterpolationMode.class));
                            }
                        }
                    }
                }
            }
        }

        log.trace(String.format("Tag cache loaded %d records from disk.", tagCache.size()));
    }

    /**
     * Returns one entry per annotation, in input order: the storage id on success, Bad_NotFound
     * for a path missing from the cache, and Error_Exception for each annotation left unprocessed
     * after an exception. New annotations are inserted, deleted ones are flagged, and updated ones
     * are rewritten. The sync id advances once, after the whole list is stored.
     */
    @Override
    public List<QualifiedValue> storeAnnotations(List<Annotation> annotations) {
        List<QualifiedValue> ret = new ArrayList<>();
        long start = System.currentTimeMillis();
        annSLog.debug("Starting storage of {} annotations", annotations.size());
        annSLog.trace("To store: {}", annotations);
        try(AutoCloseable ignored = lockDB()) {
            try (Connection c = getConnection()) {
                ListIterator<Annotation> iter = annotations.listIterator();
                boolean insert = false;
                while (iter.hasNext()) {
                    Annotation a = iter.next();
                    String path = qualifiedPathToString(a.getPath());

                    //The annotation path is using the name, not the id, so we have to do a cache lookup instead
                    Tag t = tagCache.get(lowerCase(path));
                    if (t == null) {
                        ret.add(QualityCode.Bad_NotFound.derive(format("Tag '%s' not found in historian.", path))
                            .toValue());
                    } else {
                        String sid, logVerb;
                        // insert is set only when an update matched no row. It forces the same
                        // annotation, revisited, down the insert branch and is cleared once that
                        // annotation is done.
                        if(!a.isUpdated() && !a.isDeleted() || insert) {
                            // Keeping a supplied storage id means an update that falls back to an
                            // insert still stores the annotation under the id the caller knows.
                            sid = a.hasStorageId() ? a.getStorageId().toString() : UUID.randomUUID().toString();
                            logVerb = "Stored";
                            SQLiteUtils.runPrepUpdateQuery(c, Tables.Annotations.Q_INSERT, sid, t.getId(), a.getType(), a.getRangeStart().getTime(),
                                a.getRangeEnd() == null ? null : a.getRangeEnd().getTime(), a.getData(), getStorageSyncId());
                        }
                        else {
                            sid = a.getStorageId().toString();
                            if(a.isDeleted()) {
                                logVerb = "Deleted";
                                SQLiteUtils.runPrepUpdateQuery(c, Tables.Annotations.Q_UPDATE_DELETE, true, getStorageSyncId(), sid);
                            }
                            else {
                                logVerb = "Updated";
                                // The update count is turned into a boolean, so zero matched rows
                                // means the annotation id does not exist in the table.
                                boolean exists = TypeUtilities.toBool(SQLiteUtils.runPrepUpdateQuery(c, Tables.Annotations.Q_UPDATE_DATA, a.getType(),
                                    a.getRangeStart().getTime(), a.getRangeEnd() == null ? null : a.getRangeEnd().getTime(), a.getData(),
                                    getStorageSyncId(), sid));
                                if(!exists) {
                                    annSLog.trace("Couldn't find annotation id '{}' to update. Will insert instead.", sid);
                                    insert = true;
                                    // previous() makes the next call to next() return the same
                                    // annotation again. Example: annotation X updates zero rows,
                                    // insert becomes true, and X is then inserted under its own
                                    // storage id.
                                    iter.previous();
                                    continue;
                                }
                            }
                        }

                        insert = false;
                        ret.add(new BasicQualifiedValue(sid));
                        annSLog.trace("{} annotation [id={}]: {}", logVerb, sid, a);
                    }
                }
            }
            newSyncId();
        } catch(Exception e) {
            annSLog.error("Error storing annotations.", e);
            // Pads the results up to the input size; entries already added before the error keep
            // their values.
            for(int i=ret.size();i< annotations.size();i++)
                ret.add(QualityCode.Error_Exception.toValue());
        }

        annSLog.debug("Finished storage of {} annotations in {}", annotations.size(), FormatUtil.formatDurationSince(start));

        return ret;
    }

    /**
     * Resolves paths to ids through the cache, then runs one query for all the ids. It returns
     * non-deleted annotations whose start or end falls inside the window. When two paths resolve
     * to the same id, the later path is the one set on the results. A row without an annotation id
     * is given a new UUID, which is also saved to the database.
     */
    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter, String queryId) {
        Map<Long, QualifiedPath> idToPath = new HashMap<>();
        List<Annotation> ret = new ArrayList<>();

        List<String> strPaths = paths.stream().map(HistorianUtils::qualifiedPathToString).collect(Collectors.toList());
        annQLog.debug("(id={}) Starting annotation query. Start={}, End={}, Filter={}. Translated paths={}, original paths={}",
            queryId, start, end, filter, strPaths, paths);

        for (int i = 0; i < paths.size(); i++) {
            String path = strPaths.get(i);
            Tag t = tagCache.get(lowerCase(path));
            if (t != null) {
                annQLog.trace("(id={}) Id '{}' loaded for path '{}' (original path={})", queryId, t.getId(), path, paths.get(i));

                //tag path can be different than given, (var, etc.)
                idToPath.put(t.getId(), paths.get(i));
            } else
                annQLog.trace("(id={}) Could not locate tag '{}' (original path={})", queryId, path, paths.get(i));
        }

        if (idToPath.size() > 0) {
            try (DBLockClosable ignored = lockDB(); Connection c = getConnection()) {
                // The generated query has one placeholder per distinct tag id.
                String q = Tables.Annotations.getReadQuery(idToPath.size());
                PreparedStatement ps = c.prepareStatement(q);
                // The parameter order follows getReadQuery: the start-range pair, the end-range
                // pair, the deleted flag, then the ids. Example: two ids need seven parameters.
                int p = 1;

                //For the two range clauses below
                ps.setLong(p++, start.getTime());
                ps.setLong(p++, end.getTime());
                ps.setLong(p++, start.getTime());
                ps.setLong(p++, end.getTime());
                ps.setBoolean(p++, false); //deleted

                for (Long id : idToPath.keySet()) ps.setLong(p++, id);

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int j = 1;
                        Integer id = rs.getInt(j++);
                        String annotationId = rs.getString(j++);
                        // wasNull refers to the column just read, the annotation id.
                        if(rs.wasNull()) {
                            //rows without an annotation id get a new one assigned
                            annotationId = UUID.randomUUID().toString();
                            // The row is matched by its integer id, so the assigned UUID sticks
                            // and later reads return it.
                            SQLiteUtils.runPrepUpdateQuery(c, Tables.Annotations.getUpgradeQuery(), annotationId, id);
                        }
                        long tagid = rs.getLong(j++);
                        String type = rs.getString(j++);
                        Long s = rs.getLong(j++);
                        Long e = rs.getLong(j++);
                        // This wasNull checks the range end column; the Long from getLong would
                        // otherwise hold 0 rather than null.
                        if (rs.wasNull())
                            e = null;

                        String data = rs.getString(j);
                        Annotation newAnnotation = Annotation.newBuilder()
                            .storageId(annotationId)
                            .path(idToPath.get(tagid))
                            .type(type)
                            .start(new Date(s))
                            .end(e == null ? null : new Date(e))
                            .data(data)
                            .build();
                        ret.add(newAnnotation);
                        annQLog.trace("(id={}) Loaded annotation: {}", queryId, newAnnotation);
                    }
                }
            } catch (Exception e) {
                // The query id prefix appears only when debug logging is on.
                annQLog.error(format("%sError running annotation query.", annQLog.isDebugEnabled() ? format("(id=%s)", queryId) : ""), e);
            }
        } else
            annQLog.debug("(id={}) No tag ids found for paths: {}", queryId, paths);

        annQLog.debug("(id={}) Annotation query finished with {} results", queryId, ret.size());

        return ret;
    }

    public void executeMaintenance() {
        // Example: a 60000 ms setting is 60,000,000,000 ns; if less than that has passed since the
        // last run, the method returns without doing anything.
        if (TimeUnit.MILLISECONDS.toNanos(properties.getNonNull(MAX_MAINTENANCE_MS, 1000 * 60)) > System.nanoTime() - lastMaintenanceNano) {
            log.trace("Skipping maintenance, too soon.");
            return;
        }

        long start = System.currentTimeMillis();
        log.trace("Starting maintenance...");

        // Do TTL cleanup
        long ttl = properties.getNonNull(HistorianProperties.TimeToLiveMS, 0L);
        // Deletes data older than now minus the TTL, tagdetails rows retired before that time, and
        // annotations that start before it. Deleting data clears the cached sync timestamp and
        // lowers the cached total; an error forces both to be recomputed instead.
        if (ttl > 0) {
            try (DBLockClosable ignored = lockDB()) {
                try (Connection c = getConnection()) {
                    int affectedTagData = SQLiteUtils.runPrepUpdateQuery(c, Tables.TagData.Q_DELETE_OLDER, System.currentTimeMillis() - ttl);
                    int affectedTagDetails = SQLiteUtils.runPrepUpdateQuery(c, Tables.TagDetails.Q_DELETE_OLDER, System.currentTimeMillis() - ttl);
                    int affectedAnnotations = SQLiteUtils.runPrepUpdateQuery(c, Tables.Annotations.Q_DELETE_OLDER, System.currentTimeMillis() - ttl);
                    log.debug("TTL maintenance completed successfully. Affected tag data points: {}. Affected retired tags: {}. Affected annotations: {}." , affectedTagData, affectedTagDetails, affectedAnnotations);
                    if( affectedTagData > 0) {
                        lastSidId = -1;
                        if( !queryTotalCount) totalCountCache-= affectedTagData;
                    }
                }
                catch (Exception e) {
                    log.error("Error executing ttl maintenance. TTL: {}ms", ttl, e);
                    lastSidId = -1;
                    queryTotalCount = true;
                }
            }
        }

        // Do Max Points cleanup
        long maxPoints = properties.getNonNull(HistorianProperties.MaxPoints, -1L);
        // Keeps the newest maxPoints rows. Example: maxPoints 3 with timestamps 10, 20, 30, 40 and
        // 50 gives a minimum of 30 among the newest three, and deleting below 29 removes 10 and
        // 20. Rows that tie on the minimum timestamp are all kept.
        if (maxPoints > 0) {
            try (DBLockClosable ignored = lockDB()) {
                try (Connection c = getConnection()) {
                    Long minTS = (Long) coerceNullSafe(SQLiteUtils.runPrepScalarQuery(c, format(Tables.TagData.Q_SEL_MAXPOINT_MINTS, maxPoints)), Long.class);
                    if (minTS != null && minTS > 0) {
                        int affected = SQLiteUtils.runPrepUpdateQuery(c, Tables.TagData.Q_DELETE_OLDER, minTS-1);
                        log.debug("Max datapoint maintenance completed successfully. Affected: {}", affected);
                       // The cached sync timestamp is dropped only if it lies before the new
                       // minimum, since only older rows were removed.
                       if( affected > 0 && lastSidTS < minTS) {
                           lastSidId = -1;
                       }
                       if( affected > 0 && !queryTotalCount) totalCountCache-= affected;
                    }
                }
                catch (Exception e) {
                    log.error("Error executing max datapoint maintenance. Max points: {}", maxPoints, e);
                    lastSidId = -1;
                    queryTotalCount = true;
                }
            }
        }

        log.debug("Maintenance completed in '{}'", FormatUtil.formatDurationSince(start));
        // Recorded even when a step failed, so a failing database is not retried until the
        // interval passes again.
        lastMaintenanceNano = System.nanoTime();
    }

    /**
     * Runs on one connection with auto-commit off while holding dbLock. Each value goes into a
     * numeric or a string insert batch. Batches are executed when they grow past batchSize, and
     * committed when a new tag is inserted or when the session closes.
     */
    protected class SQLiteStorageSession implements StorageSession {
        /**
         * The counters track rows queued in each batch, statements executed and values sent, for
         * the flush logic and the summary log line.
         */
        Connection c;
        PreparedStatement insertNumericStatement = null;
        PreparedStatement insertStringStatement = null;
        int numCount = 0;
        int strCount = 0;
        int batchSize;
        int submittedBatches = 0;
        int submittedPoints = 0;
        long start = System.currentTimeMillis();


        public void init() throws Exception {
            batchSize = properties.getNonNull(MAX_BATCH_SIZE, 1000);

            // The lock is taken before the connection is opened and stays held until close.
            dbLock.lock();
            c = getConnection();
            c.setAutoCommit(false);
            log.trace("Initialized storage session with batch size '{}'", batchSize);
        }

        /**
         * The new tag and all values queued before it are committed together. On failure it logs,
         * runs maintenance and returns null.
         */
        protected Tag insertTag(String tagPath) {
            try {
                submittedPoints += commitBatch(); // So that we can link up values to tags we're inserting, if need be
                Tag tag = createTag(c, tagPath);
                c.commit();
                return tag;
            } catch (Exception e) {
                log.error("Error inserting tag '{}'", tagPath, e);
                executeMaintenance();
            }

            // a null result makes store() report that the tag could not be created
            return null;
        }

        @Override
        public void store(@Nonnull String tag, @Nullable Object value, int quality, long timestamp) throws Exception {
            // computeIfAbsent stores nothing when insertTag returns null, so a later store of the
            // same path tries to create the tag again.
            Tag t = tagCache.computeIfAbsent(tag.toLowerCase(), tp -> insertTag(tag));
            if (t == null) throw new Exception("Could not create tag in database.");
            long syncGrp = getStorageSyncId();

            // Numeric, Boolean and DateTime values go into the numvalue column; every other type
            // is written to strvalue.
            if (isSQLiteNumeric(t.getType())) {
                // Boolean is stored into the numvalue column as 1 or 0
                if (t.getType() == DataType.Boolean && value != null) value = ((boolean) value ? 1 : 0);
                // DateTime values are stored as epoch milliseconds from Date.getTime.
                if (t.getType() == DataType.DateTime && value != null) value = (((Date) value).getTime());

                if (insertNumericStatement == null) {
                    insertNumericStatement = c.prepareStatement(Tables.TagData.Q_INSERT_NUMERIC_VALUE);
                }

                addBatch(insertNumericStatement, t, value, quality, timestamp, syncGrp);
                numCount++;
            }
            else {
                if (insertStringStatement == null) {
                    insertStringStatement = c.prepareStatement(Tables.TagData.Q_INSERT_STRING_VALUE);
                }

                addBatch(insertStringStatement, t, value, quality, timestamp, syncGrp);
                strCount++;
            }

            // Flushing once the count passes batchSize means a size of 1000 triggers on the 1001st
            // queued value. Values sent this way are executed but not committed until close or the
            // next tag insert.
            if (numCount + strCount > batchSize) {
                submittedPoints+=commitBatch();
                executeMaintenance();
            }
        }

        private boolean isSQLiteNumeric(@Nonnull DataType type) {
            return type.isNumeric() || DataType.Boolean == type || DataType.DateTime == type;
        }

        /**
         * The bind order is tag id, value, quality, timestamp, sync id, matching the column lists
         * of both insert statements.
         */
        private void addBatch(@Nonnull PreparedStatement p, @Nonnull Tag t, @Nullable Object value, int quality,
                              long timestamp, long syncId) throws SQLException {
            p.setObject(1, t.getId());
            p.setObject(2, value);
            p.setObject(3, quality);
            p.setObject(4, timestamp);
            p.setObject(5, syncId);
            p.addBatch();

            if (log.isTraceEnabled()) {
                log.trace("Added value: [{}/{}, v={}, q={}, ts={}, syncid={}]", t.getPath(), t.getId(), value, quality,
                    timestamp, syncId);
            }
        }

        /**
         * Returns how many values were sent. The counters are reset in finally, so values from a
         * batch that fails are not sent again by a later flush. Each executed statement counts as
         * one batch.
         */
        protected int commitBatch() throws Exception {
            int changed = 0;
            try {
                if (insertNumericStatement != null && numCount > 0) {
                    insertNumericStatement.executeBatch();
                    submittedBatches++;
                }

                if (insertStringStatement != null && strCount > 0) {
                    insertStringStatement.executeBatch();
                    submittedBatches++;
                }

                changed = numCount + strCount;

                log.trace("Added batch of {} values", numCount + strCount);
            } finally {
                numCount = 0;
                strCount = 0;
            }
            return changed;
        }

        @Override
        public void close() throws Exception {
            try {
                // The final flush runs before the commit, so the last partial batch is included.
                submittedPoints+=commitBatch();
                // With no executed batch there is nothing to commit and the sync id stays the
                // same. Otherwise advancing it closes the group these rows were stamped with.
                if( submittedBatches > 0) {
                    c.commit();
                    newSyncId();
                }
                lastSidCount+= submittedPoints;
                totalCountCache +=submittedPoints;
            } finally {
                // In memory mode memoryConnection keeps the database, so the session connection
                // closes too.
                DBUtilities.close(c);
                // Unlocking in finally releases the lock even when the flush or the commit throws.
                dbLock.unlock();
            }

            log.debug("Submitted {} points across {} batches in {}", submittedPoints, submittedBatches, formatDurationSince(start));
            // Runs after the unlock, so maintenance takes dbLock for itself.
            executeMaintenance();
        }
    }

    /**
     * A BasicQueryResult filled by run on its own thread. It publishes, in order: not-found
     * placeholders, seed values before the start if bounding is on, rows in the window, post
     * values at or after the end, and live values for tags with no post value. It then calls
     * finish, or finishWithError on an exception.
     */
    protected class Query extends BasicQueryResult implements Runnable{

        List<PathInfo> badPaths;
        long startTime;
        long endTime;
        Multimap<Long, Integer> idToPos;
        boolean includeBounding = false;

        public Query(@Nonnull List<PathInfo> pathInfos, @Nonnull List<PathInfo> badPaths,
                     @Nonnull Multimap<Long, Integer> idToPos, long startTime, long endTime, boolean includeBounding) {
            super(pathInfos);
            this.badPaths = badPaths;
            this.startTime = startTime;
            this.endTime = endTime;
            this.idToPos = idToPos;
            this.includeBounding = includeBounding;
            queryLog.debug("Starting query [start={}, end={}, includeBounding={}, tagCount={}, badPathCount={}]",
                startTime, endTime, includeBounding, pathInfos.size(), badPaths.size());
        }

        /**
         * Collects points instead of publishing them, so seed and post values from separate
         * per-tag queries can be sorted by time first. Each row yields one point per position that
         * requested the tag.
         */
        protected void loadDatapointsFromRS(List<BasicResultDataPoint> points, ResultSet rs) throws Exception {
            while (!isCanceled() && rs.next()) {
                // tagid, numvalue, strvalue, quality, t_stamp
                Long tagId = rs.getLong("tagid");
                Object numValue = rs.getObject("numvalue");
                String strValue = rs.getString("strvalue");

                for (Integer pos : idToPos.get(tagId)) {
                    String path = getPathInfo().get(pos).getPath();
                    Tag tag = tagCache.get(path.toLowerCase());
                    // The cached tag type picks the column. A tag no longer in the cache is read
                    // as Float8, which takes numvalue.
                    DataType dataType = (tag != null ? tag.getType() : DataType.Float8);

                    boolean useNumeric = dataType.isNumeric() || dataType == DataType.Boolean
                        || dataType == DataType.DateTime;

                    BasicResultDataPoint p = new BasicResultDataPoint(pos, path, (useNumeric ? numValue : strValue),
                        rs.getInt("quality"), rs.getLong("t_stamp"));
                    queryLog.trace("Loaded datapoint: {}", p);
                    points.add(p);
                }
            }
        }

        /**
         * Publishes as rows arrive and returns the row count, not the point count. Example: a row
         * for a tag requested at positions 0 and 1 publishes twice but adds 1.
         */
        protected int publishFromRS(ResultSet rs) throws Exception {
            int cnt = 0;

            while (!isCanceled() && rs.next()) {
                // tagid, numvalue, strvalue, quality, t_stamp
                Long tagId = rs.getLong("tagid");
                Object numValue = rs.getObject("numvalue");
                String strValue = rs.getString("strvalue");

                for (Integer pos : idToPos.get(tagId)) {
                    String path = getPathInfo().get(pos).getPath();
                    Tag tag = tagCache.get(path.toLowerCase());
                    DataType dataType = (tag != null ? tag.getType() : DataType.Float8);

                    boolean useNumeric = dataType.isNumeric() || dataType == DataType.Boolean
                        || dataType == DataType.DateTime;

                    BasicResultDataPoint p = new BasicResultDataPoint(pos, path, (useNumeric ? numValue : strValue),
                        rs.getInt("quality"), rs.getLong("t_stamp"));
                    queryLog.trace("Publish: {}", p);
                    publish(p);
                }
                cnt++;
            }
            return cnt;
        }

        @Override
        public void run() {
            //publish all of the bad paths up front
            for (int i = 0; hasNext() && i < badPaths.size(); i++)
                publish(new BasicResultDataPoint(badPaths.get(i).index(), badPaths.get(i).getPath(),
                    null, Historian.QUALITY_NOT_FOUND, startTime));

            // The counters feed the debug summaries below.
            long qStart = System.currentTimeMillis();
            int totalCount = 0;
            int seedCount = 0;
            int postCount = 0;
            int realTimeCount = 0;

            Set<Long> tagIds = idToPos.keySet();

            //since a batch query of seed values is unwieldy due to matching up the requested times,
            //we will pre-build the query and execute one at a time.
            try (DBLockClosable ignored = lockDB(); Connection c = getConnection()) {
                // if we need to return a boundary
                if (includeBounding) {
                    // Runs one seed query per id for the newest row strictly before startTime,
                    // because one batch query could not match each tag to its own bound.
                    long seedStart = System.currentTimeMillis();
                    String query = Tables.TagData.Q_READ_SEED;

                    List<BasicResultDataPoint> seedValues = new ArrayList<>();
                    for (Long id : tagIds) {
                        try (PreparedStatement ps = c.prepareStatement(query)) {
                            ps.setLong(1, id);
                            ps.setLong(2, startTime);
                            try (ResultSet rs = ps.executeQuery()) {
                                loadDatapointsFromRS(seedValues, rs);
                            }
                        }
                    }

                    seedCount = seedValues.size();
                    if (!seedValues.isEmpty()) {
                        // Sorting by timestamp publishes the seed values of all tags in time
                        // order.
                        seedValues.sort(Comparator.comparingLong(BasicDataPoint::getTimestamp));
                        seedValues.forEach(this::publish);
                    }

                    if (queryLog.isDebugEnabled()) {
                        queryLog.debug("Seed value query took {}, returned {} values for {} tag ids",
                            formatDurationSince(seedStart), seedCount, tagIds.size());
                    }
                }

                //publish the bulk result set, then the post values; realtime values come last
                //because those take a while. The start time is inclusive, the end time exclusive.
                String query = format(Tables.TagData.Q_READ, StringUtils.join(tagIds, ","));
                // Bound parameters give an inclusive start and an exclusive end; the id list is
                // formatted into the SQL.
                try (PreparedStatement ps = c.prepareStatement(query)) {
                    ps.setLong(1, startTime);
                    ps.setLong(2, endTime);
                    try (ResultSet rs = ps.executeQuery()) {
                        totalCount += publishFromRS(rs);
                    }
                }

                long postStart = System.currentTimeMillis();
                query = Tables.TagData.Q_READ_POST;
                List<BasicResultDataPoint> postValues = new ArrayList<>();
                //size of the post values after the previous id, used to tell whether a post value was found
                int lastPostValuesSize = 0;
                // Collects paths that have no stored value at or after endTime, for a live read
                // below.
                List<PathInfo> tagsToRead = new ArrayList<>();

                //Only analog compressed tags that are not retired need post values
                for (Long id : tagIds) {
                    // Only Analog_Compressed paths qualify. A path is skipped when it was created
                    // before the post query started and retired, with a non-zero time, before it
                    // too. Example: created 100, retired 200 and post start 1000 means it is
                    // skipped. A path with no created time is always kept.
                    List<PathInfo> tagsToMaybeRead = new ArrayList<>();
                    for (int pos : idToPos.get(id)) {
                        PathInfo pathInfo = getPathInfo().get(pos);
                        if (InterpolationMode.Analog_Compressed.equals(pathInfo.getInterpolationMode())) {
                            final PropertySet ps = pathInfo.getProperties();
                            Long createdTime = ps.get(HistorianProperties.CreatedTime);
                            if (createdTime != null && createdTime <= postStart) {
                                Long retiredTime = ps.get(HistorianProperties.RetiredTime);
                                if (retiredTime != null && retiredTime != 0 && retiredTime < postStart)
                                    continue;
                            }
                            tagsToMaybeRead.add(pathInfo);
                        }
                    }

                    if (!tagsToMaybeRead.isEmpty()) {
                        //query for the first stored value at or after the end time
                        try (PreparedStatement ps = c.prepareStatement(query)) {
                            ps.setLong(1, id);
                            ps.setLong(2, endTime);
                            try (ResultSet rs = ps.executeQuery()) {
                                loadDatapointsFromRS(postValues, rs);
                            }
                        }

                        //no post value was found for this id, so its realtime value is read instead
                        int newPostValuesSize = postValues.size();
                        // Comparing the list size before and after this id's query shows whether a
                        // row was found. Example: the size stays at 1 after id B's query, so B's
                        // paths move to the live read. The last size changes only when a query
                        // ran.
                        if (newPostValuesSize == lastPostValuesSize) {
                            tagsToRead.addAll(tagsToMaybeRead);
                        }
                        lastPostValuesSize = newPostValuesSize;
                    }
                }
                postCount = postValues.size();
                if (!postValues.isEmpty()) {
                    postValues.sort(Comparator.comparingLong(BasicDataPoint::getTimestamp));
                    postValues.forEach(this::publish);
                }

                if (queryLog.isDebugEnabled()) {
                    queryLog.debug("Post value query took {}, returned {} values for {} tag ids",
                        formatDurationSince(postStart), postCount, tagIds.size());
                }

                // Reads current values through the gateway tag manager under the system security
                // context and blocks until all arrive, still holding dbLock. Values line up with
                // tagsToRead by index. Good quality is downgraded to Good_Provisional, the value
                // is coerced to the path's data type, and the timestamp is now.
                if (!tagsToRead.isEmpty()) {
                    long opStart = System.nanoTime();
                    realTimeCount = tagsToRead.size();
                    List<com.garvozo.ignition.common.tags.model.TagPath> tagPaths = tagsToRead.stream()
                        .map(PathInfo::getPath)
                        .map(com.garvozo.ignition.common.tags.paths.parser.TagPathParser::parseSafe)
                        .collect(Collectors.toList());
                    List<QualifiedValue> vals = IgnitionGateway.get().getTagManager()
                        .readAsync(tagPaths, SecurityContext.systemContext()).get();

                    for (int i = 0; i < realTimeCount; i++) {
                        PathInfo pathInfo = tagsToRead.get(i);
                        int pos = pathInfo.index();
                        QualifiedValue qv = vals.get(i);
                        QualityCode q = qv.getQuality();
                        if (q.isGood()) q = QualityCode.Good_Provisional;
                        DataType dataType = pathInfo.getDataType();
                        Object v = TypeUtilities.coerce(qv.getValue(), dataType.getJavaType());
                        ResultDataPoint resultDataPoint = new BasicResultDataPoint(pos, pathInfo.getPath(),
                            v, q.getCode(), System.currentTimeMillis());
                        publish(resultDataPoint);
                    }
                    if (queryLog.isDebugEnabled()) {
                        queryLog.debug(format("Loaded %d realtime post-values in %s", realTimeCount,
                            formatDurationSinceNano(opStart)));
                    }
                }

                if (queryLog.isDebugEnabled()) {
                    queryLog.debug("Data read finished in {} with {} points published.", formatDurationSince(qStart),
                        (realTimeCount + postCount + totalCount + seedCount));
                }
                // finish is inside the try, so any earlier exception ends the result through
                // finishWithError instead.
                finish();
            }
            catch (Exception e) {
                finishWithError(e);
            }
            if (queryLog.isDebugEnabled()) {
                queryLog.debug("Querying finished in {}, returned {} real-time values, {} post values, {} data points (and {} seed values) across {} tag ids",
                    formatDurationSince(qStart), realTimeCount, postCount, totalCount, seedCount, tagIds.size());
            }
        }
    }

    /**
     * Table and column names with their SQL statements, plus schema creation and upgrade. The
     * schema version written to schema_info is 4.
     */
    protected static class Tables {
        private Tables() {}

        /**
         * A missing schema_info table means a new database, so every table and index is created at
         * the current version. Otherwise each upgrade step runs from the stored version up to 3.
         * Example: stored version 2 runs cases 2 and 3, then writes 4.
         */
        public static void verifyTables(Connection c) throws Exception {
            int curVersion = 4;
            Integer cnt = toInteger(SQLiteUtils.runScalarQuery(c,
                "SELECT count(*) from sqlite_master WHERE type='table' and name='" + SchemaInfo.TABLE + "'"));
            if (cnt == 0) {
                // No Table! Create it
                SQLiteUtils.runUpdateQuery(c, "CREATE TABLE " + SchemaInfo.TABLE + "(" + SchemaInfo.VERSION + " " +
                    "INTEGER, " + SchemaInfo.CREATED + " INTEGER)");
                SQLiteUtils.runUpdateQuery(c, format("INSERT INTO " + SchemaInfo.TABLE + "(" + SchemaInfo.VERSION +
                    ", " + SchemaInfo.CREATED + ") VALUES(%d, %s)", curVersion, System.currentTimeMillis()));
                SQLiteUtils.runUpdateQuery(c, "CREATE TABLE " + Tags.TABLE + "(" + Tags.ID + " INTEGER PRIMARY KEY, "
                    + Tags.TAGPATH + " TEXT)");

                SQLiteUtils.runUpdateQuery(c, "CREATE INDEX tag_path_ndx ON " + Tags.TABLE + "(" + Tags.TAGPATH + ")");

                // The primary key is (t_stamp, tagid) on a WITHOUT ROWID table, so each tag holds
                // one row per timestamp, and a second insert with the same pair fails with a
                // constraint error.
                SQLiteUtils.runUpdateQuery(c, "CREATE TABLE " + TagData.TABLE + "(" + TagData.TAGID + " INTEGER, " +
                    TagData.VALUE_NUMERIC + " NUMERIC, " + TagData.VALUE_STR + " TEXT, " + TagData.QUALITY + " " +
                    "INTEGER, " + TagData.TSTAMP + " INTEGER, " + TagData.SYNC_ID + " INTEGER DEFAULT 0, PRIMARY KEY" +
                    " (" + TagData.TSTAMP + ", " + TagData.TAGID + ")) WITHOUT ROWID");
                SQLiteUtils.runUpdateQuery(c, "CREATE INDEX t_stamp_ndx ON " + TagData.TABLE + "(" + TagData.TSTAMP +
                    ")");
                SQLiteUtils.runUpdateQuery(c, "CREATE INDEX syncid_ndx ON " + TagData.TABLE + "(" + TagData.SYNC_ID +
                    ")");


                SQLiteUtils.runUpdateQuery(c, "CREATE TABLE " + TagDetails.TABLE + "(" + TagDetails.ID + " INTEGER " +
                    "PRIMARY KEY, " + TagDetails.TAGID + " INTEGER, " + TagDetails.CREATED + " INTEGER, " +
                    TagDetails.RETIRED + " INTEGER, datatype INTEGER, " + TagDetails.TTL
                    + " INTEGER, " + TagDetails.SYNCID + " INTEGER)");
                SQLiteUtils.runUpdateQuery(c, "CREATE INDEX det_syncid_ndx ON " + TagDetails.TABLE + "(" + TagDetails.SYNCID +
                    ")");

                SQLiteUtils.runUpdateQuery(c, "CREATE TABLE " + TagProperties.TABLE + "(" + TagProperties.TAGID + " INTEGER" +
                    ", " + TagProperties.NAME + " TEXT, " +
                    TagProperties.VALUE + " TEXT, " + TagProperties.DATATYPE + " INTEGER)");

                SQLiteUtils.runUpdateQuery(c, "CREATE TABLE " + Annotations.TABLE + "(" + Annotations.ID + " INTEGER PRIMARY KEY"
                    + ", " + Annotations.TAGID + " INTEGER, " + Annotations.TYPE + " TEXT, " + Annotations.RANGESTART + " " +
                    "INTEGER, " + Annotations.RANGEEND + " INTEGER, " + Annotations.DATA + " TEXT, " + Annotations.SYNCID + " INTEGER, "
                    + Annotations.ANNOTATIONID + " STRING, " + Annotations.DELETED + " BOOLEAN DEFAULT 0)");
                SQLiteUtils.runUpdateQuery(c, "CREATE INDEX ann_start_ndx ON " + Annotations.TABLE + "(" + Annotations.RANGESTART
                    + ")");
                SQLiteUtils.runUpdateQuery(c, "CREATE INDEX ann_syncid_ndx ON " + Annotations.TABLE + "(" + Annotations.SYNCID
                    + ")");

            }
            else {
                // Table exists, check version
                int dbVersion = toInteger(SQLiteUtils.runScalarQuery(c,
                    "SELECT " + SchemaInfo.VERSION + " FROM " + SchemaInfo.TABLE));

                for (; dbVersion < curVersion; dbVersion++) {
                    switch (dbVersion) {
                        case 1:
                            SQLiteUtils.runUpdateQuery(c, "ALTER TABLE " + TagData.TABLE + " ADD COLUMN " +
                                TagData.SYNC_ID + " INTEGER DEFAULT 0");
                            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX syncid_ndx ON " + TagData.TABLE + "(" + TagData.SYNC_ID +
                                ")");
                            break;
                        case 2:
                            SQLiteUtils.runUpdateQuery(c, "CREATE TABLE " + Annotations.TABLE + "(" + Annotations.ID +
                                " INTEGER" + " PRIMARY KEY, " + Annotations.TAGID + " INTEGER, " + Annotations.TYPE + " TEXT, " +
                                Annotations.RANGESTART + " INTEGER, " + Annotations.RANGEEND + " INTEGER, " +
                                Annotations.DATA + " TEXT, " + Annotations.SYNCID + " INTEGER)");
                            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX ann_start_ndx ON " + Annotations.TABLE + "(" +
                                Annotations.RANGESTART + ")");
                            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX ann_syncid_ndx ON " + Annotations.TABLE + "(" +
                                Annotations.SYNCID + ")");
                            break;
                        case 3:
                            SQLiteUtils.runUpdateQuery(c, "ALTER TABLE " + Annotations.TABLE + " ADD COLUMN " +
                                Annotations.ANNOTATIONID + " STRING");
                            SQLiteUtils.runUpdateQuery(c, "ALTER TABLE " + Annotations.TABLE + " ADD COLUMN " +
                                Annotations.DELETED + " BOOLEAN DEFAULT 0");
                            // The upgrade rebuilds tagdetails from the dataType property rows,
                            // with the created time taken as the upgrade time in ms (epoch seconds
                            // times 1000). The retired and sync id columns start out null.
                            SQLiteUtils.runUpdateQuery(c, "DROP TABLE " + TagDetails.TABLE);
                            SQLiteUtils.runUpdateQuery(c, "CREATE TABLE " + TagDetails.TABLE + "(" + TagDetails.ID + " INTEGER " +
                                "PRIMARY KEY, " + TagDetails.TAGID + " INTEGER, " + TagDetails.CREATED + " INTEGER, " +
                                TagDetails.RETIRED + " INTEGER, datatype INTEGER, " +
                                TagDetails.TTL + " INTEGER, " + TagDetails.SYNCID + " INTEGER)");
                            SQLiteUtils.runUpdateQuery(c, "CREATE INDEX det_syncid_ndx ON " + TagDetails.TABLE + "(" +
                                TagDetails.SYNCID + ")");
                            SQLiteUtils.runUpdateQuery(c, "INSERT INTO " + TagDetails.TABLE + "(" + TagDetails.TAGID + "," +
                                TagDetails.CREATED + ",datatype) " +
                                "SELECT " + TagProperties.TAGID + ", strftime('%s','now') * 1000, " + TagProperties.VALUE + " " +
                                "FROM " + TagProperties.TABLE + " " +
                                "WHERE " + TagProperties.NAME + "='dataType'");
                            break;
                    }
                }
                // The version is written even when no step ran.
                SQLiteUtils.runUpdateQuery(c, format("UPDATE " + SchemaInfo.TABLE + " SET " + SchemaInfo.VERSION +
                    "=%d", curVersion));
            }
        }

        protected static class SchemaInfo {
            public static final String TABLE = "schema_info";

            public static final String VERSION = "version";
            public static final String CREATED = "created";

            private SchemaInfo() {}
        }

        /**
         * Paths can repeat across rows, so Q_TAGID picks the newest id for a path.
         */
        protected static class Tags {
            public static final String TABLE = "tags";

            public static final String ID = "id";
            public static final String TAGPATH = "tagpath";

            public static final String Q_INSERTAG = "INSERT INTO " + TABLE + "(" + TAGPATH + ")" + " VALUES(?)";
            public static final String Q_TAGID = "SELECT " + ID + " FROM " + TABLE + " WHERE " + TAGPATH + "=? ORDER " +
                "BY " + ID + " DESC LIMIT 1";

            private Tags() {}
        }

        protected static class TagData {
            public static final String TABLE = "tagdata";

            public static final String TAGID = "tagid";
            public static final String VALUE_NUMERIC = "numvalue";
            public static final String VALUE_STR = "strvalue";
            public static final String QUALITY = "quality";
            public static final String TSTAMP = "t_stamp";
            public static final String SYNC_ID = "syncid";

            public static final String Q_INSERT_NUMERIC_VALUE = "INSERT INTO " + TABLE + "(" + TAGID + ", " +
                VALUE_NUMERIC + ", " + QUALITY + ", " + TSTAMP + ", " + SYNC_ID + ")" + " VALUES(?, ?, ?, ?, ?)";
            public static final String Q_INSERT_STRING_VALUE = "INSERT INTO " + TABLE + "(" + TAGID + ", " +
                VALUE_STR + ", " + QUALITY + ", " + TSTAMP + ", " + SYNC_ID + ")" + " VALUES(?, ?, ?, ?, ?)";
            /**
             * %s takes a comma-separated id list; the start bound is inclusive and the end bound
             * exclusive.
             */
            public static final String Q_READ = "SELECT " + join(new String[]{TAGID, VALUE_NUMERIC, VALUE_STR,
                QUALITY, TSTAMP}, ", ") + " FROM " + TABLE + " WHERE " + TAGID + " in (%s) and " + TSTAMP + ">=? " +
                "and " + TSTAMP + "<?";
            /**
             * Newest single row strictly before the given time, used as the seed value.
             */
            public static final String Q_READ_SEED =
                "SELECT tagid, numvalue, strvalue, quality, t_stamp"
                    + " FROM tagdata WHERE tagid=? AND t_stamp<?"
                    + " ORDER BY t_stamp DESC LIMIT 1";

            /**
             * Oldest single row at or after the given time, used as the post value.
             */
            public static final String Q_READ_POST =
                "SELECT tagid, numvalue, strvalue, quality, t_stamp"
                    + " FROM tagdata WHERE tagid=? AND t_stamp>=?"
                    + " ORDER BY t_stamp ASC LIMIT 1";

            /**
             * Sync reads join tags so each row carries its path.
             */
            public static final String Q_SYNC_READ =
                "SELECT d.tagid, d.numvalue, d.strvalue, d.quality, d.t_stamp, t.tagpath "
                    + "FROM tagdata d JOIN tags t on t.id=d.tagid "
                    + "WHERE d.syncid=?";

            public static final String Q_DELETE_OLDER = "DELETE FROM " + TABLE + " WHERE " + TSTAMP + "<?";

            /**
             * %d is the point limit; the result is the smallest timestamp among the newest rows
             * within that limit.
             */
            public static final String Q_SEL_MAXPOINT_MINTS = "SELECT min(" + TSTAMP + ") FROM (SELECT " +
                TSTAMP + " FROM " + TABLE + " ORDER BY " + TSTAMP + " DESC LIMIT %d)";

            public static final String Q_DELETE_ID_IN = "DELETE FROM " + TABLE + " WHERE " + TAGID + " IN (%s)";

            /**
             * initializeSync uses this to find the highest sync id in use.
             */
            public static final String Q_SELECT_CUR_SYNCID = "SELECT max(" + SYNC_ID + ") FROM " + TABLE;
            /**
             * Returns the id back only if some row carries it, which is how the sync readers check
             * that a group exists.
             */
            public static final String Q_SELECT_QUERY_SYNCID = "SELECT " + SYNC_ID + " FROM " + TABLE
                + " WHERE " + SYNC_ID + "=?";
            public static final String Q_SELECT_MAX_TS = "SELECT max(" + TSTAMP + ") FROM " + TABLE;
            /**
             * The earliest data timestamp among groups at or after the given sync id, used by
             * getSyncIdTimestamp.
             */
            public static final String Q_SELECT_MIN_SYNCTS = "SELECT min(" + TSTAMP + ") FROM " + TABLE + " where " + SYNC_ID +
                ">=?";
            /**
             * Counts distinct sync groups at or after the given id, not rows.
             */
            public static final String Q_SELECT_SYNC_DATACOUNT = "SELECT count(DISTINCT " + SYNC_ID + ") FROM " + TABLE
                + " where " + SYNC_ID + ">=?";

            private TagData() {}
        }

        /**
         * A row is active while retired is null. The sync id column is set when the row is retired
         * by unregister.
         */
        protected static class TagDetails {
            public static final String TABLE = "tagdetails";

            public static final String ID = "id";
            public static final String TAGID = "tagid";
            public static final String CREATED = "created";
            public static final String RETIRED = "retired";
            public static final String TTL = "ttl";
            public static final String SYNCID = "syncid";

            public static final String Q_INSERT_TAG = "INSERT INTO " + TABLE + "(" + TAGID + ", " + CREATED + ", " +
                RETIRED + ", datatype)"
                + " VALUES(?,?,?,?)";
            public static final String Q_UPDATE_TAG_DATATYPE = "UPDATE " + TABLE + " SET datatype=? WHERE " + TAGID + "=?";
            /**
             * Clearing the sync id as well takes a reactivated tag out of the retired-tag sync
             * group it was placed in.
             */
            public static final String Q_UPDATE_TAG_RESET = "UPDATE " + TABLE + " SET " + RETIRED + "=null," + SYNCID + "=null WHERE " + TAGID + "=?";
            public static final String Q_UPDATE_RETIRED_IN = "UPDATE " + TABLE + " SET " + RETIRED +
                "=? WHERE " + TAGID + " IN " + "(%s)";
            public static final String Q_UPDATE_RETIRED_SYNC = "UPDATE " + TABLE + " SET " + RETIRED +
                "=?," + SYNCID + "=? WHERE " + TAGID + " IN " + "(%s)";
            public static final String Q_SELECT_CUR_SYNCID = "SELECT max(" + SYNCID + ") FROM " + TABLE;
            public static final String Q_SELECT_QUERY_SYNCID = "SELECT " + SYNCID + " FROM " + TABLE
                + " WHERE " + SYNCID + "=?";
            public static final String Q_SELECT_SYNC_DATACOUNT = "SELECT count(DISTINCT " + SYNCID + ") FROM "
                + TABLE + " where " + SYNCID + ">=?";
            /**
             * Finds retired rows for a path, newest id first, so createTag can reactivate the
             * newest one.
             */
            public static final String Q_SELECT_TAG_ID = "SELECT a." + Tags.ID + " FROM " + Tags.TABLE
                + " a INNER JOIN " + TABLE + " b ON a." + Tags.ID + "=b." + TAGID
                + " WHERE a." + Tags.TAGPATH + "=? AND b." + RETIRED + " IS NOT NULL ORDER BY a." + Tags.ID + " DESC";
            public static final String Q_SYNC_READ = "SELECT a." + Tags.TAGPATH + " FROM " + Tags.TABLE
                + " a INNER JOIN " + TABLE + " b ON a." + Tags.ID + "=b." + TAGID
                + " WHERE b." + SYNCID + "=?";
            /**
             * Rows whose retired column is null never match this comparison, so active tags
             * survive TTL cleanup.
             */
            public static final String Q_DELETE_OLDER = "DELETE FROM " + TABLE + " WHERE " + RETIRED + "<?";

            private TagDetails() {}
        }

        /**
         * Property values are stored as text beside an integer type code.
         */
        protected static class TagProperties {
            public static final String TABLE = "tagproperties";

            public static final String TAGID = "tagid";
            public static final String NAME = "name";
            public static final String VALUE = "value";
            public static final String DATATYPE = "datatype";

            public static final String Q_DELETE_PROPS = "DELETE FROM " + TABLE + " WHERE " + TAGID + "=?";
            public static final String Q_INSERT_PROP = "INSERT INTO " + TABLE + "(" + TAGID + ", " + NAME + ", " +
                VALUE + ", " + DATATYPE + ")" + " VALUES(?,?,?,?)";
            public static final String Q_SELECT_PROPS = "SELECT " + join(new String[]{TAGID, NAME, VALUE, DATATYPE}
                , ", ") + " FROM " + TABLE;
            public static final String Q_SELECT_PROPS_FORID = "SELECT " + join(new String[]{TAGID, NAME, VALUE,
                DATATYPE}, ", ") + " FROM " + TABLE
                + " WHERE " + TAGID + "=?";

            private TagProperties() {}
        }

        protected static class Annotations {
            public static final String TABLE = "annotations";

            public static final String ID = "id";
            public static final String TAGID = "tagid";
            public static final String TYPE = "type";
            public static final String RANGESTART = "rangestart";
            public static final String RANGEEND = "rangeend";
            public static final String DATA = "data";
            public static final String SYNCID = "syncid";
            public static final String ANNOTATIONID = "annotationid";
            public static final String DELETED = "deleted";

            /**
             * The storage id goes in the annotationid column; the integer id column is assigned by
             * SQLite.
             */
            public static final String Q_INSERT = "INSERT INTO " + TABLE + "(" + ANNOTATIONID + ", " + TAGID + ", " + TYPE
                + ", " + RANGESTART + ", "
                + RANGEEND + ", " + DATA + ", " + SYNCID + ")" + " VALUES(?,?,?,?,?,?,?)";
            public static final String Q_DELETE = "DELETE FROM " + TABLE + " WHERE " + ANNOTATIONID + "=?";
            public static final String Q_DELETE_OLDER = "DELETE FROM " + TABLE + " WHERE " + RANGESTART + "<?";

            public static final String Q_UPDATE_DATA = "UPDATE " + TABLE + " SET " + TYPE + "=?, " + RANGESTART
                + "=?, " + RANGEEND + "=?, " + DATA + "=?, " + SYNCID + "=? WHERE " + ANNOTATIONID + "=?";

            /**
             * Deletion is a flag plus a new sync id, so the removal can still be synced.
             */
            public static final String Q_UPDATE_DELETE = "UPDATE " + TABLE + " SET " + DELETED + "=?, " + SYNCID + "=? WHERE " + ANNOTATIONID + "=?";

            public static final String Q_ID = "SELECT " + ID + " FROM " + TABLE + " WHERE " + TAGID + "=? ORDER BY " +
                ID + " DESC LIMIT 1";

            public static final String Q_SELECT_CUR_SYNCID = "SELECT max(" + SYNCID + ") FROM " + TABLE;
            public static final String Q_SELECT_QUERY_SYNCID = "SELECT " + SYNCID + " FROM " + TABLE + " WHERE " + SYNCID + "=?";
            public static final String Q_SELECT_SYNC_DATACOUNT = "SELECT count(DISTINCT " + SYNCID + ") FROM "
                + TABLE + " where " + SYNCID + ">=?";
            /**
             * The deleted flag is selected after the path so sync can send only the id and path
             * for removed annotations.
             */
            public static final String Q_SYNC_READ = "SELECT a." + ANNOTATIONID+ ", b." + Tags.TAGPATH + ", a." + DELETED + ", a." + TYPE + ", a." +
                RANGESTART + ", a." + RANGEEND + ", a." + DATA + " FROM " + TABLE + " a INNER JOIN " +
                Tags.TABLE + " b ON a." + TAGID + "=b." + Tags.ID +
                " WHERE a." + SYNCID + "=?";

            private Annotations() {}

            /**
             * Example: tagCounts 3 gives "... IN (?,?,?)" once setLength trims the trailing comma.
             * The caller passes at least one, since with 0 the trim would remove the opening
             * parenthesis.
             */
            public static String getReadQuery(int tagCounts) {
                StringBuilder builder = new StringBuilder("SELECT " + join(new String[]{ID, ANNOTATIONID,
                    TAGID, TYPE, RANGESTART, RANGEEND, DATA}, ", ") + " FROM " + TABLE +
                    " WHERE ((" + RANGESTART + ">=? AND " + RANGESTART + " <= ?)" +
                    " OR (" + RANGEEND + " >= ? AND " + RANGEEND + " <= ?)) AND " + DELETED + "=? AND " + TAGID + " IN" +
                    " (");
                // add tag ids
                builder.append("?,".repeat(Math.max(0, tagCounts)));

                builder.setLength(builder.length() - 1);
                builder.append(")");
                return builder.toString();

            }

            /**
             * Matches a row by its integer id, for rows that have no annotation id yet.
             */
            public static String getUpgradeQuery() {
                return format("UPDATE %s SET %s=? WHERE %s=?", TABLE, ANNOTATIONID, ID);
            }
        }
    }

    /**
     * A cached tag: database id, path, and a property set that also holds its type, interpolation
     * mode and created and retired times, so setProperties replaces all of them at once.
     */
    protected static class Tag {
        long id;
        String path;
        PropertySet properties;

        public Tag(String path) {
            this.path = path;
        }

        public Tag(long id, String path) {
            this.id = id;
            this.path = path;
        }

        public Tag(long id, String path, PropertySet properties) {
            this.id = id;
            this.path = path;
            this.properties = properties;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * With no properties it returns the property's declared default; otherwise it returns the
         * stored type, or Float8 when none is set.
         */
        public DataType getType() {
            return (properties == null ? HistorianProperties.DataTypeProperty.getDefaultValue() :
                properties.getNonNull(HistorianProperties.DataTypeProperty, DataType.Float8));
        }

        /**
         * A null type is stored as Float8, and a null mode below as Analog_Compressed.
         */
        public void setType(DataType type) {
            this.getProperties().set(HistorianProperties.DataTypeProperty, (type == null ? DataType.Float8 : type));
        }

        @javax.annotation.Nonnull
        public InterpolationMode getInterpolationMode() {
            return getProperties().getNonNull(HistorianProperties.InterpolationModeProperty,
                InterpolationMode.Analog_Compressed);
        }

        public void setInterpolationMode(InterpolationMode mode) {
            this.getProperties().set(HistorianProperties.InterpolationModeProperty, (mode == null ? InterpolationMode.Analog_Compressed : mode));
        }

        public Long getCreatedTime() {
            return getProperties().get(HistorianProperties.CreatedTime);
        }

        public void setCreatedTime(Long createdTime) {
            this.getProperties().set(HistorianProperties.CreatedTime, createdTime);
        }

        public Long getRetiredTime() {
            return getProperties().get(HistorianProperties.RetiredTime);
        }

        public void setRetiredTime(Long retiredTime) {
            this.getProperties().set(HistorianProperties.RetiredTime, retiredTime);
        }

        /**
         * Any non-null retired time counts as retired, 0 included.
         */
        public boolean isRetired() {
            return getRetiredTime() != null;
        }

        /**
         * Creates an empty set on first use, so the setters above never meet a null set.
         */
        public PropertySet getProperties() {
            if (this.properties == null) this.properties = new BasicPropertySet();

            return properties;
        }

        public void setProperties(PropertySet properties) {
            this.properties = properties;
        }
    }

    /**
     * Each lockDB call creates one, and its close releases exactly that acquisition.
     */
    protected class DBLockClosable implements AutoCloseable {
        public void close() {
            dbLock.unlock();
        }
    }

    /**
     * Guards only storageSyncId. It is separate from dbLock so that hasSyncableData and
     * getStorageSyncId never wait behind database work.
     */
    private final Object syncDataLock = new Object();
    /**
     * Id stamped on newly written rows. Groups with lower ids are finished and ready to sync.
     */
    private int storageSyncId;

    /**
     * Starts the counter above the highest sync id in tagdata, tagdetails or annotations. Example:
     * a stored maximum of 7 gives 8, so new writes never join a group that may already have been
     * synced.
     */
    protected void initializeSync() throws Exception {
        try(DBLockClosable dbLockClosable = lockDB(); Connection c = getConnection()) {
            int currSyncId = NumberUtils.max(
                    toInteger(SQLiteUtils.runScalarQuery(c, Tables.TagData.Q_SELECT_CUR_SYNCID)),
                    toInteger(SQLiteUtils.runScalarQuery(c, Tables.TagDetails.Q_SELECT_CUR_SYNCID)),
                    toInteger(SQLiteUtils.runScalarQuery(c, Tables.Annotations.Q_SELECT_CUR_SYNCID)));
            storageSyncId = toBool(currSyncId) ? currSyncId + 1 : currSyncId;
        }
        log.debug("Sync initialized, current storage id = {}", storageSyncId);
    }

    /**
     * Only groups below the current id are complete, because the current one may still receive
     * rows.
     */
    @Override
    public boolean hasSyncableData(long syncGrp) {
        synchronized (syncDataLock) {
            return syncGrp < storageSyncId;
        }
    }

    /**
     * Reads all three kinds of data for the same group and drops the empty ones.
     */
    @Override
    public List<HistoricalData> sync(long syncGrp) {
        return Stream.of(
                getSyncableTagData(syncGrp),
                getSyncableRetiredTags(syncGrp),
                getSyncableAnnotations(syncGrp)
        ).filter(hd -> hd.getDataCount() > 0).collect(Collectors.toList());
    }

    /**
     * Reads one sync group's values and packs them into history sets, one per gateway and provider
     * pair. A new set begins whenever a path repeats within the current set, so each set holds at
     * most one value per path. Example: rows A, B and then A again for one provider give the sets
     * {A, B} and {A}.
     */
    public HistoricalData getSyncableTagData(long syncId) {
        long start = System.currentTimeMillis();

        List<ScanclassHistorySet> schs = new ArrayList<>();
        Map<String, BasicScanclassHistorySet> provSetMap = new HashMap<>();
        Map<String, Set<String>> pathSetMap = new HashMap<>();
        HistoricalData hd = new BasicDataTransaction();
        int dataPoints = 0;
        long querySyncId = syncId;

        try(DBLockClosable dbLockClosable = lockDB()) {
            try (Connection c = getConnection()) {
                // the requested sync id may not be valid, check against stored values
                Object o = SQLiteUtils.runPrepScalarQuery(c, Tables.TagData.Q_SELECT_QUERY_SYNCID, syncId);
                // The group must have at least one data row; otherwise an empty transaction is
                // returned.
                if (o == null) {
                    log.debug("No valid tag data found for requested sync id. Requested: {}, Current: {}", syncId,
                            storageSyncId);
                    return hd;
                }

                querySyncId = toLong(o);

                try (PreparedStatement ps = c.prepareStatement(Tables.TagData.Q_SYNC_READ)) {
                    ps.setLong(1, querySyncId);

                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            int i = 1;
                            long tagId = rs.getLong(i++);
                            Object numVal = rs.getObject(i++);
                            String strVal = rs.getString(i++);
                            int qual = rs.getInt(i++);
                            long tstamp = rs.getLong(i++);
                            String path = rs.getString(i);

                            // A path missing from the cache is added with its id and no
                            // properties, so its type falls back to the property default.
                            Tag tag = tagCache.computeIfAbsent(path.toLowerCase(), p -> new Tag(tagId, path));
                            DataType dataType = tag.getType();
                            // Only Text and String types read strvalue; all others use numvalue.
                            Object value = (DataType.Text == dataType || DataType.String == dataType) ? strVal : numVal;

                            TagPath tp = TagPathParser.parseSafe(tag.getPath());
                            String pathKey = path.toLowerCase();
                            String gw = StringUtils.defaultString(tp.getSystem());
                            String prov = StringUtils.defaultString(tp.getSource());
                            // The pair is lower-cased, so paths that differ only in case land in
                            // the same set.
                            String provKey = (gw + "_" + prov).toLowerCase();

                            BasicScanclassHistorySet set = provSetMap.computeIfAbsent(provKey,
                                    k -> new BasicScanclassHistorySet(gw, prov, "_exempt_", 0));
                            Set<String> pathSet = pathSetMap.computeIfAbsent(provKey, k -> new HashSet<>());
                            if (pathSet.contains(pathKey)) {
                                if (set.getDataCount() > 0) schs.add(set);
                                set = new BasicScanclassHistorySet(gw, prov, "_exempt_", 0);
                                provSetMap.put(provKey, set);
                                pathSet.clear();
                            }
                            pathSet.add(pathKey);
                            set.add(new PackedHistoricalTagValue(tp, dataType == null ? DataTypeClass.Float :
                                    dataType.getTypeClass(), tag.getInterpolationMode(), TimestampSource.Value,
                                    value, DataQuality.fromIntValue(qual), new Date(tstamp)));

                            dataPoints++;
                        }

                        // Every set still open at the end is added if it holds data.
                        provSetMap.values().forEach(s -> {
                            if (s.getDataCount() > 0) schs.add(s);
                        });

                        // A single set is returned as is, while several are wrapped in the
                        // transaction.
                        if (schs.size() == 1) {
                            hd = schs.get(0);
                        }
                        else if (schs.size() > 1) {
                            schs.forEach(((BasicDataTransaction)hd)::addData);
                        }

                    }
                }
            } catch (Exception e) {
                log.error("Unable to retrieve tag data for syncing", e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("{} tag data points to be synced for id '{}', loaded in {}", dataPoints, querySyncId, formatDurationSince(start));
        }

        return hd;
    }

    /**
     * Non-deleted annotations carry their full fields; deleted ones carry only the storage id, the
     * path and the delete flag. Paths are rewritten into historical form.
     */
    public HistoricalData getSyncableAnnotations(long syncId) {
        long start = System.currentTimeMillis();
        long querySyncId = syncId;
        AnnotationHistoricalData ahd = new AnnotationHistoricalData();

        try(DBLockClosable dbLockClosable = lockDB()) {
            try (Connection c = getConnection()) {
                // the requested sync id may not be valid, check against stored values
                Object o = SQLiteUtils.runPrepScalarQuery(c, Tables.Annotations.Q_SELECT_QUERY_SYNCID, syncId);
                if (o == null) {
                    log.trace("No annotations found for requested sync id. Requested: {}, Current: {}", syncId,
                            storageSyncId);
                    return ahd;
                }

                querySyncId = toLong(o);

                try (PreparedStatement ps = c.prepareStatement(Tables.Annotations.Q_SYNC_READ)) {
                    ps.setLong(1, querySyncId);

                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            int j = 1;
                            Annotation.Builder ab = Annotation.newBuilder()
                                    .storageId(rs.getString(j++))
                                    .path(transformToHistoricalPath(rs.getString(j++)));

                            if (rs.getBoolean(j++)) {
                                ab.delete();
                            }
                            else {
                                ab.type(rs.getString(j++));
                                ab.start(new Date(rs.getLong(j++)));
                                // getObject tests for null first, because getLong would return 0
                                // for a missing end. The index then moves past that column by
                                // hand, since it was read twice.
                                ab.end(rs.getObject(j) == null ? null : new Date(rs.getLong(j)));
                                j++;
                                ab.data(rs.getString(j));
                            }

                            ahd.add(ab.build());
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Unable to retrieve annotations for syncing", e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("{} annotations to be synced for id '{}', loaded in {}", ahd.size(), querySyncId, formatDurationSince(start));
        }

        return ahd;
    }

    /**
     * Returns the paths of tagdetails rows stamped with the requested sync id, which unregister
     * sets when it retires a tag.
     */
    public HistoricalData getSyncableRetiredTags(long syncId) {
        long start = System.currentTimeMillis();
        long querySyncId = syncId;
        TagRetirementList retiredTags = new TagRetirementList("");

        try(DBLockClosable dbLockClosable = lockDB()) {
            try (Connection c = getConnection()) {
                // the requested sync id may not be valid, check against stored values
                Object o = SQLiteUtils.runPrepScalarQuery(c, Tables.TagDetails.Q_SELECT_QUERY_SYNCID, syncId);
                if (o == null) {
                    log.trace("No retired tags found for requested sync id. Requested: {}, Current: {}", syncId,
                            storageSyncId);
                    return retiredTags;
                }

                querySyncId = toLong(o);

                try (PreparedStatement ps = c.prepareStatement(Tables.TagDetails.Q_SYNC_READ)) {
                    ps.setLong(1, querySyncId);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            retiredTags.add(TagPathParser.parseSafe(rs.getString(1)));
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Unable to retrieve retired tags for syncing", e);
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("{} retired tags to be synced for id '{}', loaded in {}", retiredTags.size(), querySyncId, formatDurationSince(start));
        }

        return retiredTags;
    }

    /**
     * Takes the text after the first "[" and splits it on "]" into provider and path, then builds
     * "[historian/system:provider]path" from the historian name property and the gateway system
     * name. Example: "[default]Folder/Tag" becomes "[hist/sys:default]folder/tag", lower-cased
     * before parsing.
     */
    public QualifiedPath transformToHistoricalPath(String tagPath) {
        String[] parts = substringAfter(tagPath, "[").split("]");
        String histPath = format("[%s/%s:%s]%s", getProperty(HistorianProperties.Name),
                IgnitionGateway.get().getSystemPropertiesManager().getSystemName(), parts[0], parts[1]);
        return QualifiedPathUtils.toPathFromHistoricalString(histPath.toLowerCase());
    }


    /**
     * Closes the current group; rows written afterwards get the next id.
     */
    protected void newSyncId() {
        synchronized (syncDataLock) {
            storageSyncId++;
            log.debug("Sync id incremented: {}", storageSyncId);
        }
    }

    protected int getStorageSyncId() {
        synchronized (syncDataLock) {
            return storageSyncId;
        }
    }

    /**
     * Last result of getSyncableCount; returned unchanged when the count query fails.
     */
    private int lastSidCount = -1;
    /**
     * Sums the distinct sync groups at or after the given id in the three tables, so it counts
     * groups, not rows. Example: data groups {5, 6} and annotation group {6} give 2 + 0 + 1 = 3.
     */
    @Override
    public int getSyncableCount(long syncId) {
        try(DBLockClosable dbLockClosable = lockDB()) {
            try (Connection c = getConnection()) {
                lastSidCount = toInteger(SQLiteUtils.runPrepScalarQuery(c, Tables.TagData.Q_SELECT_SYNC_DATACOUNT, syncId)) +
                        toInteger(SQLiteUtils.runPrepScalarQuery(c, Tables.TagDetails.Q_SELECT_SYNC_DATACOUNT, syncId)) +
                        toInteger(SQLiteUtils.runPrepScalarQuery(c, Tables.Annotations.Q_SELECT_SYNC_DATACOUNT, syncId));
            } catch (Exception e) {
                log.error("Error getting syncable data count.", e);
                // if there's an error just log and return what was loaded from last query
            }
        }
        return lastSidCount;
    }

    /**
     * Cached result of getSyncIdTimestamp for lastSidId. Setting lastSidId to -1 forces a new
     * query on the next call.
     */
    private long lastSidTS = 0;
    private volatile long lastSidId = -1;
    @Override
    public long getSyncIdTimestamp(long syncId) {
        // A cached value is reused when it is a real timestamp, or when the id is the current
        // group. A MAX_VALUE cached for an older group is queried again. The test runs before
        // locking and once more after.
        if( lastSidId == syncId && (lastSidTS < Long.MAX_VALUE || lastSidId == storageSyncId) ) return lastSidTS;

        try(DBLockClosable dbLockClosable = lockDB()) {
            if( lastSidId == syncId && (lastSidTS < Long.MAX_VALUE || lastSidId == storageSyncId) ) return lastSidTS;

            try (Connection c = getConnection()) {
                Object v = SQLiteUtils.runPrepScalarQuery(c, Tables.TagData.Q_SELECT_MIN_SYNCTS, syncId);
                // No rows at or after the sync id gives Long.MAX_VALUE; errors also return
                // MAX_VALUE but leave the cache as it was.
                lastSidTS = v == null ? Long.MAX_VALUE : toLong(v);
                lastSidId = syncId;
            } catch (Exception e) {
                log.error("Error getting sync group timestamp.", e);
                return Long.MAX_VALUE;
            }
        }
        return lastSidTS;
    }

}
