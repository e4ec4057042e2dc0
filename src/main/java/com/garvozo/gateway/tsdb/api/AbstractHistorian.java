/*
 * Base for historians whose subclasses implement a protected query that pushes results to a
 * ResultPublisher instead of returning them.
 */
package com.garvozo.gateway.tsdb.api;

import java.util.List;

public abstract class AbstractHistorian implements Historian {

	@Override
	public QueryResult query(List<String> tags, long startTime, long endTime, boolean includeBounding) {
		return null;
	}

	// Inheriting classes can push data to this.
	abstract protected void query(List<String> tags, long startTime, long endTime, ResultPublisher publisher);
}
