package com.garvozo.gateway.tags.history.processing;

import com.garvozo.gateway.tags.history.util.RawTagValue;

import java.util.List;

/**
 * A handler that turns the values it takes into other values, collected with takeProcessed.
 */
public interface DataProcessor extends DataHandler {
    /**
     * The values produced since the last call; null or empty when there are none.
     */
    List<RawTagValue> takeProcessed();
}
