// Stand-in for the gateway host: rate-limited logging (a message at full level at most once a minute).
package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public class LogUtil {
    static final long PERIOD_MS = 60_000L;
    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private LogUtil() {
    }

    // Repeats within the minute are dropped.
    public static void logOncePerMinute(LoggerEx log, Level level, String message) {
        logOncePerMinute(log, level, null, message, null);
    }

    public static void logOncePerMinute(LoggerEx log, Level level, Level repeatLevel, String message) {
        logOncePerMinute(log, level, repeatLevel, message, null);
    }

    // The first occurrence of a message (per logger) in a minute goes out at level, the repeats at repeatLevel.
    public static void logOncePerMinute(LoggerEx log, Level level, Level repeatLevel, String message, Throwable t) {
        String key = log.getLogger().getName() + '\n' + message;
        long now = System.currentTimeMillis();
        boolean[] first = {false};
        LAST_LOGGED.compute(key, (k, last) -> {
            if (last == null || now - last >= PERIOD_MS) {
                first[0] = true;
                return now;
            }
            return last;
        });
        if (first[0]) {
            log.log(level, message, t);
        } else if (repeatLevel != null) {
            log.log(repeatLevel, message, t);
        }
    }
}
