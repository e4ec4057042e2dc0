/*
 * Describes one path in a query: an index, the path, its data type, an interpolation mode and
 * optional properties, all fixed by a constructor and returned by the PathInfo getters.
 */
package com.garvozo.gateway.tsdb.impl;

import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public class BasicPathInfo implements PathInfo {

    int index;
    String path;
    DataType dataType;
    InterpolationMode intrpMode;
    PropertySet properties;

    /**
     * Derives the interpolation mode: a type whose type class is Float gets Analog_Compressed, any
     * other type class gets Discrete, and properties stay null; dataType must be non-null because
     * getTypeClass() is called on it.
     */
    public BasicPathInfo(int index, String path, DataType dataType ) {
        this( index,
              path,
              dataType,
              dataType.getTypeClass() == DataTypeClass.Float
                ? InterpolationMode.Analog_Compressed
                : InterpolationMode.Discrete,
              null );
    }

    /**
     * Stores each argument as given, with no checks; props may be null, as the three-argument form
     * passes.
     */
    public BasicPathInfo( int index, String path, DataType dataType,
                        InterpolationMode intrpMode, PropertySet props ) {
        this.index = index;
        this.path = path;
        this.dataType = dataType;
        this.intrpMode = intrpMode;
        this.properties = props;
    }

    @Override
    public int index() {
        return index;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public InterpolationMode getInterpolationMode() {
        return intrpMode;
    }

    @Override
    public PropertySet getProperties() {
        return properties;
    }
}
