package unnamed;

import com.evlelor.buluo.ImportShortcutActivity;

/** A Runnable chosen by k: 5 is ImportShortcutActivity's focus guard. */
public final class kf implements Runnable {
  private final int k;
  private final Object target;

  public kf(int k, Object target) {
    this.k = k;
    this.target = target;
  }

  @Override
  public void run() {
    switch (k) {
      case 5:
        ImportShortcutActivity.a((ImportShortcutActivity) target);
        break;
      default:
        throw new IllegalArgumentException("kf " + k);
    }
  }
}
