/*
 * Tests the widget providers through Robolectric shadows. Widgets are bound with Harness.place,
 * and data reaches them either through the settings channel or by writing the coc_widget
 * preferences directly. The rendered RemoteViews are then read back by resource-name lookups.
 * Alarm tests read the shadow AlarmManager, measure each next alarm against the elapsed-realtime
 * clock and fire alarms by hand. They idle the main looper so the receiver has run before anything
 * is asserted.
 */
package com.evlelor.buluo;

import static com.evlelor.buluo.Harness.args;
import static com.evlelor.buluo.Harness.call;
import static com.evlelor.buluo.Harness.logs;
import static com.evlelor.buluo.Harness.place;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CocWidgetProviderTest {
  private static final long MIN = 60_000L;
  private Application app;
  private ShadowAppWidgetManager widgets;
  private ShadowAlarmManager alarms;
  /**
   * The preferences file the providers read: upgrades, update_time, update_epoch, recalc_time,
   * next_alarm_epoch and last_error.
   */
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    widgets = shadowOf(AppWidgetManager.getInstance(app));
    alarms = shadowOf(app.getSystemService(AlarmManager.class));
    prefs = app.getSharedPreferences("coc_widget", 0);
  }

  private View view(int widget, String name) {
    // getViewFor gives the view built from the last RemoteViews sent to that widget; ids are
    // resolved by name because row ids are numbered strings.
    return widgets.getViewFor(widget).findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
  }

  private String text(int widget, String name) {
    return String.valueOf(((TextView) view(widget, name)).getText());
  }

  /** A visible row as level|name|village|time|end|, else "gone". */
  private String row(int widget, int row) {
    if (view(widget, "row" + row).getVisibility() != View.VISIBLE) return "gone";
    String out = "";
    // Every part is followed by "|", so empty parts show as adjacent bars, e.g. "3|||2天||" for a
    // row with only level and time.
    for (String part : new String[] {"level", "name", "village", "time", "end"}) out += text(widget, "row" + row + "_" + part) + "|";
    return out;
  }

  private static String end(long ms) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ms);
    // Calendar months start at 0, hence the +1; a March 5 at 9:07 end prints as "3/05 09:07" in
    // the default time zone.
    return String.format("%d/%02d %02d:%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    // Idling runs the receiver now, so assertions see its effects.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private long delayOfNextAlarm() {
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // -1 means no alarm is pending; the delay is measured on the elapsed-realtime clock, the same
    // clock the expected 15- and 1-minute values assume.
    return alarm == null ? -1 : alarm.triggerAtTime - SystemClock.elapsedRealtime();
  }

  @Test
  public void updateWidgetRedrawsEveryPlacedWidget() throws Exception {
    MainActivity activity = Harness.launch().get();
    place(app, 1, CocWidgetProviderMedium.class);
    place(app, 2, CocWidgetProviderMediumTransparent.class);
    // Three hours plus 30 s: the extra seconds keep the countdown at 3时0分 even if the call takes a
    // moment.
    long endTime = System.currentTimeMillis() + 3 * 3600_000L + 30_000L;
    String upgrades = "[{\"level\":\"12\",\"name\":\"大本营\",\"village\":\"主村庄\",\"endTime\":" + endTime + "}]";

    assertEquals(true, call(activity, Harness.SETTINGS, "updateWidget", args("upgrades", upgrades, "updateTime", "09:30")));

    for (int id : new int[] {1, 2}) {
      assertEquals("12|大本营|主村庄|3时0分|" + end(endTime) + "|", row(id, 1));
      assertEquals("gone", row(id, 2));
      assertEquals("更新于 09:30", text(id, "widget_footer"));
    }
    assertEquals(R.layout.coc_widget, widgets.getViewFor(1).getSourceLayoutResId());
    assertEquals(R.layout.coc_widget_transparent, widgets.getViewFor(2).getSourceLayoutResId());
    // Both placed widgets, white and transparent, count in the one redraw logged for the App data.
    assertTrue(logs(app).contains("收到 App 数据 → 已重绘 2 个小组件（重绘 0ms）"));
    assertEquals(15 * MIN, delayOfNextAlarm());
  }

  @Test
  public void rowsFollowTheTimeRulesAndTheTwelveRowCap() throws Exception {
    place(app, 1, CocWidgetProviderMedium.class);
    long now = System.currentTimeMillis();
    // Ends of 1 d 1 h 1 min, 2 h 5 min and 59 min, each plus 30 s, expect "1天1时1分", "2时5分" and
    // "59分"; the 30 s keeps each minute from rolling down during the run. 45 s expects a seconds
    // count in the forties, and a past end expects "已完成".
    long[] ends = {now + (86400 + 3600 + 60 + 30) * 1000L, now + (2 * 3600 + 5 * 60 + 30) * 1000L, now + (59 * 60 + 30) * 1000L, now + 45_000L, now - 1000L};
    JSONArray upgrades = new JSONArray();
    for (long e : ends) upgrades.put(new JSONObject().put("name", "n").put("endTime", e));
    // A row with no endTime shows its own time text and an empty end cell.
    upgrades.put(new JSONObject().put("level", "3").put("time", "2天"));
    // Eight extras make fourteen items; with twelve rows, row 12 holds extra5 and extra6 and
    // extra7 are not shown.
    for (int i = 0; i < 8; i++) upgrades.put(new JSONObject().put("name", "extra" + i));
    prefs.edit().putString("upgrades", upgrades.toString()).apply();

    CocWidgetProvider.Companion.updateAllWidgets(app);

    // An item with no level is expected to show level 1.
    assertEquals("1|n||1天1时1分|" + end(ends[0]) + "|", row(1, 1));
    assertEquals("1|n||2时5分|" + end(ends[1]) + "|", row(1, 2));
    assertEquals("1|n||59分|" + end(ends[2]) + "|", row(1, 3));
    assertTrue(row(1, 4), row(1, 4).matches("1\\|n\\|\\|4\\d秒\\|.*"));
    assertEquals("1|n||已完成|" + end(ends[4]) + "|", row(1, 5));
    assertEquals("3|||2天||", row(1, 6));
    assertEquals("1|extra5||||", row(1, 12));
  }

  @Test
  public void upgradesThatAreNotJsonHideEveryRowAndAreLogged() throws Exception {
    place(app, 1, CocWidgetProviderMedium.class);
    // Drawing a valid row first proves the bad data below hides rows that were visible, not just
    // never shown.
    prefs.edit().putString("upgrades", "[{\"name\":\"a\"}]").apply();
    CocWidgetProvider.Companion.updateAllWidgets(app);
    assertEquals("1|a||||", row(1, 1));

    prefs.edit().putString("upgrades", "not json").apply();
    CocWidgetProvider.Companion.updateAllWidgets(app);

    assertEquals("gone", row(1, 1));
    assertNotNull(prefs.getString("last_error", null));
    assertTrue(logs(app).get(0).startsWith("小组件数据解析失败 → 本次只绘出页脚（widget 1）"));
    prefs.edit().putString("upgrades", "[]").apply();
    CocWidgetProvider.Companion.updateAllWidgets(app);
    // A later successful parse clears last_error.
    assertNull(prefs.getString("last_error", null));
  }

  @Test
  public void refreshTapRedrawsOnceASecondAndShowsTheRecalcTime() throws Exception {
    place(app, 1, CocWidgetProviderMedium.class);
    // The data epoch is one second in the past, so the recalc a tap triggers is newer and should
    // take over the footer.
    prefs.edit().putString("update_time", "data").putLong("update_epoch", System.currentTimeMillis() - 1000).apply();
    CocWidgetProvider.Companion.updateAllWidgets(app);
    assertEquals("更新于 data", text(1, "widget_footer"));

    widgets.getViewFor(1).findViewById(R.id.widget_refresh).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The second tap comes within a second of the first, so only one tap redraw should be logged.
    widgets.getViewFor(1).findViewById(R.id.widget_refresh).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    List<String> logs = logs(app);
    assertEquals(1, logs.stream().filter(l -> l.startsWith("用户点击刷新 → 已重绘 1 个小组件")).count());
    assertEquals("更新于 " + prefs.getString("recalc_time", null), text(1, "widget_footer"));
    assertEquals(15 * MIN, delayOfNextAlarm());

    // Data written after the recalc wins the footer again.
    Harness.sleep(2);
    // Sleeping 2 ms before this makes the new epoch strictly later than the recalc's at
    // millisecond resolution.
    prefs.edit().putLong("update_epoch", System.currentTimeMillis()).apply();
    CocWidgetProvider.Companion.updateAllWidgets(app);
    assertEquals("更新于 data", text(1, "widget_footer"));
  }

  private void fireAlarm() {
    // Fires the earliest pending alarm and runs its receiver.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent toWhite(String action) {
    // An explicit intent to the medium provider, so the broadcast reaches it without a manifest
    // filter match.
    return new Intent(action).setClass(app, CocWidgetProviderMedium.class);
  }

  @Test
  public void alarmRelayAnchorsOnThePlannedTime() {
    place(app, 1, CocWidgetProviderMedium.class);
    CocWidgetProvider.Companion.scheduleNextUpdate(app, "onEnabled");
    // The first firing draws the widget cold, which can take over a second; the cases are timed after it.
    fireAlarm();
    // {late by, next delay}: the rest of the round, at least a minute; a missed next slot catches
    // up in a minute, and a full round only once a whole round past that slot.
    long[][] cases = {{2 * MIN, 13 * MIN}, {14 * MIN + 40_000, MIN}, {15 * MIN, MIN}, {20 * MIN, MIN}, {30 * MIN, 15 * MIN}};
    for (long[] c : cases) {
      // Moving the planned time c[0] into the past makes the next firing c[0] late; e.g. 2 min
      // late leaves 13 min of the 15-min round.
      prefs.edit().putLong("next_alarm_epoch", System.currentTimeMillis() - c[0]).apply();
      fireAlarm();
      // A 1-second tolerance absorbs time spent in the receiver.
      assertEquals(c[1], delayOfNextAlarm(), 1000);
    }
  }

  @Test
  public void withNoWidgetTheRelayRetriesThreeTimesThenStops() throws Exception {
    // No widget is placed, so each firing finds zero live widgets.
    broadcast(toWhite("com.evlelor.buluo.WIDGET_ALARM"));
    for (int i = 1; i <= 3; i++) {
      assertEquals(MIN, delayOfNextAlarm());
      fireAlarm();
    }
    assertNull(alarms.peekNextScheduledAlarm());
    assertTrue(logs(app).get(logs(app).size() - 1).startsWith("连续 3 次查询到 0 个存活小组件"));
  }

  @Test
  public void lifeCycleCancelsTheAlarmOnlyWhenNoWidgetIsLeft() throws Exception {
    broadcast(toWhite(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    broadcast(toWhite(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
    // Enabling then deleting with no widget bound leaves no alarm.
    assertNull(alarms.peekNextScheduledAlarm());

    place(app, 1, CocWidgetProviderMedium.class);
    broadcast(toWhite(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
    assertEquals(15 * MIN, delayOfNextAlarm());
    // Removing a widget of the other provider while widget 1 is still bound keeps the alarm.
    broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, CocWidgetProviderMediumTransparent.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 2));
    assertNotNull(alarms.peekNextScheduledAlarm());
    broadcast(toWhite(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    assertNull(alarms.peekNextScheduledAlarm());
  }

  @Test
  public void systemUpdateKeepsAPendingAlarmUnlessAnHourOverdue() throws Exception {
    place(app, 1, CocWidgetProviderMedium.class);
    CocWidgetProvider.Companion.scheduleNextUpdate(app, "onEnabled");
    Intent update = toWhite(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1});
    // Fifty-nine minutes overdue is under the hour threshold, so the system update only redraws.
    prefs.edit().putLong("next_alarm_epoch", System.currentTimeMillis() - 59 * MIN).apply();
    broadcast(update);
    assertTrue(logs(app).get(logs(app).size() - 1).startsWith("系统小组件刷新 → 已重绘 1 个"));

    prefs.edit().putLong("next_alarm_epoch", System.currentTimeMillis() - 61 * MIN).apply();
    broadcast(update);
    assertTrue(logs(app).contains("自主刷新闹钟疑似已失效（超时应触发时刻 60 分钟以上）→ 强制重排（系统回调）"));
    // After the forced reschedule the planned time is a full 15-minute round from now.
    assertEquals(System.currentTimeMillis() + 15 * MIN, prefs.getLong("next_alarm_epoch", 0), 1000);
  }

  @Test
  public void bootReschedulesTheAlarm() throws Exception {
    place(app, 1, CocWidgetProviderMedium.class);
    // An implicit boot broadcast; the receiver is expected to rebuild the 15-minute alarm.
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertEquals(15 * MIN, delayOfNextAlarm());
    assertTrue(logs(app).contains("开机/升级后重排自主刷新闹钟（android.intent.action.BOOT_COMPLETED）"));
  }
}
