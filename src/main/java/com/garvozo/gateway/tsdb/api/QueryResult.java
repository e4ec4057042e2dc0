package com.garvozo.gateway.tsdb.api;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Once a query has been issued, this interface can be used to check the execution status and
 * to pull data from the query.
 *
 */
public interface QueryResult extends Iterator<ResultDataPoint> {

	/**
	 * Returns the path info created for this query initially.
	 */
	List<PathInfo> getPathInfo();

	/**
	 * The error state is separate from iteration, so running out of points does not by itself mean
	 * success.
	 */
	boolean isErrored();

	Exception getError();

	/**
	 * Use this method to avoid using the iterator, it will send out all of the data that can still be retrieved.
	 *
	 * @param dataConsumer
	 * @param completionConsumer
	 */
	void onData(Consumer<DataPoint> dataConsumer, BiConsumer<Boolean, Throwable> completionConsumer);

	/**
	 * Instructs the iterator to stop gathering data.
	 */
	void cancel();
}
