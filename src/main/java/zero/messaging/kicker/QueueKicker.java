package zero.messaging.kicker;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

import zero.connection.jms.AbstractTransport;
import zero.connection.jms.config.ConnectionHelper;
import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.kicker.Kicker;
import zero.messaging.connection.config.MessagingConfigManager;

/**
 * <p/>
 * Kicks a queue's receiver if the queue has messages.
 * <p/>
 * Note that onTimer is invoked by a timer task. It is configurable whether kickers inspect local or home brokers
 * for queue depths; this is controlled via "/config/messaging/client/kickerStrategy".
 * <p/>
 * If using the local broker, a non-null {@link #QUEUE_DEPTH_HANDLER_KEY} entry indicates that a local queue depth map
 * is populated. In that case we just do a get on that map's entry for the queue. Otherwise the home broker is
 * inspected.
 * <p/>
 * If a kick succeeded, we set "/event/_immediateReschedule" = true, which asks the timer to call us back again
 * almost immediately.
 */
public class QueueKicker {

    private static final String CLASS_NAME = QueueKicker.class.getName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, QueueKicker.class.getPackage().getName() + ".messages");

    public static final String QUEUE_NAME = "queueName";
    protected static final String QUEUE_DEPTH_HANDLER_KEY = "/tmp/messaging/_queueDepths";
    /**
     * Shared by every kicker instance. It holds the names of kickers whose last home-broker lookup
     * failed, and an entry is removed on that kicker's next successful lookup. Each Vector call is
     * synchronized on its own, but a contains followed by an add or remove is not atomic.
     */
    private static Vector<String> homeBrokerFailureList = new Vector<String>();
    /**
     * Records the last path taken by any kicker: -1 means none yet, 0 means the local map, 1 means
     * the remote broker after the connection started.
     */
    private static int kickerTestProbe = -1;


    /**
     * Method invoked by the timer, which checks queue depths and kicks the queue's receiver.
     */
    public void onTimer() {

        // kickerName identifies the kicker in the list of home broker failures.
        String queueName, kickerName;
        boolean reschedule;

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onTimer", "ENTRY this:{0}", new Object[]{this});

        queueName = (String) GlobalContext.zget("/event/" + QUEUE_NAME);
        kickerName = (String) GlobalContext.zget("/event/_taskName");
        reschedule = false;

        // Without a queue name nothing is checked or kicked, and the event is only logged.
        if (queueName == null)
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "onTimer", "CWPZA5300", new Object[] {"/event/" + QUEUE_NAME});
        else {
            // The receiver is kicked only when messages are seen. Any error in the check counts as
            // "no messages".
            if (queueHasMessages(kickerName, queueName))
                reschedule = kickReceiver(queueName);
        }

        // The flag is set only after a successful kick. A failed kick or an empty queue leaves the
        // normal timer interval.
        if (reschedule)
            GlobalContext.zput("/event/_immediateReschedule", true);

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onTimer", "EXIT this:{0}", new Object[] {this});

    }


    /**
     * Based on the Kicker Strategy, check for messages on the queue.
     *
     * @param queueName the name of the Queue
     * @param kickerName name of the kicker task
     * @return true if the queue has messages.
     */
    private boolean queueHasMessages(String kickerName, String queueName) {
        boolean result;
        int kickerStrategy;
        MessagingConfigManager.MessagingConnectionConfig connectionConfig;

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessages", "ENTRY this:{0} queueName:{1}", new Object[] {this, queueName});

        result = false;
        // The entry must be a Long, and it defaults to 0 when absent. A value of another boxed
        // type fails the cast with ClassCastException.
        kickerStrategy = (int) ((Long) GlobalContext.zget("/config/messaging/client/kickerStrategy", 0L)).longValue();

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessages", "this:{0} kickerStrategy:{1}", new Object[] {this, kickerStrategy});

        // strategy 0 uses the local broker, if possible.
        if (kickerStrategy == 0 && canUseLocalBroker())
            result = queueHasMessagesLocal(queueName);
        else {
            try {
                // The flag is true unless this kicker's previous attempt failed. A successful
                // lookup clears the failure mark before the queue is inspected, so a later JMS
                // error is not counted here.
                connectionConfig = MessagingConfigManager.getConnectionConfigManager().getHomeBrokerConnectionConfig(!homeBrokerFailureList.contains(kickerName));
                homeBrokerFailureList.remove(kickerName);
                result = queueHasMessagesRemote(queueName, connectionConfig, kickerStrategy);
            }
            catch (ConnectionException e) {
                // The first failure is not logged; repeated failures are.
                if (homeBrokerFailureList.contains(kickerName))
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessages", "CWPZA5301", new Object[] {e}, e);
                else
                    homeBrokerFailureList.add(kickerName);
            }
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessages", "EXIT this:{0} result:{1}", new Object[] {this, result});

        return result;
    }


    /**
     * Ensure a Queue Depth Handler producer has been defined.
     *
     * @return true if it has.
     */
    protected static boolean canUseLocalBroker() {
        boolean result;

        // Any non-null entry under the key is sufficient.
        result = GlobalContext.zget(QUEUE_DEPTH_HANDLER_KEY, null) != null;
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "canUseLocalBroker", "result:{0}", new Object[] {result});

        return result;
    }


    /**
     * Lookup the queue depth in the local queue depth map.
     *
     * @param queueName the name of the Queue.
     * @return true if there are messages on the queue.
     */
    protected static boolean queueHasMessagesLocal(String queueName) {
        int depth;
        boolean result;

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessagesLocal", "ENTRY queueName:{0}", new Object[] {queueName});

        // records that the local path was taken.
        kickerTestProbe = 0;
        // A queue missing from the map counts as depth 0, meaning no kick. The entry must be an
        // Integer.
        depth = (Integer) GlobalContext.zget(QUEUE_DEPTH_HANDLER_KEY + "#" + queueName, 0);
        result = depth > 0;
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessagesLocal", "EXIT queueName:{0} depth:{1} result:{2}",
                    new Object[] {queueName, depth, result});

        return result;
    }


    /**
     * Try to receive a message from the queue on the home broker, then roll the receive back.
     *
     * @param queueName the name of the Queue.
     * @param connectionConfig information about the Home broker.
     * @return true if there are messages on the queue.
     */
    private boolean queueHasMessagesRemote(String queueName, MessagingConfigManager.MessagingConnectionConfig connectionConfig, int kickerStrategy) {
        boolean result;
        Object configMap;
        Connection connection;
        PoolingAwareConnectionFactory connectionFactory;
        Queue queue;
        Session session;
        MessageConsumer consumer;

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessagesRemote", "ENTRY this:{0} queueName:{1} connectionConfig:{2} kickerStrategy:{3}",
                    new Object[] {this, queueName, connectionConfig, kickerStrategy});

        result = false;

        configMap = GlobalContext.zget("/config/messaging/client/kickerCredentials");
        // A null map is accepted, and the connection is then created with a null map. Any other
        // non-Map value is logged and the queue is reported empty.
        if (configMap != null && !(configMap instanceof Map))
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5305", new Object[] {"/config/messaging/client/kickerCredentials"});
        else {
            connection = null;
            connectionFactory = null;
            try {
                connectionFactory = connectionConfig.getConnectionFactory();
                connection = ConnectionHelper.createConnection(connectionFactory, (Map<?,?>) configMap);
                queue = (Queue) connectionConfig.getDestination(queueName, false);

                // The session is transacted, so JMS ignores the acknowledge mode. Rolling back
                // after receiveNoWait puts the message back, which makes this a peek that does not
                // consume.
                session = connection.createSession(true, Session.CLIENT_ACKNOWLEDGE);
                try {
                    connection.start();
                    kickerTestProbe = 1;
                    try {
                        consumer = session.createConsumer(queue);
                        try {
                            result = consumer.receiveNoWait() != null;
                        }
                        finally {
                            consumer.close();
                        }
                    }
                    finally {
                        // This runs in finally so the received message is returned even if
                        // creating or closing the consumer throws.
                        session.rollback();
                    }
                }
                finally {
                    session.close();
                }
            }
            catch (ConnectionException e1) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5301", new Object[] {e1}, e1);
                try {
                    // The connection is nulled on both error paths, so a possibly broken
                    // connection is never handed back to the pool.
                    if (connection != null)
                        connection.close();
                    connection = null;
                }
                catch (JMSException e3) {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5303", new Object[] {e3}, e3);
                    AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", e3);
                    connection = null;
                }
            }
            catch (JMSException e2) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5302", new Object[] {e2}, e2);
                AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", e2);
                try {
                    if (connection != null)
                        connection.close();
                    connection = null;
                }
                catch (JMSException e4) {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", "CWPZA5304", new Object[] {e4}, e4);
                    AbstractTransport.logLinkedException(Level.SEVERE, CLASS_NAME, "queueHasMessagesRemote", e4);
                    connection = null;
                }
            }
            // Only reached with a non-null connection when no exception occurred. If the factory
            // lookup itself threw, the connection is still null, so the null factory is never
            // dereferenced.
            if (connection != null)
                connectionFactory.returnConnection(connection);
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "queueHasMessagesRemote", "EXIT this:{0} result:{1}", new Object[] {this, result});

        return result;
    }


    /**
     * Kick the queue's receiver.
     *
     * @param queueName the name of the Queue to kick.
     * @return true if the kick was successful.
     */
    private boolean kickReceiver(String queueName) {
        Map<String,String> kickData;
        boolean success;

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "kickReceiver", "ENTRY this:{0} queueName:{1}", new Object[] {this, queueName});

        kickData = new HashMap<String,String>();
        // This uses the same key that onTimer reads from the event, so the receiver sees the queue
        // under "queueName".
        kickData.put(QUEUE_NAME, queueName);
        success = Kicker.kick(kickData);

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "kickReceiver", "EXIT this:{0} success:{1}", new Object[] {this, success});

        return success;
    }

}
