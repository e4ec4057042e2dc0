/*
 * Tracks the smallest and largest good raw values of a block, plus the latest interpolated value,
 * in the BlockContext. When the block finishes it reports, by mode, min and max in time order, the
 * maximum, the range, or the minimum. It returns null, not NO_DATA, for unfinished blocks.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

public class MinMaxAggregate implements AggregationFunction {

    private static final String MIN = "min";
    private static final String MAX = "max";
    private static final String INTERP = "interp";

    AggregationMode mode;

    public MinMaxAggregate(AggregationMode mode) {
        this.mode = mode;
    }

    @Override
    public QualifiedValue[] process (
        @Nullable QualifiedValue pv,
        boolean interpolatedValue,
        boolean blockFinished,
        BlockContext blockContext,
        QueryContext queryContext) {
        QualifiedValue min = (QualifiedValue)blockContext.get(MIN);
        QualifiedValue max = (QualifiedValue)blockContext.get(MAX);
        QualifiedValue interp = (QualifiedValue)blockContext.get(INTERP);

        if (pv != null && !interpolatedValue && pv.getQuality().isGood()) {
            // The first good value becomes min only, and max stays null. A later larger value then
            // passes isMax against null and becomes max, while a later smaller value moves the old
            // min into max.
            if (min == null) {
                min = pv;
            } else if (isMin(pv, min)) {
                if (max == null) {
                    max = min;
                }

                min = pv;
            } else if (isMax(pv, max)) {
                max = pv;
            }

            if (min != null) {
                blockContext.put(MIN, min);
            }

            if (max != null) {
                blockContext.put(MAX, max);
            }
        }

        // Interpolated values of any quality are remembered only as the fallback used by the last
        // branch when no raw min exists.
        if (pv != null && interpolatedValue) {
            interp = pv;
            blockContext.put(INTERP, interp);
        }

        if (blockFinished) {
            if (mode == AggregationMode.MinMax && max != null) {
                QualifiedValue[] ret = new QualifiedValue[2];

                // MinMax returns two values ordered by timestamp: max at 100 and min at 300 give
                // [max, min], and equal timestamps also put max first.
                if (min.getTimestamp().getTime() < max.getTimestamp().getTime()) {
                    ret[0] = min;
                    ret[1] = max;
                } else {
                    ret[0] = max;
                    ret[1] = min;
                }

                return ret;
            } else if (mode == AggregationMode.Maximum && max != null) {
                return new QualifiedValue[] {max};
            } else if (mode == AggregationMode.Range) {
                Double range;

                // With a single good value, max is still null and the range is 0. A min of 2 and a
                // max of 7 give 5.0.
                if (min != null && max != null) {
                    range = TypeUtilities.toDouble(max.getValue()) -
                            TypeUtilities.toDouble(min.getValue());
                } else {
                    range = 0d;
                }

                return new QualifiedValue[] {new BasicQualifiedValue(range)};
            } else {
                // Reached by Minimum and any other mode, and by MinMax or Maximum while max is
                // null, so a block with one good value returns that value.
                QualifiedValue qv = min == null ? interp : min;

                return qv == null ? null : new QualifiedValue[] {qv};
            }
        } else {
            return null;
        }
    }

    /**
     * Both helpers compare values as doubles, and a null bound always counts as beaten.
     */
    protected boolean isMin(QualifiedValue val, QualifiedValue min) {
        return min == null || TypeUtilities.toDouble(val.getValue()) <
                                      TypeUtilities.toDouble(min.getValue());
    }

    protected boolean isMax(QualifiedValue val, QualifiedValue max) {
        return max == null || TypeUtilities.toDouble(val.getValue()) >
                                      TypeUtilities.toDouble(max.getValue());
    }
}
