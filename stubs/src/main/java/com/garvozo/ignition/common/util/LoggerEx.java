// Stand-in for the gateway host: a log4j logger with printf-style methods, an identity prefix and MDC values.
package com.garvozo.ignition.common.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

public class LoggerEx {
    private final Logger logger;
    private final String prefix;
    private final Map<String, String> mdc;

    public LoggerEx(Logger logger) {
        this(logger, "", Collections.emptyMap());
    }

    private LoggerEx(Logger logger, String prefix, Map<String, String> mdc) {
        this.logger = logger;
        this.prefix = prefix;
        this.mdc = mdc;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Logger getLogger() {
        return logger;
    }

    // A child logger named "<this name>.<name>", with the same identity and MDC values.
    public LoggerEx createSubLogger(String name) {
        return new LoggerEx(Logger.getLogger(logger.getName() + "." + name), prefix, mdc);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    // The single funnel for all output; MDC values are set only for the duration of the call.
    public void log(Level level, String message, Throwable t) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        for (Map.Entry<String, String> e : mdc.entrySet()) {
            MDC.put(e.getKey(), e.getValue());
        }
        try {
            logger.log(level, prefix + message, t);
        } finally {
            for (String key : mdc.keySet()) {
                MDC.remove(key);
            }
        }
    }

    private void logf(Level level, String format, Object... args) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        Throwable t = args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String message;
        try {
            message = String.format(format, args);
        } catch (RuntimeException e) {
            message = format;
        }
        log(level, message, t);
    }

    public void trace(String message) {
        log(Level.TRACE, message, null);
    }

    public void debug(String message) {
        log(Level.DEBUG, message, null);
    }

    public void debug(String message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warn(String message) {
        log(Level.WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public void error(String message) {
        log(Level.ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    public void fatal(String message, Throwable t) {
        log(Level.FATAL, message, t);
    }

    public void tracef(String format, Object... args) {
        logf(Level.TRACE, format, args);
    }

    public void debugf(String format, Object... args) {
        logf(Level.DEBUG, format, args);
    }

    public void infof(String format, Object... args) {
        logf(Level.INFO, format, args);
    }

    public void warnf(String format, Object... args) {
        logf(Level.WARN, format, args);
    }

    public void errorf(String format, Object... args) {
        logf(Level.ERROR, format, args);
    }

    public static class Builder {
        private Object ident;
        private final Map<String, String> mdc = new LinkedHashMap<>();

        public Builder identObject(Object ident) {
            this.ident = ident;
            return this;
        }

        public Builder mdcContext(String key, String value) {
            mdc.put(key, value);
            return this;
        }

        public LoggerEx build(String loggerName) {
            return new LoggerEx(Logger.getLogger(loggerName), ident == null ? "" : "[" + ident + "] ",
                    new LinkedHashMap<>(mdc));
        }
    }
}
