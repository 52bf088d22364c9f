package unnamed;

import java.io.IOException;

/**
 * Serves a session: told when it opens and whenever it has new work.
 */
public interface SessionListener {

  void onOpened(Session session) throws IOException;

  /**
   * @throws ChannelClosedException if the listener no longer serves the session
   */
  void onChanged();
}
