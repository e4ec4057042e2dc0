package com.garvozo.gateway.tsdb.api;

import com.garvozo.ignition.gateway.history.HistoricalData;

import java.util.List;

import javax.sql.DataSource;

/**
 * Data source for some or all paths at a requested id.
 */

public interface HistorianSyncSource {

	/**
	 * This should be true as long as there is sync-able data.
	 * @param syncId
	 */
	public boolean hasSyncableData(long syncId);

	/**
	 * Returns the number of rows needed for this id.
	 * @param syncId
	 */
	public int getSyncableCount(long syncId);

	/**
	 * Timestamp tied to the given sync id. It goes with getSyncableCount and sync for the same id.
	 */
	public long getSyncIdTimestamp(long syncId);

	/**
	 * Returns the rows needed for this id.
	 *
	 * @return list of Historical data such that no two items have the same Path / Unique key
	 */
	public List<HistoricalData> sync(long syncId);

	/**
	 * Returns the data source backing this sync source.
	 */
	public DataSource getDatasource();
}
