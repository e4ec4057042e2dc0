/*
 * Serves a read-only, generated tag history under one profile name. browse lists fixed example
 * paths whose "tag" component encodes a wave, createQuery hands the requested columns to
 * SimulatorHistorianQuery, which reads that component back and computes values, and queryDensity
 * reports data across the whole range for every path. Nothing is stored, so startup and shutdown
 * have nothing to open or release.
 */
package com.garvozo.gateway.tags.history.simulator;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BasicResult;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProviderInformation;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SimulatorHistorianProvider implements TagHistoryProvider {

    /**
     * Each entry is a "tag" path component that the query splits on underscores into function,
     * period, amplitude and resolution; the first entry only spells out that token order.
     */
    private static String[] EXAMPLES = {
        "function_period_amplitude_resolution",
        "ramp_60s_100_1s",
        "square_1h_10_10s",
        "sine_10s_20_500ms",
        "cos_1m_100_1000ms",
        "realistic_1d"
    };

    private final LoggerEx queryLogger;

    private final String name;

    public SimulatorHistorianProvider(String name) {
        this.name = name;
        // One logger tagged with the profile name in its logging context, shared by every query
        // this provider creates.
        this.queryLogger = LoggerEx.newBuilder()
            .mdcContext("profile", name)
            .build("tags.history.simulator.query");
    }

    public void startup() {

    }

    public void shutdown() {

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ProfileStatus getStatus() {
        // Always running; there is no connection or store whose state could change it.
        return ProfileStatus.RUNNING;
    }

    public TagHistoryProviderInformation getStatusInformation() {
        return TagHistoryProviderInformation.newBuilder()
            .name(getName())
            .allowsStorage(false)
            .status(getStatus())
            .build();
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> paths, QueryController controller) {
        return new SimulatorHistorianQuery(controller, paths, queryLogger);
    }

    @Override
    public Results<Result> browse(QualifiedPath root, BrowseFilter filter) {
        List<Result> results = new ArrayList<>();
        for (String ex : EXAMPLES) {
            // Each example goes under a "tag" component, the one
            // SimulatorHistorianQuery.conditionPath reads back; the filter is not applied.
            results.add(new BasicResult(root.extend("tag", ex), false));
        }

        return Results.of(results);
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        List<Timeline> tl = new ArrayList<>();
        // One timeline per path, each a single segment from start to end, so every path appears to
        // have data over the whole requested range.
        for (int i = 0; i < paths.size(); i++) {
            Timeline t = new Timeline();
            t.addSegment(start.getTime(), end.getTime());
            tl.add(t);
        }
        return new TimelineSet(tl);
    }

}
