// Stand-in for the gateway host: the SQLite dialect.
package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

public class SQLiteTranslator implements DBTranslator {
    public static final SQLiteTranslator INSTANCE = new SQLiteTranslator();

    @Override
    public String getColumnQuoteChar() {
        return "\"";
    }

    // INTEGER must stay exactly "INTEGER": SQLite only auto-increments an "INTEGER PRIMARY KEY" column.
    @Override
    public String getTypeName(DataType type) {
        if (type == null || type.getTypeClass() == null) {
            return "TEXT";
        }
        switch (type.getTypeClass()) {
            case Integer:
                return "INTEGER";
            case Float:
                return "DOUBLE";
            case DateTime:
                return "DATETIME";
            case String:
                return "VARCHAR(255)";
            default:
                return "TEXT";
        }
    }
}
