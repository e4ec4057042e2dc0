// Stand-in for the gateway host: database vendor of a datasource (every stand-in datasource is SQLite, i.e. GENERIC).
package com.garvozo.ignition.common.datasource;

public enum DatabaseVendor {
    GENERIC,
    ORACLE
}
