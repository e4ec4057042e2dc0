package com.garvozo.gateway.tags.history.actor.compression;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Analog compressor: values are dropped while they stay within a fan of slopes (given by the tolerance) from the
 * last stored point; when a value falls outside the fan, the previous value is emitted and a new fan starts.
 */
public class AnalogFanCompressor implements ValueCompressor, Diagnosable {

    DataType dType = null;
    QualifiedValue lastIn = null;
    float upperSlope = 0;
    float lowerSlope = 0;
    double lastStoreValue = 0; // stored value-time pair starting point = generally first of series
    long lastStoreTime = 0;
    double tolerance = 0;

    double lastValueIn = 0; // the raw values from the **last** value seen
    long lastTimeIn = 0;

    /**
     * Every put clears and returns this same list, so callers must use or copy it before the next
     * call. Each call adds at most one value.
     */
    ArrayList<QualifiedValue> retList = new ArrayList<QualifiedValue>(2); // we'll never have more than 2...

    public AnalogFanCompressor(double tolerance, DataType dType) {
        this.dType = dType;
        this.tolerance = tolerance;
    }

    @Override
    public InterpolationMode getDeadbandMode() {
        return InterpolationMode.Analog_Compressed;
    }

    @Override
    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Mode", "Analog");
        sample.addInfo("Last value", lastIn);
        sample.addInfo("Last Stored Value", lastStoreValue);
        sample.addInfo("Last Stored Time", new Date(lastStoreTime));
        sample.addInfo("Tolerance", tolerance);
        sample.addInfo("Current Upper Slope", upperSlope);
        sample.addInfo("Current Lower Slope", lowerSlope);
    }

    public void setTolerance(double val) {
        this.tolerance = val;
    }

    protected void resetStats() {
        // The widest fan means the series' second good value always falls inside and sets the fan
        // to its own band.
        upperSlope = Float.MAX_VALUE;
        lowerSlope = -Float.MAX_VALUE;
        lastStoreValue = 0.0; // just for good measure ...
    }

    @Override
    public List<QualifiedValue> putValue(QualifiedValue inValue) {
        return putValue(inValue, false);
    }

    /**
     * Main put entry - inner entry called by outer put
     *
     * @param inValue incoming value
     * @param flush   if true, the value is stored and starts a new series
     * @return the compressed values, if applicable
     */
    protected List<QualifiedValue> putValue(QualifiedValue inValue, boolean flush) {
        // flag internally - lets us remember that we're recording a new series starting over
        boolean newSeries = false;

        retList.clear();

        // Bad values before any value has been accepted are dropped, and lastIn stays null.
        if (lastIn == null && inValue.getQuality().isGood() == false) {
            // if the incoming value is bad, and there's not been a good value before, we can dump this value ...
            return retList;
        }

        // A new series starts on flush, on the first value, when good/bad status flips, or when
        // both are good but the quality codes differ. Consecutive bad values do not start one, so
        // only the first bad value in a run is returned.
        if (flush
                || lastIn == null
                || lastIn.getQuality().isGood() != inValue.getQuality().isGood()
                || (lastIn.getQuality().isGood() && (!lastIn.getQuality().is(inValue.getQuality())))
        ) {
            // if quality status differs, start a new series
            newSeries = true;

            // don't process the new series value (other than to set flag & timestamps, below) - just store it!
            retList.add(inValue);

            // reset the private statistics
            resetStats();
        }
        // Set before the quality return, so a bad value is remembered and the next good one starts
        // a new series.
        lastIn = inValue; // the "pre-flush" value

        if (inValue.getQuality().isGood() == false) {
            return retList; // we've stored non-good values in the code above - just reset and return
            // list has 0 or 1 values
        }

        long newTime = inValue.getTimestamp().getTime();
        double newValue = TypeUtilities.toDouble(inValue.getValue());

        // must wait until 2nd good value; then, start calculating slopes relative to 1st as source
        if (newSeries) {
            // The first good value of a series becomes the fan's anchor. lastValueIn and
            // lastTimeIn are not updated here.
            lastStoreValue = newValue;
            lastStoreTime = newTime;
            return retList;
        }

        // calculate slopes
        float newUpperSlope = slope(newValue + tolerance, newTime);
        float newLowerSlope = slope(newValue - tolerance, newTime);

        // Once the fan is empty, no straight line from the anchor stays within tolerance of every
        // point seen.
        if (newUpperSlope < lowerSlope || newLowerSlope > upperSlope) {
            // outside the fan: emit the previous value and start a new fan from it
            retList.add(emitPrevious(true, newUpperSlope < lowerSlope));
            // The fan restarts from the new anchor using only the current value, which is not
            // emitted yet.
            upperSlope = slope(newValue + tolerance, newTime);
            lowerSlope = slope(newValue - tolerance, newTime);
        } else {
            // we are still within the bands based on last start point - compress by narrowing the fan
            if (newUpperSlope < upperSlope) {
                upperSlope = newUpperSlope;

            }
            if (newLowerSlope > lowerSlope) {
                lowerSlope = newLowerSlope;
            }
        }

        lastValueIn = newValue;
        lastTimeIn = newTime;

        return retList;
    }

    protected float slope(double newValue, long newTime) {
        // Times are in ms. The float result has less precision than the double inputs.
        return (float) ((newValue - lastStoreValue) / (newTime - lastStoreTime));
    }

    @Override
    public List<QualifiedValue> flush() {
        // Nothing to flush before any value, or while the last value is bad.
        if (lastIn == null || !lastIn.getQuality().isGood()) {
            return Collections.emptyList();
        }
        // Re-putting the last value with flush set emits it with a fresh timestamp and anchors a
        // new series at it.
        return putValue(BasicQualifiedValue.updateTimestamp(lastIn), true);
    }

    /**
     * Generate new stored value (and associated timestamp) based on last seen (raw) value, or via stored line's slope.
     *
     * @param emitRaw if true, the last seen value is used; if false, it is generated from the pseudo-line
     * @param below   true when the point value should be generated at 'lower', or below, tolerance - false, for above
     * @return the new value to be saved
     */
    protected QualifiedValue emitPrevious(boolean emitRaw, boolean below) {
        long emitTS = lastTimeIn;
        double emitVal;
        if (emitRaw) {
            emitVal = lastValueIn;
        } else {
            float m = below ? lowerSlope : upperSlope;
            // Point on the fan edge: a slope of 0.002 with an anchor of 10, 500 ms later, gives
            // 11.
            emitVal = (m * (lastTimeIn - lastStoreTime)) + lastStoreValue;
        }
        BasicQualifiedValue newValue =
                new BasicQualifiedValue(
                        TypeUtilities.coerce(emitVal, dType.getJavaType()), lastIn.getQuality(), new Date(emitTS));

        // this is now the finishing point of current set
        lastStoreTime = emitTS;
        // The emitted point becomes the anchor for the next fan.
        lastStoreValue = emitVal;

        return newValue;
    }
}
