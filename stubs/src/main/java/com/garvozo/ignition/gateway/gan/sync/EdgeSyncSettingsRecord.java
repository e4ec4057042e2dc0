// Stand-in for the gateway host: the Edge gateway's own history sync settings, a single row with id 0.
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;

import simpleorm.dataset.SFieldFlags;

public class EdgeSyncSettingsRecord extends PersistentRecord implements TagHistorySyncSettings {
    public static final RecordMeta<EdgeSyncSettingsRecord> META = new RecordMeta<>(EdgeSyncSettingsRecord.class, "EdgeSyncSettings");

    public static final LongField Id = new LongField(META, "Id", SFieldFlags.SPRIMARY_KEY);
    public static final BooleanField RemoteSyncEnabled = new BooleanField(META, "RemoteSyncEnabled").setDefault(false);
    public static final StringField RemoteServerName = new StringField(META, "RemoteServerName");
    public static final StringField RemoteProviderName = new StringField(META, "RemoteProviderName");
    public static final IntField SendFrequency = new IntField(META, "SendFrequency").setDefault(10);
    public static final EnumField<TimeUnits> SendFrequencyUnits = new EnumField<>(META, "SendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);
    public static final IntField MaxBatchSize = new IntField(META, "MaxBatchSize").setDefault(10000);
    public static final BooleanField EnableSchedule = new BooleanField(META, "EnableSchedule").setDefault(false);
    public static final StringField ForwardSchedule = new StringField(META, "ForwardSchedule");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    @Override
    public boolean isRemoteSyncEnabled() {
        return getBoolean(RemoteSyncEnabled);
    }

    @Override
    public String getRemoteServer() {
        return getString(RemoteServerName);
    }

    @Override
    public String getRemoteProvider() {
        return getString(RemoteProviderName);
    }

    @Override
    public long getSyncFrequencyMS() {
        return TimeUnits.toMillis(getInt(SendFrequency), getEnum(SendFrequencyUnits));
    }

    @Override
    public boolean isScheduleEnabled() {
        return getBoolean(EnableSchedule);
    }

    @Override
    public String getSchedule() {
        return getString(ForwardSchedule);
    }

    @Override
    public int getMaxBatchSize() {
        return getInt(MaxBatchSize);
    }
}
