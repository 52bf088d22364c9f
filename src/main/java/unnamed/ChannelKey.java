/*
 * Wraps a SelectionKey so read and write interest can each be switched on or off.
 */
package unnamed;

import java.nio.channels.SelectionKey;

/**
 * The selection key of a connection's channel.
 */
public final class ChannelKey {

  private final SelectionKey key;

  public ChannelKey(SelectionKey key) {
    this.key = key;
  }

  public void setReadInterest(boolean on) {
    setInterest(SelectionKey.OP_READ, on);
  }

  public void setWriteInterest(boolean on) {
    setInterest(SelectionKey.OP_WRITE, on);
  }

  private void setInterest(int op, boolean on) {
    // interestOps on a cancelled key throws CancelledKeyException, so changes to one are skipped.
    if (key.isValid()) {
      key.interestOps(on ? key.interestOps() | op : key.interestOps() & ~op);
    }
  }

  @Override
  public String toString() {
    return key.isValid() ? "interest " + key.interestOps() : "cancelled";
  }
}
