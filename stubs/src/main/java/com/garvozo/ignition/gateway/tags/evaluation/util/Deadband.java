// Stand-in for the gateway host: decides whether a new tag value differs enough from the last one.
package com.garvozo.ignition.gateway.tags.evaluation.util;

import java.util.Objects;

import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.model.values.QualifiedValue;

public class Deadband {
    // Any difference counts.
    public static final Deadband NO_DEADBAND = new Deadband(0, false, "None");

    private final double deadband;
    private final boolean integerOnly;
    private final String description;

    private Deadband(double deadband, boolean integerOnly, String description) {
        this.deadband = Math.abs(deadband);
        this.integerOnly = integerOnly;
        this.description = description;
    }

    // integerOnly: values are rounded to whole numbers before they are compared.
    public static Deadband createAbsolute(double deadband, boolean integerOnly) {
        return new Deadband(deadband, integerOnly, "Absolute " + deadband + (integerOnly ? " (integer)" : ""));
    }

    // The deadband is pct percent of the engineering range; a missing limit makes the range, and so the deadband, 0.
    public static Deadband createPercent(Double engLow, Double engHigh, double pct) {
        double range = (engLow == null || engHigh == null) ? 0 : Math.abs(engHigh - engLow);
        return new Deadband(pct / 100.0 * range, false, "Percent " + pct + "% of [" + engLow + ", " + engHigh + "]");
    }

    public ChangeResult hasChanged(QualifiedValue last, QualifiedValue current) {
        if (last == null || current == null) {
            return ChangeResult.of(last != current);
        }
        if (!Objects.equals(last.getQuality(), current.getQuality())) {
            return ChangeResult.CHANGED;
        }
        Object a = last.getValue();
        Object b = current.getValue();
        if (a instanceof Number && b instanceof Number) {
            double x = ((Number) a).doubleValue();
            double y = ((Number) b).doubleValue();
            if (integerOnly) {
                x = Math.round(x);
                y = Math.round(y);
            }
            if (Double.isNaN(x) || Double.isNaN(y)) {
                return ChangeResult.of(Double.isNaN(x) != Double.isNaN(y));
            }
            double diff = Math.abs(y - x);
            return ChangeResult.of(deadband == 0 ? diff != 0 : diff > deadband);
        }
        return ChangeResult.of(!Objects.deepEquals(a, b));
    }

    public void sampleDiagnostics(DiagnosticsSample sample) {
        sample.addInfo("Deadband", description);
    }

    @Override
    public String toString() {
        return description;
    }

    public static final class ChangeResult {
        static final ChangeResult CHANGED = new ChangeResult(true);
        static final ChangeResult UNCHANGED = new ChangeResult(false);

        private final boolean changed;

        private ChangeResult(boolean changed) {
            this.changed = changed;
        }

        static ChangeResult of(boolean changed) {
            return changed ? CHANGED : UNCHANGED;
        }

        public boolean isChanged() {
            return changed;
        }
    }
}
