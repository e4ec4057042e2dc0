/*
 * Holds one sample, a path, a value, a quality code and a timestamp, set by the constructor and
 * returned as-is by the DataPoint getters; toString lists all four.
 */
package com.garvozo.gateway.tsdb.impl;

import com.garvozo.gateway.tsdb.api.DataPoint;

public class BasicDataPoint implements DataPoint {

    /**
     * Package-private so BasicResultDataPoint can read these fields in its own toString.
     */
    String path;
    Object value;
    int quality;
    long ts;

    public BasicDataPoint( String path, Object val, int quality, long ts ) {
        this.path = path;
        this.value = val;
        this.quality = quality;
        this.ts = ts;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public int getQuality() {
        return quality;
    }

    @Override
    public long getTimestamp() {
        return ts;
    }

    @Override
    public String toString() {
        return String.format( "BasicDataPoint [path=%s, value=%s, quality=%s, ts=%s]", path, value, quality, ts );
    }
}
