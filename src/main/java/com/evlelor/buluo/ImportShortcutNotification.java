/*
 * Manages one ongoing, silent notification with a fixed id on a low-importance channel. show and
 * markStashed both go through post, which creates the channel if needed and re-notifies under the
 * same id, replacing the text in place. Both the tap and the single action button launch
 * ImportShortcutActivity through one shared PendingIntent. hide cancels the notification.
 * isEntryVisible and openChannelSettings let callers check whether the user has silenced the
 * notification and send them to the channel's settings.
 */
package com.evlelor.buluo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * 快速导入的**常驻通知**管理层。
 *
 * # 产品语义
 * 通知栏只有「常驻一个可点动作」且做**有限度的状态变化**，不做自主监听：
 * - **未暂存**：「导入村庄数据」+「复制游戏数据后，点「导入」」。
 *   点击 → [ImportShortcutActivity] 读剪贴板暂存。
 * - **已暂存**：同一条通知原地切标题为「已暂存 {tag}」，动作为「再导入一次」。
 */
public final class ImportShortcutNotification {

  public static final ImportShortcutNotification INSTANCE = new ImportShortcutNotification();
  private ImportShortcutNotification() {}

  public static final String CHANNEL_ID = "import_shortcut_channel";
  /**
   * Because every post uses this id, a later post replaces the notification already shown instead
   * of adding a second one.
   */
  public static final int NOTIFICATION_ID = 900;

  private static final String ACTION_IDLE = "导入";
  private static final String TITLE_IDLE = "导入村庄数据";
  private static final String TEXT_IDLE = "复制游戏数据后，点「导入」";

  private static final String TAG = "ImportShortcutCh";

  /** 常驻：显示「导入村庄数据」+「复制游戏数据后，点「导入」」 */
  public boolean show(Context context) {
    // Returns false when posting threw; the failure is already logged inside post.
    boolean ok = post(context, TITLE_IDLE, TEXT_IDLE, ACTION_IDLE);
    if (ok) Log.i(TAG, "常驻通知已显示");
    return ok;
  }

  /**
   * 暂存成功回写：
   * - 标题切为「已暂存 {@code tag}」
   * - 内容切为「打开 coc部落 即完成导入」
   * - 动作切为「再导入一次」
   *
   * 保持 id 不变、覆盖重发即可完成切换。
   */
  public boolean markStashed(Context context, String tag) {
    // Only the title, text and action label change; the tap still launches the same Activity.
    boolean ok = post(
        context, "已暂存 " + tag,
        "打开 coc部落 即完成导入",
        "再导入一次");
    if (ok) Log.i(TAG, "已切到「已暂存」形态 tag=" + tag);
    return ok;
  }

  /** 隐藏常驻通知。 */
  public boolean hide(Context context) {
    try {
      // Cancels by the shared id, so both the idle and the stashed form are removed.
      manager(context).cancel(NOTIFICATION_ID);
      Log.i(TAG, "常驻通知已隐藏");
      return true;
    } catch (Exception e) {
      Log.e(TAG, "隐藏常驻通知失败: " + e, e);
      return false;
    }
  }

  /**
   * 系统是否允许本 App 展示本渠道的通知 (不只是开关是否打开)。
   *
   * 判定两层，任一不允许即返回 false：
   * 1. App 级 `areNotificationsEnabled()` —— 总开关 / 应用层被关。
   * 2. Channel 级重要性为 IMPORTANCE_NONE。
   *
   * 任何异常或无法判定都回 true ( 即认为「可见」)。
   */
  public boolean isEntryVisible(Context context) {
    try {
      boolean appEnabled =
          NotificationManagerCompat.from(context)
              .areNotificationsEnabled();
      if (!appEnabled) return false;
      // Before Android O there are no channels, so the app-level switch alone decides.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
      NotificationChannel ch =
          manager(context).getNotificationChannel(CHANNEL_ID);
      if (ch == null) return true; // channel 未建，交给 post 时再定
      return ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
    } catch (Exception e) {
      return true;
    }
  }

  /** 跳转本通知渠道的设置页。 */
  public boolean openChannelSettings(Context context) {
    try {
      // Channel settings exist only from Android O, so older versions return false without
      // launching anything.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
      Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
      i.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
      i.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
      // NEW_TASK is required because the context passed in need not be an Activity.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(i);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "打开通知渠道设置失败: " + e, e);
      return false;
    }
  }

  private NotificationManager manager(Context context) {
    return (NotificationManager)
        context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private boolean post(Context context, String title, String text, String actionLabel) {
    try {
      NotificationManager nm = manager(context);
      // On Android O and later, a notification posted to a channel that does not exist is not
      // shown, so the channel is created first.
      ensureChannel(context, nm);
      nm.notify(NOTIFICATION_ID, build(context, title, text, actionLabel));
      return true;
    } catch (Exception e) {
      Log.e(TAG, "显示常驻通知失败: " + e, e);
      return false;
    }
  }

  private Notification build(Context context, String title, String text, String actionLabel) {
    PendingIntent pi = contentIntent(context);
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(context, CHANNEL_ID);
    b.setSmallIcon(R.drawable.ic_stat_import);
    b.setContentTitle(title);
    b.setContentText(text);
    b.setPriority(NotificationCompat.PRIORITY_DEFAULT);
    b.setOngoing(true);
    b.setAutoCancel(false);
    // Together with setSilent, this stops the markStashed re-post from alerting again.
    b.setOnlyAlertOnce(true);
    b.setSilent(true);
    b.setShowWhen(false);
    b.setContentIntent(pi);
    // The action button and the content tap share pi, so both open the same Activity.
    b.addAction(new NotificationCompat.Action(R.drawable.ic_stat_import, actionLabel, pi));
    return b.build();
  }

  private PendingIntent contentIntent(Context context) {
    // 常驻通知点击后直接拉起 ImportShortcutActivity。
    // UPDATE_CURRENT 复用同一 PendingIntent；IMMUTABLE 满足安全要求。
    Intent i = new Intent(context, ImportShortcutActivity.class);
    i.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    int flags =
        PendingIntent.FLAG_UPDATE_CURRENT
            | PendingIntent.FLAG_IMMUTABLE;
    // The same requestCode and Intent map to one PendingIntent on every post; UPDATE_CURRENT
    // refreshes it instead of creating another.
    return PendingIntent.getActivity(context, /* requestCode= */ 0, i, flags);
  }

  private void ensureChannel(Context context, NotificationManager nm) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    // An existing channel is left as it is, which keeps any importance or sound changes the user
    // made.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch =
        new NotificationChannel(
            CHANNEL_ID,
            "快捷导入",
            NotificationManager.IMPORTANCE_LOW); // LOW：静默常驻
    ch.setDescription("通知栏常驻入口：复制游戏数据后，点一下就完成导入");
    ch.setShowBadge(false);
    ch.enableVibration(false);
    ch.setSound(null, null);
    nm.createNotificationChannel(ch);
  }
}
