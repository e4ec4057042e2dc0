// Stand-in for the gateway host: a record's generated Long id, the key column "<table>_ID".
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class IdentityField extends LongField {
    public IdentityField(RecordMeta<?> meta) {
        super(meta, meta.getTableName() + "_ID", SFieldFlags.SPRIMARY_KEY);
    }
}
