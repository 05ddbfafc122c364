package unnamed;

/** Text checks. */
public final class cy {
  private cy() {}

  /** Whether s contains t. */
  public static boolean E(String s, String t) {
    return s.contains(t);
  }

  /** Whether s is empty or holds only blank characters. */
  public static boolean H(String s) {
    return s.chars().allMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c));
  }
}
