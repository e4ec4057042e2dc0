// Stand-in for the gateway host: the values of one tag group execution, with retry state.
package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Set;

public class BasicScanclassHistorySet extends ArrayList<HistoricalTagValue> implements ScanclassHistorySet {
    private final String gatewayName;
    private final String providerName;
    private final String setName;
    private final int execRate;
    private final Date executionTime;
    private final Set<HistoricalTagValue> bad = Collections.newSetFromMap(new IdentityHashMap<>());
    private RetryState retry;
    private Exception failureReason;

    public BasicScanclassHistorySet(String gatewayName, String providerName, String setName, int execRate) {
        this(gatewayName, providerName, setName, execRate, new Date());
    }

    // Deep copy for the host: a new list holding the same (immutable) values, the same metadata and retry state.
    public BasicScanclassHistorySet(BasicScanclassHistorySet other) {
        this(other.gatewayName, other.providerName, other.setName, other.execRate, other.executionTime);
        addAll(other);
        bad.addAll(other.bad);
        retry = other.retry;
        failureReason = other.failureReason;
    }

    private BasicScanclassHistorySet(String gatewayName, String providerName, String setName, int execRate, Date executionTime) {
        this.gatewayName = gatewayName;
        this.providerName = providerName;
        this.setName = setName;
        this.execRate = execRate;
        this.executionTime = new Date(executionTime.getTime());
    }

    @Override
    public String getGatewayName() {
        return gatewayName;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    @Override
    public String getSetName() {
        return setName;
    }

    @Override
    public int getExecRate() {
        return execRate;
    }

    @Override
    public Date getExecutionTime() {
        return executionTime;
    }

    @Override
    public int getDataCount() {
        return size();
    }

    @Override
    public boolean retryEnabled() {
        return retry != null;
    }

    @Override
    public void setRetry(RetryState state) {
        retry = state;
    }

    public Exception getFailureReason() {
        return failureReason;
    }

    @Override
    public void setFailureReason(Exception reason) {
        failureReason = reason;
    }

    @Override
    public void markAsBad(HistoricalTagValue value) {
        bad.add(value);
    }

    @Override
    public void markAllAsBad() {
        bad.addAll(this);
    }

    // The values marked bad (and still in this set), in set order, as a new set with the same metadata.
    @Override
    public HistoricalData badData() {
        BasicScanclassHistorySet ret = new BasicScanclassHistorySet(gatewayName, providerName, setName, execRate, executionTime);
        for (HistoricalTagValue v : this) {
            if (bad.contains(v)) {
                ret.add(v);
            }
        }
        ret.retry = retry;
        ret.failureReason = failureReason;
        return ret;
    }
}
