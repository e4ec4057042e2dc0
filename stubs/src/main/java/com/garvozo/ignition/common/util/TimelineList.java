// Stand-in for the gateway host: values held over time ranges [start, end); end Long.MAX_VALUE means open.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineList<T> {
    // Sorted by start; equal starts keep their insertion order.
    private final List<TimeSegment> segments = new ArrayList<>();

    public TimelineList() {
    }

    public void add(long start, long end, T value) {
        TimeSegment seg = new TimeSegment(start, end, value);
        int i = segments.size();
        while (i > 0 && segments.get(i - 1).start > start) {
            i--;
        }
        segments.add(i, seg);
    }

    // The value of the latest-starting segment covering the time, or null.
    @SuppressWarnings("unchecked")
    public T get(long time) {
        for (int i = segments.size() - 1; i >= 0; i--) {
            if (segments.get(i).contains(time)) {
                return (T) segments.get(i).value;
            }
        }
        return null;
    }

    // The value covering the time, or else that of the segment nearest to it (the earlier one on a tie).
    @SuppressWarnings("unchecked")
    public T getClosest(long time) {
        T covering = get(time);
        if (covering != null || segments.isEmpty()) {
            return covering;
        }
        TimeSegment best = null;
        long bestDist = Long.MAX_VALUE;
        for (TimeSegment s : segments) {
            long dist = s.distanceTo(time);
            if (dist < bestDist) {
                best = s;
                bestDist = dist;
            }
        }
        return (T) best.value;
    }

    public int size() {
        return segments.size();
    }

    public List<TimeSegment> getSegments() {
        return Collections.unmodifiableList(segments);
    }

    @Override
    public String toString() {
        return segments.toString();
    }

    public static class TimeSegment {
        private final long start;
        private final long end;
        private final Object value;

        public TimeSegment(long start, long end, Object value) {
            this.start = start;
            this.end = end;
            this.value = value;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public Object getValue() {
            return value;
        }

        public boolean contains(long time) {
            return time >= start && (time < end || end == Long.MAX_VALUE);
        }

        long distanceTo(long time) {
            if (contains(time)) {
                return 0;
            }
            return time < start ? start - time : time - end;
        }

        @Override
        public String toString() {
            String e = end == Long.MAX_VALUE ? "open" : String.valueOf(end);
            return value == null ? "[" + start + ", " + e + ")" : "[" + start + ", " + e + ")=" + value;
        }
    }
}
