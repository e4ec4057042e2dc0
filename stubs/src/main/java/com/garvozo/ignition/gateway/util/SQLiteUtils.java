// Stand-in for the gateway host: JDBC helpers on a plain (SQLite) connection, and a safe database file move.
package com.garvozo.ignition.gateway.util;

import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class SQLiteUtils {
    private static final String[] COMPANIONS = {"-wal", "-shm", "-journal"};

    private SQLiteUtils() {
    }

    /** First column of the first row, or null when there is no row. */
    public static Object runScalarQuery(Connection conn, String query) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(query)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** First column of the first row, or null when there is no row. */
    public static Object runPrepScalarQuery(Connection conn, String query, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            DBUtilities.setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    public static int runUpdateQuery(Connection conn, String query) throws SQLException {
        try (Statement st = conn.createStatement()) {
            return st.executeUpdate(query);
        }
    }

    public static int runPrepUpdateQuery(Connection conn, String query, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(query)) {
            DBUtilities.setParameters(ps, params);
            return ps.executeUpdate();
        }
    }

    /**
     * Moves a database file and its -wal/-shm/-journal companions. Makes sure the target's folder exists (the module
     * opens its database there next), then does nothing more when the source is missing; refuses
     * (FileAlreadyExistsException) when the target exists, so an existing database is never overwritten.
     */
    public static void moveDatabaseFile(Path from, Path to) throws Exception {
        Path parent = to == null ? null : to.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (from == null || to == null || !Files.isRegularFile(from)) {
            return;
        }
        if (Files.exists(to)) {
            throw new FileAlreadyExistsException(to.toString(), from.toString(), "target database file already exists");
        }
        for (String suffix : COMPANIONS) {
            Files.deleteIfExists(sibling(to, suffix));
        }
        Files.move(from, to);
        for (String suffix : COMPANIONS) {
            Path src = sibling(from, suffix);
            if (Files.exists(src)) {
                Files.move(src, sibling(to, suffix), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static Path sibling(Path file, String suffix) {
        return file.resolveSibling(file.getFileName().toString() + suffix);
    }
}
