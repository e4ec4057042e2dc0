// Stand-in for the gateway host: the common base of a persistent record's field (one column, unless noted).
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import simpleorm.dataset.SFieldFlags;

public abstract class FieldMeta<T> {
    private final String name;
    private final EnumSet<SFieldFlags> flags = EnumSet.noneOf(SFieldFlags.class);
    private final FormMeta formMeta = new FormMeta();
    protected T defaultValue;

    protected FieldMeta(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        this.name = name;
        this.flags.addAll(Arrays.asList(flags));
        meta.addField(this);
    }

    public String getName() {
        return name;
    }

    public boolean hasFlag(SFieldFlags flag) {
        return flags.contains(flag);
    }

    public FormMeta getFormMeta() {
        return formMeta;
    }

    public T getDefault() {
        return defaultValue;
    }

    /** SQL type of the field's column, or null when the field has no column of its own. */
    abstract String columnType();

    /** Converts a value read from the DB (or given as a key) to the field's type. */
    abstract T coerce(Object value);

    /** Adds the field's validation messages for the value to errors; a missing mandatory value stops further checks. */
    void validate(T value, List<String> errors) {
        if ((hasFlag(SFieldFlags.SMANDATORY) || hasFlag(SFieldFlags.SPRIMARY_KEY)) && (value == null || "".equals(value))) {
            errors.add("'" + name + "' is required.");
        }
    }
}
