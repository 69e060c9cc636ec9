/*
 * Drives QueueKicker's timer event against an in-memory ActiveMQ broker and checks what it logs.
 * Settings go through GlobalContext, and each test sets its own before firing. fire() fills the
 * event context, runs onTimer() once and returns the captured "zero" log text, with "reschedule"
 * added when the kicker set the reschedule flag. Before each test, the defaults are restored and
 * the config manager's cached config is dropped, so a broker URL from one test does not carry over
 * to the next.
 */
package zero.messaging.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.jms.Connection;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.messaging.connection.config.MessagingConfigManager;

/**
 * Fires QueueKicker's timer event as the timer does, with an embedded broker as the home broker.
 */
public class QueueKickerTest {

    private static final String BROKER_URL = "vm://home?broker.persistent=false&broker.useJmx=false";
    private static final String BROKER_URL_KEY = "/config/messaging/homeBroker/brokerURL";
    private static final String STRATEGY_KEY = "/config/messaging/client/kickerStrategy";
    private static final String CREDENTIALS_KEY = "/config/messaging/client/kickerCredentials";
    private static Logger zeroLogger = Logger.getLogger("zero");
    /**
     * Filled by the handler added in startHomeBroker and emptied at the start of each fire(), so
     * each result holds only one event's log lines.
     */
    private static StringBuffer log = new StringBuffer();
    /**
     * Opened once for the class; tests use it to put messages on broker queues and to browse them
     * afterwards.
     */
    private static Session session;


    @BeforeClass
    public static void startHomeBroker() throws Exception {
        Connection connection;

        // the connection stays open, and so keeps the embedded broker.
        connection = new ActiveMQConnectionFactory(BROKER_URL).createConnection();
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        zeroLogger.setUseParentHandlers(false);
        // Parent handlers are off, so records reach only this handler. formatMessage fills in the
        // params, using the record's resource bundle when there is one, so the tests compare
        // message text or message keys.
        zeroLogger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                log.append(new SimpleFormatter().formatMessage(record)).append('\n');
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }


    @Before
    public void clearSettings() {
        GlobalContext.zput(QueueKicker.QUEUE_DEPTH_HANDLER_KEY, null);
        GlobalContext.zput(STRATEGY_KEY, 1L);
        GlobalContext.zput(CREDENTIALS_KEY, null);
        GlobalContext.zput(BROKER_URL_KEY, null);
        try {
            // With useCached false, the cached config is set to null before the missing URL makes
            // the call throw.
            MessagingConfigManager.getConnectionConfigManager().getHomeBrokerConnectionConfig(false);
        }
        catch (ConnectionException e) {
            // the config manager now keeps no config.
        }
    }


    /**
     * Fires one timer event; gives what was logged, and "reschedule" where the kicker asked for it.
     */
    private static String fire(String taskName, String queueName) {
        log.setLength(0);
        GlobalContext.zput("/event/" + QueueKicker.QUEUE_NAME, queueName);
        GlobalContext.zput("/event/_taskName", taskName);
        GlobalContext.zput("/event/_immediateReschedule", false);
        new QueueKicker().onTimer();
        // For example, a kick plus the flag gives "kick {queueName=local}\nreschedule".
        if ((Boolean) GlobalContext.zget("/event/_immediateReschedule"))
            log.append("reschedule");
        return log.toString();
    }


    @Test
    public void kicksFromLocalQueueDepths() {
        GlobalContext.zput(STRATEGY_KEY, 0L);
        // The "#name" suffix stores an entry in the map held at the handler key: depth 2 expects a
        // kick and a reschedule, while depth 0 expects nothing logged.
        GlobalContext.zput(QueueKicker.QUEUE_DEPTH_HANDLER_KEY + "#local", 2);
        GlobalContext.zput(QueueKicker.QUEUE_DEPTH_HANDLER_KEY + "#empty", 0);
        assertEquals("kick {queueName=local}\nreschedule", fire("local", "local"));
        assertEquals("", fire("local", "empty"));
    }


    @Test
    public void kicksFromHomeBroker() throws Exception {
        Map<String,String> credentials;
        Queue queue;
        int event;

        credentials = new HashMap<String,String>();
        credentials.put("userName", "app");
        credentials.put("password", "secret");
        GlobalContext.zput(CREDENTIALS_KEY, credentials);
        GlobalContext.zput(BROKER_URL_KEY, BROKER_URL);
        queue = session.createQueue("remote");
        session.createProducer(queue).send(session.createTextMessage("hello"));

        // more events than ActiveMQ's default of six redeliveries.
        for (event = 0; event < 8; event++)
            assertEquals("kick {queueName=remote}\nreschedule", fire("remote", "remote"));
        // The message must still be on the queue after eight events, so none of them consumed it.
        assertTrue(session.createBrowser(queue).getEnumeration().hasMoreElements());
        assertEquals("", fire("remote", "empty"));

        // With strategy 0 and no local depth set, the message still on the home broker's queue is
        // expected to produce a kick.
        GlobalContext.zput(STRATEGY_KEY, 0L);
        assertEquals("kick {queueName=remote}\nreschedule", fire("remote", "remote"));
    }


    @Test
    public void logsErrorPaths() throws Exception {
        assertTrue(fire("errors", null).startsWith("CWPZA5300"));

        // without a broker URL, only the second failure of a task is logged.
        assertEquals("", fire("noURL", "noURL"));
        assertTrue(fire("noURL", "noURL").startsWith("CWPZA5301"));

        GlobalContext.zput(BROKER_URL_KEY, BROKER_URL);
        // Credentials given as a string rather than a map; the test expects exactly one logged
        // line.
        GlobalContext.zput(CREDENTIALS_KEY, "app");
        session.createProducer(session.createQueue("credentials")).send(session.createTextMessage("hello"));
        assertTrue(fire("credentials", "credentials").matches("CWPZA5305[^\n]*\n"));

        GlobalContext.zput(CREDENTIALS_KEY, null);
        GlobalContext.zput(BROKER_URL_KEY, "tcp://localhost:1");
        // Replaces the cached config built for the in-memory URL, so the next event uses port 1,
        // where the connection is refused.
        MessagingConfigManager.getConnectionConfigManager().getHomeBrokerConnectionConfig(false);
        assertTrue(fire("refused", "refused").startsWith("CWPZA5301"));
    }

}
