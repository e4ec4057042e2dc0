// Stand-in for the gateway host: the per-block state an aggregation function keeps ([start, end) of one block).
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import java.util.Date;
import java.util.HashMap;

public class BlockContext extends HashMap<String, Object> {
    private final long blockStart;
    private final long blockEnd;

    public BlockContext(long blockStart, long blockEnd) {
        this.blockStart = blockStart;
        this.blockEnd = blockEnd;
    }

    public long getBlockStart() {
        return blockStart;
    }

    /** Exclusive end of the block. */
    public long getBlockEnd() {
        return blockEnd;
    }

    /** The timestamp the block's results carry: its start. */
    public Date getBlockTimestamp() {
        return new Date(blockStart);
    }
}
