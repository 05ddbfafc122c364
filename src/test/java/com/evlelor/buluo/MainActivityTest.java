/*
 * Drives MainActivity's settings channel through Harness.call and checks the results with
 * Robolectric shadows. Started pages and apps are read back as intents, the widget log as a capped
 * list, and the shortcut as a posted notification and its channel. Each test launches its own
 * activity, except where a second launch or a recreate is itself the case.
 */
package com.evlelor.buluo;

import static com.evlelor.buluo.Harness.SETTINGS;
import static com.evlelor.buluo.Harness.args;
import static com.evlelor.buluo.Harness.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static Object settings(MainActivity activity, String method, Object... args) {
    return call(activity, SETTINGS, method, args(args));
  }

  @Test
  public void launchThemeFollowsTheStoredModeElseTheSystem() {
    // Each case is stored mode, night qualifier and expected theme; "system" follows the
    // qualifier, and null falls back to it too.
    String[][] cases = {{"dark", "notnight", "LaunchThemeDark"}, {"light", "night", "LaunchThemeLight"},
        {"system", "night", "LaunchThemeDark"}, {null, "notnight", "LaunchThemeLight"}};
    for (String[] c : cases) {
      // The leading "+" layers the qualifier onto the current configuration before the next
      // launch.
      RuntimeEnvironment.setQualifiers("+" + c[1]);
      // Keys written by the Flutter preferences plugin carry the "flutter." prefix in this file;
      // putString with null removes the key.
      RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", 0).edit()
          .putString("flutter.ui.themeMode", c[0]).commit();
      MainActivity activity = Harness.launch().get();
      assertEquals(Arrays.toString(c), c[2], activity.getResources().getResourceEntryName(activity.getThemeResId()));
    }
  }

  @Test
  public void widgetLogKeepsTheLast200EntriesOldestFirst() {
    MainActivity activity = Harness.launch().get();
    // "first" is entry 1 of 201, so with a cap of 200 it is evicted and m1 becomes the oldest.
    settings(activity, "appendWidgetLog", "msg", "first");
    for (int i = 1; i <= 200; i++) assertEquals(true, settings(activity, "appendWidgetLog", "source", "dart", "msg", "m" + i));

    List<?> logs = (List<?>) settings(activity, "getWidgetLogs");
    assertEquals(200, logs.size());
    // Each entry reads "[yyyy-MM-dd HH:mm:ss] [source] msg".
    assertTrue((String) logs.get(0), ((String) logs.get(0)).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] \\[dart\\] m1"));
    assertTrue(((String) logs.get(199)).endsWith("] [dart] m200"));
    assertEquals(true, settings(activity, "clearWidgetLogs"));
    settings(activity, "appendWidgetLog", "msg", "x");
    // With no source given, entries are tagged app.
    assertTrue(((String) ((List<?>) settings(activity, "getWidgetLogs")).get(0)).endsWith("] [app] x"));

    activity.getSharedPreferences("coc_widget_log", 0).edit().putString("logs", "{broken").commit();
    // A stored log that is not valid JSON reads as an empty list, not an error.
    assertEquals(List.of(), settings(activity, "getWidgetLogs"));
  }

  @Test
  public void openSettingsOpensTheAskedPage() {
    MainActivity activity = Harness.launch().get();
    settings(activity, "openSettings", "type", "battery");
    Intent battery = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
    assertEquals("package:com.evlelor.buluo", battery.getDataString());
    // Each page opens in its own task, so a stop hidden from Recents cannot close it.
    assertTrue((battery.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    // With this manufacturer string, autostart opens that vendor's own permission page.
    ShadowBuild.setManufacturer("Xiaomi");
    settings(activity, "openSettings", "type", "autostart");
    assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    ShadowBuild.setManufacturer("Google");
    // Any other manufacturer, and any unknown type, falls back to the app details page.
    for (String type : new String[] {"autostart", "other"}) {
      settings(activity, "openSettings", "type", type);
      Intent details = shadowOf(activity).getNextStartedActivity();
      assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
      assertEquals("package:com.evlelor.buluo", details.getDataString());
      assertTrue((details.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
  }

  @Test
  public void hiddenFromRecentsAStopRemovesTheTaskUnlessExcused() {
    ActivityController<MainActivity> first = Harness.launch();
    assertEquals(true, settings(first.get(), "setHideFromRecents", "hide", true));
    MainActivity rotated = first.get();
    first.recreate();
    // A recreate, such as a rotation, must not finish the old instance even with hiding on.
    assertFalse(rotated.isFinishing());

    ActivityController<MainActivity> second = Harness.launch();
    MainActivity activity = second.get();
    // An empty or uninstalled package answers false, and nothing is launched.
    assertEquals(false, settings(activity, "launchGame", "package", ""));
    assertEquals(false, settings(activity, "launchGame", "package", "com.example.unknown"));
    PackageInfo game = new PackageInfo();
    game.packageName = "com.example.game";
    shadowOf(activity.getPackageManager()).installPackage(game);
    ComponentName gameActivity = new ComponentName("com.example.game", "com.example.game.Main");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(gameActivity);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // A launcher filter lets the package manager resolve an entry activity for the installed
    // package.
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(gameActivity, launcher);

    assertEquals(true, settings(activity, "launchGame", "package", "com.example.game"));
    assertEquals(gameActivity, shadowOf(activity).getNextStartedActivity().getComponent());
    second.pause().stop();
    // The stop that follows launching the game is excused.
    assertFalse(activity.isFinishing());
    second.restart().resume().pause().stop();
    // The excuse covers one stop only, so the next stop finishes the activity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void clipboardPayloadReportsItsStatus() {
    MainActivity activity = Harness.launch().get();
    assertEquals(Map.of("status", "no_clip"), settings(activity, "readClipboardPayload"));
    activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "{\"tag\":\"a\"}"));
    Map<?, ?> payload = (Map<?, ?>) settings(activity, "readClipboardPayload");
    assertEquals("ok", payload.get("status"));
    assertEquals("{\"tag\":\"a\"}", payload.get("text"));
    // The clip's timestamp comes back as a long.
    assertTrue(payload.get("timestamp") instanceof Long);
  }

  @Test
  public void pendingImportDirIsUnderTheFilesDir() {
    MainActivity activity = Harness.launch().get();
    assertEquals(new File(activity.getFilesDir(), "pending_imports").getAbsolutePath(), settings(activity, "getPendingImportDir"));
  }

  @Test
  public void importShortcutNotificationShowsHidesAndReportsVisibility() {
    MainActivity activity = Harness.launch().get();
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    assertEquals(true, settings(activity, "showImportShortcut"));
    Notification n = shadowOf(nm).getNotification(ImportShortcutNotification.NOTIFICATION_ID);
    assertEquals("导入村庄数据", n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(1, n.actions.length);
    assertEquals("导入", n.actions[0].title.toString());
    assertEquals(ImportShortcutActivity.class.getName(),
        shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
    NotificationChannel channel = nm.getNotificationChannel(ImportShortcutNotification.CHANNEL_ID);
    // Low importance with no sound keeps the persistent entry quiet.
    assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
    assertEquals(null, channel.getSound());
    assertEquals(true, settings(activity, "isImportShortcutVisible"));

    assertEquals(true, settings(activity, "hideImportShortcut"));
    assertEquals(0, shadowOf(nm).getAllNotifications().size());

    shadowOf(nm).setNotificationsEnabled(false);
    // The shortcut counts as hidden when notifications are off for the app.
    assertEquals(false, settings(activity, "isImportShortcutVisible"));
    shadowOf(nm).setNotificationsEnabled(true);
    nm.deleteNotificationChannel(ImportShortcutNotification.CHANNEL_ID);
    nm.createNotificationChannel(new NotificationChannel(ImportShortcutNotification.CHANNEL_ID, "x", NotificationManager.IMPORTANCE_NONE));
    // It also counts as hidden when its channel is set to no importance.
    assertEquals(false, settings(activity, "isImportShortcutVisible"));

    assertEquals(true, settings(activity, "openImportShortcutChannelSettings"));
    Intent page = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, page.getAction());
    // The page opens at this channel's own settings.
    assertEquals(ImportShortcutNotification.CHANNEL_ID, page.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }
}
