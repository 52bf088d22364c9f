package unnamed;

import java.nio.ByteBuffer;

/**
 * An answer of the server that carries no message: an acknowledgement or a reset. On the wire an
 * acknowledgement is a code byte and its fields: ERROR or another code with a text, or UPDATER_VERSION
 * with the two versions; a reset is the reason text.
 */
public class Response extends Exception {

  static final byte ERROR = 1;
  static final byte UPDATER_VERSION = 2;

  private final boolean error;

  protected Response(String message, boolean error) {
    super(message);
    this.error = error;
  }

  public static Response fromBuffer(ByteBuffer buf) {
    byte code = buf.get();
    if (code == UPDATER_VERSION) {
      return new UpdaterVersionError(buf.getInt(), buf.getInt());
    }
    return new Response(Dispatcher.getString(buf), code == ERROR);
  }

  public static Response fromReset(ByteBuffer buf, String server) {
    return new Response("Reset by " + server + ": " + Dispatcher.getString(buf), true);
  }

  /**
   * An error ends the connection's jobs; any other response is the handler's to judge.
   */
  public final boolean isError() {
    return error;
  }
}
