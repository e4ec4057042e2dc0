/*
 * Defines the persisted settings row for a history splitter: two connection names and an optional
 * query limit, keyed by the history provider profile it belongs to. The fields are grouped into
 * two form categories. A static block adds validators to both connection fields, points both at
 * the same editor source and hides the profile reference. The two validators share one
 * AtomicReference: the ConnectionA validator stores its value there, and the ConnectionB validator
 * compares against it. The duplicate check therefore relies on ConnectionA being validated before
 * ConnectionB.
 */
package com.garvozo.gateway.tags.history.thsplitter.config;

import com.garvozo.ignition.common.util.TimeUnits;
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

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.wicket.validation.INullAcceptingValidator;
import org.apache.wicket.validation.ValidationError;

import simpleorm.dataset.SFieldFlags;

public class SplitterSettings extends PersistentRecord {
    public static final RecordMeta<SplitterSettings> META = new RecordMeta<>(SplitterSettings.class, "TagHistorySplitterSettings");

    /**
     * ProfileId is the primary key and is also the key column of the Profile reference, so each
     * history provider record has at most one settings row.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<TagHistoryProviderRecord> Profile =
            new ReferenceField<>(META, TagHistoryProviderRecord.META, "Profile", ProfileId);

    public static StringField ConnectionA = new StringField(META, "ConnectionA");
    public static StringField ConnectionB = new StringField(META, "ConnectionB");

    /**
     * With the defaults, the limit is off, and once enabled it spans 1 MONTH until the size or
     * units are changed.
     */
    public static final BooleanField QueryLimitEnabled = new BooleanField(META, "QueryLimitEnabled").setDefault(false);
    public static final IntField QueryLimitSize = new IntField(META, "QueryLimitSize").setDefault(1);
    public static final EnumField<TimeUnits> QueryLimitUnits = new EnumField<>(META, "QueryLimitUnits", TimeUnits.class)
            .setDefault(TimeUnits.MONTH);

    static final Category Storage = new Category("SplitterSettings.Category.Storage", 10)
            .include(ConnectionA, ConnectionB);

    static final Category Querying = new Category("SplitterSettings.Category.Querying", 20)
            .include(QueryLimitEnabled, QueryLimitSize, QueryLimitUnits);

    static {
        // Carries ConnectionA's latest validated value across to ConnectionB's validator, since
        // each validator sees only its own field.
        AtomicReference<String> connection = new AtomicReference<>();
        ConnectionA.addValidator((INullAcceptingValidator<String> & Serializable) validatable -> {
            if (validatable.getValue() == null) {
                validatable.error(new ValidationError("First Connection cannot be null."));
            }
            // The value is stored even when it is null, so a missing first connection disables the
            // duplicate check on the second instead of comparing against a stale value.
            connection.set(validatable.getValue());
        });
        ConnectionB.addValidator((INullAcceptingValidator<String> & Serializable) validatable -> {
            if (validatable.getValue() == null) {
                validatable.error(new ValidationError("Second Connection cannot be null."));
            }
            // The comparison uses String.equals, so it is case-sensitive: "db1" and "db1" are
            // rejected, while "db1" and "DB1" pass this check.
            if (connection.get() != null && connection.get().equals(validatable.getValue())) {
                validatable.error(new ValidationError("First Connection and Second Connection cannot be the same."));
            }
        });

        ConnectionA.getFormMeta().setEditorSource(TagHistoryListEditorSource.getSharedInstance());
        ConnectionB.getFormMeta().setEditorSource(TagHistoryListEditorSource.getSharedInstance());

        // Only the Profile reference is hidden; its key is still stored through ProfileId.
        Profile.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
