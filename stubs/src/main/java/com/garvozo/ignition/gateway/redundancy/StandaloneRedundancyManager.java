// Stand-in for the gateway host: a RedundancyManager for a standalone node, which is always master.
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandaloneRedundancyManager implements RedundancyManager {
    private final List<RedundancyStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ActivityLevel activityLevel = ActivityLevel.Active;

    @Override
    public void addRedundancyStateListener(RedundancyStateListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isMaster() {
        return true;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }

    /** Changes this node's activity level and tells the listeners when it differs from the current one. */
    public void setActivityLevel(ActivityLevel level) {
        RedundancyState state;
        synchronized (this) {
            if (level == activityLevel) {
                return;
            }
            activityLevel = level;
            state = new RedundancyState(level);
        }
        for (RedundancyStateListener l : listeners) {
            l.redundancyStateChanged(state);
        }
    }
}
