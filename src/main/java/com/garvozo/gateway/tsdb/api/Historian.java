package com.garvozo.gateway.tsdb.api;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.List;
import java.util.Optional;

/** Non-ignition-specific historian api */
public interface Historian {
    /**
     * Exposed to implementations. Nothing in this interface reads it.
     */
    public static final int QUALITY_NOT_FOUND = 404;

    /** Get the value of a property */
    <T> T getProperty(Property<T> p);

    /** Status of data storage. */
    Status getStorageStatus();

    /** Status of query handling. */
    Status getQueryStatus();

    /** Initialize the historian with the given settings. */
    void initialize(PropertySet props) throws Exception;

    /**
     * Declared without throws, so implementations must handle cleanup failures themselves.
     */
    void shutdown();
    
    /** Register a path with the historian. */
    void register(String id, PropertySet props) throws Exception;

    /**
     * Register a path together with a gateway name. By default the gateway name is ignored
     * and {@link #register(String, PropertySet)} is called.
     */
    default void register(String id, PropertySet props, String gwName) throws Exception {
        register(id, props);
    }

    /** Unregister a path. */
    void unregister(String id) throws Exception;

    /** Create a new storage session. */
    StorageSession createStorageSession() throws Exception;
    
    /** Delete the given paths. */
    void delete(List<String> ids);

    /** Browse the stored paths, optionally limited to a path. */
    List<String> browse(Optional<String> limitToPath);

    /** Query data for the given paths within a time range. */
    QueryResult query(List<String> ids, long startTime, long endTime, boolean includeBounding);
}
