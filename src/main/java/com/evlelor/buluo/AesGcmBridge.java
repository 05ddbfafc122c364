/*
 * Exposes AES-GCM encryption and decryption to Dart over a Flutter MethodChannel. handleMethodCall
 * answers the simple methods inline and sends encrypt and decrypt to crypto. crypto checks the
 * arguments on the calling thread and posts the work to one lazily started HandlerThread. There
 * run builds a fresh Cipher, reusing the cached key spec from specFor, and the outcome is posted
 * back to the main looper before the Result is touched. The lazy handlers, the cached key spec
 * with its fingerprint, and the announced flag are static state shared by every call.
 */
package com.evlelor.buluo;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.Lazy;
import kotlin.LazyKt;

/**
 * 原生 AES-GCM 通道：供 Dart 通过 MethodChannel 调用的加解密。
 *
 *   • 每次调用独立 `Cipher.getInstance(TRANSFORM)` + `init`；
 *   • 加解密在后台线程执行，结果投递回 Android 主线程后再交给 `MethodChannel.Result`；
 *   • 解密认证失败返回 `null`，其他异常走 `result.error`。
 */
public final class AesGcmBridge {

  /** MethodChannel 名。 */
  public static final String CHANNEL = "com.evlelor.buluo/aes_gcm";

  /**
   * GCM needs no padding. Encryption output is the plaintext length plus the tag, for example 100
   * bytes in and 116 bytes out.
   */
  private static final String TRANSFORM = "AES/GCM/NoPadding";

  /**
   * 128 bits is a 16-byte tag. Encryption appends it, and decryption expects the last 16 bytes of
   * data to be that tag.
   */
  private static final int TAG_BITS = 128;
  private static final String TAG = "AesGcmBridge";

  /**
   * attach is an instance method, so registration goes through this single instance; all other
   * entry points are static.
   */
  public static final AesGcmBridge INSTANCE = new AesGcmBridge();

  private AesGcmBridge() {}

  // ---------------------------------------------------------------------
  // Handler 缓存（懒加载）。
  // ---------------------------------------------------------------------
  private static final Lazy<Handler> mainLazy = LazyKt.lazy(AesGcmBridge::createMainHandler);

  /**
   * Building workerLazy calls workerThread(), so the first getWorker() creates and starts this
   * thread before its looper is requested.
   */
  private static final Lazy<HandlerThread> workerThreadLazy =
      LazyKt.lazy(AesGcmBridge::createWorkerThread);

  private static final Lazy<Handler> workerLazy = LazyKt.lazy(AesGcmBridge::createWorkerHandler);

  private static Handler createMainHandler() {
    return new Handler(Looper.getMainLooper());
  }

  private static HandlerThread createWorkerThread() {
    HandlerThread t = new HandlerThread("coc-aes-gcm");
    // The thread must be started before getLooper(). On an unstarted HandlerThread, getLooper()
    // returns null instead of waiting for the looper.
    t.start();
    return t;
  }

  private static Handler createWorkerHandler() {
    return new Handler(workerThread().getLooper());
  }

  private static Handler getMain() {
    return mainLazy.getValue();
  }

  private static Handler getWorker() {
    return workerLazy.getValue();
  }

  private static HandlerThread workerThread() {
    return workerThreadLazy.getValue();
  }

  /** AES key spec 缓存，同一 key 重复调用时复用。 */
  private static volatile SecretKeySpec cachedSpec;
  /**
   * A cheap fingerprint of the cached key, compared before the full byte comparison in specFor.
   */
  private static volatile int cachedKeySig;

  /** 每进程仅在首次成功时打印一次，避免 logcat 刷屏。 */
  private static volatile boolean announced;

  // =====================================================================
  // 对外：把 MethodCall 分发到对应处理。
  // =====================================================================

  /** MethodCallHandler 入口。 */
  public static void onMethodCall(MethodCall call, MethodChannel.Result result) {
    handleMethodCall(call, result);
  }

  private static void handleMethodCall(MethodCall call, MethodChannel.Result result) {
    // A null method name gets notImplemented rather than reaching the switch.
    if (call.method == null) {
      result.notImplemented();
      return;
    }
    switch (call.method) {
      case "available":
        result.success(true);
        break;
      case "note": {
        // Dart 侧把要记录的原文作入参传来，原生只负责写一行日志。
        String text = call.argument("text");
        // A missing text argument is logged as an empty line instead of failing.
        Log.i(TAG, text == null ? "" : text);
        result.success(true);
        break;
      }
      // Only encrypt and decrypt reply asynchronously; the other cases call result on the calling
      // thread before returning.
      case "encrypt": crypto(call, result, /* encrypt= */ true); break;
      case "decrypt": crypto(call, result, /* encrypt= */ false); break;
      default:
        result.notImplemented();
        break;
    }
  }

  /**
   * encrypt/decrypt 实现。
   *
   * 入参（Flutter StandardMethodCodec 里 `byte[]` = `Uint8List`）：
   *   • `key`  (byte[])；
   *   • `iv`   (byte[])；
   *   • `data` (byte[]) 明文/密文；
   *
   * 成功返回 byte[]（密文含尾部 16B auth tag；或解密后的明文）。
   * **认证失败（密码错，极端也可能是比特翻转）返回 null**。
   * 其他出错（如 key 长度不对）走 `result.error`。
   */
  private static void crypto(MethodCall call, MethodChannel.Result result, boolean encrypt) {
    final byte[] key = call.argument("key");
    final byte[] iv = call.argument("iv");
    final byte[] data = call.argument("data");
    // A missing argument is rejected at once, before anything is posted, so the Result still gets
    // exactly one reply.
    if (key == null || iv == null || data == null) {
      result.error("bad_args", "key/iv/data 均不可为空", null);
      return;
    }
    getWorker()
        .post(
            () -> {
              // Exactly one of three outcomes is set: out on success, bad on a tag mismatch, err
              // for any other throwable.
              byte[] out = null;
              boolean bad = false;
              String err = null;
              try {
                out = run(encrypt, key, iv, data);
              } catch (AEADBadTagException e) {
                bad = true; // 解密认证失败
              } catch (Throwable t) {
                // The error text combines the class name and the message, for example
                // "InvalidKeyException: …", and goes to Dart as the error message.
                err = t.getClass().getSimpleName() + ": " + t.getMessage();
              }
              final byte[] fOut = out;
              final boolean fBad = bad;
              final String fErr = err;
              // Flutter requires the Result to be completed on the platform main thread, so the
              // reply hops back through the main handler.
              getMain()
                  .post(
                      () -> {
                        if (fOut != null) {
                          if (!announced) {
                            announced = true;
                            Log.i(
                                TAG,
                                "原生 AES 已接管：method="
                                    + (encrypt ? "encrypt" : "decrypt")
                                    + " bytes="
                                    + data.length);
                          }
                          result.success(fOut);
                          return;
                        }
                        // 认证失败返回 null；其他异常走 error。
                        if (fBad) result.success(null);
                        else result.error("aes_failed", fErr, null);
                      });
            });
  }

  /**
   * 每次独立 Cipher 完成一次加解密。
   * 任何参数形状异常由 JCA 抛出 [GeneralSecurityException] 由调用方捕获。
   */
  private static byte[] run(boolean encrypt, byte[] key, byte[] iv, byte[] data)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
          BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // The worker is a single thread, so calls run one at a time in posting order, each on its own
    // Cipher.
    Cipher c = Cipher.getInstance(TRANSFORM);
    // The key length selects AES-128, AES-192 or AES-256 (16, 24 or 32 bytes). Any other length
    // throws here and is reported as aes_failed.
    c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, specFor(key),
        new GCMParameterSpec(TAG_BITS, iv));
    return c.doFinal(data);
  }

  /** 懒缓存一个不可变 [SecretKeySpec]；key 变化时重建。 */
  private static SecretKeySpec specFor(byte[] key) {
    // For example, a 32-byte key whose first byte is 5 gives 32*131+5 = 4197. The first byte is
    // signed, so it can lower the value.
    int sig = key.length * 131 + (key.length == 0 ? 0 : key[0]); // 粗指纹
    SecretKeySpec s = cachedSpec;
    // A matching fingerprint is not enough on its own; Arrays.equals confirms the full key before
    // the cached spec is reused.
    if (s != null && cachedKeySig == sig && Arrays.equals(s.getEncoded(), key)) return s;
    s = new SecretKeySpec(key, "AES");
    cachedKeySig = sig;
    cachedSpec = s;
    return s;
  }

  // =====================================================================
  // 注册点：在给定 messenger 上注册 MethodChannel。
  // =====================================================================

  public final void attach(
      io.flutter.plugin.common.BinaryMessenger messenger) {
    // The handler is the private dispatcher itself, the same one onMethodCall forwards to.
    new io.flutter.plugin.common.MethodChannel(messenger, CHANNEL)
        .setMethodCallHandler(AesGcmBridge::handleMethodCall);
  }
}
