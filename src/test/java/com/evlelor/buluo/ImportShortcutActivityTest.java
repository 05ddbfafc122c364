/*
 * Tests the clipboard import started from the persistent notification. Each test posts the
 * shortcut through the settings channel, copies text, fires the notification action and builds the
 * ImportShortcutActivity it launched. The main engine's quick_import channel gets a handler that
 * records method names, which separates a live-engine run (runNow recorded) from a headless one
 * (nothing recorded, hold service started then stopped). Stashed clips are read back from
 * pending_imports/<slug>.json. The 3-second focus wait and the 30-second headless limit are driven
 * by advancing the paused main looper.
 */
package com.evlelor.buluo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ImportShortcutActivityTest {
  private Application app;
  private ActivityController<MainActivity> main;
  /**
   * Method names received on the main engine's quick_import channel, in order.
   */
  private final List<String> dartCalls = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    main = Harness.launch();
    // The Dart side of the main engine answers runNow.
    new MethodChannel(main.get().getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.evlelor.buluo/quick_import")
        .setMethodCallHandler((call, result) -> {
          // Every method is recorded and answered with true, so the activity sees a successful
          // live run.
          dartCalls.add(call.method);
          result.success(true);
        });
    // Posts the shortcut notification whose action importClip fires.
    Harness.call(main.get(), Harness.SETTINGS, "showImportShortcut", null);
  }

  private Notification shortcut() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(ImportShortcutNotification.NOTIFICATION_ID);
  }

  /** Copies text, taps the notification's action and gives the started activity window focus. */
  private ImportShortcutActivity importClip(String text) throws Exception {
    app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("game", text));
    // actions[0] is the import action; sending its PendingIntent starts the activity, which
    // Robolectric records as the next started activity.
    shortcut().actions[0].actionIntent.send();
    Intent started = shadowOf(app).getNextStartedActivity();
    // Focus is given because the clip is only read after focus; the last test shows what happens
    // without it.
    return Robolectric.buildActivity(ImportShortcutActivity.class, started).setup().windowFocusChanged(true).get();
  }

  private File stashed(String slug) {
    return new File(app.getFilesDir(), "pending_imports/" + slug + ".json");
  }

  private String read(String slug) throws Exception {
    return new String(Files.readAllBytes(stashed(slug).toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void tappedShortcutStashesTheClipAndRunsTheImportOnTheLiveEngine() throws Exception {
    ImportShortcutActivity activity = importClip("{\"tag\":\"#ab-c 1\",\"timestamp\":5}");

    // Characters outside letters and digits become underscores, so "#ab-c 1" is stored as
    // _ab_c_1.json with the clip text unchanged.
    assertEquals("{\"tag\":\"#ab-c 1\",\"timestamp\":5}", read("_ab_c_1"));
    assertEquals("已暂存 #ab-c 1", shortcut().extras.getString(Notification.EXTRA_TITLE));
    // After a stash the notification shows the tag and relabels its action.
    assertEquals("再导入一次", shortcut().actions[0].title.toString());
    // A live main engine means exactly one runNow and no headless engine.
    assertEquals(List.of("runNow"), dartCalls);
    assertTrue(activity.isFinishing());
    // 0 means the activity set no enter animation.
    assertEquals(0, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    // With focus received, the 3-second fallback must have been cancelled, so its log line never
    // appears.
    assertTrue(ShadowLog.getLogsForTag("ImportShortcut").stream().noneMatch(l -> l.msg.startsWith("3 秒内未获得窗口焦点")));
  }

  /** Imports with the main engine gone: the hold service holds a headless engine's run. */
  private void importWithoutTheLiveEngine() throws Exception {
    // Destroying the main activity removes the live engine, forcing the headless path.
    main.pause().stop().destroy();
    importClip("{\"tag\":\"v\",\"timestamp\":7}");
    Intent hold = shadowOf(app).getNextStartedService();
    assertEquals(QuickImportHoldService.class.getName(), hold.getComponent().getClassName());
    // Robolectric does not run started services, so the hold service is built and given its start
    // command by hand.
    QuickImportHoldService service = Robolectric.buildService(QuickImportHoldService.class, hold).create().startCommand(0, 1).get();
    Notification holding = shadowOf(service).getLastForegroundNotification();
    assertEquals(ImportShortcutNotification.CHANNEL_ID, holding.getChannelId());
    assertTrue((holding.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    shadowOf(Looper.getMainLooper()).idle();
    // The headless engine is expected to be asked to run the quickImportEntry entrypoint from
    // flutter_assets.
    assertTrue(ShadowLog.getLogsForTag("FlutterStandIn").stream().anyMatch(l -> l.msg.equals("executeDartEntrypoint flutter_assets quickImportEntry")));
    // The hold service must stay up while the headless run is in progress.
    assertNull(shadowOf(app).getNextStoppedService());
  }

  private void assertTheHeadlessRunEnded() {
    assertEquals(QuickImportHoldService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertTrue(ShadowLog.getLogsForTag("QuickImportEngine").stream().anyMatch(l -> l.msg.equals("无界面引擎已销毁")));
    // The main engine's handler saw nothing, so the import ran only headless.
    assertTrue(dartCalls.isEmpty());
  }

  @Test
  public void withoutTheLiveEngineAHeadlessEngineRunsUnderTheHoldService() throws Exception {
    importWithoutTheLiveEngine();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
    assertNull(shadowOf(app).getNextStoppedService());
    // The stop comes at the 30-second mark and not before.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTheHeadlessRunEnded();
  }

  @Test
  public void theHeadlessRunEndsWhenItsDartSideReportsDone() throws Exception {
    importWithoutTheLiveEngine();
    // The headless engine sits in a private static field; reflection reaches its messenger so the
    // test can act as that engine's Dart side.
    Field headless = QuickImportEngine.class.getDeclaredField("headless");
    headless.setAccessible(true);
    BinaryMessenger dart = ((FlutterEngine) headless.get(null)).getDartExecutor().getBinaryMessenger();
    assertEquals(true, Harness.call(dart, "com.evlelor.buluo/quick_import", "done", null));
    shadowOf(Looper.getMainLooper()).idle();
    assertTheHeadlessRunEnded();
    // The field is cleared once the engine is destroyed.
    assertNull(headless.get(null));
  }

  @Test
  public void onlyTaggedJsonWithATimestampIsStashedAndNewerDataWins() throws Exception {
    // Surrounding spaces, a no-break space and a newline are trimmed before the clip is stored.
    importClip("  {\"tag\":\"t\",\"timestamp\":10}\u00a0\n");
    assertEquals("{\"tag\":\"t\",\"timestamp\":10}", read("t"));
    // Timestamp 9 is older than the stored 10, so the file is kept; an equal timestamp replaces it
    // and 11 does too.
    importClip("{\"tag\":\"t\",\"timestamp\":9,\"old\":1}");
    assertEquals("{\"tag\":\"t\",\"timestamp\":10}", read("t"));
    importClip("{\"tag\":\"t\",\"timestamp\":10,\"same\":1}");
    assertEquals("{\"tag\":\"t\",\"timestamp\":10,\"same\":1}", read("t"));
    importClip("{\"tag\":\"t\",\"timestamp\":11}");
    assertEquals("{\"tag\":\"t\",\"timestamp\":11}", read("t"));

    // The pad alone holds 524288 characters, and this clip is expected to be rejected for its
    // size.
    String big = "{\"tag\":\"big\",\"timestamp\":1,\"pad\":\"" + "x".repeat(524288) + "\"}";
    for (String clip : new String[] {"not json", "{\"timestamp\":3}", "{\"tag\":\"zero\",\"timestamp\":0}", big}) {
      importClip(clip);
    }
    assertFalse(stashed("zero").exists());
    assertFalse(stashed("big").exists());
    // Only the file for tag t remains.
    assertEquals(1, new File(app.getFilesDir(), "pending_imports").list().length);
    // Only the three clips that were actually stored started a run; rejected and older clips did
    // not.
    assertEquals(3, dartCalls.size());
  }

  @Test
  public void withoutFocusWithinThreeSecondsTheActivityLeavesTheClipboardAlone() throws Exception {
    app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("game", "{\"tag\":\"late\",\"timestamp\":1}"));
    // Built without window focus, so the clip is never read.
    ImportShortcutActivity activity = Robolectric.buildActivity(ImportShortcutActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
    assertFalse(activity.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    // The activity gives up at the 3-second mark, not 100 ms before.
    assertTrue(activity.isFinishing());
    assertEquals(0, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    assertFalse(stashed("late").exists());
    // Giving up leaves the shortcut notification in place.
    assertNotNull(shortcut());
  }
}
