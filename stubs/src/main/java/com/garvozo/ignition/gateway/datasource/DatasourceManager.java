// Stand-in for the gateway host: the datasources of the gateway, by name (ignoring case).
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The host adds, renames and removes datasources; the module looks them up. SQLite URLs only. */
public class DatasourceManager {
    private final Map<String, SQLiteDatasource> datasources = new ConcurrentHashMap<>();

    /** Adds (or replaces) the datasource of that name. */
    public Datasource addDatasource(String name, String connectURL) {
        SQLiteDatasource ds = new SQLiteDatasource(name, connectURL);
        datasources.put(key(name), ds);
        return ds;
    }

    public Datasource addDatasource(DatasourceRecord record) {
        return addDatasource(record.getName(), record.getConnectURL());
    }

    public void renameDatasource(String oldName, String newName) {
        SQLiteDatasource ds = datasources.remove(key(oldName));
        if (ds == null) {
            throw new IllegalArgumentException(String.format("No datasource named '%s'.", oldName));
        }
        ds.setName(newName);
        datasources.put(key(newName), ds);
    }

    public void removeDatasource(String name) {
        datasources.remove(key(name));
    }

    /** The datasource, or null. */
    public Datasource getDatasource(String name) {
        return name == null ? null : datasources.get(key(name));
    }

    public SRConnection getConnection(String name) throws SQLException {
        Datasource ds = getDatasource(name);
        if (ds == null) {
            throw new SQLException(String.format("Datasource '%s' does not exist.", name));
        }
        return ds.getConnection();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
