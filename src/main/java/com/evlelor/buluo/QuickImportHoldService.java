/*
 * Keeps the process in the foreground while a headless import runs. start sends an explicit
 * intent, using startForegroundService on API 26 and later, where that method exists, and plain
 * startService below. onStartCommand then posts an ongoing, silent notification on the import
 * shortcut channel and promotes the service with it. stop ends the service, which also removes
 * that notification.
 */
package com.evlelor.buluo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * 快速导入保活 Service：无界面引擎执行导入期间以前台服务维持进程。
 * 由 [QuickImportEngine] 通过 Companion.start / Companion.stop 启停。
 */
public final class QuickImportHoldService extends Service {

  private static final String TAG = "QuickImportHold";
  /** 与常驻入口通知（900）分开，停止服务时不会带走入口。 */
  private static final int NOTIFICATION_ID = 901;

  /**
   * A single static instance, so callers write QuickImportHoldService.Companion.start(context).
   */
  public static final Companion Companion = new Companion();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // 常驻、静默，挂在快捷导入渠道上。
    NotificationCompat.Builder b =
        new NotificationCompat.Builder(this, ImportShortcutNotification.CHANNEL_ID);
    b.setSmallIcon(R.drawable.ic_stat_import);
    b.setContentTitle("正在导入村庄数据");
    b.setOngoing(true);
    b.setSilent(true);
    // On API 26+ a service launched with startForegroundService must call startForeground shortly
    // after starting, so this runs on every start command.
    startForeground(NOTIFICATION_ID, b.build());
    Log.i(TAG, "保活 Service 已进入前台");
    // If the system kills the process, the service is not recreated on its own.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not offered; the service is only started and stopped.
    return null;
  }

  public static final class Companion {

    private Companion() {}

    public void start(Context context) {
      Intent intent = new Intent(context, QuickImportHoldService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    }

    public void stop(Context context) {
      context.stopService(new Intent(context, QuickImportHoldService.class));
    }
  }
}
