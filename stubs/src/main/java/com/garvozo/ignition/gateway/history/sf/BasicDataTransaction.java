// Stand-in for the gateway host: a list of history payloads stored together.
package com.garvozo.ignition.gateway.history.sf;

import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps added payloads in a live list; getDataCount sums their counts.
 */
public class BasicDataTransaction implements DataTransaction {
    private final List<HistoricalData> data = new ArrayList<>();

    public void addData(HistoricalData item) {
        data.add(item);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    @Override
    public List<HistoricalData> getData() {
        return data;
    }

    @Override
    public int getDataCount() {
        return data.stream().mapToInt(HistoricalData::getDataCount).sum();
    }
}
