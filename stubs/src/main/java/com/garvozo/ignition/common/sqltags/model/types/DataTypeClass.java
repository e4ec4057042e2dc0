// Stand-in for the gateway host: the storage class of a data type; the int is stored (sqlth_te.datatype).
package com.garvozo.ignition.common.sqltags.model.types;

import java.util.Date;

import com.garvozo.ignition.common.Dataset;

public enum DataTypeClass {
    Integer(0, Long.class),
    Float(1, Double.class),
    String(2, java.lang.String.class),
    DateTime(3, Date.class),
    DataSet(4, Dataset.class);

    private final int intValue;
    private final Class<?> javaType;

    DataTypeClass(int intValue, Class<?> javaType) {
        this.intValue = intValue;
        this.javaType = javaType;
    }

    public int getIntValue() {
        return intValue;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public boolean isNumeric() {
        return this == Integer || this == Float;
    }

    // The data type a historian registers for values of this class.
    public DataType getDataType() {
        switch (this) {
            case Integer:
                return DataType.Int8;
            case Float:
                return DataType.Float8;
            case String:
                return DataType.String;
            case DateTime:
                return DataType.DateTime;
            default:
                return DataType.DataSet;
        }
    }

    // Null for null or an unknown code.
    public static DataTypeClass getTypeForValue(java.lang.Integer value) {
        if (value != null) {
            for (DataTypeClass c : values()) {
                if (c.intValue == value) {
                    return c;
                }
            }
        }
        return null;
    }
}
