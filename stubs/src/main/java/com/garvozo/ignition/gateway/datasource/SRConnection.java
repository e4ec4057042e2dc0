// Stand-in for the gateway host: a JDBC connection with query helpers; wrap() delegates to a real connection.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public interface SRConnection extends Connection {
    default Dataset runQuery(String query) throws SQLException {
        try (Statement st = createStatement(); ResultSet rs = st.executeQuery(query)) {
            return BasicDataset.fromResultSet(rs);
        }
    }

    default Dataset runPrepQuery(String query, Object... params) throws SQLException {
        return runPrepLimitQuery(query, 0, params);
    }

    /** At most maxRows rows (0 = no limit). */
    default Dataset runPrepLimitQuery(String query, int maxRows, Object... params) throws SQLException {
        try (PreparedStatement ps = prepareStatement(query)) {
            ps.setMaxRows(Math.max(maxRows, 0));
            DBUtilities.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return BasicDataset.fromResultSet(rs);
            }
        }
    }

    /** First column of the first row, or null when there is no row. */
    default Object runScalarQuery(String query) throws SQLException {
        return SQLiteUtils.runScalarQuery(this, query);
    }

    /** First column of the first row, or null when there is no row. */
    default Object runScalarPrepQuery(String query, Object... params) throws SQLException {
        return SQLiteUtils.runPrepScalarQuery(this, query, params);
    }

    default int runPrepUpdate(String query, Object... params) throws SQLException {
        return SQLiteUtils.runPrepUpdateQuery(this, query, params);
    }

    /** Runs the insert and returns the key generated for keyColumn of table. */
    default long runPrepInsertGetKey(String query, String table, String keyColumn, Object... params) throws SQLException {
        try (PreparedStatement ps = prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            DBUtilities.setParameters(ps, params);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs != null && rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        throw new SQLException(String.format("No key was generated for %s.%s by: %s", table, keyColumn, query));
    }

    /** An SRConnection whose java.sql.Connection methods all go to the given connection (close() closes it). */
    static SRConnection wrap(Connection delegate) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.isDefault() && method.getDeclaringClass() == SRConnection.class) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            switch (method.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "SRConnection[" + delegate + "]";
                default:
                    try {
                        return method.invoke(delegate, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
            }
        };
        return (SRConnection) Proxy.newProxyInstance(SRConnection.class.getClassLoader(), new Class<?>[]{SRConnection.class}, handler);
    }
}
