// Stand-in for the gateway host: the tag properties every tag has that the history actors read.
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.TagPath;

public class WellKnownTagProps {
    public static final Property<com.garvozo.ignition.common.sqltags.model.types.DataType> DataType =
            new BasicProperty<>("dataType", com.garvozo.ignition.common.sqltags.model.types.DataType.class,
                    com.garvozo.ignition.common.sqltags.model.types.DataType.Int4);
    // The tag's own full path.
    public static final Property<TagPath> Path = new BasicProperty<>("path", TagPath.class);
    public static final Property<Double> EngHigh = new BasicProperty<>("engHigh", Double.class, 100.0);
    public static final Property<Double> EngLow = new BasicProperty<>("engLow", Double.class, 0.0);

    private WellKnownTagProps() {
    }
}
