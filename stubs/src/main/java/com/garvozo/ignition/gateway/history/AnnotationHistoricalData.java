// Stand-in for the gateway host: annotations to store, as a list.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;

import java.util.ArrayList;
import java.util.List;

public class AnnotationHistoricalData extends ArrayList<Annotation> implements HistoricalData {
    public static final HistoryFlavor FLAVOR = new HistoryFlavor("annotation");

    public AnnotationHistoricalData() {
    }

    public AnnotationHistoricalData(List<Annotation> annotations) {
        super(annotations);
    }

    @Override
    public int getDataCount() {
        return size();
    }
}
