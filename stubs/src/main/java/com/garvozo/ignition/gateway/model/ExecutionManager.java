// Stand-in for the gateway host: runs one-off and periodic tasks for modules.
package com.garvozo.ignition.gateway.model;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public interface ExecutionManager {
    void executeOnce(Runnable task);

    ScheduledFuture<?> executeOnce(Runnable task, long delay, TimeUnit unit);

    /** Runs the task periodically until unregistered; a task of the same owner and name is replaced. */
    void register(String owner, String name, Runnable task);

    void unRegister(String owner, String name);
}
