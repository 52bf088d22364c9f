package unnamed;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * The loader's requests on a session: the start of the update stream, and resources wanted ahead
 * of the stream.
 */
public final class LoaderSession {

  static final byte GROUP = 1;
  static final byte START = 1;
  static final byte RESOURCE = 2;

  private final Session session;

  public LoaderSession(Session session) {
    this.session = session;
  }

  public void start(ResponseHandler handler, byte compilationId, int localVersion, int buildNumber, String sessionId,
                    int protocolVersion) {
    session.dispatch(new StartRequest(compilationId, localVersion, buildNumber, sessionId, protocolVersion), handler);
  }

  /**
   * Asks the server to send this resource next; it arrives in the update stream.
   */
  public void request(String path) {
    session.dispatch(new ResourceRequest(path), null);
  }

  public void close() {
    session.shutdown();
  }

  public SocketAddress getServer() {
    return session.getServer();
  }

  /**
   * Opens the update stream: a VersionInfo, then a ResourceInfo for each resource to update.
   */
  static final class StartRequest extends Dispatcher {

    private final byte compilationId;
    private final int localVersion;
    private final int buildNumber;
    private final String sessionId;
    private final int protocolVersion;

    StartRequest(byte compilationId, int localVersion, int buildNumber, String sessionId, int protocolVersion) {
      super(GROUP, START);
      this.compilationId = compilationId;
      this.localVersion = localVersion;
      this.buildNumber = buildNumber;
      this.sessionId = sessionId;
      this.protocolVersion = protocolVersion;
    }

    @Override
    public void write(ByteBuffer buf) {
      buf.put(compilationId);
      buf.putInt(localVersion);
      buf.putInt(buildNumber);
      putString(buf, sessionId);
      buf.putInt(protocolVersion);
    }

    @Override
    public Message decode(ByteBuffer buffer) {
      byte tag = buffer.get();
      if (tag == VersionInfo.TAG) {
        return new VersionInfo(buffer);
      } else if (tag == ResourceInfo.TAG) {
        return new ResourceInfo(buffer);
      }
      throw new IllegalArgumentException("Unknown message " + tag);
    }
  }

  static final class ResourceRequest extends Dispatcher {

    private final String path;

    ResourceRequest(String path) {
      super(GROUP, RESOURCE);
      this.path = path;
    }

    @Override
    public void write(ByteBuffer buf) {
      putString(buf, path);
    }
  }
}
