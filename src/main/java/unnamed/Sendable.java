package unnamed;

/**
 * What a worker drives: dispatches requests and processes the connection.
 */
public interface Sendable {

  void dispatch(Dispatcher dispatcher, ResponseHandler handler);

  boolean hasPendingWork() throws ConnectionDisposedException;

  void process(ConnectionOpener opener) throws ConnectionDisposedException, InterruptedException;

  void shutdown();
}
