// Stand-in for the gateway host: base of the module's sinks, with the started / faulted lifecycle.
package com.garvozo.ignition.gateway.history.sf.sinks;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.QuarantineManager;

import java.util.Map;

/**
 * startup() marks the sink started and calls tryToInit(), which runs initialize(); an exception faults the sink.
 * isAccepting() = started and not faulted; while faulted, each isAccepting() call tries to initialize again and
 * clears the fault on success. shutdown() stops it.
 */
public abstract class AbstractSink implements DataSink {
    private final String pipelineName;
    private final LoggerEx logger;
    private volatile boolean started;
    private volatile boolean faulted;
    private volatile Exception faultReason;

    public AbstractSink(String pipelineName) {
        this.pipelineName = pipelineName;
        this.logger = LoggerEx.newBuilder().build("history.sink." + pipelineName);
    }

    @Override
    public String getPipelineName() {
        return pipelineName;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    @Override
    public void startup() {
        started = true;
        tryToInit();
    }

    @Override
    public void shutdown() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    protected void initialize() throws Exception {
    }

    protected boolean tryToInit() {
        if (!started) {
            return false;
        }
        try {
            initialize();
            faulted = false;
            faultReason = null;
            return true;
        } catch (Exception e) {
            setFaulted("Error initializing history sink.", e);
            return false;
        }
    }

    @Override
    public boolean isAccepting() {
        if (started && faulted) {
            tryToInit();
        }
        return started && !faulted;
    }

    public boolean isFaulted() {
        return faulted;
    }

    public Exception getFaultReason() {
        return faultReason;
    }

    protected void setFaulted(String message, Exception reason) {
        if (!faulted) {
            logger.warn(String.format("History sink '%s' faulted: %s", pipelineName, message), reason);
        }
        faulted = true;
        faultReason = reason;
    }

    public void updateStatMetrics(Map<String, NamedValue<StatMetric>> statMetrics) {
    }

    @Override
    public QuarantineManager getQuarantineManager() {
        return null;
    }

    @Override
    public String getLogName() {
        return pipelineName;
    }
}
