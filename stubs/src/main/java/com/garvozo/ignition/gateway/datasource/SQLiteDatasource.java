// Stand-in for the gateway host: a datasource over an SQLite file JDBC URL.
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.db.SQLiteTranslator;
import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.SQLException;

/** Every getConnection() opens a new connection (WAL journal, 30 s busy timeout); closing it closes the JDBC connection. */
public class SQLiteDatasource implements Datasource {
    public static final String URL_PREFIX = "jdbc:sqlite:";
    private static final int BUSY_TIMEOUT_MS = 30_000;

    private volatile String name;
    private final String connectURL;

    public SQLiteDatasource(String name, String connectURL) {
        if (connectURL == null || !connectURL.startsWith(URL_PREFIX)) {
            throw new IllegalArgumentException(String.format("Datasource '%s': only SQLite URLs (%s...) are supported, got '%s'.",
                    name, URL_PREFIX, connectURL));
        }
        this.name = name;
        this.connectURL = connectURL;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    public String getConnectURL() {
        return connectURL;
    }

    @Override
    public SRConnection getConnection() throws SQLException {
        SQLiteConfig config = new SQLiteConfig();
        config.setBusyTimeout(BUSY_TIMEOUT_MS);
        config.setJournalMode(SQLiteConfig.JournalMode.WAL);
        return SRConnection.wrap(config.createConnection(connectURL));
    }

    @Override
    public DBTranslator getTranslator() {
        return SQLiteTranslator.INSTANCE;
    }

    @Override
    public DatabaseVendor getVendor() {
        return DatabaseVendor.GENERIC;
    }

    /** VALID when a connection can be opened and answers; FAULTED otherwise. */
    @Override
    public DatasourceStatus getExtendedStatus() {
        try (Connection c = getConnection()) {
            return c.isValid(5) ? DatasourceStatus.VALID : DatasourceStatus.FAULTED;
        } catch (SQLException e) {
            return DatasourceStatus.FAULTED;
        }
    }
}
