// Stand-in for the gateway host: root of every history payload routed through the history manager.
package com.garvozo.ignition.gateway.history;

public interface HistoricalData {
    int getDataCount();
}
