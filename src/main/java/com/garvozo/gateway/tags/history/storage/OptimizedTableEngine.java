/*
 * Passes raw tag values through a moving-window aggregator for each tag and writes the results
 * into time partitions of the datasource. startup builds the processor chain, in which a
 * DataProcessHandler feeds a PartitionManagingWriter, and then schedules catchup on another
 * thread. catchup finds the last processed timestamp, configures every window processor from it,
 * replays the later raw values through the same handler, and then flushes. isAccepting reports
 * true only when started and caughtUp are both set. putValue and flush delegate to the handler
 * built in startup, so startup must run first.
 */
package com.garvozo.gateway.tags.history.storage;

import com.garvozo.gateway.tags.history.partitions.Partition;
import com.garvozo.gateway.tags.history.partitions.PartitionManager;
import com.garvozo.gateway.tags.history.processing.ConnectionProvider;
import com.garvozo.gateway.tags.history.processing.DataHandler;
import com.garvozo.gateway.tags.history.processing.DataProcessHandler;
import com.garvozo.gateway.tags.history.processing.GatewayContextConnectionProvider;
import com.garvozo.gateway.tags.history.processing.PartitionDataLoader;
import com.garvozo.gateway.tags.history.processing.SimpleDBTagHistoryWriter;
import com.garvozo.gateway.tags.history.processing.TagAggregateProcessor;
import com.garvozo.gateway.tags.history.processing.processors.MovingWindowProcessor;
import com.garvozo.gateway.tags.history.util.RawTagValue;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implementation of a table provider that creates and stores precalculated windows of data.
 */
public class OptimizedTableEngine implements DataHandler {
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.history.optimized.engine.partitions");

    private final PartitionManager pMgr;

    /**
     * This field is volatile because the asyncStart thread writes it while isAccepting reads it.
     * It stays false if catchup throws.
     */
    private volatile boolean caughtUp = false;
    private final GatewayContext context;
    private final String datasource;
    private final long windowSizeMS;
    private boolean started = false;
    private DataProcessHandler processHandler = null;
    private TagAggregateProcessor<MovingWindowProcessor> processor = null;
    /**
     * The cache is created in startup and read by getMaxTimestamp and by the writer's
     * prepareQuery, so both need startup to have run first.
     */
    private QueryCache qCache;

    /**
     * @param context context for registry access
     * @param dsName name of datasource we use for our connection info
     * @param windowSizeMS window size we should work with
     */
    public OptimizedTableEngine(GatewayContext context, String dsName, long windowSizeMS, PartitionManager pMgr) {
        this.context = context;
        this.datasource = dsName;
        this.pMgr = pMgr;
        this.windowSizeMS = windowSizeMS;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    protected PartitionManager getPartitionManager() {
        return pMgr;
    }

    protected long getWindowSize() {
        return windowSizeMS;
    }

    public SRConnection getConnection() throws SQLException {
        return context.getDatasourceManager().getConnection(datasource);
    }

    /**
     * Returns an empty string when the datasource or its translator is missing. The writer
     * receives this value at each partition switch.
     */
    protected String getDSQuoteChar() {
        final Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        DBTranslator tran = ds == null ? null : ds.getTranslator();
        return tran == null ? "" : tran.getColumnQuoteChar();
    }

    /**
     * @return true if the engine is started and caught up with stored data
     */
    public boolean isAccepting() {
        synchronized (this) {
            return started && caughtUp;
        }
    }

    /**
     * Complete the initialization of the system.  Notifies us when we should start allowing data in.  This is also
     * when we start the asynchronous process to catch up to the most recent value.
     */
    public void startup() {
        getLogger().debug("The optimized table engine is starting.");
        // The factory takes the window size as an int number of milliseconds.
        processor = new TagAggregateProcessor<>(new MovingWindowProcessor.MovingWindowProcessFactory((int) windowSizeMS));
        DataHandler handler = new PartitionManagingWriter();
        // started is set before the handler chain exists, but isAccepting also needs caughtUp,
        // which only asyncStart sets, so the engine is never reported as accepting before
        // processHandler is built.
        started = true;
        processHandler = new DataProcessHandler(processor, handler);
        final Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        qCache = new QueryCache(ds == null ? "" : ds.getTranslator().getColumnQuoteChar());

        // Catchup runs on the execution manager, so startup returns before any stored data is
        // replayed.
        context.getExecutionManager().executeOnce(this::asyncStart);
    }

    public void shutdown() {
        synchronized (this) {
            started = false;
        }
        // The rows the writer still holds go to the table before the engine is let go.
        try {
            // started is cleared first so isAccepting reports false during the flush. A flush
            // error is logged rather than thrown.
            processHandler.flush();
        } catch (Exception e) {
            getLogger().error("Error writing the pre-processed values held at shutdown.", e);
        }
    }

    /**
     * Run the catch-up part of the startup sequence off the calling thread.
     */
    protected void asyncStart() {
        try {
            catchup();
            // caughtUp is set only when catchup returns normally.
            caughtUp = true;
        } catch (Exception e) {
            getLogger().error("Error starting optimized table engine. Optimized tables will not be updated until the " +
                    "system is restarted.", e);
        }
    }

    /**
     * Read the raw values stored since the last processed value, feed them through the processors and configure
     * the processors with the state of past values.
     *
     * @throws Exception if a real problem occurs reading the database
     */
    protected void catchup() throws Exception {
        long start = System.currentTimeMillis();
        long cnt = 0;
        long rawMaxTime = 0;
        int pctDone = 0;
        // When no recent partition exists, the partition covering the current time is used, so
        // recent.get(0) always has an element.
        List<Partition> recent = pMgr.getMostRecentPartitions(1, windowSizeMS);
        if (CollectionUtils.isEmpty(recent)) {
            recent = Collections.singletonList(pMgr.getPartition(System.currentTimeMillis(), windowSizeMS));
        }
        long maxTime = getMaxTimestamp(recent.get(0).getName());
        // When the stored maximum is not positive, processing begins at the start of that
        // partition.
        if (maxTime <= 0) {
            maxTime = recent.get(0).getStart();
        }
        getLogger().info(String.format(
                "The last processed value stored was at %s. Data will be processed from that point.",
                new Date(maxTime)));
        for (MovingWindowProcessor p : processor.getDataProcessors()) {
            // Every processor is given the window and the starting time before any value is
            // replayed.
            p.configure((int) windowSizeMS, maxTime);
        }
        List<Partition> toRead = pMgr.getPartitions(maxTime, System.currentTimeMillis(), 0);
        PartitionDataLoader loader = new PartitionDataLoader(
                new GatewayContextConnectionProvider(context, datasource), toRead,
                context.getDatasourceManager().getDatasource(datasource).getTranslator());
        if (!toRead.isEmpty()) {
            // rawMaxTime is the newest stored timestamp in the last partition to read. It is used
            // only for progress logging and stays 0 when there are no partitions.
            rawMaxTime = getMaxTimestamp(toRead.get(toRead.size() - 1).getName());
        }
        RawTagValue r;
        // Reading starts one millisecond after maxTime, the last processed timestamp.
        loader.setStartTime(maxTime + 1);
        try {
            while ((r = loader.nextValue()) != null) {
                processHandler.putValue(r);
                cnt++;
                // Progress is measured in tenths. For example, with maxTime 1000, rawMaxTime 2000
                // and a value at 1550, localPct is 5.5, so pctDone becomes 5 and "50 percent" is
                // logged once.
                double localPct = (double)(r.getTimestamp() - maxTime) / (rawMaxTime - maxTime) * 10;
                if (localPct > pctDone) {
                    pctDone = (int) localPct;
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug(String.format("Optimizing raw data: %d percent done.", (pctDone * 10)));
                    }
                }
            }
        } finally {
            loader.close();
            // The flush happens even when reading fails, so values handled before the failure
            // still reach storage.
            processHandler.flush();
        }

        getLogger().info(String.format(
                "Optimized table engine took %s to initialize. %s values were processed.",
                FormatUtil.formatDurationSince(start), cnt));
    }

    protected long getMaxTimestamp(String partitionName) throws Exception {
        SRConnection conn = null;
        long maxTime;
        try {
            conn = getConnection();

            final String columnQuoteChar = qCache.getColumnQuoteChar();
            // For example, with the quote character " and partition p1, the query is SELECT
            // max("t_stamp") FROM p1.
            String selectQuery = String.format("SELECT max(%s%s%s) FROM %s", columnQuoteChar, "t_stamp",
                    columnQuoteChar, partitionName);
            logger.debugf("Max timestamp query: %s", selectQuery);
            maxTime = TypeUtilities.toLong(conn.runScalarQuery(selectQuery));
        } finally {
            DBUtilities.close(conn);
        }
        return maxTime;
    }

    @Override
    public void putValue(RawTagValue inValue) throws Exception {
        // isAccepting is not checked here, so it is up to callers to decide when to send values.
        processHandler.putValue(inValue);
    }

    @Override
    public void flush() throws Exception {
        processHandler.flush();
    }

    /**
     * Handle data passing and partition management for the actual database storage of data
     */
    protected class PartitionManagingWriter implements DataHandler {
        Partition currentPartition = null;
        DataHandler dbHandler = null;

        @Override
        public void putValue(RawTagValue inValue) throws Exception {
            // The partition switches when none is open yet or when a value falls after the current
            // end. For example, with an end of 5000, a value at 5001 opens the partition for 5001.
            if (currentPartition == null || currentPartition.getEnd() < inValue.getTimestamp()) {
                nextPartition(inValue.getTimestamp());
            }
            dbHandler.putValue(inValue);
        }

        protected void nextPartition(long time) throws Exception {
            // The old writer is flushed before it is replaced, so its buffered rows go to the
            // previous partition.
            flush();
            currentPartition = getPartitionManager().getPartition(time, getWindowSize());
            dbHandler = new SimpleDBTagHistoryWriter(new ConnectionProvider<SRConnection>() {
                @Override
                public SRConnection getConnection() throws SQLException {
                    return OptimizedTableEngine.this.getConnection();
                }

                @Override
                public String prepareQuery(String query) {
                    // Every query the writer prepares goes through the engine's shared cache with
                    // a null key.
                    return qCache.getQuery(null, query);
                }
            }, currentPartition.getName(), true, getDSQuoteChar());
        }

        @Override
        public void flush() throws Exception {
            if (dbHandler != null) {
                dbHandler.flush();
            }
        }
    }
}
