// Stand-in for the gateway host: a tag history profile: its name and the id of its provider type.
package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class TagHistoryProviderRecord extends PersistentRecord {
    public static final RecordMeta<TagHistoryProviderRecord> META = new RecordMeta<>(TagHistoryProviderRecord.class, "TagHistoryProviders");

    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name");
    public static final StringField Type = new StringField(META, "Type");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }
}
