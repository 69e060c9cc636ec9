package zero.connection.jms.config;

import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;

/**
 * Wraps a JMS connection factory and keeps the connections handed back to it for reuse.
 */
public class PoolingAwareConnectionFactory {

    private ConnectionFactory connectionFactory;
    private Vector<Connection> pool = new Vector<Connection>();


    /**
     * Wraps the given factory.
     */
    public PoolingAwareConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }


    /**
     * Hands back a connection that was returned before, else makes a new one.
     */
    public Connection createConnection(String userName, String password) throws JMSException {
        // A pooled connection is handed back whatever credentials are asked for; only the take is
        // locked, so a slow connect blocks no one.
        synchronized (pool) {
            if (!pool.isEmpty())
                return pool.remove(0);
        }
        return connectionFactory.createConnection(userName, password);
    }


    /**
     * Keeps a connection for reuse.
     */
    public void returnConnection(Connection connection) {
        // Vector.add locks the vector itself, the same monitor taken in createConnection.
        pool.add(connection);
    }

}
