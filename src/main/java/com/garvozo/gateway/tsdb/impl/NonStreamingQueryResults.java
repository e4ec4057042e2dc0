/*
 * Holds query results fully in memory: addData appends a path info and either one data point or a
 * list of points as one entry. The entries are iterated in insertion order as result points
 * indexed by entry position. onData pushes them to a consumer until they run out, cancel is
 * called, or onError records an exception, and then reports completion. The sync id is -1 unless
 * it is given.
 */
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
 * Query results that hold all data points in memory.
 */
public class NonStreamingQueryResults implements SyncQueryResults {
	/**
	 * A sentinel compared by identity; while next still holds it, hasNext loads the first point
	 * lazily, and its own fields are never emitted.
	 */
	private static final ResultDataPoint START = new BasicResultDataPoint(-1, "", null, 0, 0);
	
	List<PathInfo> pathInfos = new ArrayList<>();
	/**
	 * Any element that is neither a DataPoint nor a List makes moveForward set next to null,
	 * ending iteration at that entry.
	 */
	List<Object> allData = new ArrayList<>(); // list of DataPoint and/or List of Datapoints
	
	int listIndex = 0; 
	int dataIndex = 0;
	/**
	 * Holds the point the next call to next() will return; null means the results are exhausted.
	 */
	ResultDataPoint next = START; 
	
	long syncId = -1;

	volatile boolean cancelled = false;
	Exception exception = null;

	public NonStreamingQueryResults() {}
	public NonStreamingQueryResults(long syncId) { this.syncId = syncId; }
	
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
	
	public void addData(PathInfo info, DataPoint data) {
		pathInfos.add(info);
		allData.add(data);
	}
	
	
	public void addData(PathInfo info, List<DataPoint> data) {
		pathInfos.add(info);
		allData.add(data);
	}
	
	@Override
	public List<PathInfo> getPathInfo() {
		return pathInfos; 
	}

	/**
	 * listIndex picks the entry and dataIndex the position inside a list entry. dataIndex resets
	 * to 0 once a list is used up, and an empty list entry is skipped. For example, [dp, [], [a, b]]
	 * yields dp with index 0, then a and b with index 2.
	 */
	protected void moveForward() {
		// Past the end, or at an unexpected element type, next becomes null; since only START
		// triggers a lazy load, iteration then stays finished.
		Object d = (allData != null && listIndex < allData.size()) ? allData.get(listIndex) : null ;
		while (d instanceof List && ((List<?>) d).isEmpty()) {
			d = (++listIndex < allData.size()) ? allData.get(listIndex) : null;
		}
		
		if(d != null && d instanceof DataPoint) { 
			DataPoint dp = (DataPoint) d; 
			next = new BasicResultDataPoint(listIndex, dp.getPath(), dp.getValue(), dp.getQuality(), dp.getTimestamp());
			listIndex++;
		}
		else if(d != null && d instanceof List && (dataIndex < ((List<DataPoint>) d).size())) {
			List<DataPoint> dpl = (List<DataPoint>) d;
			DataPoint dp = dpl.get(dataIndex); 
			next = new BasicResultDataPoint(listIndex, dp.getPath(), dp.getValue(), dp.getQuality(), dp.getTimestamp());
			dataIndex++;
			if(dataIndex >= dpl.size()) {
				listIndex++; 
				dataIndex = 0;
			}
		}
		else {
			next = null;
		} 
	}	
	
	@Override
	public boolean hasNext() {
		// hasNext must run before the first next(), because only hasNext replaces the START
		// sentinel.
		if(next == START) moveForward(); 		
		return next != null;		
	}

	@Override
	public ResultDataPoint next() {
		// Returns the point that was loaded in advance and then loads the one after it, so hasNext
		// only checks for null.
		ResultDataPoint ret = next; 
		moveForward();
		return ret;
	}

	@Override
	public void onData(Consumer<DataPoint> consumer, BiConsumer<Boolean, Throwable> onComplete) {
		// cancelled is volatile so that cancel from another thread stops this loop at the next
		// point.
		while(hasNext() && !cancelled && exception == null) {
			consumer.accept(next());
		}
		
		// Reports (true, null) after normal completion or cancellation, and (false, error) once
		// onError has been called.
		onComplete.accept(exception == null, exception);
	}

	@Override
	public void cancel() {
		cancelled = true; 		
	}

	@Override
	public long getSyncId() {
		return syncId; 
	}
	
	public void onError(Exception error) {
		this.exception = error; 
	}	
}
