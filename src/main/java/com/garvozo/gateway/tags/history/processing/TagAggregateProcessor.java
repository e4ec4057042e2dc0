/*
 * Routes each incoming value to a processor kept per tag ID, which the factory creates the first
 * time that ID is seen, and collects what those processors produce. Before flush, takeProcessed
 * returns only the output of the processor that took the latest value. After flush, it merges the
 * output of every processor. The next putValue returns to per-value mode.
 */
package com.garvozo.gateway.tags.history.processing;

import com.garvozo.gateway.tags.history.util.RawTagValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates multiple value processors to assign one per tag.
 */
public class TagAggregateProcessor<T extends DataProcessor> implements DataProcessor {
    Map<Integer,T> processors = new HashMap<>();

    DataProcessor lastProcessor;
    boolean flushed = false;

    DataProcessorFactory<T> factory = null;

    public TagAggregateProcessor(DataProcessorFactory<T> factory) {
        this.factory = factory;
    }

    public Collection<T> getDataProcessors(){
        return processors.values();
    }

    protected T getProcessor(Integer tagId) {
        // One processor per tag ID; each one is created by the factory only when the first value
        // for that ID arrives.
        return processors.computeIfAbsent(tagId, t -> factory.instantiate());
    }

    @Override
    public void putValue(RawTagValue inValue) throws Exception {
        flushed = false;
        lastProcessor = getProcessor(inValue.getTagID());

        lastProcessor.putValue(inValue);
    }

    @Override
    public List<RawTagValue> takeProcessed() {
        // After flush, every processor is drained, so nothing buffered by a tag that was not the
        // last one written is lost.
        if (flushed) {
            List<RawTagValue> ret = new ArrayList<>();
            List<RawTagValue> tmp = null;
            for (DataProcessor p : processors.values()) {
                tmp = p.takeProcessed();
                if (tmp != null && !tmp.isEmpty()) {
                    ret.addAll(tmp);
                }
            }

            // Returns null rather than an empty list, which matches the convention that the
            // per-tag processors use.
            return !ret.isEmpty() ? ret : null;
        } else {
            return lastProcessor == null ? null : lastProcessor.takeProcessed();
        }
    }

    @Override
    public void flush() throws Exception {
        flushed = true;

        for (DataProcessor p : processors.values()) {
            p.flush();
        }
    }

    public interface DataProcessorFactory<T> {
        T instantiate();
    }
}
