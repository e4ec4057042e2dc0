// Stand-in for the gateway host: plain SQL on the gateway's config DB.
package com.garvozo.ignition.gateway.localdb;

public interface LocalDBInterface {
    /** The first column of the first row, or null when there is no row. */
    Object runScalarQuery(String sql) throws Exception;

    int runPrepUpdate(String sql, Object... args) throws Exception;
}
