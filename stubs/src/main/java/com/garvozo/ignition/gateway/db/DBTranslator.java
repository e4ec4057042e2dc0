// Stand-in for the gateway host: the SQL dialect details of a datasource (column quoting, DDL type names).
package com.garvozo.ignition.gateway.db;

import com.garvozo.ignition.common.sqltags.model.types.DataType;

public interface DBTranslator {
    String getColumnQuoteChar();

    String getTypeName(DataType type);

    default String quote(String identifier) {
        String q = getColumnQuoteChar() == null ? "" : getColumnQuoteChar();
        return q + identifier + q;
    }
}
