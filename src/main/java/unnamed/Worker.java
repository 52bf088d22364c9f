package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;

/**
 * The thread that serves one session: processes it while it has work, waits on it while it has
 * none, and selects on its connection's channel in between. Ends when the session is disposed.
 */
public final class Worker implements SessionListener, ConnectionOpener, Runnable {

  private static final Logger log = LoggerFactory.getLogger(Worker.class);

  /** Longest wait for the channel, so that the session's timers are checked. */
  private static final long SELECT_TIMEOUT = 1000;

  private final Thread thread;
  private Session session;
  private Selector selector;
  private volatile boolean ended;

  public Worker(String name) {
    thread = new Thread(this, name);
    thread.setDaemon(true);
  }

  public void setHandler(Thread.UncaughtExceptionHandler handler) {
    thread.setUncaughtExceptionHandler(handler);
  }

  @Override
  public void onOpened(Session session) throws IOException {
    this.session = session;
    selector = Selector.open();
    thread.start();
  }

  @Override
  public void onChanged() {
    if (ended) {
      throw new ChannelClosedException(thread.getName() + " has ended");
    }
    selector.wakeup();
  }

  @Override
  public void open(ConnectionProvider provider, PacketWriter writer, PacketReader reader) throws ConnectionException {
    Connection connection = provider.acquireConnection(writer, reader);
    try {
      connection.setChannelKey(new ChannelKey(connection.register(selector)));
    } catch (ClosedChannelException e) {
      throw new ConnectionException(e);
    }
  }

  @Override
  public void run() {
    try {
      while (true) {
        synchronized (session) {
          while (!session.hasPendingWork()) {
            session.wait();
          }
        }
        session.process(this);
        selector.select(SELECT_TIMEOUT);
        selector.selectedKeys().clear();
      }
    } catch (ConnectionDisposedException e) {
      log.debug("{} ends: {}", thread.getName(), e.getCause());
    } catch (InterruptedException | IOException e) {
      session.fail(e);
    } finally {
      ended = true;
      try {
        selector.close();
      } catch (IOException ignore) {
      }
    }
  }
}
