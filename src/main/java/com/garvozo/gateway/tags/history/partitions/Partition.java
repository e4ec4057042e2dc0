package com.garvozo.gateway.tags.history.partitions;

import com.garvozo.ignition.common.util.Flags;

/**
 * One partition table of the tag history: a row of sqlth_partitions. It holds the values of one system from its start
 * (included) to its end (excluded). A block size above 0 marks a table of pre-processed values with that block size in
 * milliseconds; 0 is a table of raw values.
 */
public class Partition {
    private final String name;
    private final long start;
    private final long end;
    private final int blockSize;
    private final Flags flags;

    public Partition(String name, long start, long end, int blockSize, int flags) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.blockSize = blockSize;
        this.flags = new Flags(flags);
    }

    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public Flags getFlags() {
        return flags;
    }

    public boolean holds(long time) {
        return start <= time && time < end;
    }

    public boolean isMatch(long time, long windowSize) {
        return holds(time) && blockSize == windowSize;
    }

    @Override
    public String toString() {
        return String.format("%s[%d,%d) block=%d", name, start, end, blockSize);
    }
}
