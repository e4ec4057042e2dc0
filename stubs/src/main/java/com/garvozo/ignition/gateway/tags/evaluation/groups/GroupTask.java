// Stand-in for the gateway host: a task run on each execution of a tag group.
package com.garvozo.ignition.gateway.tags.evaluation.groups;

public interface GroupTask {
    void scheduleTaskEvaluation();
}
