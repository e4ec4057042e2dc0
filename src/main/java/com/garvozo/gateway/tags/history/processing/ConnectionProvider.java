package com.garvozo.gateway.tags.history.processing;

import java.sql.SQLException;

/**
 * Hands out connections to the tag history tables, and prepares queries whose column names stand between '$'.
 */
public interface ConnectionProvider<T> {
    T getConnection() throws SQLException;

    String prepareQuery(String query);
}
