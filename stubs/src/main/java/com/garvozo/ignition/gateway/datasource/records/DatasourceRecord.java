// Stand-in for the gateway host: a database connection: its name and JDBC URL.
package com.garvozo.ignition.gateway.datasource.records;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

public class DatasourceRecord extends PersistentRecord {
    public static final RecordMeta<DatasourceRecord> META = new RecordMeta<>(DatasourceRecord.class, "Datasources");

    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name");
    public static final StringField ConnectURL = new StringField(META, "ConnectURL");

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

    public String getConnectURL() {
        return getString(ConnectURL);
    }
}
