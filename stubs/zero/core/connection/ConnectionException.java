package zero.core.connection;

/**
 * Stand-in for the sMash runtime's ConnectionException: a connection could not be had.
 */
public class ConnectionException extends Exception {

    /**
     * Makes the exception with its message and cause.
     */
    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

}
