package com.garvozo.gateway.tsdb.api;

/**
 * Specifies the callback to a {@link QueryResult} to send out the given data.
 */
public interface ResultPublisher {

	/**
	 * If true, the creator stopped listening because they canceled it.
	 */
	boolean isCanceled();

	/**
	 * Producers can check isCanceled before each point and stop early.
	 */
	void publish(ResultDataPoint dpi);

	void finish();

	void finishWithError(Exception e);

}
