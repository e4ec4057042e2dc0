package com.garvozo.gateway.tsdb.api;

import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

/**
 * Describes one queried path. index is the path's position in the query's path list and matches
 * ResultDataPoint.index.
 */
public interface PathInfo {

	public int index();
	
	public String getPath();

	public DataType getDataType();

	/**
	 * Returns the default {@link InterpolationMode} that you might want
	 * the chart to utilize.
	 */
	public InterpolationMode getInterpolationMode();

	/**
	 * Returns the set of properties that are reported for this path.
	 * This could be null
	 */
	public PropertySet getProperties();
}
