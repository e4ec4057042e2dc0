/*
 * Tests three historians through the Historian API: SQLite-backed, memory-backed with a point cap,
 * and one with fixed daily data. The first two are used in the same way: initialize with
 * properties, register tags, store through a storage session, then query, browse and delete.
 * read() turns each result into comparable strings and drains it before checking for an error. The
 * tests expect tag paths to match regardless of case, and expect browse to list them in lower
 * case.
 */
package com.garvozo.gateway.tsdb.historians;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.garvozo.gateway.tsdb.api.Historian;
import com.garvozo.gateway.tsdb.api.HistorianProperties;
import com.garvozo.gateway.tsdb.api.QueryResult;
import com.garvozo.gateway.tsdb.api.ResultDataPoint;
import com.garvozo.gateway.tsdb.api.StorageSession;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J20: the tsdb historians through the Historian API. */
class HistoriansTest {
    @TempDir
    Path dir;

    /**
     * Only the data type changes between tags; interpolation is always Discrete.
     */
    private static PropertySet tagProps(DataType type) {
        BasicPropertySet p = new BasicPropertySet();
        p.set(HistorianProperties.DataTypeProperty, type);
        p.set(HistorianProperties.InterpolationModeProperty, InterpolationMode.Discrete);
        return p;
    }

    /** "index:value@timestamp" (or "index:q<quality>" for a point without a good quality), in delivery order. */
    private static List<String> read(QueryResult r) {
        List<String> ret = new ArrayList<>();
        while (r.hasNext()) {
            ResultDataPoint p = r.next();
            // Null points are skipped, so they do not show up in the lists being compared.
            if (p != null) {
                // Quality 192 is treated as good. Any other point shows only its code; the tests
                // expect q404 for a path that has no tag.
                ret.add(p.getQuality() == 192 ? p.index() + ":" + p.getValue() + "@" + p.getTimestamp()
                        : p.index() + ":q" + p.getQuality());
            }
        }
        // The error is checked only after the whole result has been read, so an error raised
        // during iteration still fails the test, with the error as the message.
        assertFalse(r.isErrored(), String.valueOf(r.getError()));
        return ret;
    }

    /**
     * The arguments come in triples of path, value and time, all stored with quality 192. A count
     * that is not a multiple of three throws ArrayIndexOutOfBoundsException. A time written as an
     * int literal (1000 instead of 1000L) throws ClassCastException.
     */
    private static void store(Historian h, Object... pathValueTime) throws Exception {
        try (StorageSession s = h.createStorageSession()) {
            for (int i = 0; i < pathValueTime.length; i += 3) {
                s.store((String) pathValueTime[i], pathValueTime[i + 1], 192, (Long) pathValueTime[i + 2]);
            }
        }
    }

    /**
     * Every call opens the same file h.idb in the test directory, so a second call reads back what
     * the first one stored.
     */
    private SQLiteHistorian sqlite() throws Exception {
        SQLiteHistorian h = new SQLiteHistorian();
        BasicPropertySet props = new BasicPropertySet();
        props.set(HistorianProperties.Name, "h");
        props.set(SQLiteHistorian.FILE_PATH, dir.resolve("h.idb").toString());
        h.initialize(props);
        return h;
    }

    @Test
    void sqliteRegistersStoresQueriesBrowsesAndDeletes() throws Exception {
        SQLiteHistorian h = sqlite();
        h.register("[p]A", tagProps(DataType.Int4));
        h.register("[p]b", tagProps(DataType.String));
        // The tag is stored as "[p]a" although it was registered as "[p]A".
        store(h, "[p]a", 1, 1000L, "[p]a", 2, 2000L, "[p]a", 3, 3000L, "[p]b", "x", 1500L);
        // [start, end): 3000 is left out; the seed is the last value before start.
        assertEquals(List.of("0:1@1000", "0:2@2000", "1:q404", "2:x@1500"),
                read(h.query(List.of("[p]a", "[p]nope", "[p]B"), 1000, 3000, false)).stream().sorted().toList());
        // This result is in delivery order and is not sorted. For start 1500 the seed is 1@1000;
        // 3@3000 falls at the end and is left out.
        assertEquals(List.of("0:1@1000", "0:2@2000"), read(h.query(List.of("[p]a"), 1500, 3000, true)));
        assertEquals(List.of("[p]a", "[p]b"), h.browse(Optional.empty()).stream().sorted().toList());

        // The path "[P]A" deletes the tag "[p]a"; afterwards a query treats it like an unknown
        // path (q404).
        h.delete(List.of("[P]A"));
        assertEquals(List.of("[p]b"), h.browse(Optional.empty()));
        assertEquals(List.of("0:q404"), read(h.query(List.of("[p]a"), 0, 5000, false)));
        // Shut down before a second historian is opened on the same file.
        h.shutdown();

        // A fresh historian on the same file reads the tags back with their stored properties.
        SQLiteHistorian again = sqlite();
        assertEquals(List.of("[p]b"), again.browse(Optional.empty()));
        QueryResult r = again.query(List.of("[p]b"), 0, 5000, false);
        // The data type comes back from storage, not from a new registration.
        assertEquals(DataType.String, r.getPathInfo().get(0).getDataType());
        assertEquals(List.of("0:x@1500"), read(r));
        // Only b's point remains, since the three points of a were deleted with their tag.
        assertEquals(1L, again.getProperty(HistorianProperties.TotalPoints));

        // In memory: the database lives as long as the historian.
        SQLiteHistorian memory = new SQLiteHistorian();
        BasicPropertySet memoryProps = new BasicPropertySet();
        memoryProps.set(SQLiteHistorian.IN_MEMORY_DB, true);
        memory.initialize(memoryProps);
        memory.register("[p]a", tagProps(DataType.Int4));
        store(memory, "[p]a", 1, 1000L);
        assertEquals(List.of("0:1@1000"), read(memory.query(List.of("[p]a"), 0, 5000, false)));
        memory.shutdown();
    }

    @Test
    void memoryBackedRegistersStoresQueriesBrowsesAndDeletes() throws Exception {
        MemoryBackedHistorian h = new MemoryBackedHistorian();
        BasicPropertySet props = new BasicPropertySet();
        // Caps the total number of points across all tags at three.
        props.set(HistorianProperties.MaxPoints, 3L);
        h.initialize(props);
        h.register("Empty", tagProps(DataType.Int4));
        h.register("a", tagProps(DataType.Int4));
        h.register("b", tagProps(DataType.Int4));
        // The fourth point exceeds MaxPoints: the globally oldest (a@1000) goes.
        store(h, "a", 1, 1000L, "b", 5, 1500L, "a", 2, 2000L, "A", 3, 3000L);
        // Four points were stored, but the total stays at the cap.
        assertEquals(3L, h.getProperty(HistorianProperties.TotalPoints));
        // An empty entry (the registered tag without data) is skipped, so later paths are still returned.
        assertEquals(List.of("1:2@2000", "1:3@3000", "2:5@1500", "3:q404"),
                read(h.query(List.of("empty", "a", "B", "nope"), 0, 5000, false)));
        assertEquals(List.of("a", "b", "empty"), h.browse(Optional.empty()).stream().sorted().toList());

        // Deleting a removes its two remaining points (2@2000 and 3@3000), so the total goes from
        // 3 to 1.
        h.delete(List.of("A"));
        assertEquals(1L, h.getProperty(HistorianProperties.TotalPoints));
        assertEquals(List.of("b", "empty"), h.browse(Optional.empty()).stream().sorted().toList());
        assertEquals(List.of("0:q404"), read(h.query(List.of("a"), 0, 5000, false)));

        // Registered again, b keeps its point.
        h.register("b", tagProps(DataType.Float8));
        assertEquals(List.of("0:5@1500"), read(h.query(List.of("b"), 0, 5000, false)));
        // d@1000 is older than the points of b and c before it: it is the oldest, so the cap drops it.
        store(h, "c", 6, 2500L, "d", 7, 3000L, "d", 8, 1000L);
        // Before this store there was one point (b@1500); three more make four, and the oldest,
        // d@1000, is dropped.
        assertEquals(3L, h.getProperty(HistorianProperties.TotalPoints));
        assertEquals(List.of("0:5@1500", "1:6@2500", "2:7@3000"), read(h.query(List.of("b", "c", "d"), 0, 5000, false)));
    }

    @Test
    void fixedDailyAnswersItsFixedPaths() {
        FixedDailyDataHistorian h = new FixedDailyDataHistorian();
        assertEquals(List.of("hour", "min", "ms", "sec"), h.browse(Optional.empty()).stream().sorted().toList());
        // Only the first six points are compared. For "sec" the points 1, 2 and 3 fall at 1000,
        // 2000 and 3000, and the end 4000 is left out.
        assertEquals(List.of("0:1@1000", "0:2@2000", "0:3@3000", "1:q404", "2:4@1000", "2:5@1250"),
                read(h.query(List.of("sec", "nope", "ms"), 1000, 4000, false)).subList(0, 6));
    }
}
