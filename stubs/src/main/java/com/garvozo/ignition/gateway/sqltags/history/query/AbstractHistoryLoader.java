// Stand-in for the gateway host: base executor that merges seed, source and post values in time order.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * initialize() takes the range from the controller; startReading() calls primeRead() (where the
 * subclass sets its seed and post values) and reads ahead one source value. Each processData()
 * then hands the earliest of the next seed, source and post values to loadValue() and returns
 * what loadValue returns; the source is read with readNextFromSource() until it returns null.
 * endReading() calls closeRead(). After setErrored() nothing is read and every column is errored.
 */
public abstract class AbstractHistoryLoader<V extends HistoricalValue> implements HistoryQueryExecutor {
    protected long startTime;
    protected long endTime;

    private final QueryController controller;
    private List<V> seedValues = new ArrayList<>();
    private List<V> postValues = new ArrayList<>();
    private int seedPos;
    private int postPos;
    private V sourceNext;
    private boolean errored;
    private boolean reading;

    public AbstractHistoryLoader(QueryController controller) {
        this.controller = controller;
    }

    public QueryController getController() {
        return controller;
    }

    public String getQueryId() {
        return controller.getQueryId();
    }

    /** The key a path is stored under in the history tables: its "tag" part, lower-cased. */
    protected String pathToString(QualifiedPath path) {
        String tag = path == null ? null : path.getPathComponent("tag");
        return tag == null ? null : tag.toLowerCase();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    protected void setErrored(DataQuality quality) {
        errored = true;
        QualityCode code = quality == null ? QualityCode.Bad : quality.getQualityCode();
        for (HistoryNode node : getColumnNodes()) {
            node.setErrored(code);
        }
    }

    public List<V> getSeedValues() {
        return seedValues;
    }

    protected void setSeedValues(List<? extends V> values) {
        seedValues = sortedCopy(values);
        seedPos = 0;
    }

    protected void setPostValues(List<? extends V> values) {
        postValues = sortedCopy(values);
        postPos = 0;
    }

    private List<V> sortedCopy(List<? extends V> values) {
        List<V> ret = values == null ? new ArrayList<>() : new ArrayList<>(values);
        ret.sort(Comparator.comparingLong(this::getTimestampFor));
        return ret;
    }

    protected abstract long getTimestampFor(V value);

    /** Feeds one value to the columns; returns the timestamp processed. */
    protected abstract long loadValue(V value);

    protected abstract V readNextFromSource() throws Exception;

    protected abstract void primeRead() throws Exception;

    protected abstract void closeRead();

    @Override
    public void initialize() throws Exception {
        startTime = controller.getQueryStart();
        endTime = controller.getQueryEnd();
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        return -1;
    }

    @Override
    public void startReading() throws Exception {
        if (errored) {
            return;
        }
        reading = true;
        primeRead();
        sourceNext = errored ? null : readNextFromSource();
    }

    @Override
    public void endReading() {
        if (reading) {
            reading = false;
            closeRead();
        }
    }

    @Override
    public boolean hasMore() {
        return !errored && (sourceNext != null || seedPos < seedValues.size() || postPos < postValues.size());
    }

    @Override
    public long nextTime() {
        int which = pick();
        if (which < 0) {
            return -1;
        }
        return getTimestampFor(which == 0 ? seedValues.get(seedPos) : which == 1 ? sourceNext : postValues.get(postPos));
    }

    @Override
    public long processData() throws Exception {
        switch (pick()) {
            case 0:
                return loadValue(seedValues.get(seedPos++));
            case 1:
                V value = sourceNext;
                sourceNext = null;
                long ts = loadValue(value);
                sourceNext = readNextFromSource();
                return ts;
            case 2:
                return loadValue(postValues.get(postPos++));
            default:
                return -1;
        }
    }

    /** Which stream holds the earliest next value: 0 seed, 1 source, 2 post, -1 none (ties go in that order). */
    private int pick() {
        if (errored) {
            return -1;
        }
        int which = -1;
        long best = Long.MAX_VALUE;
        if (seedPos < seedValues.size()) {
            which = 0;
            best = getTimestampFor(seedValues.get(seedPos));
        }
        if (sourceNext != null && (which < 0 || getTimestampFor(sourceNext) < best)) {
            which = 1;
            best = getTimestampFor(sourceNext);
        }
        if (postPos < postValues.size() && (which < 0 || getTimestampFor(postValues.get(postPos)) < best)) {
            which = 2;
        }
        return which;
    }
}
