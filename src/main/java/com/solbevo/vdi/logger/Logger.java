/*
 * Passes the portal's log calls to java.util.logging, mapping trace to FINER, debug to FINE, info
 * to INFO, warn to WARNING and error to SEVERE. A logger made for a class logs under that class's
 * full name.
 */
package com.solbevo.vdi.logger;

import java.util.logging.Level;

/**
 * The portal's logger: hands each message to java.util.logging under the class's name.
 */
public class Logger {

    private final java.util.logging.Logger logger;

    private Logger(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz) {
        // Each call makes a new wrapper, but java.util.logging returns the same named logger for
        // the same name, so levels set for that name apply to every wrapper.
        return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    public boolean isDebugEnabled() {
        // FINE is the level debug() logs at, so this tells whether a debug message would be
        // written.
        return logger.isLoggable(Level.FINE);
    }

    public void trace(String message) {
        log(Level.FINER, message, null);
    }

    public void debug(String message) {
        log(Level.FINE, message, null);
    }

    public void info(String message) {
        log(Level.INFO, message, null);
    }

    public void warn(String message) {
        log(Level.WARNING, message, null);
    }

    public void error(String message) {
        log(Level.SEVERE, message, null);
    }

    public void error(String message, Throwable throwable) {
        // The throwable is attached to the log record, so handlers can print its stack trace.
        log(Level.SEVERE, message, throwable);
    }

    // Names the logging class as the source, not this one.
    private void log(Level level, String message, Throwable throwable) {
        logger.logp(level, logger.getName(), null, message, throwable);
    }
}
