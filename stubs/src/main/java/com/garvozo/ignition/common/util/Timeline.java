// Stand-in for the gateway host: a set of disjoint time ranges [start, end), merged as they are added.
package com.garvozo.ignition.common.util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Timeline {
    private static final long DAY_MS = 86_400_000L;

    public enum TimelineStyle {
        // Ranges of the day, "H:mm[:ss]-H:mm[:ss]" separated by ',' or ';', in ms since midnight. An end at or
        // before the start wraps past midnight; "24:00" is the end of the day.
        TimeOfDay
    }

    public interface Parser {
        Timeline parse(String text) throws ParseException;
    }

    // Sorted, disjoint and not touching.
    private final List<TimelineList.TimeSegment> segments = new ArrayList<>();

    public Timeline() {
    }

    // Overlapping or touching ranges merge; an empty or reversed range is ignored.
    public void addSegment(long start, long end) {
        if (end <= start) {
            return;
        }
        int i = 0;
        while (i < segments.size() && segments.get(i).getEnd() < start) {
            i++;
        }
        while (i < segments.size() && segments.get(i).getStart() <= end) {
            TimelineList.TimeSegment s = segments.remove(i);
            start = Math.min(start, s.getStart());
            end = Math.max(end, s.getEnd());
        }
        segments.add(i, new TimelineList.TimeSegment(start, end, null));
    }

    // The gaps between the ranges, within [first start, last end]. An empty or single-range timeline has none.
    public Timeline invert() {
        Timeline gaps = new Timeline();
        for (int i = 1; i < segments.size(); i++) {
            gaps.segments.add(new TimelineList.TimeSegment(segments.get(i - 1).getEnd(), segments.get(i).getStart(), null));
        }
        return gaps;
    }

    // forward: the range containing the time, else the first one after it. Backward: the range containing the
    // time, else the last one before it. Null if there is none.
    public TimelineList.TimeSegment getSegment(long time, boolean forward) {
        if (forward) {
            for (TimelineList.TimeSegment s : segments) {
                if (s.getEnd() > time) {
                    return s;
                }
            }
        } else {
            for (int i = segments.size() - 1; i >= 0; i--) {
                if (segments.get(i).getStart() <= time) {
                    return segments.get(i);
                }
            }
        }
        return null;
    }

    public boolean contains(long time) {
        TimelineList.TimeSegment s = getSegment(time, true);
        return s != null && s.getStart() <= time;
    }

    public List<TimelineList.TimeSegment> getSegments() {
        return Collections.unmodifiableList(segments);
    }

    public int size() {
        return segments.size();
    }

    @Override
    public String toString() {
        return segments.toString();
    }

    public static Parser createParser(TimelineStyle style) {
        if (style != TimelineStyle.TimeOfDay) {
            throw new IllegalArgumentException("Unsupported timeline style: " + style);
        }
        return Timeline::parseTimeOfDay;
    }

    private static Timeline parseTimeOfDay(String text) throws ParseException {
        if (text == null || text.isBlank()) {
            throw new ParseException("Empty schedule", 0);
        }
        Timeline t = new Timeline();
        int offset = 0;
        for (String part : text.split("[,;]", -1)) {
            String[] ends = part.split("-", -1);
            if (ends.length != 2) {
                throw new ParseException("Expected a range 'start-end': '" + part.trim() + "'", offset);
            }
            long start = parseTime(ends[0], offset);
            long end = parseTime(ends[1], offset);
            if (start == DAY_MS) {
                throw new ParseException("A range cannot start at 24:00: '" + part.trim() + "'", offset);
            }
            if (end > start) {
                t.addSegment(start, end);
            } else {
                t.addSegment(start, DAY_MS);
                t.addSegment(0, end);
            }
            offset += part.length() + 1;
        }
        return t;
    }

    private static long parseTime(String s, int offset) throws ParseException {
        String[] f = s.trim().split(":", -1);
        if (f.length < 2 || f.length > 3) {
            throw new ParseException("Expected H:mm or H:mm:ss: '" + s.trim() + "'", offset);
        }
        int[] v = new int[3];
        for (int i = 0; i < f.length; i++) {
            if (!f[i].matches("\\d{1,2}") || (i > 0 && f[i].length() != 2)) {
                throw new ParseException("Bad time: '" + s.trim() + "'", offset);
            }
            v[i] = Integer.parseInt(f[i]);
        }
        boolean endOfDay = v[0] == 24 && v[1] == 0 && v[2] == 0;
        if (!endOfDay && (v[0] > 23 || v[1] > 59 || v[2] > 59)) {
            throw new ParseException("Time out of range: '" + s.trim() + "'", offset);
        }
        return ((v[0] * 60L + v[1]) * 60L + v[2]) * 1000L;
    }
}
