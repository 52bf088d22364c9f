package unnamed;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

/**
 * Receives data and dispatches it to the awaiting dispatch handlers. Sends packets from the queue, too.
 */
public class Session implements PacketListener, Sendable, FailureSink {

  // Immutable
  private final String name;
  private final SessionListener listener;

  // Mutable
  private DispatchJobQueue pendingJobs;
  /**
   * A short, so it wraps from 32767 to -32768. Responses are matched to jobs by this value.
   */
  private short nextSequence;
  private ConnectionManager connectionManager;

  private PacketReader reader;
  private PacketWriter writer;

  private boolean shutdownRequested;
  private Throwable disposeCause;

  public Session(ConnectionConfig serverInfo, String name, SessionListener listener, byte isAutoUrlHandler) {
    this(serverInfo, name, listener);
  }

  /**
   * Creates the session and notifies the listener.
   */
  private Session(ConnectionConfig serverInfo, String name, SessionListener listener) {
    this.name = name;
    this.listener = listener;
    connectionManager = new ConnectionManager(serverInfo);
    pendingJobs = new DispatchJobQueue();
    assert pendingJobs != null;

    shutdownRequested = false;
    reader = new PacketReader(this);
    writer = new PacketWriter(this);
    try {
      this.listener.onOpened(this);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } catch (ChannelClosedException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public final boolean hasPendingJobs() {
    return !pendingJobs.isEmpty();
  }

  /**
   * Queues a message for sending.
   * 
   * @param dispatcher The dispatcher for communication with the server side.
   * @param handler A container for the data to be processed afterwards. can be null if no
   *          response is needed
   */
  @Override
  public final void dispatch(Dispatcher dispatcher, ResponseHandler handler) {
    DispatchJob job;
    try {
      synchronized (this) {
        // The sequence number is consumed even if an error is thrown right after.
        job = new DispatchJob(dispatcher, handler, nextSequence++);
        ConnectionException connectionException = currentError();
        if (connectionException != null) {
          throw connectionException;
        }
        // Jobs without a handler are written but never wait for a response.
        if (handler != null) {
          pendingJobs.add(job);
        }
        writer.enqueue(job);
        // Wakes threads waiting on this session.
        notifyAll();
        listener.onChanged();
      }
    } catch (ChannelClosedException e) {
      fail(e);
    } catch (ConnectionException e) {
      // A throwaway job with sequence 0 only delivers the error to the handler. A null handler
      // makes this a no-op.
      job = new DispatchJob(dispatcher, handler, (short)0);
      job.handleError(e);
    }
  }

  private ConnectionException currentError() {
    if (disposeCause != null) {
      return new ConnectionException("Connection disposed", disposeCause);
    }
    return connectionManager.getError();
  }

  private boolean isBusy() {
    return reader.isReady() || writer.hasPending();
  }

  /**
   * Is true if there is work in progress, a shutdown pending or an open connection.
   */
  @Override
  public final boolean hasPendingWork() throws ConnectionDisposedException {
    Throwable cause;
    if ((cause = disposeCause) != null) {
      throw new ConnectionDisposedException(cause);
    }
    return shutdownRequested || isBusy() || connectionManager.isConnected();
  }

  /**
   * Services the connection - connects to the server if needed, keeps it alive and handles reading and writing.
   * 
   * @param opener object to be used in opening a connection
   * @throws ConnectionDisposedException If the session has been disposed because of error
   */
  @Override
  public final void process(ConnectionOpener opener) throws ConnectionDisposedException, InterruptedException {
    if (disposeCause != null) {
      throw new ConnectionDisposedException(disposeCause);
    }

    // Pending reads or writes take precedence, so a requested shutdown waits until they drain.
    if (isBusy()) {
      try {
        connectionManager.ensureConnected(opener, writer, reader);
      } catch (ConnectionException e) {
        // A ConnectionException fails only the pending jobs and keeps the session usable. A
        // ChannelClosedException disposes it.
        failPending(e);
      } catch (ChannelClosedException e) {
        fail(e);
        throw new ConnectionDisposedException(disposeCause);
      }
    } else if (shutdownRequested) {
      fail(new Exception("shutdown"));
      throw new ConnectionDisposedException(disposeCause);
    } else {
      // When there is no work, the connection is dropped after 30 s without use, or else kept
      // alive once the writer has been idle too long.
      connectionManager.disposeIfIdle();
      if (connectionManager.isConnected() && writer.isIdleTooLong()) {
        try {
          connectionManager.keepAlive();
        } catch (ConnectionException e) {
          failPending(e);
        }
      }
    }
  }

  @Override
  public final void fail(Throwable e) {
    // Only the first cause is kept. currentError() then reports the disposal to the pending jobs.
    ConnectionException error = null;
    synchronized (this) {
      if (disposeCause == null) {
        assert e != null;
        disposeCause = e;
        error = currentError();
      }
    }
    if (error != null) {
      failPending(error);
    }
  }

  private void failPending(ConnectionException e) {
    DispatchJob[] jobs;
    // State is swapped under the lock. Handlers run after the lock is released.
    synchronized (this) {
      jobs = pendingJobs.toArray();
      reader = new PacketReader(this);
      writer = new PacketWriter(this);
      pendingJobs = new DispatchJobQueue();
      connectionManager.disconnect();
    }
    for (DispatchJob job : jobs) {
      if (job != null) {
        job.handleError(e);
      }
    }
  }

  /**
   * Called when the session needs to be shut down.
   */
  @Override
  public final synchronized void shutdown() {
    try {
      shutdownRequested = true;
      listener.onChanged();
      notifyAll();
    } catch (ChannelClosedException e) {
      // no more complaining
    }
  }

  /**
   * Must be called when data has been received. Dispatches the data to the responsible job and
   * calls its response listener.
   */
  @Override
  public final void onDataReceived(Packet packet, ByteBuffer buffer, SocketAddress server) {
    DispatchJob job;
    synchronized (this) {
      // A packet that expects more keeps the job queued for more packets with the same sequence,
      // and leaves a pausable handler paused.
      boolean willRemoveJob = !packet.expectsMore();
      // Throws a RuntimeException if no pending job has this sequence.
      job = pendingJobs.takeBySequence(packet.getSeqNum(), willRemoveJob);
    }
    PausableHandler pausableDisp = null;
    if (job.handler instanceof PausableHandler) {
      pausableDisp = (PausableHandler)job.handler;
    }

    if (packet.isAcknowledgement()) {
      Response r = Response.fromBuffer(buffer);
      job.handleResponse(server, r);
    } else if (packet.isReset()) {
      Response r = Response.fromReset(buffer, server.toString());
      job.handleResponse(server, r);
    } else {
      try {
        Message m = job.dispatcher.decode(buffer);
        m.deliverTo(job.handler);
      } catch (ClassCastException e) {
        throw new RuntimeException(new StringBuilder().append("Could not dispatch ").append(packet).append(", ")
            .append(BufferDump.dump(buffer)).toString(), e);
      }
    }

    if (pausableDisp != null)
      pausableDisp.onFinished(packet.expectsMore());
  }


  /**
   * Open a session context for communication on this connection.
   */
  public final ConnectionHandle openSession(ConnectionRequest request) {
    // The decoder is set even when openContext() returns null because the connection is already
    // claimed. A connection must already exist.
    reader.setDecoder(request);
    return connectionManager.openContext(request);
  }


  /**
   * The address of the server last connected to, or null.
   */
  public final SocketAddress getServer() {
    return connectionManager.getBoundAddress();
  }

  @Override
  public String toString() {
    return name + ", disposed: " + disposeCause + ", pendings: " + pendingJobs + ", channel: " + connectionManager;
  }
}
