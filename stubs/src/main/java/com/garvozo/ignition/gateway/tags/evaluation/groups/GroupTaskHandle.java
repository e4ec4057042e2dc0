// Stand-in for the gateway host: the registration of a task with a tag group.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

public interface GroupTaskHandle {
    void cancel();
}
