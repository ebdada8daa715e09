package com.almeren.client.android;

import android.util.Log;

/**
 * For logging information to the console. Every log method at the level provided
 * checks if logging is enabled, and requires a tag and optional arguments.
 */
class AgentLog {
    /**
     * Set once by the static initializer, so every log method can use it without a null check.
     */
    private static LogWriter logger;

    static {
        initLogger();
    }

    /**
     * Write a log message built from the optional arguments to the LogCat
     * buffer with VERBOSE priority.
     *
     * @param tag Log tag
     * @param args Optional arguments concatenated into the message, separated by spaces. All arguments are converted to strings prior to concatenation.
     */
    public static void verbose(String tag, Object... args) {
        // Every level method is a no-op unless logging is enabled, so arguments are still
        // evaluated but nothing is written.
        if(ClientConfig.loggingEnabled) {
            logger.write(Log.VERBOSE, tag, args);
        }
    }

    /**
     * Write a log message built from the optional arguments to the LogCat
     * buffer with DEBUG priority.
     *
     * @param tag Log tag
     * @param args Optional arguments concatenated into the message, separated by spaces. All arguments are converted to strings prior to concatenation.
     */
    public static void debug(String tag, Object... args) {
        if(ClientConfig.loggingEnabled) {
            logger.write(Log.DEBUG, tag, args);
        }
    }

    /**
     * Write a log message built from the optional arguments to the LogCat
     * buffer with WARN priority.
     *
     * @param tag Log tag
     * @param args Optional arguments concatenated into the message, separated by spaces. All arguments are converted to strings prior to concatenation.
     */
    public static void warn(String tag, Object... args) {
        if(ClientConfig.loggingEnabled) {
            logger.write(Log.WARN, tag, args);
        }
    }

    /**
     * Write a log message built from the optional arguments to the LogCat
     * buffer with INFO priority.
     *
     * @param tag Log tag
     * @param args Optional arguments concatenated into the message, separated by spaces. All arguments are converted to strings prior to concatenation.
     */
    public static void info(String tag, Object... args) {
        if(ClientConfig.loggingEnabled) {
            logger.write(Log.INFO, tag, args);
        }
    }

    /**
     * Write a log message built from the optional arguments to the LogCat
     * buffer with ERROR priority.
     *
     * @param tag Log tag
     * @param args Optional arguments concatenated into the message, separated by spaces. All arguments are converted to strings prior to concatenation.
     */
    public static void error(String tag, Object... args) {
        if(ClientConfig.loggingEnabled) {
            logger.write(Log.ERROR, tag, args);
        }
    }

    /**
     * Write error message to log when something is definitely wrong.
     *
     * @param msg Message
     * @param t Throwable
     */
    public static void logError(String msg, Throwable t) {
        // The throwable goes in as an argument. LogPrinter appends its stack trace when writing to
        // LogCat.
        AgentLog.error("PanelAgent", msg, t);
    }

    /**
     * Write message to log as verbose information.
     *
     * @param msg Message
     */
    public static void logVerbose(String msg) {
        AgentLog.verbose("PanelAgent", msg);
    }

    /**
     * Write message to log with ERROR priority, as debugging information for
     * the developer.
     *
     * @param msg Message
     */
    public static void logDebug(String msg) {
        // This goes out at ERROR priority even though it is named debug, so the message still
        // appears under an error-level LogCat filter.
        AgentLog.error("PanelAgent", msg);
    }

    /**
     * Write message to log as debugging information for the user.
     *
     * @param msg Message
     */
    public static void logWarn(String msg) {
        AgentLog.warn("PanelAgent", msg);
    }

    /**
     * Write message to log with DEBUG priority, as debugging information for
     * the user.
     *
     * @param msg Message
     */
    public static void logInfo(String msg) {
        // This goes out at DEBUG priority, not INFO.
        AgentLog.debug("PanelAgent", msg);
    }

    /* For asserting things in the code, which would indicate a bug if tested
     * false. Always logs; throws only when logging is enabled.
     */
    public static void fail(String tag, String... msgs) {
        // With logging disabled the caller's tag is replaced by the generic "PanelAgent" tag
        // before writing.
        if (!ClientConfig.loggingEnabled) {
            tag = "PanelAgent";
        }
        // The write happens even when logging is disabled, unlike the level methods. The returned
        // formatted text becomes the exception message.
        final String msg = logger.write(Log.ERROR, tag, (Object[]) msgs);
        if (ClientConfig.loggingEnabled) {
            throw new IllegalStateException(msg);
        }
        // otherwise only log the failure.
    }

    /**
     * Returns the formatted message text so callers such as fail can reuse it.
     */
    interface LogWriter {
        String write(int priority, String tag, Object... args);
    }

    /* Write to Android LogCat. */
    private static class LogPrinter implements LogWriter {
        @Override
        public String write(int priority, String tag, Object... args) {
            try {
                // For LogCat output, Throwables are expanded to full stack traces.
                final String logs = formatArgs(false, args);
                Log.println(priority, tag, logs);
                return logs;
            } catch (Exception e) {
                /* fall back to stdout when Log.println is not available. */
                final String logs = formatArgs(true, args);
                // Android priorities VERBOSE=2 through ERROR=6 index into "VDIWE". For example,
                // WARN=5 gives index 3, which is "W". A priority outside 2..6 throws here.
                final String lvl = "VDIWE".substring(priority-2, priority-1);
                System.out.format("LOG %s: %s: %s\n", lvl, tag, logs);
                return logs;
            }
        }

        private static String formatArgs(boolean inline, Object... args) {
            // A null or empty argument list yields an empty message, never null.
            if (args == null || args.length == 0) {
                return "";
            }
            final StringBuilder log = new StringBuilder();
            for (Object arg : args) {
                if (!inline && arg instanceof Throwable) {
                    log.append('\n').append(Log.getStackTraceString((Throwable) arg));
                }
                // Null arguments become empty strings instead of the text "null".
                if (arg == null) {
                    arg = "";
                }
                log.append(arg).append(' ');
            }
            // trim drops the separator space added after the last argument.
            return log.toString().trim();
        }
    }

    static void initLogger() {
        logger = new LogPrinter();
    }
}
