package com.garvozo.gateway.tsdb.impl;

import com.garvozo.gateway.tsdb.api.DataPoint;
import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.gateway.tsdb.api.ResultDataPoint;
import com.garvozo.gateway.tsdb.api.SyncQueryResults;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Holds every result in memory and replays it. Each addData entry is one path, and its position
 * becomes the index of the points produced from it.
 */
public class NonStreamingQueryResults implements SyncQueryResults {

    /**
     * Sentinel for "not yet advanced", compared by identity; hasNext() swaps it for the first real
     * point.
     */
    private static final ResultDataPoint START = new BasicResultDataPoint( -1, "", null, 0, 0 );

    List<PathInfo> pathInfos = new ArrayList<>();
    List<Object> allData = new ArrayList<>();
    /**
     * listIndex picks the entry in allData; dataIndex picks the point inside a list entry.
     */
    int listIndex = 0;
    int dataIndex = 0;
    ResultDataPoint next = START;
    long syncId = -1;
    volatile boolean cancelled = false;
    Exception exception = null;

    public NonStreamingQueryResults() {
    }

    public NonStreamingQueryResults(long syncId) {
        this.syncId = syncId;
    }

    @Override
    public boolean isErrored() {
        return exception != null;
    }

    @Override
    public Exception getError() {
        return exception;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    public void addData( PathInfo info, DataPoint data ) {
        pathInfos.add( info );
        allData.add( data );
    }

    public void addData( PathInfo info, List<DataPoint> data ) {
        pathInfos.add( info );
        allData.add( data );
    }

    // BEGIN QueryResult

    @Override
    public List<PathInfo> getPathInfo() {
        return pathInfos;
    }

    protected void moveForward(){
        // Example: entries [p, [a, b]] give p with index 0, then a and b with index 1. An empty
        // list entry sets next to null, so iteration ends there and later entries are not reached.
        Object d = allData != null && listIndex < allData.size() ? allData.get( listIndex ) : null;

        if( d != null && d instanceof DataPoint ){
            DataPoint dp = (DataPoint)d;
            next = new BasicResultDataPoint( listIndex, dp.getPath(), dp.getValue(), dp.getQuality(), dp.getTimestamp() );
            listIndex++;
        }
        else if( d != null && d instanceof List && dataIndex < ((List<DataPoint>)d).size() ){
            List<DataPoint> dpl = (List<DataPoint>)d;
            DataPoint dp = dpl.get( dataIndex );
            next = new BasicResultDataPoint( listIndex, dp.getPath(), dp.getValue(), dp.getQuality(), dp.getTimestamp() );
            dataIndex++;

            if( dataIndex >= dpl.size() ){
                listIndex++;
                dataIndex = 0;
            }
        }
        else{
            next = null;
        }
    }

    @Override
    public boolean hasNext() {
        if( next == START ){
            moveForward();
        }

        return next != null;
    }

    @Override
    public ResultDataPoint next() {
        // Call hasNext() first; otherwise the first call returns the START sentinel.
        ResultDataPoint ret = next;

        moveForward();

        return ret;
    }

    // END QueryResult

    @Override
    public void onData(Consumer<DataPoint> consumer, BiConsumer<Boolean, Throwable> onComplete) {
        // Cancel and onError are only seen between points. onComplete still runs after a cancel
        // and reports success unless onError was called.
        while( hasNext() && !cancelled && exception == null ){
            consumer.accept( next() );
        }

        onComplete.accept( exception == null, exception );
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public long getSyncId() {
        return syncId;
    }

    public void onError( Exception t ) {
        exception = t;
    }

}
