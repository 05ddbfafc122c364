/*
 * Listens for system broadcasts and reschedules the home-screen widget's self-refresh alarm
 * through CocWidgetProvider, then writes a log entry.
 */
package com.evlelor.buluo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 开机 / 应用升级后重排小组件自主刷新闹钟。
 */
public final class CocWidgetBootReceiver extends BroadcastReceiver {

  private static final String TAG = "CocWidget";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) return;
    Log.d(TAG, "收到 " + action + " → 重排小组件刷新闹钟");
    try {
      CocWidgetProvider.Companion.scheduleNextUpdate(context, "开机/升级(" + action + ")");
      CocWidgetProvider.Companion.writeLog(context, "原生",
          "开机/升级后重排自主刷新闹钟（" + action + "）");
    } catch (Exception e) {
      Log.e(TAG, "开机重排闹钟失败: " + e, e);
    }
  }
}
