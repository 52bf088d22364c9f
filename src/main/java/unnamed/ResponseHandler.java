package unnamed;

/**
 * Takes what ends a dispatched request other than its messages.
 */
public interface ResponseHandler {

  void onUpdateError(Response response);

  void onConnectionError(ConnectionError error);
}
