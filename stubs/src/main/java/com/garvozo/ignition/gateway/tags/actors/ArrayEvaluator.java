// Stand-in for the gateway host: splits an array tag's values into elements, one evaluator per element.
package com.garvozo.ignition.gateway.tags.actors;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.TagActor;

public abstract class ArrayEvaluator<T extends TagActor> {
    private final List<T> evaluators = new ArrayList<>();

    public ArrayEvaluator() {
    }

    protected abstract LoggerEx getLogger();

    protected abstract T createEvaluator(int index);

    protected abstract void destroyEvaluator(T evaluator, int index);

    protected abstract void evaluate(T evaluator, int index, QualifiedValue elementValue);

    // An array value resizes the evaluator list to its length and gives each evaluator its element, with the
    // array's quality and timestamp. Any other value (null, a scalar, a marker) goes unchanged to every evaluator.
    protected void evaluate(QualifiedValue value) {
        Object array = value == null ? null : value.getValue();
        synchronized (this) {
            if (array == null || !array.getClass().isArray()) {
                for (int i = 0; i < evaluators.size(); i++) {
                    evaluateSafely(i, value);
                }
                return;
            }
            int length = Array.getLength(array);
            while (evaluators.size() > length) {
                int i = evaluators.size() - 1;
                destroyEvaluator(evaluators.remove(i), i);
            }
            while (evaluators.size() < length) {
                evaluators.add(createEvaluator(evaluators.size()));
            }
            for (int i = 0; i < length; i++) {
                evaluateSafely(i, new BasicQualifiedValue(Array.get(array, i), value.getQuality(), value.getTimestamp()));
            }
        }
    }

    private void evaluateSafely(int index, QualifiedValue elementValue) {
        try {
            evaluate(evaluators.get(index), index, elementValue);
        } catch (Exception e) {
            getLogger().error("Error evaluating array element " + index, e);
        }
    }

    // The live list: callers may set, get and iterate it while holding this object's lock.
    protected List<T> getEvaluators() {
        return evaluators;
    }
}
