// Stand-in for the gateway host: an enum field of a persistent record (stored by constant name).
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class EnumField<E extends Enum<E>> extends FieldMeta<E> {
    private final Class<E> enumClass;

    public EnumField(RecordMeta<?> meta, String name, Class<E> enumClass, SFieldFlags... flags) {
        super(meta, name, flags);
        this.enumClass = enumClass;
    }

    public EnumField<E> setDefault(E value) {
        defaultValue = value;
        return this;
    }

    @Override
    String columnType() {
        return "TEXT";
    }

    @Override
    E coerce(Object value) {
        if (value == null || enumClass.isInstance(value)) {
            return enumClass.cast(value);
        }
        try {
            return Enum.valueOf(enumClass, value.toString().trim());
        } catch (IllegalArgumentException e) {
            // A name with no matching constant reads as null here instead of throwing.
            return null;
        }
    }
}
