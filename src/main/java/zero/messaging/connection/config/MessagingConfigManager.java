package zero.messaging.connection.config;

import javax.jms.Destination;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.RedeliveryPolicy;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.command.ActiveMQTopic;

import zero.connection.jms.config.PoolingAwareConnectionFactory;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;

/**
 * Builds the connection config of the home broker from the setting "/config/messaging/homeBroker/brokerURL".
 */
public class MessagingConfigManager {

    private static final String BROKER_URL_KEY = "/config/messaging/homeBroker/brokerURL";
    private static MessagingConfigManager configManager = new MessagingConfigManager();
    private MessagingConnectionConfig homeBrokerConfig;


    /**
     * Gives the one config manager.
     */
    public static MessagingConfigManager getConnectionConfigManager() {
        return configManager;
    }


    /**
     * Gives the home broker's connection config: the one built before while useCached is true, else a new one.
     */
    public synchronized MessagingConnectionConfig getHomeBrokerConnectionConfig(boolean useCached) throws ConnectionException {
        String brokerURL;
        ActiveMQConnectionFactory factory;

        // The old config is dropped before the URL is read, so a missing URL leaves nothing cached
        // and a later cached call rebuilds too.
        if (!useCached || homeBrokerConfig == null) {
            homeBrokerConfig = null;
            // The setting must be a String; any other type throws ClassCastException.
            brokerURL = (String) GlobalContext.zget(BROKER_URL_KEY);
            if (brokerURL == null)
                throw new ConnectionException(BROKER_URL_KEY + " is not set", null);

            // no prefetch, so that receiveNoWait sees a message already there; no maximum, as the kicker rolls back at each event.
            factory = new ActiveMQConnectionFactory(brokerURL);
            factory.getPrefetchPolicy().setQueuePrefetch(0);
            factory.getRedeliveryPolicy().setMaximumRedeliveries(RedeliveryPolicy.NO_MAXIMUM_REDELIVERIES);
            // Each rebuild brings a new pool, so connections returned to the former factory are
            // not handed out again.
            homeBrokerConfig = new MessagingConnectionConfig(new PoolingAwareConnectionFactory(factory));
        }
        return homeBrokerConfig;
    }


    /**
     * The connection factory of a broker, and its destinations.
     */
    public static class MessagingConnectionConfig {

        private PoolingAwareConnectionFactory connectionFactory;


        /**
         * Package-private: only code in the manager's package builds configs.
         */
        MessagingConnectionConfig(PoolingAwareConnectionFactory connectionFactory) {
            this.connectionFactory = connectionFactory;
        }


        /**
         * Gives the broker's connection factory.
         */
        public PoolingAwareConnectionFactory getConnectionFactory() {
            return connectionFactory;
        }


        /**
         * Gives the queue, or the topic, of that name.
         */
        public Destination getDestination(String name, boolean isTopic) {
            // A new destination each call; isTopic alone decides whether the name means a topic or
            // a queue.
            return isTopic ? new ActiveMQTopic(name) : new ActiveMQQueue(name);
        }

    }

}
