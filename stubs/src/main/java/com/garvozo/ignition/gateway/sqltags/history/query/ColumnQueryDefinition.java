// Stand-in for the gateway host: one requested column of a history query (path, aggregate, name).
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;

public class ColumnQueryDefinition {
    private final QualifiedPath path;
    private final Aggregate aggregate;
    private final String columnName;

    public ColumnQueryDefinition(QualifiedPath path, Aggregate aggregate, String columnName) {
        this.path = path;
        this.aggregate = aggregate;
        this.columnName = columnName;
    }

    public QualifiedPath getPath() {
        return path;
    }

    /** Null for a raw query. */
    public Aggregate getAggregate() {
        return aggregate;
    }

    public String getColumnName() {
        return columnName;
    }
}
