package com.garvozo.gateway.tags.history.query.columns;

import com.garvozo.gateway.tags.history.query.SCExecMap;
import com.garvozo.gateway.tags.history.query.SCExecRecord;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.DataWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.LastValueWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.MinMaxAggWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.NumericalAvgAggWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.SeedValueWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.SumAggWindow;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy.TimeWeightAvgWindow;

import java.util.LinkedList;

/**
 * Represents one column of Data returned from an historical query. The gist of how it works is that it keeps
 * track of data in a LinkedList of data. When the desired time range is requested, it's corresponding list of
 * data may be stale and need to adjust itself to find data for that timeframe.
 */
public class HistoryColumn extends AbstractHistoryNode implements DSHistoryColumn {
    /**
     * Returned in place of a missing scan class record, so getScanClassRecordAt never gives null.
     */
    private static final SCExecRecord EMPTY_SCE = new SCExecRecord();

    private QueryController controller;
    private long queryEnd;
    private boolean validateSce = true;
    LinkedList<DataWindow> values = new LinkedList<DataWindow>();
    TimelineList<InterpolationMode> interpTimeline;
    TimelineList<Integer> scTimeline;
    SCExecMap scMap;
    Aggregate aggregationMode = AggregationMode.Average;
    boolean preventInterpolation = false;
    private long lockedTime = 0;
    private QualityCode lockedQuality = QualityCode.Uncertain;
    private boolean hasMore = false;
    private final LoggerEx log;

    public HistoryColumn(String name, LoggerEx queryLogger) {
        super(name);
        this.log = queryLogger;
    }

    protected HistoryColumn(String name, DataTypeClass type, LoggerEx queryLogger) {
        this(name, queryLogger);
        setDataType(type);
    }

    protected HistoryColumn(String name, DataTypeClass type) {
        this(name, type, null);
    }

    /**
     * Must be called before any value processing, because isSeedValue, canInterpolate and getValue
     * all read the controller's query parameters. The end date is cached for the
     * provisional-quality check in getValue.
     */
    public void setQueryController(QueryController controller) {
        this.controller = controller;
        this.queryEnd = controller.getQueryParameters().getEndDate().getTime();
        // query flag 4 turns off the scan class execution checks
        this.validateSce = !controller.getQueryParameters().getQueryFlags().hasFlag(4);
    }

    @Override
    public void setInterpolationModeTimeline(TimelineList<InterpolationMode> value) {
        this.interpTimeline = value;
    }

    @Override
    public void setScanClassIdTimeline(TimelineList<Integer> value) {
        this.scTimeline = value;
    }

    @Override
    public void setScanClassExecutionMap(SCExecMap map) {
        this.scMap = map;
    }

    @Override
    public DataTypeClass getDataType() {
        // A column whose type was never set reports Integer.
        return type == null ? DataTypeClass.Integer : type;
    }

    @Override
    public void setDataType(DataTypeClass value) {
        // A second, different type widens the column. Float wins over anything, then Integer. Two
        // differing non-numeric types fall back to String, so String then DateTime gives String.
        if (type != null && (type != value)) {
            if (type == DataTypeClass.Float || value == DataTypeClass.Float) {
                value = DataTypeClass.Float;
            } else if (type == DataTypeClass.Integer || value == DataTypeClass.Integer) {
                value = DataTypeClass.Integer;
            } else {
                value = DataTypeClass.String;
            }

            if (log != null && log.isDebugEnabled()) {
                log.debug(
                    String.format("Multiple types registered for column '%s'. Data will be " +
                        "returned using type class '%s'", getName(), value.name()));
            }
        }

        super.setDataType(value);
    }

    /**
     * Values at or before the query start belong to the seed window rather than to a regular
     * block.
     */
    protected boolean isSeedValue(long time) {
        return time <= controller.getQueryParameters().getStartDate().getTime();
    }

    /**
     * Only numeric columns interpolate, and query flag 8 disables it for every column. A column
     * with no type yet never interpolates.
     */
    protected boolean canInterpolate() {
        return type != null &&
            (type == DataTypeClass.Integer || type == DataTypeClass.Float) &&
            !controller.getQueryParameters().getQueryFlags().hasFlag(8);
    }

    @Override
    public void setErrored(QualityCode code) {
        super.setErrored(code);
        // An errored column still gets a type, so getDataType and later coercion have one to use.
        if (type == null) {
            type = DataTypeClass.Integer;
        }
    }

    public void setAggregationMode(Aggregate mode) {
        this.aggregationMode = mode;
    }

    ///////
    // Value processing methods;
    ///////

    /**
     * get the expected interpolation mode for a given column at the given time.
     * Columns that can't interpolate, or have no mode recorded, are treated as discrete.
     *
     * @return InterpolationMode
     */
    protected InterpolationMode getInterpolationModeAt(long time) {
        if (!canInterpolate())
            return InterpolationMode.Discrete;

        InterpolationMode ret = interpTimeline == null ? null : interpTimeline.getClosest(time);
        return ret == null ? InterpolationMode.Discrete : ret;
    }

    protected SCExecRecord getScanClassRecordAt(long time) {
        Integer id = scTimeline == null ? null : scTimeline.getClosest(time);
        SCExecRecord ret = id != null && scMap != null ? scMap.get(id) : null;
        return ret == null ? EMPTY_SCE : ret;
    }

    protected DataWindow createAggregationWindow(final long blockId, final long windowSize) {
        // A window covers blockId - windowSize up to blockId. For example, block 10000 with size
        // 1000 spans 9000 to 10000.
        long start = blockId - windowSize;
        boolean seedValue = isSeedValue(blockId);

        // Sum always uses simple.
        if (AggregationMode.Sum.getId() == aggregationMode.getId()) {
            return new SumAggWindow(start, blockId);
        }
        // for seed values, negative window sizes, last value mode, strings and dates
        else if (windowSize < 0 || seedValue ||
            aggregationMode.equals(AggregationMode.LastValue) ||
            type == DataTypeClass.String ||
            type == DataTypeClass.DateTime) {
            // Seed windows are anchored at the query start rather than at the block.
            return seedValue ? new SeedValueWindow(controller.getQueryParameters().getStartDate().getTime()) :
                new LastValueWindow(blockId - windowSize, blockId);
        }
        // for numerical types
        else {
            int aggId = aggregationMode.getId();
            if (AggregationMode.MinMax.getId() == aggId) {
                return new MinMaxAggWindow(start, blockId);
            } else if (AggregationMode.Minimum.getId() == aggId) {
                return new MinMaxAggWindow.MinAggregationWindow(start, blockId);
            } else if (AggregationMode.Maximum.getId() == aggId) {
                return new MinMaxAggWindow.MaxAggregationWindow(start, blockId);
            }
            else if (AggregationMode.Average.getId() == aggId) {
                return new TimeWeightAvgWindow(start, blockId);
            }
            else if(AggregationMode.Sum.getId() == aggId) {
                return new SumAggWindow(start, blockId);
            }
            else {
                // Any numeric mode not matched above is averaged without time weighting.
                return new NumericalAvgAggWindow(start, blockId);
            }
        }
    }

    @Override
    public void updateValue(HistoricalValue value) {
        // Values must arrive in timestamp order. A value only opens a new window when the last
        // window ends before its block id.
        long blockId = controller.getBlockId(value.getTimestamp());
        long blockSize = controller.getBlockSize();

        // Starts a new window when the current one ends before this value's block.
        DataWindow cur = values.size() == 0 ? null : values.getLast();
        if (cur == null || cur.getEndTime() < blockId) {
            DataWindow next = createAggregationWindow(blockId, blockSize);
            values.add(next);
            if (cur != null) {
                // normal behavior here will finalize the previous block.
                cur.finalize(value);
                // start up this new block with the entry from previous as well
                next.initialize(cur.getExitValue());
            }
            cur = next;
        }

        // Interpolating columns are always ready for the next value; others are not.
        long valTimestamp = value.getTimestamp();
        // The value is added only after any new window exists, so it lands in the window for its
        // own block.
        cur.addValue(value);

        // The mode is looked up at this value's own timestamp, so a mode change in the timeline
        // switches readiness from one value to the next.
        if (getInterpolationModeAt(valTimestamp) != InterpolationMode.Discrete && canInterpolate()) {
            setNextAvailableTime(0);
        } else {
            setNextAvailableTime(Long.MAX_VALUE);
        }        
    }

    /**
     * Drops the windows that end at or before the requested block, keeping the last of them at the
     * head of the list so it can be compared with the following window for interpolation.
     *
     * @param blockId
     */
    protected void adjustDataBlocksTo(long blockId) {

        // The loop stops once the second window ends after blockId. The window left in front is
        // the latest one ending at or before blockId, or the original head if none does.
        DataWindow first = values.poll();
        DataWindow second = values.peek();

        while (second != null && second.getEndTime() <= blockId) {
            first = values.poll();
            second = values.peek();
        }
        // we always want to be able to check that the window we are querying
        // looks at the one before it to see if it's a new interpolation candidate

        values.addFirst(first);
    }

    public boolean wasValueInterpolated() {
        if (isErrored()) {
            return false;
        }
        // True when the head window does not contain the time locked by the last getValue call.
        // Errored columns always report false.
        DataWindow first = values.peek();
        return first == null || first.getEndTime() < lockedTime || first.getStartTime() >= lockedTime;
    }

    /**
     * A level above 0 asks for a further value within the same block, such as the second of a
     * min/max pair. It is only honored while the previous call reported hasMore.
     */
    public Object getValue(long blockId, int level) {

        // If we have errored, getValue() should not be called. However, developers sometimes change
        // the implementation of the provider without taking into account this contract. By returning null, we
        // can at least allow that provider to continue operating without failures.
        if (isErrored()) {
            return null;
        }

        /* this method attempts to keep track of whether "more" data exists for us past the blockTime provided.
         * If we are interpolating, there is no more data for the block.
         */
        boolean preventHasMore = false;

        // aggregated and column list columns
        if (level > 0 && !hasMore) {
            level = 0;
            preventHasMore = true;
        }

        // attempts to get a value from the locked in block from the controller.

        Object retVal = null;
        adjustDataBlocksTo(blockId);

        // The first two windows are read without changing the list, because first is put back at
        // the head.
        DataWindow first = values.poll();
        DataWindow second = values.peek();
        values.addFirst(first);
        // The block is recorded for wasValueInterpolated and the quality lookup.
        lockedTime = blockId;

        // No data yet, a block before the head window's end, or a block in the future all give
        // null with Uncertain quality.
        if (first == null || blockId < first.getEndTime() || blockId > System.currentTimeMillis()) {
            lockedQuality = QualityCode.Uncertain;
            hasMore = false;
            return null;
        }

        SCExecRecord execRec = getScanClassRecordAt(blockId);
        // The scan rate sets where linear interpolation begins within the gap between windows.
        int scrate = execRec == null ? 0 : execRec.getRate(blockId);
        // Only level 0 can interpolate. A block at or before the query start, or past the head
        // window's end, falls between stored windows.
        boolean isInterpWindow = (blockId <= controller.getQueryParameters().getStartDate().getTime() ||
            blockId > first.getEndTime()) && level == 0;

        // Check for interpolation.
        // Analog_Compressed, or a scan rate of Integer.MAX_VALUE, interpolates across the full range.
        boolean fullRangeInterpolation = false;
        InterpolationMode interpMode = getInterpolationModeAt(blockId);
        boolean doInterpolate = isInterpWindow && (interpMode != InterpolationMode.Discrete);

        if (interpMode == InterpolationMode.Analog_Compressed || scrate == Integer.MAX_VALUE) {
            fullRangeInterpolation = true;
        }

        // Interpolation needs a following window whose entry value is good. Otherwise the previous
        // exit value is held instead.
        if (doInterpolate && second != null && second.getEntryValue().getQuality().isGood()) {
            // If second ends at 10000 with a scan rate of 1000, interpolation starts at 9000, and
            // earlier blocks hold the first window's exit value. Full-range interpolation starts
            // at the first window's end instead.
            long interpStartTS = fullRangeInterpolation ? first.getEndTime() : second.getEndTime() - scrate;
            hasMore = false;

            /* Use the exit value of the first and the entry value of the next to perform interpolation. */
            Object val = first.getExitValue().getValue();
            QualityCode qual = QualityCode.worstOf(first.getExitValue().getQuality(),
                second.getEntryValue().getQuality());

            // before the interpolation start the previous value is held, after it the value is linear
            if (blockId < interpStartTS) {
                retVal = val;
            } else {
                Double v1 = TypeUtilities.toDouble(val);
                Double dV = TypeUtilities.toDouble(second.getEntryValue().getValue()) - v1;
                // With v1 = 10, a next entry of 20, a start of 9000, an end of 10000 and block
                // 9500, dT is 0.5 and the result is 15.
                Double dT = ((double) (blockId - interpStartTS) / (second.getEndTime() - interpStartTS));
                retVal = v1 + (dV * dT);
            }

            lockedQuality = qual;

        } else if (isInterpWindow) {
            HistoricalValue lastVal = first.getExitValue();
            lockedQuality = lastVal == null ? QualityCode.Uncertain : lastVal.getQuality();
            retVal = lastVal == null ? null : lastVal.getValue();
            hasMore = false;
        } else // We are within a window and the desired value was returned.
        {
            HistoricalValue val = first.getValue(level);
            lockedQuality = val.getQuality();
            retVal = val.getValue();
            hasMore = first.hasMore(level) && !preventHasMore;
        }

        // downgrade to bad stale if the scan class wasn't executing well at this time.
        if (validateSce) {
            // Quality drops to Bad_Stale when the scan class record is not good at this block.
            lockedQuality = QualityCode.worstOf(lockedQuality, execRec != null && execRec.isGoodAt(blockId) ? lockedQuality : QualityCode.Bad_Stale);
        }

        // check second in case we are doing aggregation adjustments
        // and it goes beyond the query and aggregation
        if (second == null || second.getEndTime() > queryEnd) {
            // Quality is capped at Good_Provisional when no later window exists or the next one
            // reaches past the query end.
            lockedQuality = QualityCode.worstOf(QualityCode.Good_Provisional, lockedQuality);
        }

        // The result is coerced to the column's Java type, so an interpolated double on an Integer
        // column is converted.
        return TypeUtilities.coerce(retVal, getDataType().getJavaType());
    }

    public QualityCode getQuality() {
        if (isErrored())
            return getErrorCode();
        return lockedQuality;
    }

    public boolean hasMore() {
        if (isErrored())
            return false;
        return hasMore;


    }
}
