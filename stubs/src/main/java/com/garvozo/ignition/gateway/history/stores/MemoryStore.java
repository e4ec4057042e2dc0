// Stand-in for the gateway host: the in-memory FIFO buffer of a store-and-forward engine.
package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.exceptions.DataOverflowException;

import java.util.ArrayDeque;
import java.util.Deque;

public class MemoryStore {
    private final String name;
    private final int maxRecords;
    // Each entry keeps the count it was stored with, since sinks may shrink the data they are handed.
    private final Deque<Entry> entries = new ArrayDeque<>();
    private int count;

    public MemoryStore(String name, int maxRecords) {
        this.name = name;
        this.maxRecords = maxRecords;
    }

    // Full when the data would take the store beyond maxRecords data points; an empty store takes any one item.
    public synchronized void add(HistoricalData data) throws DataOverflowException {
        int n = data.getDataCount();
        if (!entries.isEmpty() && count + n > maxRecords) {
            throw new DataOverflowException(String.format("Memory store '%s' is full (%d of %d records), %d records refused.",
                    name, count, maxRecords, n));
        }
        entries.addLast(new Entry(data, n));
        count += n;
    }

    public synchronized HistoricalData peek() {
        Entry e = entries.peekFirst();
        return e == null ? null : e.data;
    }

    public synchronized void removeFirst() {
        Entry e = entries.pollFirst();
        if (e != null) {
            count -= e.count;
        }
    }

    public synchronized void replaceFirst(HistoricalData data) {
        removeFirst();
        int n = data.getDataCount();
        entries.addFirst(new Entry(data, n));
        count += n;
    }

    public synchronized void clear() {
        entries.clear();
        count = 0;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized int getCount() {
        return count;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public String getName() {
        return name;
    }

    private record Entry(HistoricalData data, int count) {
    }
}
