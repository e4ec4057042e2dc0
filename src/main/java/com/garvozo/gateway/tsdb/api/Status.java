package com.garvozo.gateway.tsdb.api;

/**
 * A general way to tell if {@link Historian}s are enabled or disabled.
 *
 */

public enum Status {
	Unavailable,
	Available,
	/**
	 * What a historian reports for an operation it does not offer at all, such as storage in
	 * FixedDailyDataHistorian.
	 */
	NotSupported
}
