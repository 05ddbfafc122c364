/*
 * Draws a home-screen widget that lists up to twelve upgrade timers, read as a JSON array from the
 * coc_widget preferences, and keeps it current with a wake-up alarm that reschedules itself after
 * each firing. Lifecycle callbacks, the refresh-button broadcast and the alarm broadcast all go
 * through Companion, which collects widget ids from every provider class, rebuilds a RemoteViews
 * for each id and then calls scheduleNextUpdate. State shared between calls lives in coc_widget:
 * the planned and last alarm times, the zero-widget retry count, the last refresh click and the
 * recalculation time shown in the footer. The alarm PendingIntent is rebuilt with identical
 * target, action and request code wherever it is set, looked up or cancelled, so those places must
 * change together. Every notable step is also appended to a JSON log in coc_widget_log that is
 * capped at 200 entries.
 */
package com.evlelor.buluo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 《部落冲突》升级计时 — 桌面小组件（共享基类）。
 * 具体的 Provider 为：
 *   - CocWidgetProviderMedium        （白底，coc_widget.xml）
 *   - CocWidgetProviderMediumTransparent（透明底，coc_widget_transparent.xml）
 * 刷新与闹钟的 PendingIntent 统一以 Medium 这个 Class 为目标。
 *
 * 布局字段：列表区域 widget_list，行级控件按 row1..row12 查找，
 * 每一行包含：等级、图标、名字、村庄、时间（剩余）、结束时间。
 * 数据从 SharedPreferences「coc_widget」的 upgrades（JSON 数组）读取。
 *
 * 刷新途径：
 *  1. 外部调用 updateAllWidgets / refreshAllWidgetsNow 直接重绘；
 *  2. 点击刷新按钮 → 广播 WIDGET_REFRESH；
 *  3. 兜底：setAndAllowWhileIdle 定时闹钟 WIDGET_ALARM，每 15 分钟重绘一次。
 *
 * 每次刷新后在小组件页脚显示「更新于 HH:mm」时间戳。
 */
public class CocWidgetProvider extends AppWidgetProvider {

  private static final String TAG = "CocWidget";
  /**
   * Both custom actions are only ever sent with the Medium provider as explicit target, so they
   * arrive through that subclass's inherited onReceive.
   */
  private static final String ACTION_REFRESH = "com.evlelor.buluo.WIDGET_REFRESH";
  private static final String ACTION_ALARM   = "com.evlelor.buluo.WIDGET_ALARM";

  // 安排下次刷新的间隔：15 分钟。
  private static final long UPDATE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(15);
  // 距「应触发时刻」超出此宽限才判定「闹钟已被系统吞」，只影响 scheduleNextUpdate 的强制重排判定。
  private static final long ALARM_OVERDUE_GRACE_MS = TimeUnit.HOURS.toMillis(1);

  /**
   * Wall-clock time (ms) at which the pending alarm is expected to fire; markNextAlarm writes it,
   * the relay chains from it to avoid drift, alarmLooksStale checks it for overdue alarms, and
   * cancelUpdateAlarm removes it.
   */
  private static final String KEY_NEXT_ALARM_EPOCH = "next_alarm_epoch";
  /**
   * Wall-clock time of the last alarm delivery, used only to log the real gap between two alarms.
   */
  private static final String KEY_LAST_ALARM_EPOCH = "last_alarm_epoch";

  // 点击刷新 button 后在此窗口内视为「同一次点击的重复投递」，只处理第一条。
  private static final long REFRESH_DEDUPE_MS = 1000;
  /**
   * Wall-clock time of the last accepted refresh-button broadcast, the reference point for the
   * one-second dedupe window.
   */
  private static final String KEY_LAST_REFRESH_MS = "last_refresh_ms";

  /** 上次整轮重绘耗时 (ms)。 */
  private static volatile long lastRedrawMs = -1;

  // alive==0 时的短重试计数与上限。查到存活小组件时清零；
  // 连续 MAX_ALIVE0_RETRY 次仍为 0 才认为「无小组件」，停止排程。
  private static final String KEY_ALIVE0_RETRY = "alive0_retry";
  /**
   * Trace: counts 0, 1 and 2 each schedule a one-minute recheck, and the call that finds the count
   * at 3 stops, so three rechecks happen before scheduling ends.
   */
  private static final int MAX_ALIVE0_RETRY = 3;
  private static final long ALIVE0_RETRY_MS = TimeUnit.MINUTES.toMillis(1);

  /**
   * Lower bound for a chained relay delay, so a late relay never schedules an alarm in the past or
   * almost immediately.
   */
  private static final long MIN_ALARM_DELAY_MS = TimeUnit.MINUTES.toMillis(1);

  /**
   * The one instance through which all helper logic is reached; its methods keep no fields of
   * their own and use only the static fields and preferences.
   */
  public static final Companion Companion = new Companion();

  // ---- provider 集合 · 样式路由 ---------------------------------------

  /** 所有小组件 Provider 的 class。 */
  private static final java.util.List<Class<? extends CocWidgetProvider>> WIDGET_CLASSES =
      Arrays.asList(
          CocWidgetProviderMedium.class,
          CocWidgetProviderMediumTransparent.class);

  // 按 provider 类名判断是否用透明样式。
  private static final java.util.Set<String> TRANSPARENT_WIDGET_CLASS_NAMES =
      java.util.Collections.singleton(CocWidgetProviderMediumTransparent.class.getName());

  /** 行级控件查找表（共享，两种 layout 的 row_X id 一样）。 */
  private static final int[] rowIds = {
      R.id.row1,  R.id.row2,  R.id.row3,  R.id.row4,
      R.id.row5,  R.id.row6,  R.id.row7,  R.id.row8,
      R.id.row9,  R.id.row10, R.id.row11, R.id.row12
  };
  /**
   * Each array here is indexed by the same row number as rowIds, so all six must keep the same
   * length and order; their length of 12 is the most upgrades the widget can show.
   */
  private static final int[] iconIds = {
      R.id.row1_icon,  R.id.row2_icon,  R.id.row3_icon,  R.id.row4_icon,
      R.id.row5_icon,  R.id.row6_icon,  R.id.row7_icon,  R.id.row8_icon,
      R.id.row9_icon,  R.id.row10_icon, R.id.row11_icon, R.id.row12_icon
  };
  private static final int[] levelIds = {
      R.id.row1_level,  R.id.row2_level,  R.id.row3_level,  R.id.row4_level,
      R.id.row5_level,  R.id.row6_level,  R.id.row7_level,  R.id.row8_level,
      R.id.row9_level,  R.id.row10_level, R.id.row11_level, R.id.row12_level
  };
  private static final int[] nameIds = {
      R.id.row1_name,  R.id.row2_name,  R.id.row3_name,  R.id.row4_name,
      R.id.row5_name,  R.id.row6_name,  R.id.row7_name,  R.id.row8_name,
      R.id.row9_name,  R.id.row10_name, R.id.row11_name, R.id.row12_name
  };
  private static final int[] villageIds = {
      R.id.row1_village,  R.id.row2_village,  R.id.row3_village,  R.id.row4_village,
      R.id.row5_village,  R.id.row6_village,  R.id.row7_village,  R.id.row8_village,
      R.id.row9_village,  R.id.row10_village, R.id.row11_village, R.id.row12_village
  };
  private static final int[] timeIds = {
      R.id.row1_time,  R.id.row2_time,  R.id.row3_time,  R.id.row4_time,
      R.id.row5_time,  R.id.row6_time,  R.id.row7_time,  R.id.row8_time,
      R.id.row9_time,  R.id.row10_time, R.id.row11_time, R.id.row12_time
  };
  private static final int[] endIds = {
      R.id.row1_end,  R.id.row2_end,  R.id.row3_end,  R.id.row4_end,
      R.id.row5_end,  R.id.row6_end,  R.id.row7_end,  R.id.row8_end,
      R.id.row9_end,  R.id.row10_end, R.id.row11_end, R.id.row12_end
  };

  // ---- 生命周期 -------------------------------------------------------

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    Companion.writeLog(context, "原生", "首个小组件已添加 → 启动自主定时");
    // The reason string onEnabled is one of those that always replace an existing alarm rather
    // than keep it.
    Companion.scheduleNextUpdate(context, "onEnabled");
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);
    Companion.writeLog(context, "原生", "删除 " + appWidgetIds.length + " 个小组件");
    // 统计所有 Provider 当前仍存在的小组件数，而不是凭「刚才删了几个」。
    int totalLeft = 0;
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    for (Class<? extends CocWidgetProvider> clazz : WIDGET_CLASSES) {
      // getAppWidgetIds returns only the ids bound to that exact provider class, so the counts of
      // both classes are summed.
      totalLeft += manager.getAppWidgetIds(new ComponentName(context, clazz)).length;
    }
    if (totalLeft == 0) {
      // 只有最后一个小组件移除时才取消闹钟；删除部分时不动闹钟。
      Companion.cancelUpdateAlarm(context);
      Companion.writeLog(context, "原生", "小组件已全部移除 → 取消自主定时");
    }
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);
    // cancelUpdateAlarm returns quietly when no matching PendingIntent exists, so calling it here
    // after onDeleted already cancelled is harmless.
    Companion.cancelUpdateAlarm(context);
    Companion.writeLog(context, "原生", "全部小组件已禁用 → 取消自主定时");
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // 自行处理刷新与闹钟两种广播，其余交给父类分发。
    String action = intent.getAction();
    if (ACTION_REFRESH.equals(action)) {
      android.util.Log.d(TAG, "收到手动刷新广播");
      // 去重：同一次点击可能被重复投递，窗口内的后续广播直接跳过（不写日志）。
      try {
        android.content.SharedPreferences sp =
            context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // Defaults to 0 when no click was recorded, so the first click always passes the check.
        long prev = sp.getLong(KEY_LAST_REFRESH_MS, 0);
        // A negative difference, after the clock is set back, is no repeat and refreshes.
        if (now >= prev && now - prev < REFRESH_DEDUPE_MS) {
          android.util.Log.d(TAG, "同一次点击的重复投递（距上次 " + (now - prev) + " ms）→ 跳过");
          return;
        }
        // Only accepted clicks store their time, so the window is measured from the first
        // delivery: deliveries at 0, 600 and 1200 ms give skip for 600 and a refresh for 1200,
        // because 1200 is not below 1000.
        sp.edit().putLong(KEY_LAST_REFRESH_MS, now).apply();
      } catch (Exception e) {
        android.util.Log.e(TAG, "刷新去重检查失败（忽略，继续刷新）: " + e);
      }
      try {
        // 同步重绘，让用户点击立即生效。
        int redrawn = Companion.refreshAllWidgetsNow(context);
        if (redrawn > 0) {
          Companion.writeLog(context, "原生", "用户点击刷新 → 已重绘 " + redrawn + " 个小组件（重绘 " + lastRedrawMs + "ms）");
        } else {
          Companion.writeLog(context, "原生", "用户点击刷新，但桌面无小组件存活 → 未重绘");
        }
        // The reason 手动刷新 always replaces the pending alarm, so a click restarts the cycle with a
        // full 15-minute wait from that moment.
        Companion.scheduleNextUpdate(context, "手动刷新");
      } catch (Exception e) {
        android.util.Log.e(TAG, "手动刷新失败: " + e);
        Companion.writeLog(context, "原生", "手动刷新失败: " + e);
      }
    } else if (ACTION_ALARM.equals(action)) {
      android.util.Log.d(TAG, "定时闹钟到点 → 重算倒计时");
      try {
        // 计算距上次闹钟到点已过去多久；首次运行 last_alarm_epoch 为 0 → 不打印「距上次」。
        android.content.SharedPreferences sp =
            context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE);
        long nowMs = System.currentTimeMillis();
        long prev = sp.getLong(KEY_LAST_ALARM_EPOCH, 0);
        // Written before the redraw, so the gap is measured between deliveries even if the redraw
        // below throws.
        sp.edit().putLong(KEY_LAST_ALARM_EPOCH, nowMs).apply();
        String since = "";
        if (prev > 0) {
          // Example: a gap of 915000 ms gives sec 915, logged as 15 分 15 秒.
          long sec = (nowMs - prev) / 1000;
          since = "，距上次 " + (sec / 60) + " 分 " + (sec % 60) + " 秒";
        }
        // 闹钟到点：重绘并记录重算时刻。
        int redrawn = Companion.redrawAll(context, true);
        if (redrawn > 0) {
          Companion.writeLog(context, "原生", "自主定时刷新（标称 " + (UPDATE_INTERVAL_MS / 60000) + " 分钟" + since + "）→ 已重绘 " + redrawn + " 个（重绘 " + lastRedrawMs + "ms）");
        } else {
          Companion.writeLog(context, "原生", "自主定时到点，但桌面无小组件存活 → 未重绘");
        }
      } catch (Exception e) {
        android.util.Log.e(TAG, "定时刷新失败: " + e);
        Companion.writeLog(context, "原生", "定时刷新失败: " + e);
      }
      // Kept outside the try so a new alarm is set even after a failed redraw; the alarms are
      // one-shot, so skipping this would end the chain.
      Companion.scheduleNextUpdate(context, "闹钟接力");
    } else {
      // Standard widget broadcasts such as update, enabled, deleted and disabled are dispatched by
      // the parent to the callbacks above.
      super.onReceive(context, intent);
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // 系统回调：重绘所有传入的 widget id，然后统一排闹钟。
    android.util.Log.d(TAG, "onUpdate ids=" + java.util.Arrays.toString(appWidgetIds));
    // 分别统计本步总耗时与纯重绘耗时，二者之差即入口空档。
    long t0 = android.os.SystemClock.elapsedRealtime();
    long tInnerStart = android.os.SystemClock.elapsedRealtime();
    int rendered = 0;
    for (int id : appWidgetIds) {
      // Only the ids the system passed in are redrawn here, while redrawAll queries the ids of
      // every provider class.
      if (Companion.updateAppWidget(context, appWidgetManager, id)) rendered++;
    }
    long bindMs = android.os.SystemClock.elapsedRealtime() - tInnerStart;
    long totalMs = android.os.SystemClock.elapsedRealtime() - t0;
    long entryGapMs = totalMs - bindMs;
    if (entryGapMs > 100) {
      android.util.Log.w(TAG, "onUpdate 入口空档 " + entryGapMs + "ms（>100ms ⇒ 疑似被 AppWidgetService 锁阻塞）");
    }
    // When nothing was drawn the recalculation time is not touched, so the footer keeps its older
    // time; the scheduling call that follows uses the reason 系统回调, which keeps an existing alarm
    // unless it is overdue.
    if (rendered > 0) {
      Companion.markRecalcNow(context);  // 只有真的重绘了 widget 才算「刷新行为」
      Companion.writeLog(context, "原生", "系统小组件刷新 → 已重绘 " + rendered + " 个（本步 " + totalMs + "ms，仅重绘 " + bindMs + "ms）");
    } else {
      Companion.writeLog(context, "原生", "系统小组件刷新回调，但无 widget 画成 → 未重绘");
    }
    // 无论是否重绘都排下次刷新。
    Companion.scheduleNextUpdate(context, "系统回调");
  }

  /**
   * Groups the shared logic as instance methods on one static object, so both provider subclasses
   * and outside callers reach the same code and state.
   */
  public static final class Companion {

    private Companion() {}

    /**
     * Reads the static duration that redrawAll writes after each full pass and that
     * setLastRedrawMs can overwrite.
     */
    public long getLastRedrawMs() { return lastRedrawMs; }

    public void setLastRedrawMs(long ms) { lastRedrawMs = ms; }

    /**
     * Hands out the internal list itself; it comes from Arrays.asList, so it is fixed-size and
     * cannot be grown or shrunk.
     */
    public java.util.List<Class<? extends CocWidgetProvider>> getWidgetClasses() {
      return WIDGET_CLASSES;
    }

    /** 兜底闹钟的 PendingIntent —— 目标是 Medium provider。 */
    private PendingIntent alarmPendingIntent(Context context) {
      // Target class, action and request code 1002 identify this PendingIntent;
      // FLAG_UPDATE_CURRENT reuses it, so setting an alarm with it replaces the earlier alarm
      // instead of adding a second one.
      Intent intent = new Intent(context, CocWidgetProviderMedium.class)
          .setAction(ACTION_ALARM);
      return PendingIntent.getBroadcast(
          context, 1002, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 查询是否已存在等待中的 ACTION_ALARM 广播 PendingIntent（仅 Medium provider）。 */
    private boolean hasPendingAlarm(Context context) {
      try {
        Intent intent = new Intent(context, CocWidgetProviderMedium.class)
            .setAction(ACTION_ALARM);
        // FLAG_NO_CREATE returns null instead of creating one, so a non-null result means a
        // matching PendingIntent already exists.
        PendingIntent existing = PendingIntent.getBroadcast(
            context, 1002, intent,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        return existing != null;
      } catch (Exception e) {
        // 查询失败按「不存在」处理
        Log.e(TAG, "查询待触发闹钟失败: " + e);
        return false;
      }
    }

    /** 记录下次兜底闹钟的绝对触发时刻（System.currentTimeMillis）。 */
    private void markNextAlarm(Context context, long delayMs) {
      try {
        // Stored in wall-clock time although the alarm itself is set in elapsed realtime, because
        // the relay and the overdue check compare it with System.currentTimeMillis.
        context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE).edit()
            .putLong(KEY_NEXT_ALARM_EPOCH, System.currentTimeMillis() + delayMs).apply();
      } catch (Exception e) {
        Log.e(TAG, "记录下次触发时刻失败: " + e);
      }
    }

    // ---- 共享刷新入口 ---------------------------------------------------

    /** 仅同步显示，不记录重算时刻。 */
    public int updateAllWidgets(Context context) {
      // Leaves recalc_time untouched, so the footer keeps showing either the data write time or
      // the last recalculation.
      return redrawAll(context, false);
    }

    public int refreshAllWidgetsNow(Context context) {
      // 用户主动刷新：重绘并记录重算时刻。
      return redrawAll(context, true);
    }

    /**
     * 同步重绘所有 widget，返回实际重绘成功的个数（updateAppWidget 返回 true）。
     *
     * [markRecalc] 是否在有小组件时记录本次为重算时刻。
     *
     * 实际耗时记到 [lastRedrawMs]。
     */
    private int redrawAll(Context context, boolean markRecalc) {
      long startMs = android.os.SystemClock.elapsedRealtime();
      AppWidgetManager manager = AppWidgetManager.getInstance(context);
      // 先收齐所有 Provider 的 widget id，再逐个重绘。
      java.util.List<Integer> ids = new java.util.ArrayList<>();
      for (Class<? extends CocWidgetProvider> clazz : WIDGET_CLASSES) {
        int[] cur = manager.getAppWidgetIds(new ComponentName(context, clazz));
        for (int id : cur) ids.add(id);
      }
      // The recalculation time is written before drawing, so widgets drawn in this same pass
      // already show it in the footer; with no widgets nothing is recorded.
      if (markRecalc && !ids.isEmpty()) markRecalcNow(context);
      int redrawn = 0;
      for (int id : ids) {
        if (updateAppWidget(context, manager, id)) redrawn++;
      }
      android.util.Log.d(TAG, "redrawAll 完成: 实际重绘 " + redrawn + " / 目标 " + ids.size()
          + " 个 (markRecalc=" + markRecalc + ")");
      // Measured with elapsedRealtime so wall-clock changes do not distort it; onReceive reads it
      // back into its log lines.
      lastRedrawMs = android.os.SystemClock.elapsedRealtime() - startMs;
      return redrawn;
    }

    /** 记录重算时刻（页脚显示与 recalc_epoch）。 */
    private void markRecalcNow(Context context) {
      Date now = new Date();
      // Locale.CHINA only fixes the formatting; the hour and minute come from the device time
      // zone.
      String time = new SimpleDateFormat("HH:mm", Locale.CHINA).format(now);
      // updateAppWidget compares recalc_epoch with update_epoch to pick which of the two times the
      // footer shows.
      context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE).edit()
          .putString("recalc_time", time)
          .putLong("recalc_epoch", now.getTime()).apply();
    }

    /**
     * 排下一次自主刷新。
     *  - 「闹钟接力」：下次触发时刻 = 上一次计划触发时刻 + UPDATE_INTERVAL_MS，
     *    避免到点偏差累加成漂移。
     *  - 其它入口：排满一整轮 UPDATE_INTERVAL_MS。
     *
     * 「闹钟接力 / onEnabled / 手动刷新 / 开机/升级」总是重排；其余入口在已有等待中闹钟时不重排，
     * 除非该闹钟已超出宽限仍未触发，此时强制重排。
     */
    public void scheduleNextUpdate(Context context, String reason) {
      try {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int alive = 0;
        for (Class<? extends CocWidgetProvider> clazz : WIDGET_CLASSES) {
          alive += manager.getAppWidgetIds(new ComponentName(context, clazz)).length;
        }
        // alive==0 时不立即停止自主刷新：先排 1 分钟短重试复查，
        // 最多 MAX_ALIVE0_RETRY 次，连续都为 0 才停止。
        if (alive == 0) {
          android.content.SharedPreferences prefs =
              context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE);
          // The counter lives in preferences, so it counts consecutive empty results across
          // separate alarms and callbacks, not within one call.
          int retries = prefs.getInt(KEY_ALIVE0_RETRY, 0);
          if (retries < MAX_ALIVE0_RETRY) {
            prefs.edit().putInt(KEY_ALIVE0_RETRY, retries + 1).apply();
            writeLog(context, "原生", "查询到 0 个存活小组件 → 第 " + (retries + 1)
                + " 次短重试（1 分钟后复查，" + reason + "）");
            android.util.Log.d(TAG, "alive == 0 → 排 1 分钟短重试（第 " + (retries + 1) + " 次，" + reason + "）");
            try {
              AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
              // Each empty check sets an alarm one minute ahead; when it fires, onReceive redraws
              // and calls this method again with the relay reason, which repeats the check.
              long shortRetryAtMs = android.os.SystemClock.elapsedRealtime() + ALIVE0_RETRY_MS;
              am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                  shortRetryAtMs, alarmPendingIntent(context));
              // Stores the one-minute target as the planned time, so a relay after it chains from
              // that moment.
              markNextAlarm(context, ALIVE0_RETRY_MS);
            } catch (Exception e2) {
              android.util.Log.e(TAG, "短重试排程失败: " + e2);
            }
            return;
          }
          // The counter stays at its limit, so any later call that still sees no widgets stops at
          // once; only a non-zero count clears it.
          writeLog(context, "原生", "连续 " + retries + " 次查询到 0 个存活小组件 → 确认已无小组件，停止重试（" + reason + "）");
          android.util.Log.d(TAG, "alive == 0 且重试已用尽 → 不再排（" + reason + "）");
          return;
        }
        // alive > 0 → 清零短重试计数。
        context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE).edit()
            .remove(KEY_ALIVE0_RETRY).apply();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long delayMs = UPDATE_INTERVAL_MS;
        if (reason.equals("闹钟接力")) {
          android.content.SharedPreferences sp =
              context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE);
          long planned = sp.getLong(KEY_NEXT_ALARM_EPOCH, 0);
          // planned is 0 on first use or after cancelUpdateAlarm removed it, and then the full
          // 15-minute delay stays in place.
          if (planned > 0) {
            // Example: planned 10:00:00, now 10:00:20, so the delay is 14 min 40 s and the target
            // stays 10:15:00; a delay of -20 min is replaced by 15 min, and one of 30 s is raised
            // to 1 min.
            delayMs = planned + UPDATE_INTERVAL_MS - System.currentTimeMillis();
            // 落后超过一整轮则重新排满一整轮；不足 1 分钟按 1 分钟排。
            if (delayMs <= -UPDATE_INTERVAL_MS) delayMs = UPDATE_INTERVAL_MS;
            else if (delayMs < MIN_ALARM_DELAY_MS) delayMs = MIN_ALARM_DELAY_MS;
          }
        }
        // stale is true for the reasons that always replace the alarm; for any other reason an
        // existing PendingIntent is kept unless alarmLooksStale finds it more than an hour past
        // its planned time.
        boolean stale = reason.equals("闹钟接力") || reason.equals("onEnabled")
            || reason.equals("手动刷新") || reason.startsWith("开机/升级");
        boolean alreadyScheduled = hasPendingAlarm(context);
        boolean needFire = !stale && alreadyScheduled && alarmLooksStale(context);
        if (!stale && alreadyScheduled && !needFire) {
          android.util.Log.d(TAG, "已存在待触发闹钟 → 不重排（" + reason + ", 存活 " + alive + " 个）");
          return;
        }
        if (needFire) {
          android.util.Log.d(TAG, "待触发闹钟已超时未响 → 强制重排（" + reason + ", 存活 " + alive + " 个）");
          writeLog(context, "原生", "自主刷新闹钟疑似已失效（超时应触发时刻 60 分钟以上）→ 强制重排（" + reason + "）");
        }
        // Elapsed realtime keeps the alarm independent of wall-clock changes; setAndAllowWhileIdle
        // may run in idle mode but the system can defer it, which the relay compensation and the
        // overdue check account for.
        long triggerAtMs = android.os.SystemClock.elapsedRealtime() + delayMs;
        am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            triggerAtMs, alarmPendingIntent(context));
        markNextAlarm(context, delayMs);
        android.util.Log.d(TAG, "已排下次刷新: " + (delayMs / 60000) + " 分 "
            + (delayMs / 1000 % 60) + " 秒后（" + reason + ", 存活 " + alive + " 个）");
        // Relay reschedules go only to logcat, so the 200-entry log is not filled with one line
        // per cycle.
        if (!reason.equals("闹钟接力")) {
          writeLog(context, "原生", "已排下次自主刷新：" + (UPDATE_INTERVAL_MS / 60000) + " 分钟后（" + reason + "，存活 " + alive + " 个）");
        }
      } catch (SecurityException e) {
        // 系统拒绝 whileIdle 闹钟时退化为普通 set。
        android.util.Log.e(TAG, "whileIdle 闹钟被拒，退化为普通不精确: " + e);
        writeLog(context, "原生", "系统拒绝 whileIdle 闹钟，已退化为普通模式");
        try {
          AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
          // This path always uses the full interval without relay compensation, and a plain set
          // may be deferred longer while the device is idle.
          am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
              android.os.SystemClock.elapsedRealtime() + UPDATE_INTERVAL_MS, alarmPendingIntent(context));
          markNextAlarm(context, UPDATE_INTERVAL_MS);
        } catch (Exception e2) {
          android.util.Log.e(TAG, "闹钟排程彻底失败: " + e2);
          writeLog(context, "原生", "闹钟排程失败: " + e2);
        }
      } catch (Exception e) {
        android.util.Log.e(TAG, "闹钟排程失败: " + e);
        writeLog(context, "原生", "闹钟排程失败: " + e);
      }
    }

    /** 距「应触发时刻」已超出宽限 → 认为闹钟已被系统吞，需要重排。 */
    private boolean alarmLooksStale(Context context) {
      try {
        android.content.SharedPreferences prefs =
            context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE);
        long next = prefs.getLong(KEY_NEXT_ALARM_EPOCH, 0);
        // Example: planned 10:00, now 11:05, so 65 minutes past is more than 60 and the result is
        // true; a missing key (0) always gives false.
        return next > 0 && System.currentTimeMillis() - next > ALARM_OVERDUE_GRACE_MS;
      } catch (Exception e) {
        android.util.Log.e(TAG, "查询下次触发时刻失败: " + e);
        return false;
      }
    }

    public void cancelUpdateAlarm(Context context) {
      try {
        // Removing the planned time first makes the next relay start over with a full interval
        // instead of chaining from an old time.
        context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE).edit()
            .remove(KEY_NEXT_ALARM_EPOCH).apply();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, CocWidgetProviderMedium.class)
            .setAction(ACTION_ALARM);
        PendingIntent pending = PendingIntent.getBroadcast(
            context, 1002, intent,
            PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pending == null) return;  // 本就没有闹钟，无需 cancel
        // am.cancel removes the queued alarm and pending.cancel invalidates the PendingIntent, so
        // a later hasPendingAlarm returns false.
        am.cancel(pending);
        pending.cancel();
      } catch (Exception e) {
        android.util.Log.e(TAG, "取消闹钟失败: " + e);
      }
    }

    // 按 provider class 选择白底或透明底 layout。
    public boolean updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                   int appWidgetId) {
      // The provider class of the given id chooses the layout; both layouts share the same view
      // ids, so the code below works for either.
      int layoutId = isTransparentWidget(appWidgetManager, appWidgetId)
          ? R.layout.coc_widget_transparent : R.layout.coc_widget;

      RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

      // 点击列表或页脚 → 打开应用
      Intent appIntent = new Intent(context, MainActivity.class);
      // Request code 0 with FLAG_UPDATE_CURRENT means every widget and every redraw reuses one
      // PendingIntent that opens MainActivity.
      PendingIntent appPending =
          PendingIntent.getActivity(
              context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      views.setOnClickPendingIntent(R.id.widget_list, appPending);
      views.setOnClickPendingIntent(R.id.widget_footer, appPending);

      // 点击刷新按钮 → 向 Medium provider 广播刷新。
      Intent refreshIntent = new Intent(context, CocWidgetProviderMedium.class)
          .setAction(ACTION_REFRESH);
      // Even the transparent widget sends its click to the Medium class; the handling in onReceive
      // is shared, and the refresh redraws widgets of every provider.
      PendingIntent refreshPending =
          PendingIntent.getBroadcast(
              context, 1001, refreshIntent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      views.setOnClickPendingIntent(R.id.widget_refresh, refreshPending);

      // 读取升级数据
      android.content.SharedPreferences sp =
          context.getSharedPreferences("coc_widget", Context.MODE_PRIVATE);
      String json = sp.getString("upgrades", "[]");
      String storedUpdateTime = sp.getString("update_time", "--:--");
      String updateTime = (storedUpdateTime != null) ? storedUpdateTime : "--:--";
      long updateEpoch = sp.getLong("update_epoch", 0);
      String storedRecalcTime = sp.getString("recalc_time", "");
      String recalcTime = (storedRecalcTime != null) ? storedRecalcTime : "";
      long recalcEpoch = sp.getLong("recalc_epoch", 0);

      android.util.Log.d(TAG, "update id=" + appWidgetId
          + " jsonLen=" + (json != null ? json.length() : 0)
          + " data=" + updateTime + "(" + updateEpoch + ")"
          + " recalc=" + recalcTime + "(" + recalcEpoch + ")");

      // 页脚时间：重算时刻比数据写入时刻新且非空时用重算时刻，否则用数据写入时刻。
      String footerTime = (recalcEpoch > updateEpoch && recalcTime.length() > 0)
          ? recalcTime : updateTime;
      views.setTextViewText(R.id.widget_footer, "更新于 " + footerTime);

      try {
        // A malformed string throws here and goes to the catch; an element that is not an object
        // throws at getJSONObject after earlier rows were set, and the catch then hides every row.
        JSONArray upgrades = new JSONArray(json);

        // Entries past the twelfth are ignored; rows past the array length are hidden, so a
        // shorter list leaves no old rows visible.
        for (int i = 0; i < rowIds.length; i++) {
          if (i < upgrades.length()) {
            JSONObject item = upgrades.getJSONObject(i);
            views.setViewVisibility(rowIds[i], android.view.View.VISIBLE);
            views.setTextViewText(levelIds[i], item.optString("level", "1"));
            views.setTextViewText(nameIds[i], item.optString("name", ""));
            views.setTextViewText(villageIds[i], item.optString("village", ""));
            // The remaining time is worked out at draw time, so it only changes on the next
            // redraw, at most one alarm interval later unless another refresh comes first.
            views.setTextViewText(timeIds[i], remainingText(item));
            views.setTextViewText(endIds[i], endText(item));

            // 加载建筑图标
            String iconPath = item.optString("iconPath", "");
            if (iconPath.length() > 0) {
              try {
                // Icons are read from the packaged assets below flutter_assets and decoded again
                // on each redraw; a failed decode hides the icon instead of keeping the previous
                // bitmap.
                InputStream is = context.getAssets().open("flutter_assets/" + iconPath);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                is.close();
                if (bitmap != null) {
                  views.setImageViewBitmap(iconIds[i], bitmap);
                  views.setViewVisibility(iconIds[i], android.view.View.VISIBLE);
                } else {
                  views.setViewVisibility(iconIds[i], android.view.View.GONE);
                }
              } catch (Exception e) {
                android.util.Log.e(TAG, "图标加载失败 row=" + i + " path=" + iconPath + ": " + e);
                views.setViewVisibility(iconIds[i], android.view.View.GONE);
              }
            } else {
              views.setViewVisibility(iconIds[i], android.view.View.GONE);
            }
          } else {
            views.setViewVisibility(rowIds[i], android.view.View.GONE);
          }
        }

        // 解析成功 → 清掉上次失败遗留的错误信息
        sp.edit().remove("last_error").apply();
      } catch (Exception e) {
        // The error text and time are kept in coc_widget, and a later successful parse removes
        // last_error again.
        android.util.Log.e(TAG, "json解析失败 id=" + appWidgetId + ": " + e);
        // 记录错误信息与时间
        sp.edit()
            .putString("last_error", e.getMessage() != null ? e.getMessage() : e.toString())
            .putLong("last_error_time", System.currentTimeMillis())
            .apply();
        writeLog(context, "原生", "小组件数据解析失败 → 本次只绘出页脚（widget " + appWidgetId + "）：" + (e.getMessage() != null ? e.getMessage() : e.toString()));
        // 各行全部隐藏，避免上次成功数据遗留
        for (int rowId : rowIds) {
          views.setViewVisibility(rowId, android.view.View.GONE);
        }
      }

      // A full update replaces the whole view of the widget, which is why every row and the footer
      // are set on each pass; every path that reaches this line returns true.
      appWidgetManager.updateAppWidget(appWidgetId, views);
      android.util.Log.d(TAG, "update done id=" + appWidgetId);
      return true;
    }

    private boolean isTransparentWidget(
        AppWidgetManager appWidgetManager, int appWidgetId) {
      try {
        android.appwidget.AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
        String className = (info != null && info.provider != null)
            ? info.provider.getClassName() : null;
        // A missing provider info or any lookup failure falls back to the white layout.
        return className != null && TRANSPARENT_WIDGET_CLASS_NAMES.contains(className);
      } catch (Exception e) {
        return false;
      }
    }

    // ---- 升级数据格式化 -------------------------------------------------

    /** 剩余时间文本。基于 endTime 的实时剩余；无结束时间用原文。 */
    private String remainingText(JSONObject item) {
      long endTimeMs = item.optLong("endTime", 0);
      if (endTimeMs <= 0) return item.optString("time", "");
      // Example: 93784 s gives d 1, h 2, m 3 and the text 1天2时3分; 7200 s gives 2时0分; 45 s gives
      // 45秒.
      long remainSec = (endTimeMs - System.currentTimeMillis()) / 1000;
      if (remainSec <= 0) return "已完成";

      long d = remainSec / 86400;
      long h = (remainSec % 86400) / 3600;
      long m = (remainSec % 3600) / 60;

      if (d > 0) return d + "天" + h + "时" + m + "分";
      if (h > 0) return h + "时" + m + "分";
      if (m > 0) return m + "分";
      return remainSec + "秒";
    }

    /** 结束时间（月/日 时:分，24h）；无结束时间则空串。 */
    private String endText(JSONObject item) {
      long endTimeMs = item.optLong("endTime", 0);
      if (endTimeMs <= 0) return "";
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(endTimeMs);
      // Calendar uses the device time zone and zero-based months, hence the +1; an end time of 5
      // March at 14:07 is shown as 3/05 14:07.
      return String.format("%d/%02d %02d:%02d",
          cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
          cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    /**
     * 追加一条日志到小组件日志 SP。
     * @param context 上下文
     * @param source  日志来源标签
     * @param msg     日志内容
     * SP：coc_widget_log，键 logs
     * 格式：[{time,source,msg},...] 按时间顺序追加，上限 200 条。
     */
    public void writeLog(Context context, String source, String msg) {
      try {
        SharedPreferences sp = context.getSharedPreferences("coc_widget_log", Context.MODE_PRIVATE);
        // Entry times are local wall-clock strings; the log keeps them as text and does not sort
        // by them.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());

        String str = sp.getString("logs", "[]");
        if (str == null) str = "[]";
        JSONArray arr = new JSONArray(str);

        JSONObject entry = new JSONObject();
        entry.put("time", now);
        entry.put("source", source);
        entry.put("msg", msg);

        // New entries go at the end, so index 0 is always the oldest; one append normally needs
        // one removal, but a longer stored array is cut down to 200 here too.
        arr.put(entry);
        // 超 200 条删最旧（前头）。
        while (arr.length() > 200) {
          arr.remove(0);
        }

        sp.edit().putString("logs", arr.toString()).apply();
      } catch (Exception e) {
        // Failures are only sent to logcat, so callers never fail because logging failed.
        android.util.Log.e(TAG, "writeLog failed: " + e);
      }
    }
  }
}
