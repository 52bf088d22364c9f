/*
 * Holds a 16-byte AES key and seals or opens payloads with AES-GCM, binding each to its sequence
 * number as additional authenticated data. encode draws a fresh random 12-byte nonce per call and
 * puts it before the ciphertext and 128-bit tag; decode reads that nonce back first. Equality and
 * hash follow the key bytes.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session key. A payload encrypted with it is a 12-byte nonce and the AES-GCM ciphertext; the
 * packet's sequence number is authenticated with it.
 */
public final class ConnectionRequest {

  static final SecureRandom RANDOM = new SecureRandom();

  private final byte[] key;

  ConnectionRequest(byte[] key) {
    // The key is cloned here and in getEncoded, so no caller's array can change it after
    // construction.
    this.key = key.clone();
  }

  public static ConnectionRequest createKey() {
    byte[] key = new byte[16];
    RANDOM.nextBytes(key);
    return new ConnectionRequest(key);
  }

  byte[] getEncoded() {
    return key.clone();
  }

  byte[] encode(byte[] plain, int seq) {
    try {
      byte[] nonce = new byte[12];
      RANDOM.nextBytes(nonce);
      byte[] sealed = cipher(Cipher.ENCRYPT_MODE, nonce, seq).doFinal(plain);
      return ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public ByteBuffer decode(ByteBuffer data, int[] seq) throws IOException {
    try {
      byte[] nonce = new byte[12];
      data.get(nonce);
      ByteBuffer plain = ByteBuffer.allocate(data.remaining());
      // Everything after the nonce is ciphertext plus tag; a wrong key, nonce or sequence number,
      // or an altered byte, fails the tag check and surfaces as an IOException.
      cipher(Cipher.DECRYPT_MODE, nonce, seq[0]).doFinal(data, plain);
      return plain.flip();
    } catch (GeneralSecurityException | RuntimeException e) {
      throw new IOException("Could not decrypt packet " + seq[0], e);
    }
  }

  private Cipher cipher(int mode, byte[] nonce, int seq) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    cipher.updateAAD(ByteBuffer.allocate(4).putInt(seq).array());
    return cipher;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ConnectionRequest && Arrays.equals(key, ((ConnectionRequest) o).key);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(key);
  }
}
