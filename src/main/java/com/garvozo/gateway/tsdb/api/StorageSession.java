package com.garvozo.gateway.tsdb.api;

/**
 * Being AutoCloseable, a session can be opened in try-with-resources, and close() may throw any
 * Exception.
 */
public interface StorageSession extends AutoCloseable{
    /** Store a single value for a path. */
    void store(String path, Object val, int quality, long timestamp) throws Exception;
    
    /** Store a value with a gateway name; by default the gateway name is ignored. */
    default void store(String path, Object val, int quality, long timestamp, String gwName) throws Exception{
        store(path, val, quality, timestamp);
    }
}
