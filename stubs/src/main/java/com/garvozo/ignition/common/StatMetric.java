// Stand-in for the gateway host: timing metric (calls, items, elapsed time since given start times).
package com.garvozo.ignition.common;

public class StatMetric {
    private long calls;
    private long items;
    private long totalMillis;
    private long lastMillis;

    public StatMetric() {
    }

    /** Records one call that started at startMillis and ends now. */
    public void update(long startMillis) {
        update(startMillis, 1);
    }

    /** Records one call that started at startMillis, ends now and handled count items. */
    public synchronized void update(long startMillis, int count) {
        lastMillis = Math.max(0, System.currentTimeMillis() - startMillis);
        totalMillis += lastMillis;
        calls++;
        items += count;
    }

    public synchronized long getCallCount() {
        return calls;
    }

    public synchronized long getItemCount() {
        return items;
    }

    public synchronized long getLastMillis() {
        return lastMillis;
    }

    public synchronized double getAverageMillis() {
        return calls == 0 ? 0 : (double) totalMillis / calls;
    }
}
