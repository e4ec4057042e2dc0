// Stand-in for the gateway host: a node's redundancy state.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancyState {
    private final ActivityLevel activityLevel;

    public RedundancyState(ActivityLevel activityLevel) {
        this.activityLevel = activityLevel;
    }

    public ActivityLevel getActivityLevel() {
        return activityLevel;
    }
}
