package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * A notification builder whose fields are set directly; a() hands them on to androidx.core's
 * NotificationCompat.Builder.
 */
public final class ap {
  /** Longest title or text kept, as NotificationCompat keeps. */
  private static final int MAX_CHARS = 5 * 1024;

  private final Context context;
  private final String channelId;

  /** Holds the small icon and the flags. */
  public final Notification F = new Notification();
  public CharSequence e;
  public CharSequence f;
  public int k;
  public boolean G;
  public boolean l = true;
  public PendingIntent g;
  public final ArrayList<wo> b = new ArrayList<>();

  public ap(Context context, String channelId) {
    this.context = context;
    this.channelId = channelId;
  }

  /** Cuts a text down to the longest one a notification keeps. */
  public static CharSequence b(CharSequence cs) {
    if (cs == null || cs.length() <= MAX_CHARS) return cs;
    return cs.subSequence(0, MAX_CHARS);
  }

  /** Sets or clears one of the notification's flags. */
  public void c(int flag, boolean on) {
    if (on) F.flags |= flag;
    else F.flags &= ~flag;
  }

  public Notification a() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
        .setSmallIcon(F.icon)
        .setContentTitle(e)
        .setContentText(f)
        .setPriority(k)
        .setOngoing((F.flags & Notification.FLAG_ONGOING_EVENT) != 0)
        .setAutoCancel((F.flags & Notification.FLAG_AUTO_CANCEL) != 0)
        .setOnlyAlertOnce((F.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
        .setSilent(G)
        .setShowWhen(l)
        .setContentIntent(g);
    for (wo action : b) builder.addAction(action.action);
    return builder.build();
  }
}
