/*
 * Keeps every stored point in memory, grouped per path in Tag objects that also form a doubly
 * linked list ordered by each tag's oldest timestamp, so pruning takes points from head. The
 * historian is its own StorageSession: store registers unknown paths on the fly and prunes by age
 * and by total count, while query copies matching points into a non-streaming result. All shared
 * state is guarded by lock, and paths are keyed in lower case so lookups ignore case.
 */
package com.garvozo.gateway.tsdb.historians;

import com.garvozo.gateway.tsdb.api.DataPoint;
import com.garvozo.gateway.tsdb.api.Historian;
import com.garvozo.gateway.tsdb.api.HistorianProperties;
import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.gateway.tsdb.api.QueryResult;
import com.garvozo.gateway.tsdb.api.Status;
import com.garvozo.gateway.tsdb.api.StorageSession;
import com.garvozo.gateway.tsdb.impl.BasicDataPoint;
import com.garvozo.gateway.tsdb.impl.BasicPathInfo;
import com.garvozo.gateway.tsdb.impl.BasicResultDataPoint;
import com.garvozo.gateway.tsdb.impl.NonStreamingQueryResults;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.SimplePatternSearcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MemoryBackedHistorian implements Historian, StorageSession {

	Object lock = new Object();
	Map<String, Tag> registeredTags;
	Tag head;
	Tag tail;
	/**
	 * Global time to live in ms and the total point limit; a ttl of 0 disables age pruning here,
	 * and a limit of 0 or less disables the count limit.
	 */
	long ttl;
	long maxpoints;
	/**
	 * Sum of all tags' point counts, updated on every add, prune and delete so getTotalDataCount
	 * needs no scan.
	 */
	long totalPoints;
	long lastMaintenance;
	PropertySet properties;
	private static final long MAINTENANCE_THRESHOLD = (1000 * 60);

	public MemoryBackedHistorian() {
		registeredTags = new HashMap<>();
		head = null;
		tail = null;
		ttl = 0;
		maxpoints = 0;
		totalPoints = 0;
		lastMaintenance = 0;
		properties = new BasicPropertySet();
	}

	@Override
	public void initialize(PropertySet props) throws Exception {
		this.properties = props;
		ttl = props.getNonNull(HistorianProperties.TimeToLiveMS, 0l);
		maxpoints = props.getNonNull(HistorianProperties.MaxPoints, -1l);

	}

	@Nullable
	@Override
	public <T> T getProperty(Property<T> prop) {
		if (prop.equals(HistorianProperties.TotalPoints)) {
			// TotalPoints is computed on the spot, after any due time pruning, instead of being
			// read from properties.
			return (T) getTotalDataCount();
		}
		return properties.getOrDefault(prop);
	}

	@Override
	public Status getStorageStatus() {
		return Status.Available;
	}

	@Override
	public Status getQueryStatus() {
		return Status.Available;
	}

	public Long getTotalDataCount() {
		synchronized (lock) {
			performTimePruning(false);
			return totalPoints;
		}
	}

	@Override
	public void register(String tag, PropertySet props) {
		synchronized (lock) {
			// The Tag constructor also links the new tag at the tail of the list. A path registered
			// again keeps its points under the new properties: the old tag is unlinked, and the new
			// one takes its data and moves toward head to its place in the order.
			Tag t = new Tag(tag, props);
			Tag old = registeredTags.put(tag.toLowerCase(), t);
			if (old != null) {
				old.delete();
				t.data = old.data;
				while (t.prev != null && t.prev.getMinTS() > t.getMinTS()) {
					t.moveDown();
				}
			}
		}
	}

	@Override
	public void unregister(String tag) {
		this.delete(List.of(tag));
	}

	@Override
	public StorageSession createStorageSession() {
		return this;
	}

	@Override
	public void close() throws IOException {

	}

	@Override
	public void store(String tag, Object value, int quality, long timestampMS) throws Exception {
		synchronized (lock) {
			// An unregistered path gets a Tag with null props, which links it at the tail; with no
			// data its oldest timestamp is Long.MAX_VALUE, so the order holds.
			Tag t = registeredTags.computeIfAbsent(tag.toLowerCase(), k -> new Tag(tag, null));
			// addData returns the net change in this tag's count, which can be zero or negative
			// once the tag's own pruning has removed points.
			totalPoints += t.addData(value, quality, timestampMS);
			// Over the limit, age pruning is forced first; if that is not enough, one point is
			// dropped from head. Example: maxpoints 100 and a store reaching 101 with nothing
			// expired drops head's oldest point, back to 100.
			if (maxpoints > 0 && totalPoints > maxpoints) {
				performTimePruning(true);
				if (totalPoints > maxpoints) {
					head.dropOldest();
					totalPoints--;
				}
			}
		}
	}

	protected void performTimePruning(boolean force) {
		// Runs only with a nonzero global ttl and, unless forced, only when more than a minute has
		// passed since the last run.
		if (ttl != 0 && (force || (System.currentTimeMillis() - lastMaintenance) > MAINTENANCE_THRESHOLD)) {
			long allowed = System.currentTimeMillis() - ttl;
			// Example: ttl 60000 at time 1000000 gives allowed 940000, and head loses older points
			// one by one; dropOldest re-sorts, so another tag becomes head once the old head's
			// oldest point is newer than its neighbour's or the old head is empty.
			while (head != null && head.getMinTS() < allowed) {
				head.dropOldest();
				totalPoints--;
			}
			lastMaintenance = System.currentTimeMillis();
		}
	}

	@Override
	public List<String> browse(Optional<String> filter) {
		synchronized (lock) {
			return registeredTags.keySet().stream().filter(v -> filter.isPresent() ? SimplePatternSearcher.matches(filter.get(), v) : true).collect(Collectors.toList());
		}
	}

	@Override
	public void delete(List<String> paths) {
		synchronized (lock) {
			// Unknown paths are skipped; each found tag's points leave the total before the tag is
			// unlinked.
			paths.stream().map(p -> registeredTags.remove(p.toLowerCase()))
			     .filter(p -> p != null).forEach(t -> {totalPoints -= t.dataCount();t.delete();});
		}
	}

	@Override
	public QueryResult query(List<String> tags, long startTime, long endTime, boolean includeBounding) {
		NonStreamingQueryResults res = new NonStreamingQueryResults();
		synchronized (lock) {
			for (int i = 0; i < tags.size(); i++) {
				String p = tags.get(i);
				Tag t = registeredTags.get(p.toLowerCase());
				// A missing path gets one point at startTime with no value and the not-found
				// quality, plus Float8 path info, so result index i matches request position i.
				List<DataPoint> data = t == null ? Arrays.asList(new BasicResultDataPoint(i, p, null, Historian.QUALITY_NOT_FOUND, startTime)) : t.query(startTime, endTime, i);
				PathInfo info = null;
				if (t == null) {
					info = new BasicPathInfo(i, p, DataType.Float8);
				} else {
					info = new BasicPathInfo(i, t.getPath(), t.getDataType(), t.getInterpolationMode(), t.getProps());
				}
				res.addData(info, data);
			}
		}
		return res;
	}

	/**
	 * Appends at the tail; called from the Tag constructor, so each new Tag is linked as soon as
	 * it is built.
	 */
	protected void addNode(Tag node) {
		if (head == null) {
			head = node;
			tail = node;
		} else {
			tail.setNext(node);
			node.setPrevious(tail);
			tail = node;
		}
	}

	/**
	 * Tags form a doubly linked list kept ordered by their oldest timestamp.
	 */
	protected class Tag {
		protected Tag prev;
		protected Tag next;
		String path;
		PropertySet props;
		LinkedList<DataPoint> data;
		long tagmaxpoints;
		long tagTimeToLive;
		{
			data = new LinkedList<>();
			tagmaxpoints = 0;
			tagTimeToLive = 0;
		}

		public Tag getNext() {
			return next;
		}

		public Tag getPrevious() {
			return prev;
		}

		public long getTimeToLive(){
			// A per-tag value of 0 falls back to the global ttl; a tag built with props but no
			// TimeToLiveMS gets -1, which turns off age pruning in this tag's addData and query.
			return tagTimeToLive == 0 ? ttl : tagTimeToLive;
		}

		public Tag(String path, PropertySet props) {
			this.path = path;
			this.props = props;
			if (props != null) {
				tagmaxpoints = props.getNonNull(HistorianProperties.MaxPoints, 0l);
				tagTimeToLive = props.getNonNull(HistorianProperties.TimeToLiveMS, -1l);
			}
			addNode(this);
		}

		public PropertySet getProps() {return props;}

		public String getPath() {
			return path;
		}

		public DataType getDataType() {return props == null ? DataType.Float8 : props.getNonNull(HistorianProperties.DataTypeProperty, DataType.Float8);}

		@Nonnull
		public InterpolationMode getInterpolationMode() {return props == null ? InterpolationMode.Analog_Compressed : props.getNonNull(HistorianProperties.InterpolationModeProperty, InterpolationMode.Analog_Compressed);}

		public int dataCount() {
			return data.size();
		}

		public long getMinTS() {
			return data.isEmpty()?Long.MAX_VALUE:data.getFirst().getTimestamp();
		}

		public List<DataPoint> query(long start, long end, int index) {
				// The start is raised to the oldest still-live time, and when that passes end
				// nothing is returned. Points with start <= timestamp < end are copied, and the
				// scan stops at the first point at or past end because data is kept sorted.
				long validateStart = getTimeToLive() > 0 ? Math.max(start, System.currentTimeMillis() - getTimeToLive()) : start;
			List<DataPoint> ret = new LinkedList<>();
			if(validateStart > end ){
				return ret;
			}

			{
				for (DataPoint p : data) {
					if (p.getTimestamp() >= end) {
						break;
					}
					if (p.getTimestamp() >= start) {
						ret.add(new BasicResultDataPoint(index, path, p.getValue(), p.getQuality(), p.getTimestamp()));
					}
				}
			}
			return ret;
		}

		/**
		 * Keeps data sorted by timestamp; an equal timestamp goes after existing ones on append
		 * but before the first equal one on insert.
		 */
		public int addData(Object value, int quality, long ts) {
			DataPoint p = new BasicDataPoint(path, value, quality, ts);
			int affected = 0;
			//append when not older than the newest point, otherwise insert in order
			if (data.isEmpty() || data.getLast().getTimestamp() <= ts) {
				data.add(p);
				affected++;
				// A first point lowers this tag's oldest timestamp from Long.MAX_VALUE, so the tag
				// moves toward head past every tag with an older-or-none oldest point.
				while (data.size() == 1 && prev != null && prev.getMinTS() > ts) {
					moveDown();
				}
			} else {
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i).getTimestamp() >= ts) {
						data.add(i, p);
						affected++;
						// A new front point lowers this tag's oldest timestamp, so the tag moves
						// toward head until the order holds again.
						while (i == 0 && prev != null && prev.getMinTS() > ts) {
							moveDown();
						}
						break;
					}
				}
			}
			// Drops this tag's own expired points, then moves the tag right if its new oldest
			// point is newer than the next tag's.
			if(getTimeToLive() > 0 ){
				long t = System.currentTimeMillis() - getTimeToLive();
				boolean found = false;
				while(getMinTS() < t ){
					data.removeFirst();
					affected--;
					found = true;
				}
				if(found){
					this.sort();
				}
			}

			// Drops only one point per add, which brings the count back under the limit when the
			// add grew the tag by one.
			if (tagmaxpoints > 0 && data.size() > tagmaxpoints) {
				dropOldest();
				affected--;
			}
			return affected;
		}

		public void dropOldest() {
			data.removeFirst();
			sort();
		}

		/**
		 * Moves right while the next tag's oldest point is older; used after points leave the
		 * front.
		 */
		protected void sort() {
			while (next != null && next.getMinTS() < this.getMinTS()) {
				moveUp();
			}
		}

		/**
		 * Swaps places with prev, relinking both neighbours and updating tail and head when the
		 * tag reaches an end.
		 */
		public void moveDown() {  //means its moving left
			if (prev != null) {
				if (next != null) {
					next.setPrevious(prev);
				} else {
					tail = prev;
				}
				prev.setNext(next);
				next = prev;
				prev = prev.getPrevious();
				if (prev != null) {
					prev.setNext(this);
				}
				next.setPrevious(this);
			}
			if (prev == null) {
				head = this;
			}
		}

		public void moveUp() { //means we are moving right.
			if (next != null) {
				next.setPrevious(prev);
				if (prev != null) {
					prev.setNext(next);
				} else {
					head = next;
				}
				prev = next;
				next = next.getNext();
				if (next != null) {
					next.setPrevious(this);
				}
				prev.setNext(this);
			}
			if (next == null) {
				tail = this;
			}

		}

		/**
		 * Unlinks the tag and fixes head or tail; the tag's own prev and next are left as they
		 * were.
		 */
		public void delete() {
			if (prev != null) {
				prev.setNext(next);
			} else {
				head = next;
			}
			if (next != null) {
				next.setPrevious(prev);
			} else {
				tail = prev;
			}
		}

		protected void setNext(Tag newNext) {
			next = newNext;
		}

		protected void setPrevious(Tag newPrevious) {
			prev = newPrevious;
		}
	}

	@Override
	public void shutdown() {

	}
}
