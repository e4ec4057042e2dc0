/*
 * Hands query results from a producer, which calls publish() and then finish() or
 * finishWithError(), to a reader that either pulls with hasNext()/next() or registers callbacks
 * with onData(). Whichever the reader uses first fixes the mode, and the other then throws
 * IllegalStateException. In pull mode, points pass one at a time through the single next slot:
 * publish() waits until it is empty and next() until it is filled. Path info may be set after
 * construction and is guarded by this object's monitor, while the data handoff uses the separate
 * lock object.
 */
package com.garvozo.gateway.tsdb.impl;

import com.garvozo.gateway.tsdb.api.DataPoint;
import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.gateway.tsdb.api.QueryResult;
import com.garvozo.gateway.tsdb.api.ResultDataPoint;
import com.garvozo.gateway.tsdb.api.ResultPublisher;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class BasicQueryResult implements QueryResult, ResultPublisher {

    /**
     * Limit in milliseconds for getPathInfo() to see path info and for next() to see a point.
     */
    private static final int MAX_WAIT_MS = 30_000;
    List<PathInfo> pathInfos;
    /**
     * Single-slot buffer for pull mode; null means empty.
     */
    ResultDataPoint next;
    Object lock = new Object();
    Consumer<DataPoint> consumer = null;
    BiConsumer<Boolean, Throwable> finishCallback = null;
    /**
     * Volatile so hasNext() can read it without taking lock.
     */
    volatile boolean finished = false;
    Exception err;

    enum UseMode {
        Unknown, Take, Consume
    }
    UseMode mode = UseMode.Unknown;

    public BasicQueryResult() {
    }

    public BasicQueryResult(List<PathInfo> pathInfos) {
        this.pathInfos = pathInfos;
    }

    @Override
    public boolean isErrored() {
        return err != null;
    }

    @Override
    public Exception getError() {
        return err;
    }

    @Override
    public List<PathInfo> getPathInfo() {
        synchronized (this) {
            long nanoStart = System.nanoTime();
            // Wakes on setPathInfo()'s notifyAll or every second; if nothing arrives, the loop
            // breaks once just over 30 s have passed and the throw below follows.
            while (pathInfos == null) {
                try {
                    wait(1000);
                } catch (InterruptedException iex) {
                    // Keep waiting until the timeout below is reached
                }
                if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - nanoStart) > MAX_WAIT_MS) {
                    break;
                }
            }
            if (pathInfos == null) {
                throw new IllegalStateException("Tag path information did not load in the expected amount of time.");
            }
        }

        return pathInfos;
    }

    protected void setPathInfo(List<PathInfo> pathInfo) {
        synchronized (this) {
            this.pathInfos = pathInfo;
            this.notifyAll();
        }
    }

    @Override
    public boolean hasNext() {
        // Can be true while the following next() still returns null, if the query finishes before
        // another point is published.
        return !finished;
    }

    /**
     * True once the query was ended by cancel() or by an error, such as the reader's timeout; a
     * query that finished normally is not canceled.
     */
    @Override
    public boolean isCanceled() {
        return err != null;
    }

    @Override
    public ResultDataPoint next() {
        try {
            ResultDataPoint ret = null;
            synchronized (lock) {
                if (mode == UseMode.Unknown) {
                    mode = UseMode.Take;
                    lock.notifyAll();
                } else if (mode == UseMode.Consume) {
                    throw new IllegalStateException("A consumer has been set- cannot use both take and consume models.");
                }

                long waitStart = System.nanoTime();
                // Elapsed time counts from entering the loop, so wake-ups without data do not
                // reset the 30 s limit.
                while (next == null && !finished) {
                    lock.wait(MAX_WAIT_MS); // Wakes up at least every 30 seconds to check for a timeout

                    if (TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - waitStart) > MAX_WAIT_MS) {
                        throw new TimeoutException("Query took over 30 seconds to produce data.");
                    }
                }

                ret = next;
                next = null;
                // Wakes a publish() that is waiting for the slot to empty.
                lock.notifyAll();
            }
            return ret;
        } catch (InterruptedException iex) {
            throw new RuntimeException(iex);
        } catch (TimeoutException tex) {
            // Ends the query so a waiting publish() stops and the error is recorded.
            this.finishWithError(tex);

            throw new RuntimeException(tex);
        }
    }

    @Override
    public void onData(Consumer<DataPoint> consumer, BiConsumer<Boolean, Throwable> onComplete) {
        synchronized (lock) {
            // A second onData() call after Consume is set is ignored and keeps the first consumer
            // and callback.
            if (mode == UseMode.Unknown) {
                this.consumer = consumer;
                this.finishCallback = onComplete;
                mode = UseMode.Consume;
                lock.notifyAll();
            } else if (mode == UseMode.Take) {
                throw new IllegalStateException("take() has already been called - cannot use both take and consume models.");
            }
        }
        // The consumer is called from publish() and onComplete from finishInternal().
    }

    @Override
    public void cancel() {
        this.finishWithError(new CancellationException());
    }

    @Override
    public void publish(ResultDataPoint point) {
        // The waits release lock so next() and onData() can run; otherwise the whole method holds
        // it, including while the consumer runs.
        synchronized (lock) {
            try {
                // Wait for configuration before anything can be received
                while (mode == UseMode.Unknown && !finished) {
                    lock.wait(100);
                }

                // Wait for the reader to consume before another point can come in
                while (mode == UseMode.Take && next != null && !finished) {
                    lock.wait(100);
                }

                // If the query finished before a mode was chosen, neither branch applies and the
                // point is dropped.
                if (mode == UseMode.Take) {
                    next = point;
                    lock.notifyAll();
                } else if (consumer != null) {
                    // Inline calling of the consumer, rather than waiting.
                    consumer.accept(point);
                }
            } catch (Exception ex) {
                this.finishWithError(ex);
            }
        }
    }

    protected void finishInternal(Exception ex) {
        err = ex;

        synchronized (lock) {
            // On a normal finish with an unread point, gives the reader up to one second to take
            // it before finished is set.
            if (ex == null && mode == UseMode.Take && next != null) {
                try {
                    lock.wait(1000);
                } catch (InterruptedException iex) {
                    // Finish anyway
                }
            }

            this.finished = true;
            lock.notifyAll();
        }

        // Runs outside lock and only after onData() has set it; each call to finish() or
        // finishWithError() invokes it again.
        if (finishCallback != null) {
            finishCallback.accept(ex == null, ex);
        }
    }

    @Override
    public void finish() {
        finishInternal(null);
    }

    @Override
    public void finishWithError(Exception e) {
        finishInternal(e);
    }


}
