// Stand-in for the gateway host: a value read from a source, tagged with the index of its column.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualifiedValue;

public class IndexedQualifiedValue {
    private final int index;
    private final QualifiedValue value;

    public IndexedQualifiedValue(int index, QualifiedValue value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public QualifiedValue getValue() {
        return value;
    }
}
