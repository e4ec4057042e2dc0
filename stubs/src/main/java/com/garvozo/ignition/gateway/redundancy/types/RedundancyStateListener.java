// Stand-in for the gateway host: callback for redundancy-state changes.
package com.garvozo.ignition.gateway.redundancy.types;

public interface RedundancyStateListener {
    void redundancyStateChanged(RedundancyState newState);
}
