/*
 * Reassembles packets from a socket channel, advancing one stage per readFrom call. The stages are
 * a single byte that is either a skipped marker or the start of a header, the rest of a 17-byte
 * header parsed into a Packet, and then a body of the header's length. A complete body is
 * checksum-verified, decoded when the encrypted flag is set, and passed to the listener with the
 * peer address, after which the reader waits for a new header byte.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class PacketReader {

   private PacketListener handler;

   private boolean expectingHeader;

   private ByteBuffer buffer;

   private Packet packet;

   private ConnectionRequest decoder;

   private long lastActivity = Clock.now();

   public PacketReader(PacketListener handler) {
      this.handler = handler;
      this.expectingHeader = true;
      this.buffer = ByteBuffer.allocate(100);
      this.prepareBuffer(1);
   }

   public final boolean isReady() {
      return this.handler.hasPendingJobs();
   }

   public final int readFrom(SocketChannel ch) throws IOException {
      int bcnt = 0;
      if (this.buffer.hasRemaining()) {
         bcnt = ch.read(this.buffer);
         if (bcnt == -1) {
            throw new IOException("Got EOF from " + ch.socket().toString() + ", buf: " + BufferDump.dump(this.buffer, 100));
         }

         if (bcnt > 0) {
            this.lastActivity = Clock.now();
         }

         // Static counters shared by all readers; the threshold doubles each time the total passes
         // it, so a total of 150 moves it from 100 to 200.
         totalRead += bcnt;
         if (totalRead > readThreshold) {
            readThreshold <<= 1;
         }
      }

      if (!this.buffer.hasRemaining()) {
         this.buffer.flip();
         if (this.expectingHeader) {
            // single marker bytes are skipped; any other byte starts a 17-byte header
            byte b;
            if ((b = this.buffer.get()) != -3 && b != -20) {
               this.prepareBuffer(17);
               this.buffer.put(b);
               this.expectingHeader = false;
            } else {
               this.prepareBuffer(1);
            }
         } else if (this.packet == null) {
            this.packet = new Packet(this.buffer);
            // A zero length leaves nothing to read, so the next call goes straight to the body
            // stage.
            this.prepareBuffer(this.packet.getLength());
         } else {
            this.packet.verifyChecksum(this.buffer);
            if (this.packet.isEncrypted()) {
               // The decoder must be set before an encrypted packet arrives; the packet's sequence
               // number is passed along with the body.
               ByteBuffer data = this.decoder.decode(this.buffer, new int[]{this.packet.getSeqNum()});
               this.handler.onDataReceived(this.packet, data, ch.socket().getRemoteSocketAddress());
            } else {
               this.handler.onDataReceived(this.packet, this.buffer, ch.socket().getRemoteSocketAddress());
            }

            this.packet = null;
            this.prepareBuffer(1);
            this.expectingHeader = true;
         }
      }

      return bcnt;
   }

   private void prepareBuffer(int size) {
      // The buffer grows but never shrinks: a smaller size reuses the array and caps its limit.
      if (this.buffer.capacity() < size) {
         this.buffer = ByteBuffer.allocate(size);
      } else {
         this.buffer.clear();
         this.buffer.limit(size);
      }

   }

   public final void setDecoder(ConnectionRequest decoder) {
      // A decoder may be set once, and after that only to an equal one.
      assert this.decoder == null || this.decoder.equals(decoder);
      this.decoder = decoder;
   }

   public final long getLastActivity() {
      return this.lastActivity;
   }

   static {
      totalRead = 0L;
      readThreshold = 100L;
   }

   private static long totalRead;

   private static long readThreshold;

}
