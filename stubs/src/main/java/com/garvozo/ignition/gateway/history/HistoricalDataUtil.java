// Stand-in for the gateway host: deep copies of history payloads, so two sinks never share (and mutate) one object.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;

public final class HistoricalDataUtil {
    private HistoricalDataUtil() {
    }

    public static HistoricalData copy(HistoricalData data) {
        if (data instanceof BasicScanclassHistorySet) {
            return new BasicScanclassHistorySet((BasicScanclassHistorySet) data);
        } else if (data instanceof ScanclassHistorySet) {
            ScanclassHistorySet s = (ScanclassHistorySet) data;
            BasicScanclassHistorySet ret = new BasicScanclassHistorySet(s.getGatewayName(), s.getProviderName(), s.getSetName(), s.getExecRate());
            ret.addAll(s);
            return ret;
        } else if (data instanceof TagRetirementList) {
            TagRetirementList ret = new TagRetirementList(((TagRetirementList) data).getGatewayName());
            ret.addAll((TagRetirementList) data);
            return ret;
        } else if (data instanceof AnnotationHistoricalData) {
            // Annotations are mutable (updatePath), so each one is copied too.
            AnnotationHistoricalData ret = new AnnotationHistoricalData();
            for (Annotation a : (AnnotationHistoricalData) data) {
                ret.add(a == null ? null : Annotation.newBuilder().copy(a).build());
            }
            return ret;
        } else if (data instanceof DataTransaction) {
            BasicDataTransaction ret = new BasicDataTransaction();
            for (HistoricalData item : ((DataTransaction) data).getData()) {
                ret.addData(copy(item));
            }
            return ret;
        }
        // Single tag values and unknown kinds are immutable or opaque: shared as they are.
        return data;
    }
}
