/*
 * Round-trips bytes through the AES-GCM bridge channel via Harness.call, which reports an error
 * reply as "error CODE". Successful encryption adds 16 bytes, the GCM tag. A wrong key or a
 * tampered ciphertext is expected to decrypt to null, while missing arguments, a bad key length or
 * an unknown method each get a distinct error reply.
 */
package com.evlelor.buluo;

import static com.evlelor.buluo.Harness.args;
import static com.evlelor.buluo.Harness.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AesGcmBridgeTest {
  /**
   * Sixteen ASCII bytes, so AES runs with a 128-bit key.
   */
  private static final byte[] KEY = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
  /**
   * Twelve bytes is the standard GCM nonce length.
   */
  private static final byte[] IV = new byte[12];
  private static final byte[] TEXT = "村庄数据".getBytes(StandardCharsets.UTF_8);

  /**
   * args are alternating key, value pairs turned into the argument map.
   */
  private static Object aes(MainActivity activity, String method, Object... args) {
    return call(activity, AesGcmBridge.CHANNEL, method, args(args));
  }

  @Test
  public void encryptThenDecryptGivesThePlainTextBack() {
    MainActivity activity = Harness.launch().get();
    assertEquals(true, aes(activity, "available"));
    assertEquals(true, aes(activity, "note", "text", "hello"));
    byte[] cipher = (byte[]) aes(activity, "encrypt", "key", KEY, "iv", IV, "data", TEXT);
    // The ciphertext is as long as the text plus a 16-byte authentication tag.
    assertEquals(TEXT.length + 16, cipher.length);
    assertArrayEquals(TEXT, (byte[]) aes(activity, "decrypt", "key", KEY, "iv", IV, "data", cipher));
  }

  @Test
  public void failuresAnswerNullOrAnError() {
    MainActivity activity = Harness.launch().get();
    byte[] cipher = (byte[]) aes(activity, "encrypt", "key", KEY, "iv", IV, "data", TEXT);
    assertNull(aes(activity, "decrypt", "key", "fedcba9876543210".getBytes(StandardCharsets.UTF_8), "iv", IV, "data", cipher));
    // Flipping the low bit of the first byte makes the tag check fail, so decryption must answer
    // null.
    cipher[0] ^= 1;
    assertNull(aes(activity, "decrypt", "key", KEY, "iv", IV, "data", cipher));
    assertEquals("error bad_args", aes(activity, "encrypt", "iv", IV, "data", TEXT));
    assertEquals("error bad_args", aes(activity, "decrypt", "key", KEY, "data", TEXT));
    assertEquals("error bad_args", aes(activity, "encrypt", "key", KEY, "iv", IV));
    // A 5-byte key is not a valid AES length (16, 24 or 32), so the cipher itself fails, unlike
    // the missing-argument cases.
    assertEquals("error aes_failed", aes(activity, "encrypt", "key", new byte[5], "iv", IV, "data", TEXT));
    assertEquals("not implemented", aes(activity, "sign"));
  }
}
