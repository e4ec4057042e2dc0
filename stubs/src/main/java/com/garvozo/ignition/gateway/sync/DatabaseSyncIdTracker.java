// Stand-in for the gateway host: keeps the last synced id of a sync key in a table of the given database.
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.gateway.model.GatewayContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

public class DatabaseSyncIdTracker {
    public static final String TABLE = "syncid_tracker";

    private final DataSource datasource;
    private volatile String key;

    public DatabaseSyncIdTracker(GatewayContext context, DataSource datasource, String key) {
        this.datasource = datasource;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** 0 when nothing was synced yet under the key. */
    public long getLastSyncId() {
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement("SELECT lastsyncid FROM " + TABLE + " WHERE synckey=?")) {
            ps.setString(1, key);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : 0L;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read the last sync id of '" + key + "'.", e);
        }
    }

    public void setLastSyncId(long syncId) {
        try (Connection c = open();
             PreparedStatement ps = c.prepareStatement(
                 "INSERT OR REPLACE INTO " + TABLE + "(synckey, lastsyncid) VALUES(?, ?)")) {
            ps.setString(1, key);
            ps.setLong(2, syncId);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to store the last sync id of '" + key + "'.", e);
        }
    }

    /** Moves the id kept under oldKey to newKey (replacing any id there); this tracker follows if it used oldKey. */
    public synchronized void updateKey(String oldKey, String newKey) throws Exception {
        if (oldKey.equals(newKey)) {
            return;
        }
        try (Connection c = open()) {
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            // The row under newKey goes only if there is one under oldKey to take its place.
            try (PreparedStatement del = c.prepareStatement("DELETE FROM " + TABLE
                     + " WHERE synckey=? AND EXISTS (SELECT 1 FROM " + TABLE + " WHERE synckey=?)");
                 PreparedStatement upd = c.prepareStatement("UPDATE " + TABLE + " SET synckey=? WHERE synckey=?")) {
                del.setString(1, newKey);
                del.setString(2, oldKey);
                del.executeUpdate();
                upd.setString(1, newKey);
                upd.setString(2, oldKey);
                upd.executeUpdate();
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
        }
        if (oldKey.equals(key)) {
            key = newKey;
        }
    }

    private Connection open() throws SQLException {
        Connection c = datasource.getConnection();
        try (Statement s = c.createStatement()) {
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE
                + "(synckey TEXT PRIMARY KEY, lastsyncid INTEGER NOT NULL)");
        } catch (SQLException e) {
            c.close();
            throw e;
        }
        return c;
    }
}
