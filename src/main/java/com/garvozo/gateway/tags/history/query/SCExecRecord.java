package com.garvozo.gateway.tags.history.query;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.util.Timeline;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Execution history of one scan class, kept as segments of start, end and rate. Lookups walk the
 * segments forward, so they must be added in time order.
 */
public class SCExecRecord {

  /**
   * A segment stays good up to two rate periods past its end. For example, end 10000 at rate 1000
   * is good until 12000.
   */
  public static final double ALLOWANCE = 2.0;

  /**
   * Cursor kept between calls so that increasing timestamps resume where the last lookup stopped.
   * Lookups change it, and an earlier time resets it to 0.
   */
  private int index = 0;
  private List<Segment> segments = new ArrayList<>();
  private int fastestRate = Integer.MAX_VALUE;

  /**
   * Given a timestamp, returns the segment that covers that time. If the timestamp is before the
   * start of the first segment, the first segment is returned. If the timestamp is after the end
   * of the last segment, the call returns the last segment
   */
  private Segment getSegment(long time) {
    int ndx = getSegmentIndex(time);
    return (ndx < 0) ? null : segments.get(ndx);
  }

  private int getSegmentIndex(long time) {
    if (segments.size() == 0) {
      return -1;
    }

    // if our time is before the start of the current segment, we reset the index to start again at
    // the first segment
    if (time < segments.get(index).start) {
      index = 0;
    }

    while (index < segments.size()) {
      Segment cur = segments.get(index);
      // Never moves past the last segment, so a time after all segments still yields the last
      // index.
      if (time > endWithAllowance(cur) && index + 1 < segments.size()) {
        index++;
      } else {
        return index;
      }
    }
    return -1;
  }

  private long endWithAllowance(Segment seg) {
    return (long) (seg.end + ALLOWANCE * seg.rate);
  }

  public int getFastestRate() {
    return fastestRate;
  }

  public boolean isGoodAt(long time) {
    Segment cur = getSegment(time);
    if (cur == null) {
      return false;
    }
    return time >= cur.start && time <= endWithAllowance(cur);
  }

  public boolean isGoodFor(long startTime, long endTime) {
    return endTime <= goodUntil(startTime);
  }

  public int getRate(long time) {
    Segment cur = getSegment(time);
    return (cur == null) ? 0 : cur.rate;
  }

  /**
   * Returns the time from the start point that this scanclass is good for. It returns the latest
   * time T where isGoodAt returns true for all times between startTime and T
   */
  public long goodUntil(long startTime) {
    int startIndex = getSegmentIndex(startTime);
    // If startTime is not covered by a segment, the record is good for zero length.
    if (startIndex < 0 || segments.get(startIndex).start > startTime) {
      return startTime;
    }
    double maxEnd = 0;
    for (int i = startIndex; i < segments.size(); i++) {
      Segment a = segments.get(i);
      Segment b = (i + 1 < segments.size()) ? segments.get(i + 1) : null;

      // Capped at the current clock so a recent segment is never reported as good into the future.
      double calculatedEnd = Math.min(a.end + a.rate * ALLOWANCE, System.currentTimeMillis());
      if (calculatedEnd > maxEnd) {
        maxEnd = calculatedEnd;
      }
      // A segment that starts before the extended end of the ones before it chains into one good
      // span.
      if (b != null && maxEnd >= b.start) {
        continue;
      }
      // A start past the chained span's end is good for zero length.
      return (long) Math.max(maxEnd, startTime);
    }
    return startTime;
  }

  public long badUntil(long time) {
    int segndx = getSegmentIndex(time);
    Segment cur = (segndx < 0) ? null : segments.get(segndx);

    // With no segments, or past the last segment's allowance, the record is bad forever.
    if (cur == null || (time > endWithAllowance(cur) && segndx + 1 >= segments.size())) {
      return Long.MAX_VALUE;
    }

    if (time < cur.start) {
      // we are before the current segment, so the record is bad up to the beginning of the current
      // segment
      return cur.start;
    } else if (time >= cur.start && time <= endWithAllowance(cur)) {
      // We are within this segment and therefore at a good point
      return time;
    } else {
      // The current time is past the current segment but there remains another segment after, so
      // the record is bad up until the start of the next segment
      return (segments.get(segndx + 1)).start;
    }

  }

  public void addRecord(long start, long end, int rate) {
    segments.add(new Segment(start, end, rate));
    if (rate < fastestRate) {
      fastestRate = rate;
    }
  }

  @Override
  public String toString() {
    return segments.toString();
  }

  protected class Segment {
    public long start;
    public long end;
    public int rate;

    public Segment(long start, long end, int rate) {
      this.start = start;
      this.end = end;
      this.rate = rate;
    }

    @Override
    public String toString() {
      return String.format("%s -> %s@%d", FormatUtil.formatDateFull(new Date(start)),
          FormatUtil.formatDateFull(new Date(end)), rate);
    }
  }

  public void addToTimeline(Timeline timeline) {
    for (Segment s : segments) {
      timeline.addSegment(s.start, s.end);
    }
  }
}
