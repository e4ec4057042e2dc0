// Stand-in for the gateway host: a collection of timelines (for example one per tag, for data density).
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineSet {
    private final List<Timeline> timelines;

    public TimelineSet(List<Timeline> timelines) {
        this.timelines = timelines == null ? new ArrayList<>() : new ArrayList<>(timelines);
    }

    // Adds the other set's timelines after this set's own.
    public void merge(TimelineSet other) {
        if (other != null && other != this) {
            timelines.addAll(other.timelines);
        }
    }

    public List<Timeline> getTimelines() {
        return Collections.unmodifiableList(timelines);
    }

    @Override
    public String toString() {
        return timelines.toString();
    }
}
