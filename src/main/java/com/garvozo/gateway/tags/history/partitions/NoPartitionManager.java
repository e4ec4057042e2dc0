package com.garvozo.gateway.tags.history.partitions;

import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Partitioning off: one open-ended partition per block size, from the end of the partitions made before.
 */
public class NoPartitionManager extends BasicDatasourcePartitionManager {

    public NoPartitionManager(GatewayContext context, String datasource, Integer systemId) {
        super(context, datasource, systemId);
    }

    @Override
    protected long[] spanFor(long time) {
        return new long[]{0, Long.MAX_VALUE};
    }

    @Override
    protected String nameFor(long start) {
        return "all";
    }
}
