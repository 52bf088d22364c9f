package unnamed;

/**
 * The worker that serves a session has ended.
 */
public class ChannelClosedException extends RuntimeException {

  public ChannelClosedException(String message) {
    super(message);
  }
}
