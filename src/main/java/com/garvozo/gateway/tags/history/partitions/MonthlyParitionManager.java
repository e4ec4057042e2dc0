/*
 * Cuts time into one partition per UTC calendar month, running from midnight on the month's first
 * day up to midnight on the next month's first day, and names each partition by its year and
 * month.
 */
package com.garvozo.gateway.tags.history.partitions;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;

/**
 * Creates one partition per calendar month (UTC).
 */
public class MonthlyParitionManager extends BasicDatasourcePartitionManager {

    public MonthlyParitionManager(GatewayContext context, String datasource, Integer systemId) {
        super(context, datasource, systemId);
    }

    @Override
    protected long[] spanFor(long time) {
        YearMonth month = YearMonth.from(Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC));
        // The end is the start of the following month, so months of 28 to 31 days need no special
        // case, and a December time gets an end in January of the next year.
        return new long[]{month.atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                month.plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()};
    }

    @Override
    protected String nameFor(long start) {
        YearMonth month = YearMonth.from(Instant.ofEpochMilli(start).atZone(ZoneOffset.UTC));
        // Zero-padding keeps the names of four-digit years in time order when they are sorted as
        // text.
        return String.format("%04d_%02d", month.getYear(), month.getMonthValue());
    }
}
