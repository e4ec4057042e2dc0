// Stand-in for the gateway host: how a query's range is split into blocks.
package com.garvozo.ignition.gateway.sqltags.history.query;

public enum BlockMode {
    Raw, Defined;

    /** A return size above 0 defines that many blocks; anything else is a raw query. */
    public static BlockMode getForReturnSize(int returnSize) {
        return returnSize > 0 ? Defined : Raw;
    }
}
