// Stand-in for the gateway host: column flags for required-table schema checks.
package com.garvozo.ignition.common.db.schema;

public enum ColumnProperty {
    AutoIncrement,
    PrimaryKey,
    Indexed
}
