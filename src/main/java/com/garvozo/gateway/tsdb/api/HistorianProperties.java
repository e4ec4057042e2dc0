/*
 * Declares shared property keys, each with a name, a value type and in most cases a default, which
 * historians read from a PropertySet.
 */
package com.garvozo.gateway.tsdb.api;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

/**
 * This does not define all possible properties, just a subset that
 * is commonly used with {@link Historian}s.
 */

public interface HistorianProperties {

	public static final Property<String> Name = new BasicProperty<>("name",String.class);
	public static final Property<DataType> DataTypeProperty = new BasicProperty<>("dataType",DataType.class, DataType.Float8);
	/**
	 * Default 0 for the time to live; MemoryBackedHistorian treats 0 as no age-based pruning.
	 */
	public static final Property<Long> TimeToLiveMS = new BasicProperty<>("timeToLiveMS",Long.class,0l);
	/**
	 * Default -1 for the point limit; MemoryBackedHistorian enforces a limit only when it is above
	 * zero.
	 */
	public static final Property<Long> MaxPoints = new BasicProperty<>("maxPoints",Long.class,-1l);
	/**
	 * MemoryBackedHistorian.getProperty answers this key from its live point count rather than
	 * from stored properties.
	 */
	public static final Property<Long> TotalPoints = new BasicProperty<>("totalPoints",Long.class,-1l);
	public static final Property<InterpolationMode> InterpolationModeProperty = new BasicProperty<>("interpMode",InterpolationMode.class, InterpolationMode.Analog_Compressed);
	public static final Property<Long> CreatedTime = new BasicProperty<>("createdTime",Long.class);
	public static final Property<Long> RetiredTime = new BasicProperty<>("retiredTime",Long.class);
}
