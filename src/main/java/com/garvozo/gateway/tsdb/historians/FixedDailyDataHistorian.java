/*
 * Serves synthetic data for four fixed paths (ms, sec, min, hour), each stepping at its own
 * interval and cycling through the values 0 to 9. query builds every point list up front, then a
 * new thread feeds the lists to the returned DataPump one path after another before finishing it.
 * Storage is not supported: register, unregister and delete do nothing, and no storage session is
 * created.
 */
package com.garvozo.gateway.tsdb.historians;

import com.garvozo.gateway.tsdb.api.Historian;
import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.gateway.tsdb.api.QueryResult;
import com.garvozo.gateway.tsdb.api.ResultDataPoint;
import com.garvozo.gateway.tsdb.api.Status;
import com.garvozo.gateway.tsdb.api.StorageSession;
import com.garvozo.gateway.tsdb.impl.BasicPathInfo;
import com.garvozo.gateway.tsdb.impl.BasicQueryResult;
import com.garvozo.gateway.tsdb.impl.BasicResultDataPoint;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A very simple historian that generates repeating values at fixed intervals
 * for a few built-in paths.
 *
 */

public class FixedDailyDataHistorian implements Historian {

	/**
	 * Maps path name to generator; filled by initialize, which the constructor calls with null
	 * props because props are never read.
	 */
	Map<String, TimeFieldGenerator> tagGenerators;

	public FixedDailyDataHistorian() {
		try {
			initialize(null);
		} catch (Exception e) {
			//this cannot happen.
		}
	}

	@Override
	public void initialize(PropertySet props) throws Exception {
		tagGenerators = new HashMap<>();
		tagGenerators.put("ms", new TimeFieldGenerator(250));
		tagGenerators.put("sec", new TimeFieldGenerator(1000));
		tagGenerators.put("min", new TimeFieldGenerator(60000));
		tagGenerators.put("hour", new TimeFieldGenerator(3600000));
	}

	@Override
	public <T> T getProperty(Property<T> prop) {
		return prop.getDefaultValue();
	}

	@Override
	public void register(String path, PropertySet props) {
	}

	@Override
	public void unregister(String path) {
	}

	@Override
	public StorageSession createStorageSession() {
		return null;
	}

	@Override
	public void delete(List<String> paths) {
}

	@Override
	public List<String> browse(Optional<String> filter) {
		// With no filter every generator key is returned; otherwise each key is matched against
		// the pattern.
		return tagGenerators.keySet().stream().filter(v -> filter.isPresent() ? SimplePatternSearcher.matches(filter.get(), v) : true).collect(Collectors.toList());
	}

	@Override
	public QueryResult query(List<String> paths, long startTime, long endTime, boolean includeBounding) {
		List<List<ResultDataPoint>> data = new ArrayList<>(paths.size());
		List<PathInfo> infos = new ArrayList<>();
		for (int ndx = 0; ndx < paths.size(); ndx++) {
			String tag = paths.get(ndx);
			TimeFieldGenerator gen = tagGenerators.get(tag);
			List<ResultDataPoint> dataList = null;
			// An unknown path still yields one point at startTime with no value and the not-found
			// quality, so every requested index gets a list.
			if (gen == null) {
				dataList = Arrays.asList(new BasicResultDataPoint(ndx, tag,null, Historian.QUALITY_NOT_FOUND, startTime));
			} else {
				dataList = gen.generate(ndx, startTime, endTime);
			}
			data.add(dataList);
			// Every path, known or not, is reported with type Int8 and keeps its request position
			// as its index.
			infos.add(new BasicPathInfo(ndx, tag, DataType.Int8));
		}
		DataPump r = new DataPump(infos, data);
		new Thread(r).start();
		return r;
	}

	protected class TimeFieldGenerator {
		long interval;

		public TimeFieldGenerator(long interval) {
			this.interval = interval;
		}

		public List<ResultDataPoint> generate(int index, long start, long end) {
			LinkedList<ResultDataPoint> ret = new LinkedList<>();
			// Points start at start itself, not aligned to the interval, and end is exclusive.
			// Example with interval 1000, start 2500, end 5000: timestamps 2500, 3500, 4500 with
			// values 2, 3, 4 from (cur / interval) % 10.
			for (long cur = start; cur < end; cur += interval) {
				ret.add(new BasicResultDataPoint(index, "", (cur / interval) % 10, 192, cur));
			}
			return ret;
		}
	}

	protected class DataPump extends BasicQueryResult implements Runnable {
		List<List<ResultDataPoint>> data;

		public DataPump(List<PathInfo> infos, List<List<ResultDataPoint>> data) {
			super(infos);
			this.data = data;
		}

		@Override
		public void run() {
			int listPos = 0;
			int dataPos = 0;
			// Publishes each path's list in order; once listPos passes the last list, the null
			// list triggers finish and clears data, which ends the loop. The loop also stops as
			// soon as hasNext returns false.
			while (data != null && this.hasNext()) {
				List<ResultDataPoint> list = listPos < data.size() ? data.get(listPos) : null;
				while (list != null && dataPos < list.size()) {
					this.publish(list.get(dataPos));
					dataPos++;
				}
				listPos++;
				dataPos = 0;
				if (list == null) {
					this.finish();
					data = null;
				}
			}
		}
	}

	@Override
	public Status getStorageStatus() {
		return Status.NotSupported;
	}

	@Override
	public Status getQueryStatus() {
		return Status.Available;
	}

	@Override
	public void shutdown() {

	}
}
