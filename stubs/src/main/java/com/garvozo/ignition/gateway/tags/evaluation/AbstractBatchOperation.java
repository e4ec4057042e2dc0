// Stand-in for the gateway host: work that actors request and the tag provider runs later, batched.
package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;

public abstract class AbstractBatchOperation {
    // Set by the batch context that created this operation.
    volatile BasicBatchContext batchContext;

    public AbstractBatchOperation() {
    }

    public abstract boolean shouldSchedule();

    public abstract void execute(ProviderContext context);

    // Schedules a later execute(providerContext) if shouldSchedule(); requests made before it runs share one run.
    protected void requestExecution() {
        BasicBatchContext c = batchContext;
        if (c != null && shouldSchedule()) {
            c.schedule(this);
        }
    }
}
