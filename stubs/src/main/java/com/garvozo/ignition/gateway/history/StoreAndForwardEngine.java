// Stand-in for the gateway host: a sink that buffers data and forwards it to another sink.
package com.garvozo.ignition.gateway.history;

public interface StoreAndForwardEngine extends DataSink {
}
