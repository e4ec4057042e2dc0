package com.garvozo.gateway.tags.history.query.processing.aggregates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.gateway.tags.history.query.columns.HistoryColumn;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryParameters;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DefaultHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each aggregate the hook registers, driven as an aggregated query drives it (the host's column: block edges
 * interpolated, raw values in between) over two 10 s blocks: the first holds raw values (one of them bad), the
 * second none, so it sees only the value held at its edges.
 */
class AggregatesTest {

    private static final long T = 1_000_000L;
    /** offset in ms, value, quality */
    private static final Object[][] VALUES = {
        {0L, 2d, QualityCode.Good}, {2000L, 9d, QualityCode.Good}, {4000L, -10d, QualityCode.Bad},
        {6000L, 0d, QualityCode.Good}, {8000L, 5d, QualityCode.Good}};

    @TempDir
    File dir;

    /** Per block, the values of its result levels (null where the block has no data, i.e. Bad_Stale). */
    private static List<List<Double>> query(AggregationMode mode, int flags) {
        return query(mode, flags, VALUES);
    }

    private static List<List<Double>> query(AggregationMode mode, int flags, Object[][] values) {
        AggregationFunction f = AggregationFunctionRegistry.get().getAggregate(mode);
        assertNotNull(f, mode + " not registered");
        QueryController qc = new QueryController("q", new QueryParameters(new Date(T), new Date(T + 20_000), 2, new Flags(flags)));
        DefaultHistoryColumn col = new DefaultHistoryColumn(mode.name(), qc);
        col.setAggregationFunction(f);
        col.setDataType(f.getDataType(DataTypeClass.Float));
        for (Object[] v : values) {
            col.process(new BasicHistoricalValue(v[1], (QualityCode) v[2], T + (long) v[0], DataTypeClass.Float, 0));
        }
        List<List<Double>> blocks = new ArrayList<>();
        for (long id = T + 10_000; id <= T + 20_000; id += 10_000) {
            List<Double> levels = new ArrayList<>();
            int level = 0;
            do {
                Object v = col.getValue(id, level++);
                assertEquals(v == null, col.getQuality().is(QualityCode.Bad_Stale), mode + " quality " + col.getQuality());
                levels.add(v == null ? null : ((Number) v).doubleValue());
            } while (col.hasMore());
            blocks.add(levels);
        }
        return blocks;
    }

    private static void check(AggregationMode mode, List<Double> block1, Double block2) {
        List<List<Double>> got = query(mode, 0);
        assertEquals(block1.size(), got.get(0).size(), mode.name());
        for (int i = 0; i < block1.size(); i++) {
            assertEquals(block1.get(i), got.get(0).get(i), 1e-9, mode.name());
        }
        assertEquals(1, got.get(1).size(), mode.name());
        if (block2 == null) {
            assertNull(got.get(1).get(0), mode.name());
        } else {
            assertEquals(block2, got.get(1).get(0), 1e-9, mode.name());
        }
    }

    @Test
    void everyRegisteredAggregateComputesItsBlocks() throws Exception {
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
            // good raw values 2, 9, 0, 5 (the bad -10 is left out); block 2 only holds 5 at its edges
            check(AggregationMode.Minimum, List.of(0d), 5d);
            check(AggregationMode.Maximum, List.of(9d), 5d);
            check(AggregationMode.MinMax, List.of(9d, 0d), 5d); // in time order
            check(AggregationMode.Range, List.of(9d), 0d);
            check(AggregationMode.SimpleAverage, List.of(4d), 5d); // block 2: the last (interpolated) value
            // trapezoids 11000 + 18000 (across the bad value) + 5000 + 10000 (held to the block end) over 10 s
            check(AggregationMode.Average, List.of(4.4), 5d);
            check(AggregationMode.LastValue, List.of(5d), 5d);
            check(AggregationMode.CountOn, List.of(2d), 0d);
            check(AggregationMode.CountOff, List.of(1d), 0d);
            // on from 0 to 4 s (bad from then), and from 8 s on; off from 6 to 8 s
            check(AggregationMode.DurationOn, List.of(6d), 10d);
            check(AggregationMode.DurationOff, List.of(2d), 0d);
            check(AggregationMode.Sum, List.of(16d), null);
            check(AggregationMode.Count, List.of(4d), 0d);
            check(AggregationMode.Variance, List.of(11.5), null); // (4 + 25 + 16 + 1) / 4
            check(AggregationMode.StdDev, List.of(Math.sqrt(11.5)), null);
            check(AggregationMode.PctGood, List.of(0.8), 1d); // the span ending at the bad value is bad
            check(AggregationMode.PctBad, List.of(0.2), 0d);
            // flag 8 (no interpolation): a block without raw values has no last value
            assertNull(query(AggregationMode.LastValue, 8).get(1).get(0));
            // a block whose only good value is followed by a bad one averages to that value
            assertEquals(5d, query(AggregationMode.Average, 0, new Object[][] {{1000L, 5d, QualityCode.Good},
                {2000L, 0d, QualityCode.Bad}}).get(0).get(0));
        }
    }

    @Test
    void columnWithoutATypeGivesIntegers() {
        HistoryColumn col = new HistoryColumn("untyped", null);
        col.setQueryController(new QueryController("q", new QueryParameters(new Date(T), new Date(T + 20_000), 2, new Flags(0))));
        col.updateValue(new BasicHistoricalValue(7.0, QualityCode.Good, T + 1000, DataTypeClass.Float, 0));
        col.updateValue(new BasicHistoricalValue(9.0, QualityCode.Good, T + 12_000, DataTypeClass.Float, 0));
        assertEquals(7L, col.getValue(T + 10_000, 0));
    }
}
