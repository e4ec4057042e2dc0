package com.garvozo.gateway.tags.history.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.function.LongFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SimulatorHistorianProviderTest {

    private static final long T0 = 1_000_000_000L; // on every period grid used below

    @TempDir
    File dir;

    private static QualifiedPath path(String tag) {
        // The "sim" element matches the profile name saved below; the tag element is the name the
        // provider reads.
        return new QualifiedPath().extend("histprov", "sim").extend("tag", tag);
    }

    /** The values of one path: one per resolution step of [start, end), at the step, as the formula gives them. */
    private static void assertGenerated(List<QualifiedValue> values, long resolution, int count, LongFunction<Double> f) {
        assertEquals(count, values.size());
        for (int i = 0; i < count; i++) {
            // With resolution 500, step i = 3 lies at T0 + 1500.
            long t = T0 + i * resolution;
            QualifiedValue v = values.get(i);
            assertTrue(v.getQuality().isGood(), "quality at " + t);
            assertEquals(t, v.getTimestamp().getTime());
            assertEquals(f.apply(t), ((Number) v.getValue()).doubleValue(), 1e-9, "value at " + t);
        }
    }

    @Test
    void simProfileGeneratesSineAndRampAndFlagsUnknownFunction() throws Exception {
        // Closing the gateway at the end of the try also stops the provider.
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
            PersistenceInterface pi = gw.getContext().getPersistenceInterface();
            TagHistoryProviderRecord profile = pi.createNew(TagHistoryProviderRecord.META);
            profile.setString(TagHistoryProviderRecord.Name, "sim");
            profile.setString(TagHistoryProviderRecord.Type, new SimulationHistorianProviderType().getName());
            pi.save(profile);
            pi.notifyRecordAdded(profile);

            // A null aggregation mode with 0 blocks asks for raw values; the result lists are
            // matched to the paths by index, so the order of paths matters.
            List<List<QualifiedValue>> res = gw.getContext().getTagHistoryManager().queryValues("sim",
                List.of(path("sine_10s_20_500ms"), path("ramp_60s_100_1s"), path("nosuch_10s_5_1s"), path("sine_10q_5_1s")),
                new Date(T0), new Date(T0 + 10_000), null, 0, 0);

            // phase = t mod period, a phase of 0 (after time 0) reads as a whole period
            LongFunction<Long> phase10s = t -> t % 10_000 == 0 ? 10_000 : t % 10_000;
            // Twenty 500 ms steps fill 10 s; at T0 + 2500 the phase is 2500, giving 20 · sin(π/2)
            // = 20.
            assertGenerated(res.get(0), 500, 20, t -> 20 * Math.sin(2 * Math.PI * phase10s.apply(t) / 10_000d));
            LongFunction<Long> phase60s = t -> t % 60_000 == 0 ? 60_000 : t % 60_000;
            // At T0 the phase is T0 mod 60000 = 40000, so the ramp reads 100 / 60000 · 40000 ≈
            // 66.67.
            assertGenerated(res.get(1), 1000, 10, t -> 100d / 60_000 * phase60s.apply(t));

            // an unknown function, and a time token that does not parse, give error-quality values
            for (List<QualifiedValue> errored : res.subList(2, 4)) {
                // Without this check, an empty list would pass the loop below unchecked.
                assertTrue(!errored.isEmpty());
                for (QualifiedValue v : errored) {
                    assertTrue(v.getQuality().is(QualityCode.Error_Configuration), String.valueOf(v.getQuality()));
                    assertEquals(null, v.getValue());
                }
            }
        }
    }
}
