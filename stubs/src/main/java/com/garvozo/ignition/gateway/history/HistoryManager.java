// Stand-in for the gateway host: routes history data to the sink registered under a pipeline name.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.stores.MemoryStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pipeline names are matched ignoring case. registerSink registers the sink as it is (a plain sink or an engine);
 * registerSinkInPipline wraps it in a DefaultStoreAndForwardEngine over a MemoryStore. Both start what they register,
 * and unregisterSink shuts it down.
 */
public class HistoryManager {
    public static final int PIPELINE_STORE_SIZE = 20_000;
    public static final long PIPELINE_FORWARD_PERIOD_MS = 100;
    public static final int PIPELINE_FORWARD_COUNT = 100;

    private final Map<String, Registration> sinks = new ConcurrentHashMap<>();
    private final LoggerEx log = LoggerEx.newBuilder().build("history.HistoryManager");

    public void registerSink(DataSink sink) {
        register(sink, sink);
    }

    public void registerSinkInPipline(DataSink sink) {
        String name = sink.getPipelineName();
        register(sink, new DefaultStoreAndForwardEngine(new MemoryStore(name, PIPELINE_STORE_SIZE), sink,
                PIPELINE_FORWARD_PERIOD_MS, PIPELINE_FORWARD_COUNT, null));
    }

    private void register(DataSink sink, DataSink registered) {
        Registration old = sinks.put(key(sink.getPipelineName()), new Registration(sink, registered));
        if (old != null && old.sink != sink) {
            log.warnf("History sink '%s' replaced by a new sink.", sink.getPipelineName());
            old.registered.shutdown();
        }
        registered.startup();
    }

    // The flag (true for the splitter and local historian, false for remote and datasource sinks) changes nothing
    // here: the memory store goes away with its engine either way.
    public void unregisterSink(DataSink sink, boolean flag) {
        if (sink == null) {
            return;
        }
        String k = key(sink.getPipelineName());
        Registration r = sinks.get(k);
        if (r != null && (r.sink == sink || r.registered == sink) && sinks.remove(k, r)) {
            r.registered.shutdown();
        }
    }

    /**
     * Asks the sink isLicensedFor(flavor) for every flavor in the data before anything is stored.
     * @throws IllegalArgumentException no sink under that name, or the sink does not accept that kind of data
     * @throws IllegalStateException the sink is not licensed for the data
     */
    public void storeHistory(String pipelineName, HistoricalData data) throws Exception {
        DataSink sink = getSink(pipelineName);
        if (sink == null) {
            throw new IllegalArgumentException(String.format("No history sink is registered for '%s'.", pipelineName));
        }
        for (HistoryFlavor flavor : flavorsOf(data, new LinkedHashSet<>())) {
            if (!sink.isLicensedFor(flavor)) {
                throw new IllegalStateException(String.format("History sink '%s' is not licensed to store %s data.", pipelineName, flavor));
            }
            if (!sink.acceptsData(flavor)) {
                throw new IllegalArgumentException(String.format("History sink '%s' does not accept %s data.", pipelineName, flavor));
            }
        }
        sink.storeData(data);
    }

    public boolean canAccept(String pipelineName, HistoryFlavor flavor) {
        DataSink sink = getSink(pipelineName);
        return sink != null && sink.acceptsData(flavor) && sink.isLicensedFor(flavor) && sink.isAccepting();
    }

    public List<String> getStores(HistoryFlavor flavor) {
        List<String> ret = new ArrayList<>();
        for (Registration r : sinks.values()) {
            if (r.registered.acceptsData(flavor)) {
                ret.add(r.registered.getPipelineName());
            }
        }
        ret.sort(String.CASE_INSENSITIVE_ORDER);
        return ret;
    }

    /** The registered sink (or the engine wrapping it), or null. */
    public DataSink getSink(String pipelineName) {
        Registration r = pipelineName == null ? null : sinks.get(key(pipelineName));
        return r == null ? null : r.registered;
    }

    private static Set<HistoryFlavor> flavorsOf(HistoricalData data, Set<HistoryFlavor> into) {
        if (data instanceof DataTransaction) {
            for (HistoricalData item : ((DataTransaction) data).getData()) {
                flavorsOf(item, into);
            }
        } else if (data instanceof AnnotationHistoricalData) {
            into.add(AnnotationHistoricalData.FLAVOR);
        } else if (data != null) {
            into.add(HistoryFlavor.SQLTAG);
        }
        return into;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private record Registration(DataSink sink, DataSink registered) {
    }
}
