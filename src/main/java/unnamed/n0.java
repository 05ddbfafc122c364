package unnamed;

import com.evlelor.buluo.AesGcmBridge;

/** The factory behind each of AesGcmBridge's lazy values, chosen by k. */
public final class n0 {
  private final int k;

  public n0(int k) {
    this.k = k;
  }

  Object a() {
    switch (k) {
      case 1:
        return AesGcmBridge.e();
      case 2:
        return AesGcmBridge.c();
      case 3:
        return AesGcmBridge.d();
      default:
        throw new IllegalArgumentException("n0 " + k);
    }
  }
}
