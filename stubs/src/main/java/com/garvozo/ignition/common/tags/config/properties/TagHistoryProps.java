// Stand-in for the gateway host: the tag history properties of a tag (and of a tag group, for the age settings).
package com.garvozo.ignition.common.tags.config.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.MutableConfigurationPropertyModel;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.tags.config.SampleMode;
import com.garvozo.ignition.common.util.TimeUnits;

public class TagHistoryProps {
    public static final Property<Boolean> HistoryEnabled =
            new BasicProperty<>("historyEnabled", Boolean.class, false);
    public static final Property<String> HistoryProvider = new BasicProperty<>("historyProvider", String.class);
    public static final Property<SampleMode> HistorySampleMode =
            new BasicProperty<>("historySampleMode", SampleMode.class, SampleMode.OnChange);
    public static final Property<Integer> HistorySampleRate =
            new BasicProperty<>("historySampleRate", Integer.class, 10);
    public static final Property<TimeUnits> HistorySampleRateUnits =
            new BasicProperty<>("historySampleRateUnits", TimeUnits.class, TimeUnits.SEC);
    public static final Property<String> HistoricalTagGroup =
            new BasicProperty<>("historyTagGroup", String.class, "Default");
    public static final Property<Double> HistoricalDeadband =
            new BasicProperty<>("historicalDeadband", Double.class, 0.0);
    public static final Property<DeadbandMode> HistoricalDeadbandMode =
            new BasicProperty<>("historicalDeadbandMode", DeadbandMode.class, DeadbandMode.Absolute);
    public static final Property<InterpolationMode> HistoricalDeadbandStyle =
            new BasicProperty<>("historicalDeadbandStyle", InterpolationMode.class, InterpolationMode.Auto);
    public static final Property<Integer> HistoryMaxAge = new BasicProperty<>("historyMaxAge", Integer.class, 1);
    public static final Property<TimeUnits> HistoryMaxAgeUnits =
            new BasicProperty<>("historyMaxAgeUnits", TimeUnits.class, TimeUnits.HOUR);
    public static final Property<Integer> HistoryTimeDeadband =
            new BasicProperty<>("historyTimeDeadband", Integer.class, 0);
    public static final Property<TimeUnits> HistoryTimeDeadbandUnits =
            new BasicProperty<>("historyTimeDeadbandUnits", TimeUnits.class, TimeUnits.SEC);

    // Max age and time deadband, which a tag group can also carry.
    public static final Collection<Property<?>> AGE_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
            HistoryMaxAge, HistoryMaxAgeUnits, HistoryTimeDeadband, HistoryTimeDeadbandUnits));

    public static final Collection<Property<?>> VALUES = Collections.unmodifiableList(Arrays.asList(
            HistoryEnabled, HistoryProvider, HistorySampleMode, HistorySampleRate, HistorySampleRateUnits,
            HistoricalTagGroup, HistoricalDeadband, HistoricalDeadbandMode, HistoricalDeadbandStyle,
            HistoryMaxAge, HistoryMaxAgeUnits, HistoryTimeDeadband, HistoryTimeDeadbandUnits));

    private TagHistoryProps() {
    }

    // Sets the choices of the enum-valued tag properties.
    public static void register(MutableConfigurationPropertyModel model) {
        model.setAllowedValues(HistorySampleMode, Arrays.asList(SampleMode.values()));
        model.setAllowedValues(HistorySampleRateUnits, Arrays.asList(TimeUnits.values()));
        model.setAllowedValues(HistoricalDeadbandMode, Arrays.asList(DeadbandMode.values()));
        model.setAllowedValues(HistoricalDeadbandStyle, Arrays.asList(InterpolationMode.values()));
        registerTagGroupProps(model);
    }

    // Sets the choices of the enum-valued age properties.
    public static void registerTagGroupProps(MutableConfigurationPropertyModel model) {
        List<TimeUnits> units = Arrays.asList(TimeUnits.values());
        model.setAllowedValues(HistoryMaxAgeUnits, units);
        model.setAllowedValues(HistoryTimeDeadbandUnits, units);
    }
}
