package com.garvozo.gateway.tsdb.api;

/**
 * A query result tied to a sync id.
 */
public interface SyncQueryResults extends QueryResult {

	/**
	 * In addition to {@link QueryResult}, this has an id as well.
	 */
	long getSyncId();
}
