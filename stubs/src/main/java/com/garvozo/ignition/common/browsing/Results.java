// Stand-in for the gateway host: a browse answer (results, quality, continuation point, total size).
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.Collection;

public class Results<T> {
    private Collection<T> results;
    private QualityCode resultQuality = QualityCode.Good;
    private String continuationPoint;
    private int totalAvailableResults;

    public Results() {
        this((Collection<T>) null);
    }

    /** Null gives an empty result collection; the total available size is the collection's size. */
    public Results(Collection<T> results) {
        setResults(results);
        this.totalAvailableResults = this.results.size();
    }

    /** No results, with the given quality. */
    public Results(QualityCode resultQuality) {
        this((Collection<T>) null);
        this.resultQuality = resultQuality;
    }

    public static <T> Results<T> of(Collection<T> results) {
        return new Results<>(results);
    }

    public Collection<T> getResults() {
        return results;
    }

    public void setResults(Collection<T> results) {
        this.results = results == null ? new ArrayList<>() : results;
    }

    public QualityCode getResultQuality() {
        return resultQuality;
    }

    public void setResultQuality(QualityCode resultQuality) {
        this.resultQuality = resultQuality;
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }

    public void setContinuationPoint(String continuationPoint) {
        this.continuationPoint = continuationPoint;
    }

    public int getTotalAvailableResults() {
        return totalAvailableResults;
    }

    public void setTotalAvailableResults(int totalAvailableResults) {
        this.totalAvailableResults = totalAvailableResults;
    }
}
