package com.garvozo.gateway.tags.history.actor.compression;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;

import java.util.List;

/**
 * Compresses values in accordance with the defined deadband and mode.
 */
public interface ValueCompressor {
    /**
     * Gets the interpolation mode of the values this compressor produces.
     *
     * @see InterpolationMode
     * @return the interpolation mode
     */
    InterpolationMode getDeadbandMode();


    /**
     * Returns the values to store for this input; empty when the input is absorbed.
     */
    List<QualifiedValue> putValue(QualifiedValue value);

    /**
     * Forces out the latest value.
     */
    List<QualifiedValue> flush();
}
