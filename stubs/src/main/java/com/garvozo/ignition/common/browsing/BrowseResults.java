// Stand-in for the gateway host: browse results as received from a remote historian service.
package com.garvozo.ignition.common.browsing;

import com.garvozo.ignition.common.model.values.Quality;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BrowseResults {
    private final Collection<Result> results;
    private final Quality resultQuality;
    private final String continuationPoint;
    private final int totalAvailableSize;

    public BrowseResults(Collection<Result> results, Quality resultQuality, String continuationPoint, int totalAvailableSize) {
        this.results = results == null ? new ArrayList<>() : results;
        this.resultQuality = resultQuality;
        this.continuationPoint = continuationPoint;
        this.totalAvailableSize = totalAvailableSize;
    }

    /** The browse answer of a provider as BrowseResults (its elements must be Results). */
    public static BrowseResults of(Results<?> results) {
        List<Result> list = new ArrayList<>();
        for (Object r : results.getResults()) {
            list.add((Result) r);
        }
        return new BrowseResults(list, results.getResultQuality(), results.getContinuationPoint(), results.getTotalAvailableResults());
    }

    public Collection<Result> getResults() {
        return results;
    }

    public Quality getResultQuality() {
        return resultQuality;
    }

    public String getContinuationPoint() {
        return continuationPoint;
    }

    public int getTotalAvailableSize() {
        return totalAvailableSize;
    }
}
