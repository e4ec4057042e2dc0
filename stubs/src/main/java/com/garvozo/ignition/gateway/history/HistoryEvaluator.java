// Stand-in for the gateway host: holds the sentinel value pushed into history actors on each evaluation cycle.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.Date;

public final class HistoryEvaluator {
    // Compared by identity; never equal to a real value by reference.
    public static final QualifiedValue CYCLE_EVALUATION = new BasicQualifiedValue(null, QualityCode.Good, new Date(0));

    private HistoryEvaluator() {
    }
}
