// Stand-in for the gateway host: something that can report diagnostics.
package com.garvozo.ignition.common;

public interface Diagnosable {
    void sampleDiagnostics(DiagnosticsSample sample);
}
