package com.garvozo.gateway.tsdb.api;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.List;
import java.util.Optional;

/**
 * A store of time series data that can be written to and queried by path.
 */

public interface Historian {

	/**
	 * The shown historians answer a query for an unknown path with one point of this quality, a
	 * null value and the query's startTime.
	 */
	public static final int QUALITY_NOT_FOUND = 404;

	/**
	 * The shown historians fall back to the property's default value when nothing is set.
	 */
	public <T> T getProperty(Property<T> prop);

	/**
	 * This should never return null!
	 */
	public Status getStorageStatus();

	public Status getQueryStatus();

	/**
	 * This will be called one time to set up this historian.
	 *
	 * @param properties
	 */
	public void initialize(PropertySet properties) throws Exception;

	public void shutdown();

	/**
	 * Registers a path to associate with a {@link PropertySet}. This is used for tracking
	 * additional properties about paths, such as the dataType or interpolation mode.
	 *
	 * @param tag
	 * @param props
	 * @throws Exception
	 */
	public void register(String tag, PropertySet props) throws Exception;

	/**
	 * Tells the service to no longer track a particular path.
	 *
	 * @param tag
	 */
	public void unregister(String tag) throws Exception;

	/**
	 * Historians that report storage as NotSupported may return null here. Close the session when
	 * done.
	 */
	public StorageSession createStorageSession() throws Exception;

	/**
	 * This requests that all data associated with these paths be removed.
	 *
	 * @param paths
	 */
	public void delete(List<String> paths);

	/**
	 * Asks the historian to search for paths matching the supplied filter.
	 *
	 * @param filter
	 */
	List<String> browse(Optional<String> filter);

	/**
	 * Request historical data for the given paths.
	 *
	 * @param paths
	 * @param startTime         included in results
	 * @param endTime           excluded from results
	 * @param inclusiveBounding if true, values immediately around the start and end may be requested as well
	 */
	public QueryResult query(List<String> paths, long startTime, long endTime, boolean inclusiveBounding);
}
