// Stand-in for the gateway host: a tag provider's registry of batch operations, one per key.
package com.garvozo.ignition.gateway.tags.evaluation;

public interface BatchContext {
    AbstractBatchOperation getBatchOperation(String key, Class<? extends AbstractBatchOperation> type);
}
