/*
 * Gathers historical values per tag path and turns them into a SampleSet. Calls to value, tagMode
 * and tagDataType may come in any order. Each one resolves through tag() to a single TagData per
 * path, which is created on first use with type Int4 and mode Discrete. build() then walks the map
 * once and fills the descriptor array and the value array at the same index, so tags[i] always
 * describes values[i]. The tag order follows HashMap iteration, not the order in which tags were
 * added.
 */
package com.garvozo.gateway.tags.history.api;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SampleSetBuilder {
    String gatewayName;
    String providerName;
    /**
     * Keyed by the lower-cased path; each entry keeps the path as it was spelled on its first use.
     */
    Map<String,TagData> tags = new HashMap<>();

    private SampleSetBuilder(){}

    public static SampleSetBuilder newBuilder() {
        return new SampleSetBuilder();
    }

    public SampleSetBuilder gatewayName(String gateway) {
        this.gatewayName = gateway;
        return this;
    }

    public SampleSetBuilder provider(String provider) {
        this.providerName = provider;
        return this;
    }

    // Tags are keyed case-insensitively by path
    protected TagData tag(String path) {
        // For example, value("Line/Temp", a) followed by value("line/temp", b) gives one tag whose
        // path stays "Line/Temp", with values [a, b]. A null path throws NullPointerException
        // here.
        return tags.computeIfAbsent(path.toLowerCase(), k->new TagData(path));
    }

    public SampleSetBuilder value(String path, QualifiedValue value) {
        tag(path).addValue(value);
        return this;
    }

    public SampleSetBuilder tagMode(String path, InterpolationMode mode) {
        tag(path).getTag().setMode(mode);
        return this;
    }

    public SampleSetBuilder tagDataType(String path, DataType type) {
        tag(path).getTag().setType(type);
        return this;
    }

    /**
     * Each call makes new arrays, and the set's timestamp is taken here when BasicSampleSet is
     * constructed. The descriptor objects are shared with the builder, so a later tagMode or
     * tagDataType call on the same path also changes a set that was already built. An empty
     * builder yields zero-length arrays.
     */
    public SampleSet build() {
        BasicSampleSet ret = new BasicSampleSet();
        ret.gateway = gatewayName;
        ret.provider = providerName;
        ret.tags = new SampleSet.TagDescriptor[tags.size()];
        ret.values = new QualifiedValue[tags.size()][];
        int index = 0;
        for(TagData d : tags.values()) {
            ret.tags[index] = d.getTag();
            ret.values[index] = d.getValues();
            index++;
        }

        return ret;
    }

    protected static class TagData {
        BasicTagDescriptor tag;
        List<QualifiedValue> values;

        public TagData(String path) {
            tag = new BasicTagDescriptor(path);
            values = new ArrayList<>();
        }

        public BasicTagDescriptor getTag() {
            return tag;
        }

        public void addValue(QualifiedValue v) {
            values.add(v);
        }

        /**
         * Returns a copy of the list, so values added after build() do not appear in a set built
         * earlier; the order is the order of the addValue calls.
         */
        public QualifiedValue[] getValues() {
            return values.toArray(new QualifiedValue[values.size()]);
        }
    }

    public interface TagBuilder {
        void addValue(QualifiedValue value);

    }

    protected static class BasicSampleSet implements SampleSet {
        private String gateway;
        private String provider;
        /**
         * Captured once, at construction, which happens inside build().
         */
        private long ts = System.currentTimeMillis();
        TagDescriptor[] tags;
        QualifiedValue[][] values;

        @Override
        public String getGatewayName() {
            return gateway;
        }

        @Override
        public String getProviderName() {
            return provider;
        }

        @Override
        public long getTimestamp() {
            return ts;
        }

        @Override
        public TagDescriptor[] getTags() {
            return tags;
        }

        @Override
        public QualifiedValue[][] getValues() {
            return values;
        }
    }

    protected static class BasicTagDescriptor implements SampleSet.TagDescriptor {
        String tagPath;
        DataType type = DataType.Int4;
        InterpolationMode mode = InterpolationMode.Discrete;

        public BasicTagDescriptor(String path) {
            this.tagPath = path;
        }

        @Override
        public String getTagPath() {
            return tagPath;
        }

        public BasicTagDescriptor setTagPath(String tagPath) {
            this.tagPath = tagPath;
            return this;
        }

        @Override
        public DataType getType() {
            return type;
        }

        public BasicTagDescriptor setType(DataType type) {
            this.type = type;
            return this;
        }

        @Override
        public InterpolationMode getMode() {
            return mode;
        }

        public BasicTagDescriptor setMode(InterpolationMode mode) {
            this.mode = mode;
            return this;
        }
    }
}
