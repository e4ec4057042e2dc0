package com.garvozo.gateway.tags.history.actor;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;

import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Manages a tag's max age value to determine when it should be force-stored, even if no new values have come in.
 *
 * Used by the tag's Actor to determine if it needs to be woken up.
 */
public abstract class SamplingAgeManager {
    /**
     * Records that values have been stored.
     *
     * @param lastTS the timestamp of the last value stored.
     */
    public abstract void markValuesStored(Date lastTS);

    /**
     * Marks a check in which no new values were stored.
     *
     * @return true if storage should be forced now.
     */
    public abstract boolean markNoValuesAndCheckAge();

    /**
     * Marks the age of a set of not-quite-timely-enough existing values.
     *
     * @param values the list of values to be carried over on the next cycle
     * @return the number of milliseconds to wait until storage is permitted
     */
    public abstract long checkMinAge(@Nullable List<HistoricalTagValue> values);

    /**
     * Retrieves a list of pending (i.e. - too early to be stored) values, and clears it.
     *
     * @return the list of pending values.
     */
    @Nullable
    public List<HistoricalTagValue> getAndClearPending() {
        // Managers that never hold values back keep this default, where null means nothing is
        // pending.
        return null;
    }

    /**
     * @param obj the other object.
     * @return true if the class matches
     */
    public boolean equals(Object obj) {
        // Equal when the concrete class matches; subclasses with settings add their own field
        // checks on top.
        return (obj != null) && (obj.getClass() == this.getClass());
    }

    /**
     * Creates the appropriate max age manager for the specified configuration
     *
     * @param config the config in question
     * @return the age manager
     */
    public static SamplingAgeManager create(PropertySet config) {
        // A missing max age or time deadband reads as 0, which turns that feature off.
        final Integer maxAgeDuration = config.getNonNull(TagHistoryProps.HistoryMaxAge, 0);
        final Integer minAgeDuration = config.getNonNull(TagHistoryProps.HistoryTimeDeadband, 0);
        final SamplingAgeManager maxAgeMgr;
        // With both values zero or negative, the shared NO_MAX_AGE instance is used. If only one
        // is positive, the other stays non-positive and its check never fires in
        // TimeBasedAgeManager.
        if (maxAgeDuration <= 0 && minAgeDuration <= 0) {
            maxAgeMgr = NO_MAX_AGE;
        } else {
            // Max age defaults to hours and the time deadband to seconds, so a max age of 2 with
            // no unit set gives 7,200,000 ms.
            final long maxAge =
                    TimeUnits.toMillis(maxAgeDuration.doubleValue(),
                            config.getNonNull(TagHistoryProps.HistoryMaxAgeUnits, TimeUnits.HOUR));
            final long minAge =
                    TimeUnits.toMillis(minAgeDuration.doubleValue(),
                            config.getNonNull(TagHistoryProps.HistoryTimeDeadbandUnits, TimeUnits.SEC));
            maxAgeMgr = new TimeBasedAgeManager(maxAge, minAge);
        }
        return maxAgeMgr;
    }

    /**
     * Never forces storage and never delays it. There is a single shared instance, so equality is
     * by identity.
     */
    public static final SamplingAgeManager NO_MAX_AGE = new SamplingAgeManager() {
        @Override
        public void markValuesStored(Date lastTS) {}

        @Override
        public boolean markNoValuesAndCheckAge() {
            return false;
        }

        @Override
        public long checkMinAge(List<HistoricalTagValue> values) {
            return 0;
        }

        public String toString() {
            return "no-max-age";
        }

        public boolean equals(Object obj) {
            return (this == obj);
        }
    };

    /**
     * Forces storage after maxCycles consecutive checks in which nothing was stored. It never
     * holds values back.
     */
    public static class ExecCyclesMaxAge extends SamplingAgeManager implements Diagnosable {
        private int maxCycles;
        private int histCycles = 0;

        public ExecCyclesMaxAge(int maxCycles) {
            this.maxCycles = maxCycles;
        }

        @Override
        public long checkMinAge(List<HistoricalTagValue> values) {
            return 0;
        }

        @Override
        public void markValuesStored(Date lastTS) {
            histCycles = 0;
        }

        @Override
        public boolean markNoValuesAndCheckAge() {
            // Pre-increment: with maxCycles 3, the third empty check returns true. The count keeps
            // rising until markValuesStored resets it, so every later check also returns true. A
            // maxCycles of 0 or less is true on the first check.
            return ++histCycles >= maxCycles;
        }

        public String toString() {
            return String.format("max-cycles=%d", maxCycles);
        }

        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                final ExecCyclesMaxAge o = (ExecCyclesMaxAge) obj;
                return (maxCycles == o.maxCycles);
            } else {
                return false;
            }
        }

        @Override
        public void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addInfo("Max Age Cycle Limit", maxCycles);
            sample.addInfo("Max Age Cycle Current", histCycles);
        }
    }

    /**
     * Ages are measured in value time. The wall-clock time since the last storage is added to the
     * last stored value's timestamp.
     */
    public static class TimeBasedAgeManager extends SamplingAgeManager implements Diagnosable {
        // use this in testing to modify the clock on which this depends
        public static Clock clock = Clock.systemUTC();

        // number of ms after which maximum storage must occur
        private long maxMS;

        // minimum age necessary before storage can occur
        private long minMS;

        // last system-level timestamp at which value was stored
        private long lastStoreSysMS;

        // pending values; these are the most recently computed set of values
        private List<HistoricalTagValue> pending = null;

        // value timestamp of the last stored value
        private long lastStoreVal;

        public TimeBasedAgeManager(Clock testClock, long maxMS, long minMS) {
            this(maxMS, minMS);
            // The clock is static, so this replaces it for every instance, not just this one.
            clock = testClock;
        }

        /**
         * Constructor
         *
         * @param maxMS the number of milliseconds to wait before forcing a storage event
         * @param minMS the minimum number of milliseconds since last storage that can pass before values are
         *              stored.  0 turns this feature off.
         */
        public TimeBasedAgeManager(long maxMS, long minMS) {
            this.maxMS = maxMS;
            this.minMS = minMS;
            this.lastStoreVal = 0L;
            // Before the first storage, both references are 0, so the age equals the current epoch
            // milliseconds and any positive max age forces storage on the first check.
            this.lastStoreSysMS = 0L;
        }

        @Override
        public synchronized List<HistoricalTagValue> getAndClearPending() {
            List<HistoricalTagValue> ret = pending;
            pending = null;
            return ret;
        }

        @Override
        public synchronized boolean markNoValuesAndCheckAge() {
            // nowVal minus lastStoreVal is the wall-clock time since storage. For example, a value
            // stamped 1000 stored at system time 5000 and checked at 8000 gives nowVal 4000, an
            // age of 3000.
            final long nowVal = lastStoreVal + (Instant.now(clock).toEpochMilli() - lastStoreSysMS);
            // Max age fires at exactly maxMS. The min-age path needs strictly more than minMS and
            // only fires while values are pending.
            return (maxMS > 0L && ((nowVal) - (lastStoreVal) >= maxMS)) // max age force
                    // OR minimum age has expired while values are pending
                    || (minMS > 0L && (pending != null && ((nowVal) - (lastStoreVal)) > minMS));
        }

        /**
         * Checks the specified values against the minimum age and holds them as pending if it hasn't elapsed.
         *
         * @param values the set of values to store
         * @return the number of milliseconds to wait until storage is permitted
         */
        @Override
        public synchronized long checkMinAge(List<HistoricalTagValue> values) {
            // Null means nothing to check: no wait and nothing held.
            if (values == null) {
                return 0L;
            }
            // The last element's timestamp is the reference, so the list must not be empty.
            final long valNow = values.get(values.size() - 1).getTimestamp().getTime();
            // A value older than the last stored one moves the reference back and is allowed
            // through at once.
            if (valNow < lastStoreVal) { // older than last stored value: reset the reference timestamp
                lastStoreVal = valNow;
                return 0L;
            }
            // With minMS 5000, last stored at 10,000 and the newest value at 12,000, this gives a
            // 3000 ms wait. A result of 0 or less means storage is allowed now.
            long ret = (minMS == 0L) ? 0L : (minMS - (valNow - lastStoreVal));
            // populate "pending" if min age has **not** elapsed
            if (ret > 0L && valNow != lastStoreVal) {
                pending = values;
            }
            return ret;
        }

        @Override
        public synchronized void markValuesStored(Date lastTS) {
            // Records both system time and value time; lastTS must not be null.
            this.lastStoreSysMS = Instant.now(clock).toEpochMilli();
            this.lastStoreVal = lastTS.getTime();
        }

        @Override
        public synchronized void sampleDiagnostics(DiagnosticsSample sample) {
            sample.addInfo("Max Age Limit (ms)", maxMS);
            sample.addInfo("Minimum Age Limit (ms)", minMS);
            sample.addInfo("System Time of Last Storage", new Date(lastStoreSysMS));
            sample.addInfo("Timestamp of Last Stored Value", new Date(lastStoreVal));
            // Only the first pending value is shown.
            final HistoricalTagValue htv = (pending == null || pending.isEmpty()) ? null : pending.get(0);
            final Object pv =
                    (htv == null)
                            ? "None"
                            : new BasicQualifiedValue(
                                    htv.getValue(), htv.getQuality().getQualityCode(), htv.getTimestamp());
            sample.addInfo("Pending Value", pv);
        }

        public String toString() {
            return String.format("age-ms=[max: %s, min: %s]", maxMS, minMS);
        }

        public boolean equals(Object obj) {
            // The class check in super.equals guarantees the cast succeeds. Clock, timestamps and
            // pending values play no part in equality.
            if (super.equals(obj)) {
                final TimeBasedAgeManager o = (TimeBasedAgeManager) obj;
                return (minMS == o.minMS) && (maxMS == o.maxMS);
            } else {
                return false;
            }
        }
    }
}
