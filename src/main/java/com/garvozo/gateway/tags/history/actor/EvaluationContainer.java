/*
 * Lets a holder of tag actors be asked to drop one.
 */
package com.garvozo.gateway.tags.history.actor;

import com.garvozo.ignition.gateway.tags.evaluation.TagActor;

public interface EvaluationContainer {
    void remove(TagActor actor);
}
