package zero.connection.jms.config;

import java.util.Map;

import javax.jms.Connection;
import javax.jms.JMSException;

import zero.core.connection.ConnectionException;

/**
 * Makes JMS connections with the credentials of a setting.
 */
public class ConnectionHelper {

    /**
     * Makes a connection; the credentials are null, or a map with userName and password.
     */
    public static Connection createConnection(PoolingAwareConnectionFactory connectionFactory, Map<?,?> credentials) throws ConnectionException {
        String userName, password;

        // A missing key gives null for that field alone; a value that is not a String throws
        // ClassCastException, not ConnectionException.
        userName = credentials == null ? null : (String) credentials.get("userName");
        password = credentials == null ? null : (String) credentials.get("password");
        try {
            return connectionFactory.createConnection(userName, password);
        }
        catch (JMSException e) {
            // The JMSException stays the cause.
            throw new ConnectionException(e.toString(), e);
        }
    }

}
