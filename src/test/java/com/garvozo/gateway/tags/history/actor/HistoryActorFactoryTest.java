package com.garvozo.gateway.tags.history.actor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.model.BasicTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;
import com.garvozo.ignition.gateway.tags.model.BasicTagManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hook's actor factory on the stand-in tag manager. What the actors hand to HistoryManager.storeHistory is
 * recorded before the call goes on (no sink is registered, so nothing is stored).
 */
class HistoryActorFactoryTest {

    /** Records each storeHistory call, then delegates. */
    static class RecordingHistoryManager extends HistoryManager {
        /**
         * Each entry is {pipeline name, data}. The list is also the lock and monitor shared by
         * storeHistory and next, so every read and removal must hold it.
         */
        final List<Object[]> calls = new ArrayList<>();

        @Override
        public void storeHistory(String pipelineName, HistoricalData data) throws Exception {
            // The call is recorded and waiters are woken before the real manager runs, so a test
            // sees the data even if the delegated call throws.
            synchronized (calls) {
                calls.add(new Object[] {pipelineName, data});
                calls.notifyAll();
            }
            super.storeHistory(pipelineName, data);
        }
    }

    /**
     * JUnit creates a fresh directory for each test and removes it afterwards.
     */
    @TempDir
    File dir;
    StandInGateway gw;
    BasicTagManager tags;
    RecordingHistoryManager history = new RecordingHistoryManager();

    @BeforeEach
    void start() throws Exception {
        gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook());
        // The recorder is installed before any test adds a tag.
        gw.getContext().setHistoryManager(history);
        tags = (BasicTagManager) gw.getContext().getTagManager();
    }

    @AfterEach
    void stop() throws Exception {
        // Closing the gateway after each test means the next test starts with new tags and an
        // empty call list.
        gw.close();
    }

    private static TagPath path(String name) {
        // A one-element path in the "default" provider, which is the provider name the first test
        // expects on its set.
        return new BasicTagPath("default", List.of(name));
    }

    private static BasicPropertySet historyConfig(String provider, SampleMode mode) {
        BasicPropertySet c = new BasicPropertySet();
        c.set(TagHistoryProps.HistoryEnabled, true);
        c.set(TagHistoryProps.HistoryProvider, provider);
        c.set(TagHistoryProps.HistorySampleMode, mode);
        // A max age of 0 is the starting point. The max-age test overrides it with 1500 ms.
        c.set(TagHistoryProps.HistoryMaxAge, 0);
        return c;
    }

    private void write(String tag, Object value, long t) {
        // Every write is Good quality and carries the given time. That time, not the wall clock,
        // is what the tests' deadband and ordering expectations are based on.
        tags.writeValue(path(tag), new BasicQualifiedValue(value, QualityCode.Good, new Date(t)));
    }

    /** Takes the first data of that type not yet taken that was handed to storeHistory under that name. */
    private <T extends HistoricalData> T next(String provider, Class<T> type) throws InterruptedException {
        // The deadline is fixed once, so repeated wake-ups for unrelated calls don't extend the
        // five seconds.
        long until = System.currentTimeMillis() + 5000;
        synchronized (history.calls) {
            while (System.currentTimeMillis() < until) {
                for (Object[] call : history.calls) {
                    if (provider.equalsIgnoreCase((String) call[0]) && type.isInstance(call[1])) {
                        // Removing inside the for-each works only because the method returns at
                        // once. Going on with the loop would throw
                        // ConcurrentModificationException.
                        history.calls.remove(call);
                        return type.cast(call[1]);
                    }
                }
                // wait releases the lock so storeHistory can add calls. Math.max keeps the timeout
                // at least 1 ms, because wait(0) would block with no limit.
                history.calls.wait(Math.max(1, until - System.currentTimeMillis()));
            }
        }
        // Reached only when the deadline passes without a matching call.
        throw new AssertionError("nothing stored to " + provider);
    }

    private static List<Object> values(BasicScanclassHistorySet set) {
        List<Object> ret = new ArrayList<>();
        // Values are collected in the set's own order, which is the order the assertions compare.
        set.forEach(v -> ret.add(v.getValue()));
        return ret;
    }

    @Test
    void onChangeValuesPassDeadbandAndOrderAsOneSet() throws Exception {
        BasicPropertySet c = historyConfig("hist", SampleMode.OnChange);
        c.set(TagHistoryProps.HistoricalDeadband, 5d);
        tags.addTag(path("T1"), DataType.Int4, c);
        BasicPropertySet analog = historyConfig("histAnalog", SampleMode.OnChange);
        analog.set(TagHistoryProps.HistoricalDeadband, 1d);
        tags.addTag(path("F1"), DataType.Float8, analog);
        long t0 = System.currentTimeMillis() - 60_000;
        // With a deadband of 5, 10 is the first value and is stored.
        write("T1", 10, t0);
        // float: points on a line within the fan are dropped; the break emits the last point before it. They are
        // written before the first cycle of their container, which runs right after the one of T1's.
        for (int i = 0; i <= 3; i++) {
            write("F1", (double) i, t0 + i * 1000);
        }
        write("F1", 0d, t0 + 4000);
        // This set holds only 10, so the writes below belong to a later set.
        BasicScanclassHistorySet first = next("hist", BasicScanclassHistorySet.class);
        assertEquals(List.of(10), values(first));
        // right after a 1 s cycle: all of these reach the next one
        write("T1", 12, t0 + 100); // inside the deadband of 10
        write("T1", 20, t0 + 200);
        write("T1", 22, t0 + 300); // inside the deadband of 20
        write("T1", 40, t0 + 150); // older than the last stored value
        write("T1", 30, t0 + 400);
        BasicScanclassHistorySet set = next("hist", BasicScanclassHistorySet.class);
        // Trace: 12 is within 5 of 10 and is dropped. 20 differs by 10 and is kept. 22 is within 5
        // of 20. 40 is dropped as older than 20's t0+200. 30 differs by 10 from 20 and is kept.
        assertEquals(List.of(20, 30), values(set));
        assertEquals(t0 + 400, set.get(1).getTimestamp().getTime());
        assertEquals("gw1", set.getGatewayName());
        assertEquals("default", set.getProviderName());
        assertEquals("_exempt_", set.getSetName());
        HistoricalTagValue v = set.get(0);
        assertEquals("T1", v.getSource().toStringPartial());
        assertEquals(InterpolationMode.Discrete, v.getInterpolationMode());
        assertTrue(v.getQuality().isGood());
        BasicScanclassHistorySet fan = next("histAnalog", BasicScanclassHistorySet.class);
        // 0, 1, 2 and 3 at one-second steps lie on one line, so 1 and 2 drop. The jump back to 0
        // at t0+4000 emits 3 at t0+3000. The 0 itself is not in this set.
        assertEquals(List.of(0d, 3d), values(fan));
        assertEquals(t0 + 3000, fan.get(1).getTimestamp().getTime());
        assertEquals(InterpolationMode.Analog_Compressed, fan.get(0).getInterpolationMode());
    }

    /** The next set handed to storeHistory under that name that holds values (tag groups send empty ones too). */
    private BasicScanclassHistorySet nextValues(String provider) throws InterruptedException {
        // Up to 10 sets are taken, each waiting at most five seconds, so an idle provider fails
        // the test rather than hanging.
        for (int i = 0; i < 10; i++) {
            BasicScanclassHistorySet set = next(provider, BasicScanclassHistorySet.class);
            if (!set.isEmpty()) {
                return set;
            }
        }
        throw new AssertionError("no values stored to " + provider);
    }

    @Test
    void valuesOfBadQualityKeepTheLastStoredTime() throws Exception {
        // No deadband is set for this tag.
        tags.addTag(path("Q1"), DataType.Int4, historyConfig("histQ", SampleMode.OnChange));
        long t0 = System.currentTimeMillis() - 60_000;
        write("Q1", 10, t0);
        tags.writeValue(path("Q1"), new BasicQualifiedValue(11, QualityCode.Bad, new Date(t0 + 100)));
        write("Q1", 20, t0); // the time of the stored 10
        write("Q1", 30, t0 + 200);
        List<Object> stored = new ArrayList<>();
        // Values can arrive split over several sets, so sets are gathered until 30 shows up.
        // nextValues throws on timeout, so the loop ends.
        while (!stored.contains(30)) {
            stored.addAll(values(nextValues("histQ")));
        }
        // The Bad-quality 11 is stored. 20 is missing because its time t0 is no later than the
        // time of the stored 10.
        assertEquals(List.of(10, 11, 30), stored);
    }

    @Test
    void arrayTagElementsFollowTheGroupARenameAndAnotherProvider() throws Exception {
        BasicPropertySet c = historyConfig("hist", SampleMode.TagGroup);
        c.set(TagHistoryProps.HistoricalTagGroup, BasicTagManager.DEFAULT_GROUP);
        tags.addTag(path("Arr"), DataType.Int4Array, c);
        write("Arr", new Integer[] {1, 2}, System.currentTimeMillis());
        BasicScanclassHistorySet set = nextValues("hist");
        // An array write becomes one value per element, in index order, each with its own element
        // path.
        assertEquals(List.of(1, 2), values(set));
        assertEquals("Arr[1]", set.get(1).getSource().toStringPartial());
        assertEquals(TimestampSource.System, set.get(0).getTimestampSource());

        tags.renameTag(path("Arr"), path("Arr2"));
        write("Arr2", new Integer[] {5, 6}, System.currentTimeMillis());
        // After the rename, element paths use the new tag name.
        assertEquals("Arr2[0]", nextValues("hist").get(0).getSource().toStringPartial());

        BasicPropertySet moved = historyConfig("hist2", SampleMode.TagGroup);
        moved.set(TagHistoryProps.HistoricalTagGroup, BasicTagManager.DEFAULT_GROUP);
        // Switching the provider in the config sends later values to hist2.
        tags.updateConfig(path("Arr2"), moved);
        write("Arr2", new Integer[] {3}, System.currentTimeMillis());
        assertEquals(List.of(3), values(nextValues("hist2")));
    }

    @Test
    void tagGroupTagSendsAGroupSetEachExecution() throws Exception {
        BasicPropertySet c = historyConfig("hist", SampleMode.TagGroup);
        c.set(TagHistoryProps.HistoricalTagGroup, BasicTagManager.DEFAULT_GROUP);
        tags.addTag(path("G1"), DataType.Int4, c);
        BasicScanclassHistorySet empty = next("hist", BasicScanclassHistorySet.class);
        // The group sends a set on each execution, so the first one arrives before any value and
        // is empty.
        assertTrue(empty.isEmpty()); // sent although no value has come yet
        assertEquals(BasicTagManager.DEFAULT_GROUP, empty.getSetName());
        // The set carries the group's rate of 1000. The periodic test expects -1 on its sets
        // instead.
        assertEquals(1000, empty.getExecRate());
        write("G1", 7, System.currentTimeMillis());
        BasicScanclassHistorySet set = next("hist", BasicScanclassHistorySet.class);
        assertEquals(List.of(7), values(set));
        // The value was written with a timestamp, yet the set reports the System timestamp source,
        // as the array test also expects.
        assertEquals(TimestampSource.System, set.get(0).getTimestampSource());
    }

    @Test
    void periodicTagSendsItsLastValuePerPeriod() throws Exception {
        BasicPropertySet c = historyConfig("hist", SampleMode.Periodic);
        c.set(TagHistoryProps.HistorySampleRate, 1);
        c.set(TagHistoryProps.HistorySampleRateUnits, TimeUnits.SEC);
        tags.addTag(path("P1"), DataType.Int4, c);
        long t0 = System.currentTimeMillis();
        write("P1", 1, t0);
        // The first periodic set carries the first value.
        assertEquals(List.of(1), values(next("hist", BasicScanclassHistorySet.class)));
        write("P1", 2, t0 + 1);
        write("P1", 3, t0 + 2);
        write("P1", 4, t0 + 3);
        BasicScanclassHistorySet set = next("hist", BasicScanclassHistorySet.class);
        // 2, 3 and 4 all fall within one one-second period, and only the last of them, 4, is sent.
        assertEquals(List.of(4), values(set));
        assertEquals(-1, set.getExecRate());
    }

    @Test
    void maxAgeForcesStorageAndTimeDeadbandHoldsValuesBack() throws Exception {
        BasicPropertySet max = historyConfig("histMax", SampleMode.OnChange);
        max.set(TagHistoryProps.HistoricalDeadband, 5d);
        max.set(TagHistoryProps.HistoryMaxAge, 1500);
        max.set(TagHistoryProps.HistoryMaxAgeUnits, TimeUnits.MS);
        tags.addTag(path("A1"), DataType.Int4, max);
        BasicPropertySet min = historyConfig("histMin", SampleMode.OnChange);
        min.set(TagHistoryProps.HistoricalDeadband, 5d);
        min.set(TagHistoryProps.HistoryTimeDeadband, 1500);
        min.set(TagHistoryProps.HistoryTimeDeadbandUnits, TimeUnits.MS);
        tags.addTag(path("M1"), DataType.Int4, min);

        long t0 = System.currentTimeMillis();
        write("A1", 10, t0);
        write("M1", 10, t0);
        // M1 has a time deadband of 1500 ms, so 20 at t0+10 is held back.
        write("M1", 20, t0 + 10); // within 1.5 s of the stored 10: held back
        write("M1", 30, t0 + 20); // replaces the held value
        assertEquals(List.of(10), values(next("histMax", BasicScanclassHistorySet.class)));
        // no new value: after the max age the last value is stored again, freshly stamped
        BasicScanclassHistorySet again = next("histMax", BasicScanclassHistorySet.class);
        assertEquals(List.of(10), values(again));
        // With no new write, A1's 10 is sent again after 1500 ms, stamped at t0+1500 or later.
        assertTrue(again.get(0).getTimestamp().getTime() >= t0 + 1500);

        assertEquals(List.of(10), values(next("histMin", BasicScanclassHistorySet.class)));
        BasicScanclassHistorySet held = next("histMin", BasicScanclassHistorySet.class);
        assertEquals(List.of(30), values(held));
        // The held value is 30, the latest write, and it keeps its own time t0+20 rather than
        // being restamped.
        assertEquals(t0 + 20, held.get(0).getTimestamp().getTime());
    }

    @Test
    void deletingOrRenamingATagRetiresItsPath() throws Exception {
        // "Hist" is capitalized on purpose: next matches provider names ignoring case.
        tags.addTag(path("D1"), DataType.Int4, historyConfig("Hist", SampleMode.OnChange));
        tags.addTag(path("R1"), DataType.Int4, historyConfig("Hist", SampleMode.OnChange));

        tags.deleteTag(path("D1"));
        TagRetirementList deleted = next("Hist", TagRetirementList.class);
        assertEquals("gw1", deleted.getGatewayName());
        // Deleting a tag sends a retirement list holding the old path, stamped with the gateway
        // name.
        assertEquals(List.of("D1"), deleted.stream().map(p -> p.toStringPartial()).toList());

        tags.renameTag(path("R1"), path("R2"));
        TagRetirementList renamed = next("Hist", TagRetirementList.class);
        // A rename retires the old path R1.
        assertEquals(List.of("R1"), renamed.stream().map(p -> p.toStringPartial()).toList());
        // the actor goes on under the new path
        write("R2", 5, System.currentTimeMillis());
        BasicScanclassHistorySet set = next("Hist", BasicScanclassHistorySet.class);
        assertNotNull(set);
        // After the rename, values carry the new path R2.
        assertEquals("R2", set.get(0).getSource().toStringPartial());
    }
}
