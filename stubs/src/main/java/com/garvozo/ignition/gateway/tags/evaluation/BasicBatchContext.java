// Stand-in for the gateway host: a BatchContext that runs requested operations on an executor, or at once on flush().
package com.garvozo.ignition.gateway.tags.evaluation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;

import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

public class BasicBatchContext implements BatchContext {
    private static final Logger LOG = Logger.getLogger(BasicBatchContext.class);

    private final ProviderContext provider;
    private final Executor executor;
    private final Map<String, AbstractBatchOperation> operations = new ConcurrentHashMap<>();
    private final Set<AbstractBatchOperation> pending = new LinkedHashSet<>();

    public BasicBatchContext(ProviderContext provider, Executor executor) {
        this.provider = provider;
        this.executor = executor;
    }

    @Override
    public AbstractBatchOperation getBatchOperation(String key, Class<? extends AbstractBatchOperation> type) {
        return operations.computeIfAbsent(key, k -> {
            try {
                AbstractBatchOperation op = type.getDeclaredConstructor().newInstance();
                op.batchContext = this;
                return op;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create batch operation " + type.getName(), e);
            }
        });
    }

    void schedule(AbstractBatchOperation op) {
        boolean first;
        synchronized (pending) {
            first = pending.isEmpty();
            pending.add(op);
        }
        if (first) {
            try {
                executor.execute(this::flush);
            } catch (RejectedExecutionException e) {
                LOG.debug("Executor stopped; batch operations wait for flush().");
            }
        }
    }

    // Runs every pending operation now, in the calling thread.
    public void flush() {
        List<AbstractBatchOperation> ops;
        synchronized (pending) {
            ops = new ArrayList<>(pending);
            pending.clear();
        }
        for (AbstractBatchOperation op : ops) {
            try {
                if (op.shouldSchedule()) {
                    op.execute(provider);
                }
            } catch (Throwable t) {
                LOG.error("Error executing batch operation " + op.getClass().getName(), t);
            }
        }
    }
}
