package zero.connection.jms;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;

import zero.core.logging.LogHelper;

/**
 * Base of the JMS transports: logs the exception that a JMS provider links to a JMSException.
 */
public abstract class AbstractTransport {

    private static Logger _logger = Logger.getLogger(AbstractTransport.class.getName());


    /**
     * Logs the linked exception of a JMSException, where there is one.
     */
    public static void logLinkedException(Level level, String className, String methodName, JMSException e) {
        Exception linked;

        // Null where the provider linked nothing, and then nothing is logged; the linked exception
        // goes both into {0} and as the thrown cause.
        linked = e.getLinkedException();
        if (linked != null)
            LogHelper.log(_logger, level, className, methodName, "linked exception: {0}", new Object[] {linked}, linked);
    }

}
