// Stand-in for the gateway host: a tree of diagnostic key/value entries.
package com.garvozo.ignition.common;

public interface DiagnosticsSample {
    DiagnosticsSample getSubSample(String name);

    void addInfo(String key, Object value);
}
