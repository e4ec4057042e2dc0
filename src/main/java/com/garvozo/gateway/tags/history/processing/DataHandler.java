package com.garvozo.gateway.tags.history.processing;

import com.garvozo.gateway.tags.history.util.RawTagValue;

/**
 * Takes tag values one at a time; flush pushes on whatever is held back.
 */
public interface DataHandler {
    void putValue(RawTagValue value) throws Exception;

    void flush() throws Exception;
}
