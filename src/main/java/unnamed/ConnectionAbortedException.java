package unnamed;

/**
 * Opening a connection was aborted.
 */
public class ConnectionAbortedException extends RuntimeException {
}
