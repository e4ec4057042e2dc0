/*
 * Generates history values for a query from text specs instead of stored data. startReadingData
 * turns each path's "tag" component into a PathGenerator, sorts them fastest first and sets the
 * clock to the query start. readNextFromSource then visits the generators round-robin, emitting a
 * value from each one that is due and advancing the clock once per full pass, until it reaches the
 * query end. Generator parses the spec and aligns timestamps, and its subclasses map the offset
 * within a period to a value. The read methods share the clock and cursor fields, so
 * startReadingData must run first.
 */
package com.garvozo.gateway.tags.history.simulator;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.IndexedQualifiedValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SimulatorHistorianQuery extends AbstractHistoryQueryExecutor {

    private static LoggerEx LOGGER = LoggerEx.newBuilder().build("tags.history.providers.simulator");

    /**
     * Simulated clock in epoch milliseconds; it only moves forward, once per full pass over gens.
     */
    long ts;
    /**
     * True during the first pass, when boundary reads let every generator emit at the query start.
     */
    boolean first = true;

    List<PathGenerator> gens;
    /**
     * Index of the next generator to visit; it wraps to 0 at the end of each pass.
     */
    int curGen = 0;

    int pubCount = 0;
    /**
     * Step added to ts at the end of a pass; when it is zero or less, the fastest generator's
     * resolution is used instead.
     */
    long wait = 0;
    long opStart;

    protected SimulatorHistorianQuery(QueryController controller, List<ColumnQueryDefinition> paths, LoggerEx logger) {
        super(controller, paths, logger);
    }

    /**
     * Takes the "tag" component, where the provider's browse places each spec.
     */
    protected String conditionPath(QualifiedPath path) {
        return path.getPathComponent("tag");
    }

    protected List<ColumnDataType> startReadingData(List<QualifiedPath> paths) throws Exception {
        opStart = System.currentTimeMillis();

        List<ColumnDataType> dataTypes = new ArrayList<>(paths.size());

        gens = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            // The original position i travels with each generator, so the sort below does not
            // change which column a value lands in.
            gens.add(new PathGenerator(i, conditionPath(paths.get(i))));
            // Every column is declared Float8, including errored ones whose values are null.
            dataTypes.add(ColumnDataType.create(DataType.Float8));
        }

        // Ascending resolution puts the fastest generator at index 0, which readNextFromSource
        // uses as its fallback step.
        Collections.sort(gens);

        ts = getController().getQueryStart();

        return dataTypes;
    }

    @Override
    protected IndexedQualifiedValue readNextFromSource() throws Exception {
        IndexedQualifiedValue nextVal = null;

        // loop until we actually have a value to return
        do {
            // The end check comes first, so no generator is asked for a value at or past the query
            // end.
            if (ts >= getController().getQueryEnd()) {
                // we have reached the end of the query range. return. closeRead will eventually be called.
                return null;
            }

            // One generator is checked per loop turn; the cursor survives between calls, so the
            // next call resumes mid-pass.
            PathGenerator pg = gens.get(curGen++);
            long x = pg.untilNext(ts);

            // Zero or less means the generator's next due time has been reached. Example:
            // resolution 1,000 ms and last emit at 5,000; at ts 5,300 untilNext gives 700 and it
            // waits, at ts 6,000 it gives 0 and emits.
            if (x <= 0 || first && shouldReadBoundaryValues()) {
                // this path is ready to generate
                nextVal = pg.generate(ts);
                pubCount++;
            } else {
                // generator says not until x
                wait = Math.min(wait, x);
            }

            // A pass is complete: reset the cursor, end the boundary phase and advance the clock.
            if (curGen == gens.size()) {
                curGen = 0;
                first = false;
                if (wait <= 0) {
                    // fall back to the resolution of the fastest generator
                    wait = gens.get(0).getResolution();
                }

                // this will result in at least one generator producing a value.
                ts += wait;
            }

        } while (nextVal == null);

        return nextVal;
    }

    protected void closeRead() {
        // opStart is set in startReadingData, so the duration covers the whole read.
        LOGGER.debugf("Finished query in %s, published %d results",
            FormatUtil.formatDurationSince(opStart), pubCount);
    }

    /**
     * Wraps a Generator with its column index and the time of its last value, so a timestamp that
     * aligns back to an already emitted slot is not emitted again.
     */
    protected static class PathGenerator implements Comparable<PathGenerator> {
        String path;
        Generator generator;
        int index = 0;
        long lastGen = 0;

        public PathGenerator(int index, String path) {
            this.index = index;
            this.path = path;
            generator = Generator.fromString(path);
        }

        public int getIndex() {
            return index;
        }

        public long getResolution() {
            return generator.getResolution();
        }

        /**
         * Returns milliseconds from ts to this generator's next due time; if ts aligns to a slot
         * at or before lastGen, the next slot is taken as lastGen plus one resolution.
         */
        public long untilNext(long ts) {
            long aligned = generator.alignTimestamp(ts);
            if (aligned <= lastGen) {
                // actually try to look out for the next one
                aligned = lastGen + getResolution();
            }
            return aligned - ts;
        }

        public IndexedQualifiedValue generate(long ts) {
            // Stores the raw ts, not the aligned one, so later untilNext checks measure from when
            // the value was emitted.
            lastGen = ts;
            QualifiedValue v = generator.generate(ts);
            return new IndexedQualifiedValue(index, v);
        }

        @Override
        public int compareTo(@NotNull PathGenerator o) {
            // Orders by resolution only; generators with equal resolutions compare as equal.
            return Long.compare(this.generator.getResolution(), o.getResolution());
        }
    }

    /**
     * Holds period, amplitude and resolution, defaulting to 60,000 ms, 100 and 1,000 ms, builds a
     * subclass from a spec and aligns timestamps; subclasses supply the value.
     */
    protected static abstract class Generator {

        long period = 60000;
        long amplitude = 100;
        long resolution = 1_000;

        /**
         * Reads a number with an optional unit suffix, either "ms" or one of d, h, m and s, where
         * no suffix means seconds. The result is the unit's millisecond multiplier times the
         * number, so "500ms" gives 500. Unknown letters, blank text and non-numeric text throw
         * IllegalArgumentException.
         */
        private static long parseTime(String time) throws IllegalArgumentException {
            if (StringUtils.isBlank(time))
                throw new IllegalArgumentException("Invalid blank value.");

            // reduce data manipulation by keeping this lower case
            time = time.toLowerCase();

            TimeUnits unit = TimeUnits.SEC;

            char u = time.charAt(time.length() - 1);
            // we have to watch out for ms, so check for a 2 char units token
            // since a purely alphanumeric value is meaningless, we don't have to check for the no-char case
            int offset = 0;
            // "ms" is tested before the last letter alone, otherwise its trailing 's' would be
            // read as seconds.
            if (time.endsWith("ms")) {
                unit = TimeUnits.MS;
                offset = 2;
            } else if (CharUtils.isAsciiAlpha(u)) {
                offset = 1;
                switch (u) {
                    case 'd':
                        unit = TimeUnits.DAY;
                        break;
                    case 'h':
                        unit = TimeUnits.HOUR;
                        break;
                    case 'm':
                        unit = TimeUnits.MIN;
                        break;
                    case 's':
                        unit = TimeUnits.SEC;
                        break;
                    default:
                        throw new IllegalArgumentException(String.format("Unknown time unit designator '%s'", u));
                }
            }

            // just try and parse a long. if error, ok to let the exception be thrown
            return unit.getMilliMultiplier() * Long.parseLong(time.substring(0, time.length() - offset));
        }

        /**
         * Missing trailing tokens keep the defaults. Example: "sine_10s_20_500ms" gives a Sine
         * with a 10 s period, amplitude 20 and a 500 ms resolution.
         */
        public static Generator fromString(String path) {
            String[] parts = StringUtils.split(path, "_");

            // A null or empty path becomes "undefined", which func turns into an ErroredGenerator.
            Generator g = func(parts == null || parts.length == 0 ? "undefined" : parts[0]);

            // token only advances after a successful parse, so in the catch parts[token] is the
            // token that failed.
            int token = 1;

            try {
                if (parts != null) {
                    if (parts.length > token) {
                        g.period(parseTime(parts[token]));
                        token++;
                    }
                    if (parts.length > token) {
                        // A non-numeric amplitude throws NumberFormatException, a subclass of
                        // IllegalArgumentException, so it is caught below as well.
                        g.amplitude(Long.parseLong(parts[token]));
                        token++;
                    }
                    if (parts.length > token) {
                        g.resolution(parseTime(parts[token]));
                        token++;
                    }
                }
            } catch (IllegalArgumentException ex) {
                // Any parse failure replaces the whole generator, so the column yields
                // error-quality values rather than aborting the query.
                g = new ErroredGenerator(String.format("Error parsing path '%s', token=%s: %s", path, parts[token], ex));
            }

            return g;
        }

        /**
         * Names must match exactly; anything else gives an ErroredGenerator carrying a
         * configuration error quality.
         */
        public static Generator func(String name) {

            switch (name) {
                case "ramp":
                    return new Ramp();
                case "square":
                    return new Square();
                case "sine":
                    return new Sine();
                case "cos":
                    return new Cos();
                case "realistic":
                    return new Realistic();
                default:
                    return new ErroredGenerator(String.format("Specified function '%s' not found", name));
            }
        }

        public long getResolution() {
            return resolution;
        }

        public long getAmplitude() {
            return amplitude;
        }

        public long getPeriod() {
            return period;
        }

        /**
         * The setters return this so fromString can chain them; Realistic overrides period and
         * resolution.
         */
        public Generator period(long ms) {
            this.period = ms;
            return this;
        }

        public Generator amplitude(long value) {
            this.amplitude = value;
            return this;
        }

        public Generator resolution(long ms) {
            this.resolution = ms;
            return this;
        }

        /**
         * Rounds ts down to the last resolution step counted from the start of its period.
         * Example: ts 12,345, period 10,000, resolution 500 gives periodMod 2,345, an aligned part
         * of 2,000 and a result of 12,000.
         */
        protected long alignTimestamp(long ts) {
            // break the timestamp into aligned and fractional portions of the resolution
            long periodMod = ts % getPeriod();
            long resolutionAligned = periodMod - (periodMod  % getResolution());

            // align the timestamp now
            ts = (ts - periodMod + resolutionAligned);

            return ts;
        }

        public abstract QualifiedValue generate(long ts);
    }

    /**
     * Emits a null value with the stored error quality at the aligned timestamp, so the failure
     * shows in the results instead of stopping the query.
     */
    protected static class ErroredGenerator extends Generator {

        QualityCode errorCode;

        public ErroredGenerator(QualityCode error) {
            this.errorCode = error;
        }

        public ErroredGenerator(String message) {
            this.errorCode = QualityCode.Error_Configuration.derive(message);
        }

        @Override
        public QualifiedValue generate(long ts) {

            return new BasicQualifiedValue(null, errorCode, new Date((alignTimestamp(ts))));
        }
    }

    protected static abstract class AbstractNumericGenerator extends Generator {

        @Override
        public QualifiedValue generate(long ts) {
            // The value depends only on the aligned offset within the period and is stamped with
            // the aligned time rather than ts.
            long aligned = alignTimestamp(ts);

            // break the timestamp into aligned and fractional portions of the resolution
            long resolutionAligned = aligned % getPeriod();

            // if we have just 0, make it the whole thing. this way we "see" there is data at that point.
            if (resolutionAligned == 0 && ts > 0) {
                // Example: a Ramp with period 60,000 and amplitude 100 at aligned time 120,000 has
                // offset 0, replaced by 60,000, so it reports 100 instead of 0.
                resolutionAligned = getPeriod();
            }

            return new BasicQualifiedValue(generateInternal(resolutionAligned), QualityCode.Good, new Date(aligned));
        }

        protected abstract Double generateInternal(long resolutionAlignedTS);

    }

    protected static class Ramp extends AbstractNumericGenerator {

        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            // Rises linearly with the offset: period 60,000 and amplitude 100 give 50 at offset
            // 30,000.
            return amplitude / (double) period * resolutionAlignedTS;
        }
    }

    protected static class Square extends AbstractNumericGenerator {

        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            // Math.round makes this 0 for offsets below half the period and amplitude from the
            // half onwards, including an offset of exactly one period.
            return (double) amplitude * Math.round(resolutionAlignedTS / (double) period);
        }
    }

    protected static class Sine extends AbstractNumericGenerator {
        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            double pct = resolutionAlignedTS / (double)period;
            // One full cycle per period, scaled to plus or minus amplitude; a quarter-period
            // offset gives amplitude.
            double sine = Math.sin(2.*Math.PI*pct);
            return amplitude * sine;
        }
    }
    protected static class Cos extends AbstractNumericGenerator {
        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            double pct = resolutionAlignedTS / (double)period;
            // Sine shifted by a quarter cycle: an offset of 0 or of one full period gives
            // amplitude.
            double cos = Math.cos(2.*Math.PI*pct);
            return amplitude * cos;
        }
    }

    /**
     * Replays the DATA table once per period, one entry per resolution step.
     */
    protected static class Realistic extends AbstractNumericGenerator {

        protected static final int[] DATA = new int[]{
            60, 60, 62, 60, 63, 58, 63, 59, 59, 64, 67, 66, 65, 70, 73, 73, 74, 79, 78, 75, 70, 68, 68, 66, 71, 73, 72, 72, 69, 67, 65, 66, 65, 67, 69, 73, 70, 73, 75, 78, 83, 81, 81, 81, 82, 82, 86, 90, 89, 90, 87, 82, 86, 82, 85, 81, 84, 86, 89, 91, 86, 86, 81, 82, 82, 79, 75, 73, 68, 64, 66, 68, 65, 62, 60, 61, 58, 58, 60, 60, 63, 65, 67, 65, 65, 70, 72, 77, 78, 76, 78, 73, 77, 72, 77, 77, 74, 74, 71, 72, 75, 72, 76, 73, 71, 75, 70, 67, 72, 69, 64, 63, 61, 62, 58, 56, 53, 53, 56, 51, 47, 44, 44, 41, 40, 41, 40, 41, 39, 43, 40, 44, 45, 49, 52, 47, 51, 51, 56, 52, 49, 46, 46, 42, 39, 43,
            46, 42, 45, 45, 44, 45, 44, 43, 40, 44, 49, 52, 55, 52, 57, 56, 52, 55, 59, 58, 63, 68, 65, 61, 65, 66, 67, 66, 69, 64, 67, 69, 64, 59, 63, 62, 62, 63, 63, 58, 55, 56, 54, 51, 50, 50, 45, 44, 40, 38, 37, 41, 41, 39, 39, 41, 41, 37, 38, 40, 44, 45, 50, 50, 51, 54, 56, 55, 58, 63, 63, 62, 62, 63, 59, 64, 69, 67, 64, 69, 66, 67, 66, 65, 61, 65, 68, 63, 58, 59, 55, 52,
            56, 57, 52, 55, 52, 49, 44, 40, 43, 44, 45, 44, 45, 45, 42, 46, 43, 39, 42, 46, 46, 49, 52, 56, 51, 51, 47, 52, 49, 45, 44, 40, 43, 39, 41, 40, 41, 40, 41, 44, 44, 47, 51, 56, 53, 53, 56, 58, 62, 61, 63, 64, 69, 72, 67, 70, 75, 71, 73, 76, 72, 75, 72, 71, 74, 74, 77, 77, 72, 77, 73, 78, 76, 78, 77, 72, 70, 65,
            65, 67, 65, 63, 60, 60, 58, 58, 61, 60, 62, 65, 68, 66, 64, 68, 73, 75, 79, 82, 82, 81, 86, 86, 91, 89, 86, 84, 81, 85, 82, 86, 82, 87, 90, 89, 90, 86, 82, 82, 81, 81, 81, 83, 78, 75, 73, 70, 73, 69, 67, 65, 66, 65, 67, 69, 72, 72, 73, 71, 66, 68, 68, 70, 75, 78, 79, 74, 73, 73, 70, 65, 66, 67,
            64, 59, 59, 63, 58, 63, 60, 62, 60, 60
        };

        @Override
        public Generator period(long ms) {
            // The period is raised to at least one millisecond per entry so the derived resolution
            // is never zero. The resolution is then the period split evenly over the entries,
            // rounded down. Without a period token this never runs, and the resolution stays at
            // 1,000 ms.
            ms = Math.max(ms, DATA.length);
            resolution = Math.floorDiv(ms, DATA.length);
            return super.period(ms);
        }

        @Override
        public Generator resolution(long ms) {
            // resolution is derived from the period, so this is ignored
            return this;
        }

        @Override
        protected Double generateInternal(long resolutionAlignedTS) {
            // pct can reach exactly 1, so the index wraps around
            double rts = resolutionAlignedTS;
            double p = getPeriod();
            double pct = rts / p;
            double dndx = DATA.length * pct;
            // Offsets are multiples of the resolution, so when the period is an exact multiple of
            // the table length, step k of the period reads entry k.
            int index = (int) Math.round(dndx) % DATA.length;
            return (double)DATA[index];

        }
    }


}
