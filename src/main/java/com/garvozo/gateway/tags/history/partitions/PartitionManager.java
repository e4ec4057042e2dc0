package com.garvozo.gateway.tags.history.partitions;

import java.util.List;

/**
 * The partition tables of one system in a datasource, as listed in sqlth_partitions. A window size of 0 stands for
 * raw tables, a larger one for tables of values pre-processed into blocks of that many milliseconds.
 */
public interface PartitionManager {
    /**
     * Loads the system's partitions; the manager can't be used when this fails.
     */
    void initialize() throws Exception;

    void shutdown();

    /**
     * The partition with this window size that holds the time. Managers that write create it when it is missing; a
     * reading manager returns null then.
     */
    Partition getPartition(long time, long windowSize) throws Exception;

    /**
     * The partitions that overlap [start, end], oldest first. For a window above 0, pre-processed partitions with the
     * largest block size not above it are used, with raw partitions for the time they don't cover.
     */
    List<Partition> getPartitions(long start, long end, long windowSize) throws Exception;

    /**
     * The newest partitions with this window size, newest first.
     */
    List<Partition> getMostRecentPartitions(int count, long windowSize) throws Exception;

    /**
     * Drops every partition table, of any window size, that ends at or before the cutoff, with its sqlth_partitions
     * row, and returns the partitions dropped.
     */
    List<Partition> dropPartitionsEndingBefore(long cutoff) throws Exception;
}
