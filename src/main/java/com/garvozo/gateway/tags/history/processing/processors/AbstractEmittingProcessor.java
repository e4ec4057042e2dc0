/*
 * Buffers the values that subclasses emit and hands them out in the order they were emitted.
 * takeProcessed returns a copy of the buffer, or null when it is empty, and clears it each time.
 */
package com.garvozo.gateway.tags.history.processing.processors;

import com.garvozo.gateway.tags.history.processing.DataProcessor;
import com.garvozo.gateway.tags.history.util.RawTagValue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractEmittingProcessor implements DataProcessor {
    List<RawTagValue> toEmit = new LinkedList<>();

    protected void emitValue(RawTagValue val) {
        toEmit.add(val);
    }

    @Override
    public List<RawTagValue> takeProcessed() {
        List<RawTagValue> ret = toEmit.isEmpty() ? null : new ArrayList<>(toEmit);
        toEmit.clear();

        return ret;
    }
}
