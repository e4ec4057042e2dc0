/*
 * Drops old tag history partitions each time it runs. Once the sink has handed over its map of
 * partition managers, a run computes a cutoff of the current time minus the prune age, asks every
 * manager to drop the partitions ending before it, and logs each partition dropped. Until
 * setPartitionManagers is called, a run does nothing.
 */
package com.garvozo.gateway.tags.history.partitions;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pruning: drops the partitions whose end is older than the prune age. The gateway's execution manager runs it on
 * its period.
 */
public class ParitionDropMaintenanceTask implements Runnable {
    private final LoggerEx log = LoggerEx.newBuilder().build("tags.history.partitions.prune");
    private final long pruneAgeMs;
    private Map<Integer, PartitionManager> managers;

    public ParitionDropMaintenanceTask(GatewayContext context, int pruneAge, TimeUnits pruneAgeUnits) {
        this.pruneAgeMs = TimeUnits.toMillis(pruneAge, pruneAgeUnits);
    }

    /**
     * The sink's live map of managers by system id.
     */
    public void setPartitionManagers(Map<Integer, PartitionManager> managers) {
        this.managers = managers;
    }

    @Override
    public void run() {
        if (managers == null) {
            return;
        }
        // With a prune age of 30 days, pruneAgeMs is 2592000000, so the cutoff lies that many
        // milliseconds before now.
        long cutoff = System.currentTimeMillis() - pruneAgeMs;
        List<PartitionManager> current;
        // The values are copied under the map's lock, so the drops, which go to the database, run
        // without holding that lock.
        synchronized (managers) {
            current = new ArrayList<>(managers.values());
        }
        for (PartitionManager pm : current) {
            // Each manager has its own try, so a failure in one is logged and the rest are still
            // pruned.
            try {
                for (Partition p : pm.dropPartitionsEndingBefore(cutoff)) {
                    log.infof("Dropped tag history partition %s, older than the prune age.", p);
                }
            } catch (Exception e) {
                log.error("Error dropping old tag history partitions.", e);
            }
        }
    }
}
