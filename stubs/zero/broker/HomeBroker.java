package zero.broker;

import javax.jms.Connection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

/**
 * Stand-in for the home broker: ActiveMQ's broker, in memory, on tcp://localhost:61616.
 * Each argument queue=text is first sent as a text message to that queue, as another application would.
 */
public class HomeBroker {

    /**
     * Starts the broker, sends the arguments' messages, and waits until stopped.
     */
    public static void main(String[] args) throws Exception {
        BrokerService broker;
        Connection connection;
        Session session;

        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://localhost:61616");
        broker.start();

        connection = new ActiveMQConnectionFactory(broker.getVmConnectorURI()).createConnection();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        for (String arg : args)
            session.createProducer(session.createQueue(arg.substring(0, arg.indexOf('='))))
                    .send(session.createTextMessage(arg.substring(arg.indexOf('=') + 1)));
        connection.close();
        broker.waitUntilStopped();
    }

}
