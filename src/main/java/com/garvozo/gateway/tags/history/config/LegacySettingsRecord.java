/*
 * Maps the SQLTagHistoryProvider table, an older layout in which a provider's name, type, enabled
 * flag and historian settings share one row. LegacySchemaUpgrader adds any missing columns to this
 * table and then reads every row through this class. It copies each row's settings into a
 * TagHistorianSettingsRecord through that record's setFrom method, and the name into a new
 * TagHistoryProviderRecord. The defaults here equal those on TagHistorianSettingsRecord.
 */
package com.garvozo.gateway.tags.history.config;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class LegacySettingsRecord extends PersistentRecord {

	public static final RecordMeta<LegacySettingsRecord> META = new RecordMeta<>(LegacySettingsRecord.class, "SQLTagHistoryProvider");

	public static final IdentityField Id = new IdentityField(META);
	
	/**
	 * Mandatory and descriptive; the upgrader copies this value into the Name of the new provider
	 * record.
	 */
	public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
	
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY);

    /**
     * Exposed through isEnabled, but neither setFrom nor the upgrader carries it over.
     */
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE).setDefault(true);
    
    public static final BooleanField PartitioningEnabled = new BooleanField(META, "PartitioningEnabled").setDefault(true);
    /**
     * With the defaults, partitions are 1 MONTH in size, and pruning is off with an age of 1 YEAR.
     */
    public static final IntField PartitionSize = new IntField(META, "PartitionSize").setDefault(1);
    public static final EnumField<TimeUnits> PartitionSizeUnits = new EnumField<>(META, "PartitionSizeUnits", TimeUnits.class).setDefault(TimeUnits.MONTH);
    public static final BooleanField OptimizedPartitionsEnabled = new BooleanField(META, "OptimizedPartitionsEnabled").setDefault(false);
    public static final IntField OptimizedWindowSizeSec = new IntField(META, "OptimizedWindowSizeSec").setDefault(60);
    
    public static final BooleanField PruningEnabled = new BooleanField(META, "PruningEnabled").setDefault(false);
    public static final IntField PruneAge = new IntField(META, "PruneAge").setDefault(1);
    public static final EnumField<TimeUnits> PruneAgeUnits = new EnumField<>(META, "PruneAgeUnits", TimeUnits.class).setDefault(TimeUnits.YEAR);
    
    public static final IntField StaleMultiplier = new IntField(META, "StaleMultiplier").setDefault(2);

	@Override
	public RecordMeta<?> getMeta() {
		return META;
	}

    public Long getId() {
		return getLong(Id);
	}

	public boolean isEnabled() {
		return getBoolean(Enabled);
	}

	public String getName() {
		return getString(Name);
	}

	public void setName(String value) {
		setString(Name, value);
	}

	public void setType(String value) {
		setString(Type, value);
	}

	public boolean isPartitioningEnabled() {
		return getBoolean(PartitioningEnabled);
	}

	public int getPartitionSize() {
		return getInt(PartitionSize);
	}

	public TimeUnits getPartitionSizeUnits() {
		return getEnum(PartitionSizeUnits);
	}

	/**
	 * Reads OptimizedPartitionsEnabled; setFrom writes it into the field of the same name on the
	 * new record.
	 */
	public boolean isProcessingEnabled() {
		return getBoolean(OptimizedPartitionsEnabled);
	}

	/**
	 * Reads OptimizedWindowSizeSec, whose default is 60.
	 */
	public int getProcessingWindowSeconds() {
		return getInt(OptimizedWindowSizeSec);
	}

	public boolean isPruningEnabled() {
		return getBoolean(PruningEnabled);
	}

	public int getPruneAge() {
		return getInt(PruneAge);
	}

	public TimeUnits getPruneAgeUnits() {
		return getEnum(PruneAgeUnits);
	}

	public int getStaleMultiplier() {
		return getInt(StaleMultiplier);
	}

}
