// Stand-in for the gateway host: null-safe JDBC closing and parameter binding.
package com.garvozo.ignition.gateway.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

public final class DBUtilities {
    private DBUtilities() {
    }

    /** Closes the resource if non-null; exceptions are swallowed. */
    public static void close(AutoCloseable resource) {
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception ignored) {
                // nothing to do
            }
        }
    }

    /** Closes the statement, then the connection; either may be null. */
    public static void close(Connection conn, Statement stmt) {
        close(stmt);
        close(conn);
    }

    /** Binds the parameters in order (from index 1); null becomes SQL NULL. */
    public static void setParameters(PreparedStatement ps, Object... params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p == null) {
                ps.setNull(i + 1, Types.NULL);
            } else {
                ps.setObject(i + 1, p);
            }
        }
    }
}
