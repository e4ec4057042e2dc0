/*
 * Persistent record holding the settings of a remote tag history provider: the server and provider
 * names, whether storage is allowed and the maximum grouping size. Each row is keyed by the id of
 * a TagHistoryProviderRecord, and the getters read the record's fields to satisfy
 * RemoteHistorianSettings. Two categories group the editable fields, while the link to the owning
 * profile is hidden from the form.
 */
package com.garvozo.gateway.tags.history.distributed.client;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;

import simpleorm.dataset.SFieldFlags;

public class RemoteHistorianSettingsRecord extends PersistentRecord implements RemoteHistorianSettings {

    /**
     * Record metadata for the "remotehistoriansettings" table; every field below registers against
     * it, so it must be declared first or they would see null.
     */
    public static RecordMeta<RemoteHistorianSettingsRecord> META = new RecordMeta<>(
            RemoteHistorianSettingsRecord.class, "remotehistoriansettings");

    /**
     * Primary key and also the column behind Profile, so there is at most one settings row per
     * history provider profile.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    /**
     * Links each row to its TagHistoryProviderRecord through ProfileId; the static block below
     * hides it from the form.
     */
    public static final ReferenceField<TagHistoryProviderRecord> Profile = new ReferenceField<>(META,
                                                                                                TagHistoryProviderRecord.META,
                                                                                                "Profile",
                                                                                                ProfileId);

    public static final StringField ServerName = new StringField(META,
                                                                 "ServerName",
                                                                 SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);

    public static final StringField ProviderName = new StringField(META,
                                                                   "ProviderName",
                                                                   SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY);

    public static final BooleanField AllowStorage = new BooleanField(META, "AllowStorage")
                                                           .setDefault(true);


    /**
     * Stored under the name "MaxGrouping" rather than the constant's name, with a default of 0.
     */
    public static final IntField MaxGroupSize = new IntField(META, "MaxGrouping")
                                                        .setDefault(0);

    /**
     * RemoteInfo reuses the category key of the remote provider settings, while Storage has its
     * own; each includes only fields declared above it, since they are read during static
     * initialisation.
     */
    public static final Category RemoteInfo = new Category("RemoteProviderSettings.RemoteCategory", 10)
            .include(ServerName, ProviderName);

    public static final Category Storage = new Category("RemoteHistorianSettingsRecord.Category.Storage", 20)
            .include(AllowStorage, MaxGroupSize);
    static {
        // Static initialisers run in textual order, so Profile is already set when this runs.
        Profile.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(ProfileId);
    }

    @Override
    public String getServer() {
        return getString(ServerName);
    }

    @Override
    public String getProvider() {
        return getString(ProviderName);
    }

    public void setServer(String value) {
        setString(ServerName, value);
    }

    public void setProvider(String value) {
        setString(ProviderName, value);
    }

    @Override
    public boolean isStorageAllowed() {
        return getBoolean(AllowStorage);
    }

    @Override
    public int maxGroupingSize() {
        return getInt(MaxGroupSize);
    }
}
