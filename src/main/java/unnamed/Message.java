package unnamed;

/**
 * A message decoded from a packet, delivered to the handler of its request.
 */
public interface Message {

  void deliverTo(ResponseHandler handler);
}
