/*
 * Maps the LegacyTagHistorianSettings table, whose rows are tied one-to-one to a
 * TagHistoryProviderRecord. ProfileId is both the primary key and the column behind the Profile
 * reference. The only other column is a mandatory reference to a DatasourceRecord, and the DB
 * category places that datasource choice on the settings form.
 */
package com.garvozo.gateway.tags.history.config;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;

import simpleorm.dataset.SFieldFlags;

public class LegacyTagHistorianSettingsRecord extends PersistentRecord {

	public static final RecordMeta<LegacyTagHistorianSettingsRecord> META = new RecordMeta<>(LegacyTagHistorianSettingsRecord.class, "LegacyTagHistorianSettings");
	
	public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    
    public static final ReferenceField<TagHistoryProviderRecord> Profile = new ReferenceField<>(META, TagHistoryProviderRecord.META, "Profile", ProfileId);

    public static final LongField DatasourceId = new LongField(META, "DatasourceId", SFieldFlags.SMANDATORY);
    
    public static final ReferenceField<DatasourceRecord> Datasource = new ReferenceField<>(META, DatasourceRecord.META, "Datasource", DatasourceId);

    public static final Category DB = new Category("LegacyTagHistorianSettingsRecord.Category.DB", 10).include(Datasource);

    static {
    	// Hides the profile key on the form, which leaves the datasource as the only field shown.
    	ProfileId.getFormMeta().setVisible(false);
    	Profile.getFormMeta().setVisible(false);
    }

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

}
