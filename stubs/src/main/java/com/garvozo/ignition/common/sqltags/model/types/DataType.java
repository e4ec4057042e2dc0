// Stand-in for the gateway host: tag data types, with a stable stored int, a Java type and a storage class.
package com.garvozo.ignition.common.sqltags.model.types;

import java.util.Date;

import com.garvozo.ignition.common.Dataset;

public enum DataType {
    Int1(0, Byte.class, null),
    Int2(1, Short.class, null),
    Int4(2, Integer.class, null),
    Int8(3, Long.class, null),
    Float4(4, Float.class, null),
    Float8(5, Double.class, null),
    Boolean(6, java.lang.Boolean.class, null),
    String(7, java.lang.String.class, null),
    DateTime(8, Date.class, null),
    Text(9, java.lang.String.class, null),
    DataSet(10, Dataset.class, null),
    Int1Array(11, Byte[].class, Int1),
    Int2Array(12, Short[].class, Int2),
    Int4Array(13, Integer[].class, Int4),
    Int8Array(14, Long[].class, Int8),
    Float4Array(15, Float[].class, Float4),
    Float8Array(16, Double[].class, Float8),
    BooleanArray(17, java.lang.Boolean[].class, Boolean),
    StringArray(18, java.lang.String[].class, String),
    DateTimeArray(19, Date[].class, DateTime);

    private final int intValue;
    private final Class<?> javaType;
    private final DataType component;

    DataType(int intValue, Class<?> javaType, DataType component) {
        this.intValue = intValue;
        this.javaType = javaType;
        this.component = component;
    }

    public int getIntValue() {
        return intValue;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public boolean isArray() {
        return component != null;
    }

    // The element type of an array type; a scalar type itself.
    public DataType getComponentDataType() {
        return component == null ? this : component;
    }

    // Integer types and Boolean store as Integer, floats as Float, String and Text as String; an array as its
    // element type.
    public DataTypeClass getTypeClass() {
        switch (getComponentDataType()) {
            case Float4:
            case Float8:
                return DataTypeClass.Float;
            case String:
            case Text:
                return DataTypeClass.String;
            case DateTime:
                return DataTypeClass.DateTime;
            case DataSet:
                return DataTypeClass.DataSet;
            default:
                return DataTypeClass.Integer;
        }
    }

    // Numbers only (Boolean is not numeric).
    public boolean isNumeric() {
        switch (this) {
            case Int1:
            case Int2:
            case Int4:
            case Int8:
            case Float4:
            case Float8:
                return true;
            default:
                return false;
        }
    }

    public boolean isFloatingPoint() {
        return this == Float4 || this == Float8;
    }

    // Null for an unknown code.
    public static DataType fromIntValue(int value) {
        for (DataType t : values()) {
            if (t.intValue == value) {
                return t;
            }
        }
        return null;
    }

    // The type for values of the class (Date subclasses and Dataset implementations included); null if none
    // fits, for example an enum. String maps to String, not Text.
    public static DataType getTypeForClass(Class<?> cls) {
        if (cls == null) {
            return null;
        }
        for (DataType t : values()) {
            if (t != Text && t.javaType == cls) {
                return t;
            }
        }
        if (Date.class.isAssignableFrom(cls)) {
            return DateTime;
        }
        if (Dataset.class.isAssignableFrom(cls)) {
            return DataSet;
        }
        return null;
    }
}
