package unnamed;

import java.nio.ByteBuffer;

/**
 * First message of the update stream: the remote version, the number of resources that follow, and
 * the paths that differ from the local version (changed, added and removed).
 */
public final class VersionInfo implements Message {

  static final byte TAG = 1;

  private final int version;
  private final int totalItems;
  private final String[] changedPaths;

  VersionInfo(ByteBuffer buf) {
    version = buf.getInt();
    totalItems = buf.getInt();
    changedPaths = new String[buf.getInt()];
    for (int i = 0; i < changedPaths.length; i++) {
      changedPaths[i] = Dispatcher.getString(buf);
    }
  }

  @Override
  public void deliverTo(ResponseHandler handler) {
    ((ItemListener) handler).onVersionInfo(version, totalItems, changedPaths);
  }
}
