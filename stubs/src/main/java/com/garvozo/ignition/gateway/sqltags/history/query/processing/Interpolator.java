// Stand-in for the gateway host: computes a column's value between two known values (at block edges).
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

/**
 * Discrete interpolation holds the previous value. Analog interpolation is linear between the
 * previous and the next value when both are good and numeric, and holds the previous value
 * otherwise.
 */
public class Interpolator {
    private final boolean analog;
    private HistoricalValue previous;
    private HistoricalValue next;

    public Interpolator() {
        this(false);
    }

    private Interpolator(boolean analog) {
        this.analog = analog;
    }

    public static Interpolator createDiscreteInterpolator() {
        return new Interpolator(false);
    }

    public static Interpolator createAnalogInterpolator() {
        return new Interpolator(true);
    }

    /** The value at timestamp, given the last value at or before it and the first after it (either may be null). */
    public ProcessedValue valueAt(long timestamp, HistoricalValue previous, HistoricalValue next) {
        this.previous = previous;
        this.next = next;
        return interpolate(timestamp);
    }

    /** True when this interpolator computes with numbers (linear interpolation). */
    protected boolean needsDoubles() {
        return analog;
    }

    protected ProcessedValue interpolate(long timestamp) {
        return analog ? interpolateLinear(timestamp) : interpolateDiscrete(timestamp);
    }

    protected ProcessedValue interpolateLinear(long timestamp) {
        if (!needsDoubles() || previous == null || next == null || next.getTimestamp() <= previous.getTimestamp()
                || !isGood(previous) || !isGood(next) || timestamp <= previous.getTimestamp()) {
            return interpolateDiscrete(timestamp);
        }
        Double v1 = toDouble(previous.getValue());
        Double v2 = toDouble(next.getValue());
        if (v1 == null || v2 == null) {
            return interpolateDiscrete(timestamp);
        }
        if (timestamp >= next.getTimestamp()) {
            return new ProcessedValue(v2, next.getQuality(), timestamp);
        }
        double fraction = (double) (timestamp - previous.getTimestamp()) / (next.getTimestamp() - previous.getTimestamp());
        return new ProcessedValue(v1 + (v2 - v1) * fraction,
                QualityCode.worstOf(previous.getQuality(), next.getQuality()), timestamp);
    }

    protected ProcessedValue interpolateDiscrete(long timestamp) {
        return previous == null ? null : new ProcessedValue(previous.getValue(), previous.getQuality(), timestamp);
    }

    private static boolean isGood(HistoricalValue v) {
        return v.getQuality() != null && v.getQuality().isGood();
    }

    private static Double toDouble(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return TypeUtilities.toDouble(value);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
