/*
 * Reduces one tag's timestamped values into fixed-width time windows. putValue starts the first
 * window at the first value's time when no alignment was given, and drops values earlier than the
 * current window. A value at or past the window's end triggers finishUpTo, which emits the
 * window's entry, min, max and exit values and a time-weighted average, all stamped with the
 * window start. It then advances the window, filling skipped windows with the last value. Output
 * builds up in the inherited buffer until takeProcessed drains it.
 */
package com.garvozo.gateway.tags.history.processing.processors;

import com.garvozo.gateway.tags.history.processing.TagAggregateProcessor;
import com.garvozo.gateway.tags.history.util.RawTagValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;

public class MovingWindowProcessor extends AbstractEmittingProcessor {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("tags.history.optimized.engine.processor");

    int windowSizeMS;
    /**
     * Initial window start; 0 means unset, so the first value's timestamp is used instead.
     */
    long windowAlignment;

    RawTagValue min, max, entry, exit;
    /**
     * Last averagable value seen; it begins the next average segment and fills empty windows.
     */
    RawTagValue lastDirectValue = null;
    /**
     * True when the latest change to an extreme replaced max, meaning min occurred earlier in the
     * window; it decides which of the two gets the 0x20 flag.
     */
    boolean minFirst = true;
    /**
     * Sum of each good value weighted by the fraction of the window it was in effect.
     */
    double runningAvg = 0;
    Double lastGoodDbl = null;
    /**
     * Counts only good averagable values, and is reset when each window finishes.
     */
    int goodValueCount = 0;
    long curWindowStart = 0;

    /**
     * When false, only the first empty window after a gap gets the carried value.
     */
    boolean valuePerWindow = false;

    public MovingWindowProcessor() {}

    public MovingWindowProcessor(int windowSizeMS) {
        configure(windowSizeMS, 0);
    }

    public void configure(int windowSizeMS, long windowAlignmentTime) {
        this.windowSizeMS = windowSizeMS;
        windowAlignment = windowAlignmentTime;
        //prime initial window start. There is an assumption that initial time already accounts for alignment
        curWindowStart = windowAlignment;
    }

    @Override
    public void putValue(RawTagValue inValue) {
        LOG.tracef("New value added within processor: %s", inValue);

        long inTime = inValue.getTimestamp();
        if (curWindowStart <= 0) {
            curWindowStart = inTime;
        }

        // E.g. size 1000 and start 1000: a value at 2000 closes the window, and one at 1999 stays
        // in it.
        if (inTime >= curWindowStart + windowSizeMS) {
            LOG.tracef("New raw value timestamp is into new window. Finishing up previous and intermediate windows.");
            finishUpTo(inTime);
        }
        // Only out-of-order values reach this point, since finishUpTo leaves the window start at
        // or before inTime.
        if (inTime < curWindowStart) {
            //we are too early - try updating next value but do not save this one.
            return;
        }

        processValue(inValue);
    }

    @Override
    public void flush() throws Exception {
        //TODO: what do we do with the last window? Finish it?
    }

    protected boolean isAveragable(RawTagValue value) {
        return value.getDataType().isNumeric() && value.getValueType() == 0;
    }

    protected void processValue(RawTagValue value) {
        LOG.tracef("Processing raw value. Exit value within block will be set: %s", value);
        if (entry == null) {
            entry = value;
            LOG.tracef("No previous entry value. Setting to raw value.");
        }
        exit = value;

        //For old min/max - if the new value is a string, date, etc just keep the old one.
        RawTagValue newMin = compare(min, value, true);
        LOG.tracef("New minimum value is '%s'.", newMin);
        // newMin differs only when the new value is strictly smaller, because ties keep the older
        // min.
        if (min != null && newMin != min) { //TODO: id like to get away from references...
            minFirst = false; //what about quality?
            LOG.trace("Minimum value cannot be first value within block since new minimum different than previous.");
        }
        min = newMin;

        // Ties replace max, so a repeat of the maximum value sets minFirst back to true.
        RawTagValue newMax = compare(max, value, false);
        // A maximum replaced later than the minimum puts the minimum first again.
        if (max != null && newMax != max) {
            minFirst = true;
        }
        max = newMax;
        LOG.tracef("New maximum value is '%s'.", max);

        if (isAveragable(value)) {
            updateAverage(value);
        }
    }

    /**
     * Strings, dates and values without good quality leave curVal unchanged; the first eligible
     * value seeds it.
     */
    protected RawTagValue compare(RawTagValue curVal, RawTagValue other, boolean min) {
        if (other.getDataType() != DataTypeClass.String
                && other.getDataType() != DataTypeClass.DateTime
                && other.getQuality().isGood()) {
            if (curVal == null) {
                return other;
            }

            int cmp = compare(curVal, other);
            if (cmp <= 0) {
                return min ? curVal : other;
            } else {
                return min ? other : curVal;
            }
        }

        return curVal;
    }

    /**
     * The comparison type is taken from a: Integer compares as longs, Float as doubles.
     */
    protected int compare(RawTagValue a, RawTagValue b) {
        int cmp = 0;
        switch (a.getDataType()) {
            case Integer:
                cmp = TypeUtilities.toLong(a.getValue()).compareTo(TypeUtilities.toLong(b.getValue()));
                break;
            case Float:
                cmp = TypeUtilities.toDouble(a.getValue()).compareTo(TypeUtilities.toDouble(b.getValue()));
                break;
            default:
                //TODO: throw unsupported numeric type exception...
                break;
        }

        return cmp;
    }

    /**
     * Worked example with start 1000 and size 1000. Value 10 at 1200 is seeded, and it covers 1000
     * to 1200, so runningAvg is 10*0.2=2. Value 20 at 1700 adds 10*0.5=5. The closing call with
     * null adds 20*0.3=6, giving 13.
     */
    protected void updateAverage(RawTagValue newValue) {
        Double toUse = null;
        if (newValue != null && newValue.getQuality().isGood()) {
            ++goodValueCount;
            toUse = TypeUtilities.toDouble(newValue.getValue());
            if (lastGoodDbl == null) {
                //always seed with initial value
                lastGoodDbl = toUse;
                LOG.tracef("No last good value yet set. Updating this value within window to %s.", lastGoodDbl);
            }
        }

        if (lastGoodDbl != null) {
            //weight the last good value by the part of the window it covered
            long start = Math.max((lastDirectValue == null) ? 0 : lastDirectValue.getTimestamp(), curWindowStart);
            long end = Math.min((newValue == null) ? Long.MAX_VALUE : newValue.getTimestamp(), curWindowStart + windowSizeMS);
            long timeSpan = end - start;
            if (timeSpan > 0) {
                runningAvg += (lastGoodDbl) / ((double)windowSizeMS / timeSpan);
                LOG.tracef("Updating running average to %s.", runningAvg);
            }
        }
        // lastGoodDbl is updated only after the segment is added, so the segment ending at this
        // value is weighted by the previous value.
        if (toUse != null) {
            lastGoodDbl = toUse;
            LOG.tracef("Updating last good value within window to %s.", lastGoodDbl);
        }
        if (newValue != null) {
            lastDirectValue = newValue;
            LOG.tracef("Updating last direct average to '%s'.", newValue);
        }
    }

    protected void finishUpTo(long time) {
        boolean noVal = true;
        LOG.tracef("%s value(s) exist within block.", goodValueCount);
        // Extremes are emitted only when the window held at least two good averagable values;
        // otherwise only the average and fill steps below run.
        if (goodValueCount > 1) {
            // quality flag bits: 1 = min, 2 = max, 0x40 = entry, 4 = exit, 0x20 = first in block
            int minFlags = 1;
            int maxFlags = 2;
            if (entry != null) {
                LOG.tracef("Entry value = %s.", entry);
                // An entry equal to min is folded into the min record with flag 0x40 and not
                // emitted on its own; max is checked only if min did not match.
                if (min != null && compare(entry, min) == 0) {
                    LOG.trace("Min is equal to entry. Min flags will be updated with entry flag.");
                    minFlags |= 0x40;
                    //don't emit if we are going to roll into min
                    entry = null;
                } else if (max != null && compare(entry, max) == 0) {
                    LOG.trace("Max is equal to entry. Max flags will be updated with entry flag.");
                    maxFlags |= 0x40;
                    entry = null;
                }
            }

            if (exit != null) {
                LOG.tracef("Exit value = %s.", exit);
                if (min != null && compare(exit, min) == 0) {
                    LOG.trace("Min is equal to exit. Min flags will be updated with exit flag.");
                    minFlags |= 4;
                    exit = null;
                } else if (max != null && compare(exit, max) == 0) {
                    LOG.trace("Max is equal to exit. Max flags will be updated with exit flag.");
                    maxFlags |= 4;
                    exit = null;
                }
            }

            //NOTE: always push in order
            if (entry != null) {
                emitValue(new RawTagValue(entry, curWindowStart, 64));
                noVal = false;
                entry = null;
            }

            if (min != null) {
                LOG.tracef("Min value = %s.", min);
                // Exactly one of min and max gets the first-in-block flag 0x20, chosen by
                // minFirst.
                if (minFirst) {
                    LOG.trace("Min value is first value in block. Min flags wil be updated with first flag.");
                    minFlags |= 0x20;
                }

                emitValue(new RawTagValue(min, curWindowStart, minFlags));
                noVal = false;
                min = null;
            }

            if (max != null) {
                LOG.tracef("Max value = %s.", max);
                if (!minFirst) {
                    LOG.trace("Max value is first value in block. Max flags wil be updated with first flag.");
                    maxFlags |= 0x20;
                }

                emitValue(new RawTagValue(max, curWindowStart, maxFlags));
                noVal = false;
                max = null;
            }

            if (exit != null) {
                emitValue(new RawTagValue(exit, curWindowStart, 4));
                noVal = false;
                exit =  null;
            }
        }
        LOG.trace("Updating average to end of block...");
        // Closes the last segment, from the final value up to the window end.
        updateAverage(null);
        // No average is emitted when the last averagable value lies at or before the window start,
        // for example a value carried over from an earlier window.
        if (lastGoodDbl != null && lastDirectValue != null && isAveragable(lastDirectValue)
                && lastDirectValue.getTimestamp() > curWindowStart) {
            RawTagValue directVal = new RawTagValue();

            directVal.setDataType(lastDirectValue.getDataType());
            directVal.setTagID(lastDirectValue.getTagID());
            directVal.setTimestamp(curWindowStart);
            directVal.setQuality(QualityCode.Good);
            // The average is coerced to the tag's own Java type, so integer tags receive a
            // converted value.
            directVal.setValue(TypeUtilities.coerce(runningAvg, lastDirectValue.getDataType().getJavaType()));
            LOG.tracef("Average value = %s.", directVal.getValue());
            emitValue(directVal);
            noVal = false;
            // A last value with bad quality stops the good value from being carried into the next
            // window.
            if (!lastDirectValue.getQuality().isGood()) {
                lastGoodDbl = null;
            }
        }

        // lastGoodDbl and lastDirectValue are kept so the next window's first segment and the gap
        // fill can use them.
        runningAvg = 0;
        goodValueCount = 0;
        minFirst = true;
        min = null;
        max = null;
        entry = null;
        exit = null;

        // When nothing was emitted, the window start is left in place so the loop below can fill
        // that window with the carried value.
        if (!noVal) {
            curWindowStart += windowSizeMS;
        }

        // Each whole window ending at or before time gets a copy of the last value with flags 0;
        // without valuePerWindow only the first one does. E.g. size 1000, start 1000, time 4500
        // (or 4000) fills 1000, 2000 and 3000 and stops at 4000.
        while (curWindowStart + windowSizeMS <= time) {
            LOG.tracef("Emitting last direct value for next block. [currentWindow = %s, finishTime = %s]", curWindowStart, time);
            if (lastDirectValue != null) {
                LOG.tracef("Updating last direct value = %s.", lastDirectValue);
                emitValue(new RawTagValue(lastDirectValue, curWindowStart, 0));
                if (!valuePerWindow) {
                    lastDirectValue = null;
                }
            }
            curWindowStart += windowSizeMS;
        }
    }

    @Override
    protected void emitValue(RawTagValue val) {
        LOG.tracef("Emitting value: %s", val);
        super.emitValue(val);
    }

    public static class MovingWindowProcessFactory implements TagAggregateProcessor.DataProcessorFactory<MovingWindowProcessor> {
        private final int windowSize;

        public MovingWindowProcessFactory(int windowSizeMS) {
            this.windowSize = windowSizeMS;
        }

        @Override
        public MovingWindowProcessor instantiate() {
            return new MovingWindowProcessor(windowSize);
        }
    }
}
