/*
 * Turns queued dispatch jobs into framed packets in one output buffer and drains that buffer to a
 * socket channel. outBuffer stays in read mode: bytes from position to limit are unsent, and an
 * empty buffer has limit zero. writeTo encodes jobs until about 1400 bytes are pending, adds a
 * one-byte heartbeat after a long idle gap, and writes whatever the channel accepts. The job queue
 * is guarded by the session object's lock.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

public class PacketWriter {

   private static final Logger logger;

   private long lastWrite = Clock.now();

   private LinkedList queue;

   private ByteBuffer outBuffer;

   private Encryptor encryptor;

   private Session session;

   public PacketWriter(Session session) {
      this.session = session;
      this.queue = new LinkedList();
      this.outBuffer = ByteBuffer.allocate(1400);
      this.outBuffer.limit(0);
   }

   public final boolean hasPending() {
      return !this.queue.isEmpty() || this.outBuffer.hasRemaining();
   }

   public final boolean hasWork() {
      return this.hasPending() || this.isIdleTooLong();
   }

   public final boolean isIdleTooLong() {
      // Idle means nothing is left to send and more than 20000 has passed on the Clock.now scale
      // since the last write that sent bytes.
      return !this.outBuffer.hasRemaining() && Clock.now() - this.lastWrite > 20000L;
   }

   public final void queueHeartbeat() {
      assert this.outBuffer.remaining() == 0;
      this.outBuffer.compact();
      // The reader skips this lone -3 byte instead of treating it as a header.
      this.outBuffer.put((byte)-3);
      this.outBuffer.limit(this.outBuffer.position());
      this.outBuffer.position(0);
   }

   private DispatchJob pollJob() {
      synchronized(this.session) {
         return (DispatchJob)this.queue.poll();
      }
   }

   private void encodeAndQueue(DispatchJob job) {
      Dispatcher dispatcher = job.dispatcher;
      boolean needEncryption = dispatcher.needsEncryption();
      if (needEncryption) {
         if (this.encryptor == null) {
            this.encryptor = new Encryptor(ConnectionRequest.createKey());
         }

         // When the session returns a connection job, it is encoded first, so its packet sits in
         // the buffer ahead of the encrypted one.
         ConnectionHandle connection = this.session.openSession(this.encryptor.sessionKey);
         if (connection != null) {
            this.encodeAndQueue(new DispatchJob(connection, null, (short)0));
         }
      }

      // Compacting moves unsent bytes to the front, and the new packet is appended after them at
      // packetStart.
      this.outBuffer.compact();
      int packetStart = this.outBuffer.position();
      short seqNum = job.sequence;
      Writable encryptedDispatcher;
      if (needEncryption) {
         assert this.encryptor != null;
         this.encryptor.encodeEnvelope(dispatcher, seqNum);
         encryptedDispatcher = this.encryptor;
      } else {
         encryptedDispatcher = dispatcher;
      }
      this.writePacket(encryptedDispatcher);
      // At this point the buffer spans only the body, so the packet takes its length and checksum
      // from it before the header fills the 17 reserved bytes.
      Packet packet = new Packet(dispatcher, seqNum, job.handler != null, Dispatcher.isFirst(), needEncryption, this.outBuffer);
      this.outBuffer.position(packetStart);
      packet.write(this.outBuffer);
      // Position 0 makes everything pending, from earlier unsent bytes through the end of this
      // body.
      this.outBuffer.position(0);
      if (packet.getLength() > 1000000000) {
         logger.warn("Large ping encountered, size: " + packet.getLength() + ", ping: " + packet.getKind());
      }

   }

   public final void enqueue(DispatchJob job) {
      synchronized(this.session) {
         this.queue.add(job);
      }
   }

   private void writePacket(Writable msg) {
      int packetStart = this.outBuffer.position();
      while(true) {
         try {
            int usableSpace = this.outBuffer.remaining();
            if (usableSpace < 17) {
               this.outBuffer = this.expandBuffer(this.outBuffer);
            }

            // leave room for the 17-byte header written afterwards
            this.outBuffer.position(packetStart + 17);
            msg.write(this.outBuffer);
            this.outBuffer.limit(this.outBuffer.position());
            this.outBuffer.position(packetStart + 17);
            return;
         } catch (BufferOverflowException e) {
            // A failed write is redone from the body start in the larger buffer, which overwrites
            // the partial bytes.
            this.outBuffer = this.expandBuffer(this.outBuffer);
         }
      }
   }

   private ByteBuffer expandBuffer(ByteBuffer buffer) {
      // Small buffers are quadrupled and those above 500000 bytes are doubled, so 1400 grows to
      // 5600; bytes up to the old limit are copied and the position is kept.
      int size = this.outBuffer.capacity() > 500000 ? this.outBuffer.capacity() << 1 : this.outBuffer.capacity() << 2;
      ByteBuffer newBuffer = ByteBuffer.allocate(size);
      int pos = buffer.position();
      buffer.position(0);
      newBuffer.put(buffer);
      newBuffer.position(pos);
      return newBuffer;
   }

   public final int writeTo(SocketChannel ch) throws IOException {
      DispatchJob job;
      // Encoding stops once pending data reaches the 1400-byte initial capacity, which bounds how
      // much is batched for each write.
      while((!this.outBuffer.hasRemaining() || this.outBuffer.limit() < 1400) && (job = this.pollJob()) != null) {
         this.encodeAndQueue(job);
      }

      if (this.isIdleTooLong()) {
         this.queueHeartbeat();
      }

      int bwcnt = ch.write(this.outBuffer);
      if (bwcnt != 0) {
         this.lastWrite = Clock.now();
      }

      return bwcnt;
   }

   static {
      logger = LoggerFactory.getLogger(PacketWriter.class);
   }
}
