/*
 * Chains a processor in front of another handler: each value goes into the processor, and whatever
 * the processor has produced so far is passed on right away.
 */
package com.garvozo.gateway.tags.history.processing;

import com.garvozo.gateway.tags.history.util.RawTagValue;

import java.util.List;

/**
 * Feeds values to a processor and passes what it produces on to another handler.
 */
public class DataProcessHandler implements DataHandler {
    private final DataProcessor processor;
    private final DataHandler out;

    public DataProcessHandler(DataProcessor processor, DataHandler out) {
        this.processor = processor;
        this.out = out;
    }

    @Override
    public void putValue(RawTagValue value) throws Exception {
        processor.putValue(value);
        drain();
    }

    @Override
    public void flush() throws Exception {
        // The processor is flushed first so it emits what it held. Those values are passed on, and
        // only then is the downstream handler flushed, so they reach it before its own flush.
        processor.flush();
        drain();
        out.flush();
    }

    private void drain() throws Exception {
        List<RawTagValue> processed = processor.takeProcessed();
        if (processed != null) {
            for (RawTagValue v : processed) {
                out.putValue(v);
            }
        }
    }
}
