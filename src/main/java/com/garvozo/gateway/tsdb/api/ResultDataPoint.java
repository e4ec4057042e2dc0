package com.garvozo.gateway.tsdb.api;

/**
 * Extends the {@link DataPoint} with the index of the path that this datapoint relates to
 * in its parent {@link QueryResult}.
 *
 */

public interface ResultDataPoint extends DataPoint {

	/**
	 * Matches the index of the PathInfo for this point's path in getPathInfo.
	 */
	public int index();
}
