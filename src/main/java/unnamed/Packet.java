/*
 * Builds, encodes and validates the fixed header that comes before each packet body on a
 * connection. The writing constructor takes flag bits from a dispatcher and the length and
 * checksum from the body already in a buffer, and write then emits the header. The reading
 * constructor parses a header and rejects it on a bad digest, type or length, after which
 * verifyChecksum checks the body that follows. Flag bits mark encryption (2), a first packet (4),
 * the default envelope (8), an expected response (0x10) and a skipped checksum (0x20).
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.zip.Adler32;

public class Packet implements Writable, Cloneable {

   private final byte type;

   private final byte flags;

   private final short seqNum;

   private final byte group;

   private final Envelope part;

   private final byte kind;

   private final int length;

   private final int checksum;

   public Packet(Dispatcher dispatcher, short seqNum, boolean useResp, boolean first, boolean enc, ByteBuffer buffer) {
      Envelope envl = dispatcher.getEnvelope();
      assert envl != null;
      this.type = -2;
      int flags = dispatcher.getFlags();
      if (first)
         flags |= 4;
      if (envl == Envelope.DEFAULT)
         flags |= 8;
      if (useResp)
         flags |= 0x10;
      if (enc)
         flags |= 2;
      Dispatcher.touch();
      this.flags = (byte)flags;
      this.seqNum = seqNum;
      this.group = dispatcher.getGroup();
      this.part = envl;
      this.kind = dispatcher.getKind();
      // length must be set before computeChecksum, which reads exactly this.length bytes; the
      // slice keeps the caller's buffer position at the body start.
      this.length = buffer.remaining();
      this.checksum = computeChecksum(buffer.slice());
   }

   public Packet(ByteBuffer rb) throws PacketFormatException {
      // Sliced before any field is read so the digest check can re-read the header from its first
      // byte.
      ByteBuffer hbuf = rb.slice();
      this.type = rb.get();
      this.flags = rb.get();
      this.seqNum = rb.getShort();
      this.group = rb.get();
      // The envelope is always parsed, even when flag 8 replaces it with the default one, so the
      // buffer advances past its bytes.
      Envelope packetEnvelope = new Envelope(rb);
      if ((this.flags & 8) == 8) {
         this.part = Envelope.DEFAULT;
      } else {
         this.part = packetEnvelope;
      }

      this.kind = rb.get();
      this.length = rb.getInt();
      this.checksum = rb.getInt();
      byte hb = rb.get();
      byte cheader = computeDigest(hbuf);
      if (hb != cheader || this.type != -2 || this.length < 0) {
         throw new PacketFormatException(rb);
      }
   }

   private static byte computeDigest(ByteBuffer hbuf) {
      // XORs 16 header bytes onto a fixed seed; for example, 16 zero bytes leave the seed, -77,
      // unchanged.
      byte cheader = -77;

      for(int bcnt = 0; bcnt < 16; ++bcnt) {
         cheader = (byte)(cheader ^ hbuf.get());
      }

      return cheader;
   }

   @Override
   public final void write(ByteBuffer wbuf) {
      // Slice taken before writing so the digest covers the header bytes this call is about to
      // write.
      ByteBuffer hbuf = wbuf.slice();
      wbuf.put(this.type);
      wbuf.put(this.flags);
      wbuf.putShort(this.seqNum);
      wbuf.put(this.group);
      this.part.write(wbuf);
      wbuf.put(this.kind);
      wbuf.putInt(this.length);
      wbuf.putInt(this.checksum);
      wbuf.put(computeDigest(hbuf));
   }

   public final int getLength() {
      return this.length;
   }

   public final void verifyChecksum(ByteBuffer rb) throws PacketFormatException {
      boolean skipChecksum = (this.flags & 32) == 32;
      if (!skipChecksum) {
         int cs = computeChecksum(rb);
         if (cs != this.checksum) {
            throw new PacketFormatException(rb);
         }
      }
   }

   private int computeChecksum(ByteBuffer bb) {
      Adler32 checksum = new Adler32();
      // Array-backed buffers are read in place from the current position; others are copied
      // through a slice, so the position does not move either way.
      if (bb.hasArray()) {
         int bpos = bb.arrayOffset() + bb.position();
         checksum.update(bb.array(), bpos, this.length);
      } else {
         byte[] b = new byte[this.length];
         bb.slice().get(b);
         checksum.update(b);
      }

      // Adler32's 32-bit value is narrowed to int, matching the signed form stored in the header.
      return (int)checksum.getValue();
   }

   public final Envelope getPart() {
      return this.part;
   }

   public final short getSeqNum() {
      return this.seqNum;
   }

   public final boolean expectsMore() {
      return (this.flags & 16) == 16;
   }

   public final boolean isAcknowledgement() {
      return this.kind == -7;
   }

   public final boolean isReset() {
      return this.kind == -9;
   }

   public final byte getKind() {
      return this.kind;
   }

   public final boolean isEncrypted() {
      return (this.flags & 2) == 2;
   }

   @Override
   public String toString() {
      return this.flags + "-" + this.group + "-" + this.kind + " part:" + this.part + " len: " + this.length + (", seqnum: " + this.seqNum);
   }

}
