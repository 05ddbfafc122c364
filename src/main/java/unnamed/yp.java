package unnamed;

import android.app.NotificationManager;
import android.content.Context;

/** Holds the NotificationManager of a context. */
public final class yp {
  public final NotificationManager b;

  public yp(Context context) {
    this.b = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  }
}
