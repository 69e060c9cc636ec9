package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Stand-in for the sMash runtime's log helper: logs a key of the logger's resource bundle, or a plain pattern,
 * with its params.
 */
public class LogHelper {

    /**
     * Logs a message with its params.
     */
    public static void log(Logger logger, Level level, String className, String methodName, String message, Object[] params) {
        log(logger, level, className, methodName, message, params, null);
    }


    /**
     * Logs a message with its params and a throwable.
     */
    public static void log(Logger logger, Level level, String className, String methodName, String message, Object[] params, Throwable thrown) {
        LogRecord record;

        record = new LogRecord(level, message);
        record.setLoggerName(logger.getName());
        record.setResourceBundle(logger.getResourceBundle());
        record.setSourceClassName(className);
        record.setSourceMethodName(methodName);
        record.setParameters(params);
        record.setThrown(thrown);
        logger.log(record);
    }

}
