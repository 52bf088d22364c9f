/*
 * Ties one outgoing request's sequence number to its dispatcher and response handler, and routes
 * either a response or a failure to that handler.
 */
package unnamed;

import java.net.SocketAddress;

/**
 * Job item waiting for the response from the remote host.
 */
public final class DispatchJob {
  public ResponseHandler handler;
  public Dispatcher dispatcher;

  public final short sequence;
  public final long timestamp;

  public DispatchJob(Dispatcher dispatcher, ResponseHandler handler, short sequence) {
    this.handler = handler;
    this.dispatcher = dispatcher;
    this.sequence = sequence;
    this.timestamp = Clock.currentTimeMillis();
  }

  @Override
  public final String toString() {
    return "DispJob[seq=" +  sequence + ", disp=" + handler + "]";
  }

  final void handleResponse(SocketAddress server, Response r) {
    if (r.isError()) {
      handleError(new ConnectionError("Got connection error from " + server, r));
    } else {
      // Non-error responses go to onUpdateError, as the code stands.
      handler.onUpdateError(r);
    }
  }

  final void handleError(ConnectionError error) {
    // Jobs without a handler ignore errors.
    if (handler != null) {
      PausableHandler pausableDisp = null;
      if (handler instanceof PausableHandler) {
        pausableDisp = (PausableHandler) handler;
        // For a pausable handler, the dispatcher is released before the error callback, and
        // onFinished(false) follows it.
        dispatcher.release();
      }
      handler.onConnectionError(error);
      if (pausableDisp != null) {
        pausableDisp.onFinished(false);
      }
    }
  }
}
