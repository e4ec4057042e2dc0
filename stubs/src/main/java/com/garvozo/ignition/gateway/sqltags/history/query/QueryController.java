// Stand-in for the gateway host: the controller of one history query (range, blocks, id).
package com.garvozo.ignition.gateway.sqltags.history.query;

/**
 * An aggregated query (return size above 0) splits [start, end) into getBlockCount() blocks of
 * getBlockSize() ms. A block is identified by its end time: the block [s, s + size) has id
 * s + size. Values before the start fall into ids at or before the start, values from the end on
 * into ids after the last block. A raw query has block size -1, and a value's block id is its
 * timestamp.
 */
public class QueryController {
    private final String queryId;
    private final QueryParameters parameters;

    public QueryController(String queryId, QueryParameters parameters) {
        this.queryId = queryId;
        this.parameters = parameters;
    }

    public QueryParameters getQueryParameters() {
        return parameters;
    }

    public String getQueryId() {
        return queryId;
    }

    public long getQueryStart() {
        return parameters.getStartDate().getTime();
    }

    public long getQueryEnd() {
        return parameters.getEndDate().getTime();
    }

    public long getBlockSize() {
        int returnSize = parameters.getReturnSize();
        if (returnSize <= 0) {
            return -1;
        }
        return Math.max(1, (getQueryEnd() - getQueryStart()) / returnSize);
    }

    /** Number of whole blocks in the range, at most the return size; 0 for a raw query. */
    public int getBlockCount() {
        long size = getBlockSize();
        if (size <= 0) {
            return 0;
        }
        return (int) Math.min(parameters.getReturnSize(), Math.max(0, (getQueryEnd() - getQueryStart()) / size));
    }

    public long getBlockId(long timestamp) {
        long size = getBlockSize();
        if (size <= 0) {
            return timestamp;
        }
        return getQueryStart() + (Math.floorDiv(timestamp - getQueryStart(), size) + 1) * size;
    }
}
