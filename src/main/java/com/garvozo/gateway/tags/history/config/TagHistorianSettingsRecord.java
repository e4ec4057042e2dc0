/*
 * Maps the TagHistorianProviderSettings table, one row per tag history provider, holding the
 * partitioning, pruning and advanced options. ProfileId is both the primary key and the key of the
 * Profile reference, so each row shares its id with its TagHistoryProviderRecord.
 * LegacySchemaUpgrader creates a row with the provider's generated id and then fills it through
 * setFrom. TagHistorianProviderType reports this META as its settings record type, and its
 * createHistoryProvider hands the row it finds to TagHistoryProvider, which reads it through the
 * typed getters.
 */
package com.garvozo.gateway.tags.history.config;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;

import simpleorm.dataset.SFieldFlags;

public class TagHistorianSettingsRecord extends PersistentRecord {
    public static final RecordMeta<TagHistorianSettingsRecord> META =
        new RecordMeta<>(TagHistorianSettingsRecord.class, "TagHistorianProviderSettings");

    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);


    public static final ReferenceField<TagHistoryProviderRecord> Profile = new ReferenceField<>(META, TagHistoryProviderRecord.META, "Profile", ProfileId);
    /**
     * By default, partitions are 1 MONTH long, optimized partitions are off with a 60 second
     * window, and pruning is off with an age of 1 YEAR.
     */
    public static final BooleanField PartitioningEnabled = new BooleanField(META, "PartitioningEnabled").setDefault(true);
    public static final IntField PartitionSize = new IntField(META, "PartitionSize").setDefault(1);
    public static final EnumField<TimeUnits> PartitionSizeUnits = new EnumField<>(META, "PartitionSizeUnits", TimeUnits.class).setDefault(TimeUnits.MONTH);
    public static final BooleanField OptimizedPartitionsEnabled = new BooleanField(META, "OptimizedPartitionsEnabled").setDefault(false);
    public static final IntField OptimizedWindowSizeSec = new IntField(META, "OptimizedWindowSizeSec").setDefault(60);
    public static final BooleanField PruningEnabled = new BooleanField(META, "PruningEnabled").setDefault(false);
    public static final IntField PruneAge = new IntField(META, "PruneAge").setDefault(1);
    public static final EnumField<TimeUnits> PruneAgeUnits = new EnumField<>(META, "PruneAgeUnits", TimeUnits.class).setDefault(TimeUnits.YEAR);
    /**
     * Has no counterpart in LegacySettingsRecord, so setFrom leaves it unchanged.
     */
    public static final BooleanField TrackSCE = new BooleanField(META, "TrackSCE").setDefault(true);

    public static final IntField StaleMultiplier = new IntField(META, "StaleMultiplier").setDefault(2);

    /**
     * Each settings field is shown under one of these three categories; ProfileId and Profile
     * belong to none and are hidden below.
     */
    static final Category DataPartitioning =  new Category("TagHistorianSettingsRecord.Category.Partitioning", 1).include(PartitioningEnabled, PartitionSize, PartitionSizeUnits,
        OptimizedPartitionsEnabled, OptimizedWindowSizeSec);
    static final Category DataPruning      =  new Category("TagHistorianSettingsRecord.Category.DataPruning", 2).include(PruningEnabled, PruneAge, PruneAgeUnits);
    static final Category Advanced         =  new Category("TagHistorianSettingsRecord.Category.Advanced", 3, true).include(TrackSCE, StaleMultiplier);

    static {
        // On the upgrade path the key comes from the provider's generated id, and it is kept off
        // the form.
        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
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
	 * Reads OptimizedPartitionsEnabled, the same column that setFrom fills from the legacy
	 * isProcessingEnabled.
	 */
	public boolean isProcessingEnabled() {
		return getBoolean(OptimizedPartitionsEnabled);
	}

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

    public boolean isTrackSceEnabled() {
        return getBoolean(TrackSCE);
    }

    /**
     * Copies the nine settings values one for one. For example, a legacy row with PruningEnabled
     * true, PruneAge 6 and PruneAgeUnits MONTH yields the same three values here. The legacy Name,
     * Type and Enabled columns are not read, and TrackSCE is not written.
     */
    public void setFrom(LegacySettingsRecord legacy) {
        this.setBoolean(PartitioningEnabled, legacy.isPartitioningEnabled());
        this.setInt(PartitionSize, legacy.getPartitionSize());
        this.setEnum(PartitionSizeUnits, legacy.getPartitionSizeUnits());
        this.setBoolean(OptimizedPartitionsEnabled, legacy.isProcessingEnabled());
        this.setInt(OptimizedWindowSizeSec, legacy.getProcessingWindowSeconds());
        this.setBoolean(PruningEnabled, legacy.isPruningEnabled());
        this.setInt(PruneAge, legacy.getPruneAge());
        this.setEnum(PruneAgeUnits, legacy.getPruneAgeUnits());
        this.setInt(StaleMultiplier, legacy.getStaleMultiplier());
    }
}
