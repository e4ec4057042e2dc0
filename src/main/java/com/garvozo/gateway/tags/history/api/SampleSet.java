package com.garvozo.gateway.tags.history.api;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

/**
 * A 2d matrix of values related to a known collection of tags. The first dimension represents the tags,
 * as described by {@link #getTags()}, and the second dimension represents the individual samples
 * for that tag.
 */
public interface SampleSet {
    String getGatewayName();
    String getProviderName();
    /**
     * Set when BasicSampleSet is constructed, which happens inside build().
     */
    long   getTimestamp();

    TagDescriptor[] getTags();
    /**
     * Row i holds the samples for getTags()[i]. Rows need not have equal lengths.
     */
    QualifiedValue[][] getValues();

    interface TagDescriptor {
        String getTagPath();

        DataType getType();

        InterpolationMode getMode();
    }
}
