// Stand-in for the gateway host: this node's redundancy role and activity.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

public interface RedundancyManager {
    void addRedundancyStateListener(RedundancyStateListener listener);

    boolean isMaster();
}
