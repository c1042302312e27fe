package club.melmevex.common.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加解密（AES），密文为 Base64
 */
public class CryptUtil {

  private static final String ALGORITHM = "AES";

  /**
   * Every instance uses the same fixed key, so text encrypted by one instance decrypts with any
   * other.
   */
  private final SecretKeySpec key = new SecretKeySpec("melmevex-web-key".getBytes(StandardCharsets.UTF_8), ALGORITHM);

  /**
   * 加密
   * @param value 明文
   * @return Base64 密文
   * @throws Exception
   */
  public String encrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    cipher.init(Cipher.ENCRYPT_MODE, key);
    // UTF-8 on both sides keeps non-ASCII plaintext intact; a null value throws
    // NullPointerException.
    return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * 解密
   * @param value Base64 密文
   * @return 明文
   * @throws Exception
   */
  public String decrypt(String value) throws Exception {
    Cipher cipher = Cipher.getInstance(ALGORITHM);
    cipher.init(Cipher.DECRYPT_MODE, key);
    // Malformed Base64 throws IllegalArgumentException before any decryption is tried.
    return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
  }
}
