/*
 * Passes values through with no deadband and emits a value whenever it differs from the previous
 * one, comparing with equals(value, true). The first value is emitted only if its quality is good.
 * Flush re-emits the last value with an updated timestamp.
 */
package com.garvozo.gateway.tags.history.actor.compression;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NonCompressor implements ValueCompressor {
    private boolean emitEach;
    private QualifiedValue lastValue;
    /**
     * Callers get back this same list on every emitting call, so its contents are replaced by the
     * next call that emits.
     */
    private ArrayList<QualifiedValue> retList = new ArrayList<>(1);
    private InterpolationMode dbMode;

    /**
     * Compressor that passes on every changed value.
     *
     * @param dbMode the interpolation mode reported by this compressor
     */
    public NonCompressor(InterpolationMode dbMode) {
        this.dbMode = dbMode;
    }

    @Override
    public InterpolationMode getDeadbandMode() {
        return dbMode;
    }

    protected void updateValue(QualifiedValue value) {
        lastValue = value;
        retList.clear();
        retList.add(value);
    }

    @Override
    public List<QualifiedValue> putValue(QualifiedValue value) {
        // Bad values are dropped only until the first value is kept; after that, any differing
        // value passes.
        if ((lastValue == null && value.getQuality().isGood())
                || lastValue != null && !lastValue.equals(value, true)) {
            updateValue(value);
            return retList;
        }
        return Collections.emptyList();
    }

    @Override
    public List<QualifiedValue> flush() {
        // Unlike the deadband compressor, this flush ignores quality.
        if (lastValue != null) {
            updateValue(BasicQualifiedValue.updateTimestamp(lastValue));
            return retList;
        }
        return Collections.emptyList();
    }
}
