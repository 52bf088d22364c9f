package unnamed;

/**
 * A handler of a request answered by a stream of packets.
 */
public interface PausableHandler extends ResponseHandler {

  /**
   * @param ping true while more packets of the stream follow, false when it has ended
   */
  void onFinished(boolean ping);
}
