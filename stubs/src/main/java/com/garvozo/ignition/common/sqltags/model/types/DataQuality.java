// Stand-in for the gateway host: legacy data qualities. Each is tied to a QualityCode and its int is that code's
// (GOOD_DATA = 192), so stored dataintegrity values and QualityCodes map both ways.
package com.garvozo.ignition.common.sqltags.model.types;

import com.garvozo.ignition.common.model.values.QualityCode;

public enum DataQuality {
    GOOD_DATA(QualityCode.Good),
    // A good value that may be older than the last stored one; stored as plain good.
    GOOD_BACKFILL(QualityCode.Good),
    GOOD_PROVISIONAL(QualityCode.Good_Provisional),
    UNCERTAIN(QualityCode.Uncertain),
    BAD_DATA(QualityCode.Bad),
    FAILURE(QualityCode.Bad_Failure),
    NOT_CONNECTED(QualityCode.Bad_NotConnected),
    UNSUPPORTED(QualityCode.Bad_Unsupported),
    NOT_FOUND(QualityCode.Bad_NotFound),
    AGGREGATE_NOT_FOUND(QualityCode.Bad_AggregateNotFound),
    STALE(QualityCode.Bad_Stale),
    TRIAL_EXPIRED(QualityCode.Bad_TrialExpired),
    TAG_EXEC_ERROR(QualityCode.Error_Exception),
    CONFIG_ERROR(QualityCode.Error_Configuration);

    private final QualityCode qualityCode;

    DataQuality(QualityCode qualityCode) {
        this.qualityCode = qualityCode;
    }

    public int getIntValue() {
        return qualityCode.getCode();
    }

    public QualityCode getQualityCode() {
        return qualityCode;
    }

    public boolean isGood() {
        return qualityCode.isGood();
    }

    // The quality stored as the int (192 gives GOOD_DATA, never GOOD_BACKFILL). An unknown int gives GOOD_DATA
    // if QualityCode counts it as good, else BAD_DATA; never null.
    public static DataQuality fromIntValue(int value) {
        for (DataQuality q : values()) {
            if (q.getIntValue() == value) {
                return q;
            }
        }
        return QualityCode.getQualityFor(value).isGood() ? GOOD_DATA : BAD_DATA;
    }

    // As fromIntValue, for any database value; null gives BAD_DATA.
    public static DataQuality getQualityFor(Integer value) {
        return value == null ? BAD_DATA : fromIntValue(value);
    }
}
