// Stand-in for the gateway host: the parameters of one history query.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.util.Flags;

import java.util.Date;

public class QueryParameters {
    private final Date startDate;
    private final Date endDate;
    private final int returnSize;
    private final Flags queryFlags;

    /** A return size above 0 asks for that many aggregated blocks; -1 asks for raw values. */
    public QueryParameters(Date startDate, Date endDate, int returnSize, Flags queryFlags) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.returnSize = returnSize;
        this.queryFlags = queryFlags;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Flags getQueryFlags() {
        return queryFlags;
    }

    public int getReturnSize() {
        return returnSize;
    }
}
