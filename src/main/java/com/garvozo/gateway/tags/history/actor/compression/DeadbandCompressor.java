/*
 * Emits an incoming value only when the deadband reports a change from the last emitted value, and
 * drops a bad value that follows another bad one. Flush re-emits the latest input, if it is good,
 * with an updated timestamp and makes it the new baseline. The compressor reports Discrete
 * interpolation.
 */
package com.garvozo.gateway.tags.history.actor.compression;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.gateway.tags.evaluation.util.Deadband;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeadbandCompressor implements ValueCompressor, Diagnosable {
    /**
     * The baseline for deadband comparison starts as a value derived from the initial value, so
     * the first putValue has a non-null value to compare against.
     */
    private QualifiedValue lastValue = QualifiedValue.INITIAL_VALUE.derive();

    /**
     * The latest input, whether or not it was emitted; flush reuses it.
     */
    private QualifiedValue lastIn;

    private Deadband deadband;

    public DeadbandCompressor(Deadband deadband) {
        this.deadband = deadband;
    }

    @Override
    public InterpolationMode getDeadbandMode() {
        return InterpolationMode.Discrete;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Mode", "Discrete");
        sample.addInfo("Last value", lastValue);
        deadband.sampleDiagnostics(sample);
    }

    @Override
    public List<QualifiedValue> putValue(QualifiedValue value) {
        lastIn = value;
        boolean histValChanged = deadband.hasChanged(lastValue, value).isChanged();

        // Quality rules override the deadband, so a run of trial-expired or non-good values yields
        // at most the first of them.
        if (value.getQuality().is(QualityCode.Bad_TrialExpired) && lastValue
                .getQuality()
                .is(QualityCode.Bad_TrialExpired)) {
            histValChanged =
                    false; // both values are trial-expired, so don't write anything
        } else if ((lastValue.getQuality().isGood() == false) && (value.getQuality().isGood() == false)) {
            histValChanged = false;  // if last value isn't good and the new isn't good, nothing to write
        }
        if (histValChanged) {
            // Only emitted values move the baseline, so slow drift builds up against the last
            // stored value rather than the last input.
            lastValue = value;
            return Arrays.asList(lastValue);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<QualifiedValue> flush() {
        // Flush can force out an input that the deadband suppressed, but never a bad one.
        if ((lastIn == null) || (!lastIn.getQuality().isGood())) {
            return Collections.emptyList();
        }
        lastValue = BasicQualifiedValue.updateTimestamp(lastIn);
        return Arrays.asList(lastValue);
    }

    public String toString() {
        // The null check keeps toString from throwing if the compressor was built without a
        // deadband.
        return (deadband == null) ? "[Invalid Deadband]" : deadband.toString();
    }
}
