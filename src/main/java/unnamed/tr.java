package unnamed;

import android.util.Log;

/** Error logging. */
public final class tr {
  private tr() {}

  /** Logs msg followed by the exception, under tag. */
  public static void j(String msg, Throwable e, String tag) {
    Log.e(tag, msg + e, e);
  }
}
