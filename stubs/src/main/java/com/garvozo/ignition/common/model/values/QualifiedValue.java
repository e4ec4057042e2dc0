// Stand-in for the gateway host: a value with a quality and a timestamp.
package com.garvozo.ignition.common.model.values;

import java.util.Date;
import java.util.Objects;

public interface QualifiedValue {
    /** Null value with a non-good (uncertain) quality: the baseline before any real value. */
    QualifiedValue INITIAL_VALUE = new BasicQualifiedValue(null, QualityCode.Uncertain.derive("Initial value"), new Date(0));

    /** Null value with Bad_Stale quality. */
    QualifiedValue STALE = new BasicQualifiedValue(null, QualityCode.Bad_Stale, new Date(0));

    Object getValue();

    QualityCode getQuality();

    Date getTimestamp();

    /** A fresh mutable copy with the same value, quality and timestamp. */
    default QualifiedValue derive() {
        return new BasicQualifiedValue(getValue(), getQuality(), getTimestamp());
    }

    /** Value (arrays by content) and quality code equal; the timestamp too unless ignoreTimestamp. */
    default boolean equals(QualifiedValue other, boolean ignoreTimestamp) {
        if (other == null) {
            return false;
        }
        return Objects.deepEquals(getValue(), other.getValue()) && Objects.equals(getQuality(), other.getQuality())
                && (ignoreTimestamp || Objects.equals(getTimestamp(), other.getTimestamp()));
    }
}
