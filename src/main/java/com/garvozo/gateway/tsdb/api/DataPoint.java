package com.garvozo.gateway.tsdb.api;

import java.io.Serializable;

/**
 * A single timestamped value with an integer quality code. Implementations must keep their fields
 * serializable.
 */
public interface DataPoint extends Serializable {

	/**
	 * Returns the path to associate to this value. This may be null.
	 */
	public String getPath();

	/**
	 * Returns the object value of this data point.
	 */
	public Object getValue();

	/**
	 * Returns the quality of this data point.
	 */
	public int getQuality();

	/**
	 * Returns the timestamp in milliseconds when this data point is from.
	 */
	public long getTimestamp();
}
