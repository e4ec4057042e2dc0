/*
 * Adds an index to a BasicDataPoint, returned by index() and shown first in toString; path, value,
 * quality and timestamp stay in the parent.
 */
package com.garvozo.gateway.tsdb.impl;

import com.garvozo.gateway.tsdb.api.ResultDataPoint;

public class BasicResultDataPoint extends BasicDataPoint implements ResultDataPoint {

    int index;

    public BasicResultDataPoint(int index, String path, Object val, int quality, long ts) {
        super( path, val, quality, ts );

        this.index = index;
    }

    @Override
    public int index() {
        return index;
    }

    @Override
    public String toString() {
        // Reads the parent's package-private fields directly.
        return String.format( "BasicResultDataPoint [index=%s, path=%s, value=%s, quality=%s, ts=%s]",
                              index, path, value, quality, ts );
    }
}
