package unnamed;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the session key in the handshake with a key derived from the configured password: a
 * 16-byte salt, a 12-byte nonce and the AES-GCM sealed session key.
 */
public final class Transport {

  private static final int ITERATIONS = 10000;

  private final char[] password;

  public Transport(String password) {
    this.password = password == null ? new char[0] : password.toCharArray();
  }

  byte[] wrap(ConnectionRequest request) {
    try {
      byte[] salt = new byte[16];
      byte[] nonce = new byte[12];
      ConnectionRequest.RANDOM.nextBytes(salt);
      ConnectionRequest.RANDOM.nextBytes(nonce);
      byte[] sealed = cipher(Cipher.ENCRYPT_MODE, salt, nonce).doFinal(request.getEncoded());
      return ByteBuffer.allocate(28 + sealed.length).put(salt).put(nonce).put(sealed).array();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @throws GeneralSecurityException if the key was wrapped with another password
   */
  ConnectionRequest unwrap(ByteBuffer wrapped) throws GeneralSecurityException {
    byte[] salt = new byte[16];
    byte[] nonce = new byte[12];
    byte[] sealed = new byte[wrapped.get(salt).get(nonce).remaining()];
    wrapped.get(sealed);
    return new ConnectionRequest(cipher(Cipher.DECRYPT_MODE, salt, nonce).doFinal(sealed));
  }

  private Cipher cipher(int mode, byte[] salt, byte[] nonce) throws GeneralSecurityException {
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
      .generateSecret(new PBEKeySpec(password, salt, ITERATIONS, 128)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    return cipher;
  }
}
