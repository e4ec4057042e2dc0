/*
 * Persistent settings for the internal historian, one record per tag history provider record,
 * keyed by that provider's id. Static field definitions declare the columns, defaults, form
 * categories and a schedule validator. The instance getters turn the stored values into
 * millisecond and point limits, where a disabled limit reads as 0. They also expose the remote
 * sync values through TagHistorySyncSettings.
 */
package com.garvozo.gateway.tags.history.edge;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SQueryMode;

public class InternalHistorianSettingsRecord extends PersistentRecord implements TagHistorySyncSettings {
    /**
     * Every field below passes META to its constructor. Java runs static initializers in textual
     * order, so META has to stay declared before them or they would receive null.
     */
    public static final RecordMeta<InternalHistorianSettingsRecord> META =
        new RecordMeta<>(InternalHistorianSettingsRecord.class, "edgeHistorianSettings");

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * ProfileId is both the primary key and the key behind the Profile reference, which limits
     * each provider record to one settings record.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<TagHistoryProviderRecord> Profile =
        new ReferenceField<>(META, TagHistoryProviderRecord.META, "Profile", ProfileId);

    /**
     * The defaults set here enable a time limit of 1 week, and the point limit below is enabled at
     * 10000000 points.
     */
    public static final BooleanField TimeLimitEnabled = new BooleanField(META, "TimeLimitEnabled")
        .setDefault(true);

    public static final IntField TimeLimitSize = new IntField(META, "TimeLimitSize")
        .setDefault(1);

    public static final EnumField<TimeUnits> TimeLimitUnits = new EnumField<>(META, "TimeLimitUnits", TimeUnits.class)
        .setDefault(TimeUnits.WEEK);

    public static final BooleanField PointLimitEnabled = new BooleanField(META, "PointLimitEnabled")
        .setDefault(true);

    public static final IntField PointLimitSize = new IntField(META, "PointLimitSize")
        .setDefault(10000000);

    /**
     * Remote sync is off by default. The server and provider names are flagged descriptive and
     * have no defaults.
     */
    public static final BooleanField RemoteSyncEnabled = new BooleanField(META, "RemoteSyncEnabled")
        .setDefault(false);

    public static final StringField RemoteServerName = new StringField(META, "RemoteServerName", SFieldFlags.SDESCRIPTIVE);

    public static final StringField RemoteProviderName = new StringField(META, "RemoteProviderName", SFieldFlags.SDESCRIPTIVE);

    /**
     * The send frequency and the batch size are mandatory, defaulting to 10 seconds and 10000.
     */
    public static final IntField SendFrequency = new IntField(META, "SendFrequency", SFieldFlags.SMANDATORY).setDefault(10);

    public static final EnumField<TimeUnits> SendFrequencyUnits =
        new EnumField<>(META, "SendFrequencyUnits", TimeUnits.class).setDefault(TimeUnits.SEC);

    public static final IntField MaxBatchSize = new IntField(META, "MaxBatchSize", SFieldFlags.SMANDATORY).setDefault(10000);

    /**
     * No default is set for EnableSchedule, unlike the other boolean fields.
     */
    public static final BooleanField EnableSchedule = new BooleanField(META, "EnableSchedule");

    /**
     * Casting the lambda to the intersection with Serializable makes it serializable, as the
     * Wicket validator may need.
     */
    public static final StringField ForwardSchedule =
        new StringField(META, "ForwardSchedule")
            .addValidator((IValidator<String> & Serializable) val -> {
                // A blank or null schedule passes without parsing. Any other value has to parse as
                // a time-of-day timeline, and any exception from the parser adds the ParseError
                // key as a validation error.
                String value = val.getValue();
                try {
                    if (!StringUtils.isBlank(value)) {
                        Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(value);
                    }
                } catch (Exception e) {
                    final ValidationError err = new ValidationError();
                    err.addKey("InternalHistorianSettingsRecord.ForwardSchedule.ParseError");
                    val.error(err);
                }
            });

    /**
     * These categories group the limit fields and the sync fields on the settings form.
     */
    public static final Category LIMITS = new Category("InternalHistorianSettingsRecord.Category.Limits", 2)
        .include(TimeLimitEnabled, TimeLimitSize, TimeLimitUnits, PointLimitEnabled, PointLimitSize);

    public static final Category SYNC = new Category("InternalHistorianSettingsRecord.Category.Sync", 5)
        .include(SendFrequency, SendFrequencyUnits, MaxBatchSize, EnableSchedule, ForwardSchedule, RemoteSyncEnabled, RemoteServerName, RemoteProviderName);

    static {
        // This runs after all static fields above are initialized and hides the Profile reference
        // from the form, since the provider is fixed by the key.
        Profile.getFormMeta().setVisible(false);
    }

    /**
     * Returns the TimeLimitUnits millisecond multiplier times TimeLimitSize when enabled. For
     * example, size 2 with DAY gives twice the DAY multiplier. When disabled it returns 0 whatever
     * the size.
     */
    public long getTimeLimitMS() {
        long ret = 0L;

        if (getBoolean(TimeLimitEnabled)) {
            ret = getEnum(TimeLimitUnits).getMilliMultiplier() * getInt(TimeLimitSize);
        }

        return ret;
    }

    /**
     * Widens PointLimitSize to long when enabled. It returns 0 when disabled, even if a size is
     * stored.
     */
    public long getPointLimit() {
        long ret = 0L;

        if (getBoolean(PointLimitEnabled)) {
            ret = getInt(PointLimitSize);
        }

        return ret;
    }

    @Override
    public boolean isRemoteSyncEnabled() {
        return getBoolean(RemoteSyncEnabled);
    }

    @Override
    public String getRemoteProvider() {
        return getString(RemoteProviderName);
    }

    @Override
    public String getRemoteServer() {
        return getString(RemoteServerName);
    }

    @Override
    public long getSyncFrequencyMS() {
        // Combines the count and its unit through TimeUnits.toMillis, so the defaults of 10 and
        // SEC give ten seconds in milliseconds.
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

    /**
     * Loads the referenced provider record read-only. It returns null when no record is found and
     * that record's id otherwise.
     */
    public Long getTagHistoryProviderId() {
        TagHistoryProviderRecord rec = findReference(Profile, SQueryMode.SREAD_ONLY);
        return (rec == null) ? null : rec.getId();
    }

}
