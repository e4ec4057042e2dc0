// Stand-in for the gateway host: a group of history payloads stored together.
package com.garvozo.ignition.gateway.history;

import java.util.List;

public interface DataTransaction extends HistoricalData {
    List<HistoricalData> getData();
}
