package unnamed;

/** Null-safe equality. */
public final class bk {
  private bk() {}

  public static boolean c(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
