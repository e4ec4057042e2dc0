// Stand-in for the gateway host: the loggers of the tag engine.
package com.garvozo.ignition.gateway.tags.model;

import org.apache.log4j.Logger;

import com.garvozo.ignition.common.util.LoggerEx;

public class TagLoggers {
    public static final LoggerEx EXEC_ACTORS = new LoggerEx(Logger.getLogger("tags.exec.actors"));

    private TagLoggers() {
    }
}
