/*
 * Cuts time into partitions of a fixed length spanMs, aligned on whole multiples of it since the
 * epoch and named by their UTC start minute.
 */
package com.garvozo.gateway.tags.history.partitions;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Creates partitions of a fixed span of milliseconds, aligned on multiples of the span.
 */
public class FixedSpanPartitionManager extends BasicDatasourcePartitionManager {
    private static final DateTimeFormatter NAME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);
    private final long spanMs;

    public FixedSpanPartitionManager(GatewayContext context, String datasource, Integer systemId, long spanMs) {
        super(context, datasource, systemId);
        this.spanMs = spanMs;
    }

    @Override
    protected long[] spanFor(long time) {
        // floorDiv rounds down even for negative times, so with spanMs 3600000 the time 5400000
        // gives [3600000, 7200000) and the time -1 gives [-3600000, 0).
        long start = Math.floorDiv(time, spanMs) * spanMs;
        return new long[]{start, start + spanMs};
    }

    @Override
    protected String nameFor(long start) {
        return NAME_FORMAT.format(Instant.ofEpochMilli(start));
    }
}
