// Stand-in for the gateway host: data quality codes in one integer space (Good = 192), with optional diagnostic message.
package com.garvozo.ignition.common.model.values;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Integer space (shared with the stored dataintegrity values):
 * 192-299 good (Good 192, Good_Provisional 200), 300-399 uncertain (Uncertain 300),
 * 400-499 bad (Bad 400, Bad_Failure 401, Bad_NotConnected 402, Bad_Unsupported 403, Bad_NotFound 404,
 * Bad_AggregateNotFound 405, Bad_Stale 406, Bad_TrialExpired 407), 500-599 error (Error_Exception 500,
 * Error_Configuration 501); every other code is bad.
 * Severity (worstOf): Good < other good codes < uncertain < bad < error.
 * Equality, is and isNot compare the code only, never the message.
 */
public final class QualityCode implements Quality {
    private static final Map<Integer, QualityCode> KNOWN = new TreeMap<>();

    public static final QualityCode Good = known(192, "Good");
    public static final QualityCode Good_Provisional = known(200, "Good_Provisional");
    public static final QualityCode Uncertain = known(300, "Uncertain");
    public static final QualityCode Bad = known(400, "Bad");
    public static final QualityCode Bad_Failure = known(401, "Bad_Failure");
    public static final QualityCode Bad_NotConnected = known(402, "Bad_NotConnected");
    public static final QualityCode Bad_Unsupported = known(403, "Bad_Unsupported");
    public static final QualityCode Bad_NotFound = known(404, "Bad_NotFound");
    public static final QualityCode Bad_AggregateNotFound = known(405, "Bad_AggregateNotFound");
    public static final QualityCode Bad_Stale = known(406, "Bad_Stale");
    public static final QualityCode Bad_TrialExpired = known(407, "Bad_TrialExpired");
    public static final QualityCode Error_Exception = known(500, "Error_Exception");
    public static final QualityCode Error_Configuration = known(501, "Error_Configuration");

    private final int code;
    private final String name;
    private final String diagnosticMessage;

    private QualityCode(int code, String name, String diagnosticMessage) {
        this.code = code;
        this.name = name;
        this.diagnosticMessage = diagnosticMessage;
    }

    private static QualityCode known(int code, String name) {
        QualityCode q = new QualityCode(code, name, null);
        KNOWN.put(code, q);
        return q;
    }

    /** The known constant for the code, else a code of the band the number falls in. Never null. */
    public static QualityCode getQualityFor(int code) {
        QualityCode q = KNOWN.get(code);
        if (q != null) {
            return q;
        }
        String band = level(code) <= 1 ? "Good" : level(code) == 2 ? "Uncertain" : level(code) == 3 ? "Bad" : "Error";
        return new QualityCode(code, band + "_" + code, null);
    }

    public static QualityCode worstOf(QualityCode a, QualityCode b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return level(b.code) > level(a.code) ? b : a;
    }

    /** 0 Good, 1 other good, 2 uncertain, 3 bad, 4 error. */
    private static int level(int code) {
        if (code == 192) {
            return 0;
        }
        if (code > 192 && code < 300) {
            return 1;
        }
        if (code >= 300 && code < 400) {
            return 2;
        }
        return code >= 500 && code < 600 ? 4 : 3;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    @Override
    public boolean isGood() {
        return level(code) <= 1;
    }

    public boolean is(QualityCode other) {
        return other != null && other.code == code;
    }

    public boolean isNot(QualityCode other) {
        return !is(other);
    }

    /** A copy with the same code and the given message. */
    public QualityCode derive(String diagnosticMessage) {
        return new QualityCode(code, name, diagnosticMessage);
    }

    /** A value with a null value, this quality and the current time. */
    public QualifiedValue toValue() {
        return new BasicQualifiedValue(null, this, new Date());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualityCode && ((QualityCode) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return diagnosticMessage == null ? name : name + "(\"" + diagnosticMessage + "\")";
    }
}
