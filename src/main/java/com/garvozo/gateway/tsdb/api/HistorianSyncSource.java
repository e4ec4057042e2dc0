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
	 * @param source
	 */
	public boolean hasSyncableData(long source);

	/**
	 * Returns the number of rows needed for this id.
	 * @param source
	 */
	public int getSyncableCount(long source);

	/**
	 * Timestamp tied to the given sync id. It goes with getSyncableCount and sync for the same id.
	 */
	public long getSyncIdTimestamp(long source);

	/**
	 * Returns the rows needed for this id.
	 *
	 * @return list of Historical data such that no two items have the same Path / Unique key
	 */
	public List<HistoricalData> sync(long source);

	/**
	 * Returns the data source backing this sync source.
	 */
	public DataSource getDatasource();
}
