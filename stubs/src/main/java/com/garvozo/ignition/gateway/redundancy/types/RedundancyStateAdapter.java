// Stand-in for the gateway host: a RedundancyStateListener that ignores every change.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyStateAdapter implements RedundancyStateListener {
    @Override
    public void redundancyStateChanged(RedundancyState newState) {
    }
}
