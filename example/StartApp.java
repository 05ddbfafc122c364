/*
 * Runs the app end to end under Robolectric and prints what a user would see. It first binds two
 * widget ids to the two widget providers. It then turns a JSON file of channel calls into real
 * calls on the activity's Flutter engine, with every ${now...} token replaced by a concrete epoch
 * first. call() sends each call and keeps idling the main looper until one of its Result callbacks
 * fills the shared reply slot. After the calls, it prints each widget's rendered layout, footer
 * and visible rows, and then the widget log fetched through the same call() path.
 */
package com.evlelor.buluo;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: launches MainActivity under Robolectric, places one white and one transparent
 * widget as a launcher would, then plays the Dart side from a file of calls (-Dcalls=FILE,
 * default example/calls.json) and prints each reply, both widgets and the widget log.
 * Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  /** ${now+MS} in the calls file stands for the epoch ms of the start, plus MS. */
  private static final Pattern NOW = Pattern.compile("\\$\\{now([+-]\\d+)?\\}");

  /**
   * One-slot holder that the anonymous Result writes into and call() polls. It is an array because
   * the callback cannot assign a local variable, and it is cleared before each call so an earlier
   * reply never ends a later wait.
   */
  private final Object[] reply = new Object[1];

  @Test
  public void start() throws Exception {
    // setupActivity runs create, start and resume, so the activity's engine and its channel
    // handlers exist before the first call is sent.
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    AppWidgetManager manager = AppWidgetManager.getInstance(activity);
    ShadowAppWidgetManager widgets = shadowOf(manager);
    // ids[i] pairs with providers[i]: widget 1 gets the medium provider and widget 2 the
    // transparent one.
    int[] ids = {1, 2};
    Class<?>[] providers = {CocWidgetProviderMedium.class, CocWidgetProviderMediumTransparent.class};
    for (int i = 0; i < ids.length; i++) {
      AppWidgetProviderInfo info = new AppWidgetProviderInfo();
      info.provider = new ComponentName(activity, providers[i]);
      // Installing the provider info before binding lets getAppWidgetInfo(id) return it later,
      // when the report prints each widget's provider name.
      widgets.addInstalledProvider(info);
      widgets.bindAppWidgetId(ids[i], info.provider);
    }

    // The file path comes from the calls system property, so -Dcalls=my.json plays another file;
    // the file is read as raw UTF-8 text because tokens are replaced before JSON parsing.
    String text = new String(Files.readAllBytes(Paths.get(System.getProperty("calls", "example/calls.json"))), "UTF-8");
    // Taken once, so every token in the file is relative to the same instant.
    long now = System.currentTimeMillis();
    Matcher m = NOW.matcher(text);
    // appendReplacement treats $ and backslash in a replacement specially, but each replacement
    // here is only a number's sign and digits. For example, with now = 1000, "${now+500}" becomes
    // 1500, "${now-200}" becomes 800, and a bare "${now}" adds 0.
    StringBuffer sb = new StringBuffer();
    while (m.find()) m.appendReplacement(sb, String.valueOf(now + (m.group(1) == null ? 0 : Long.parseLong(m.group(1)))));
    // Copies the text after the last token; without it the end of the file would be dropped.
    m.appendTail(sb);

    // This is the messenger of the same engine MainActivity set its channels up on, so calls reach
    // the app's real handlers.
    BinaryMessenger messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    // Parsing waits until after substitution because a raw ${now} is not valid JSON.
    JSONArray calls = new JSONArray(sb.toString());
    for (int i = 0; i < calls.length(); i++) {
      JSONObject call = calls.getJSONObject(i);
      String channel = call.getString("channel");
      String method = call.getString("method");
      // A call without an "args" object sends null arguments. Each reply prints either as a
      // JSON-wrapped value or as one of the error strings built in call().
      System.out.println(channel + " " + method + " -> " + call(messenger, channel, method, args(call.optJSONObject("args"))));
    }

    for (int id : ids) {
      // The view is the one inflated from the last RemoteViews pushed to this id, or null if the
      // provider never drew it.
      View view = widgets.getViewFor(id);
      System.out.println("widget " + id + " (" + manager.getAppWidgetInfo(id).provider.getShortClassName() + "): layout "
          + (view == null ? "none" : activity.getResources().getResourceEntryName(view.getSourceLayoutResId())));
      if (view == null) continue;
      System.out.println("  footer: " + text(view, R.id.widget_footer));
      for (int row = 1; row <= 12; row++) {
        // Rows hidden by the provider are skipped, so only filled slots of the twelve are printed.
        if (view.findViewById(id(activity, "row" + row)).getVisibility() != View.VISIBLE) continue;
        StringBuilder line = new StringBuilder("  row " + row + ":");
        for (String part : new String[] {"level", "name", "village", "time", "end"}) {
          line.append(" | ").append(text(view, id(activity, "row" + row + "_" + part)));
        }
        System.out.println(line);
      }
    }
    System.out.println("widget log:");
    // getWidgetLogs replies with a list; JSONObject.wrap turns it into the JSONArray this cast
    // expects.
    JSONArray log = (JSONArray) JSONObject.wrap(call(messenger, "com.evlelor.buluo/settings", "getWidgetLogs", null));
    for (int i = 0; i < log.length(); i++) System.out.println("  " + log.get(i));
  }

  /** Sends one call as Dart does and waits on the main looper for its reply. */
  private Object call(BinaryMessenger messenger, String channel, String method, Map<String, Object> args) throws InterruptedException {
    reply[0] = null;
    new MethodChannel(messenger, channel).invokeMethod(method, args, new MethodChannel.Result() {
      public void success(Object result) {
        // wrap converts lists and maps to JSON types and turns a null result into JSONObject.NULL.
        // A successful null reply is therefore still non-null here and ends the wait loop.
        reply[0] = JSONObject.wrap(result);
      }

      public void error(String code, String message, Object details) {
        reply[0] = "error " + code + ": " + message;
      }

      public void notImplemented() {
        reply[0] = "not implemented";
      }
    });
    // Replies are delivered through the paused main looper, so each pass idles it. After 500
    // passes of about 10 ms the loop gives up and null is returned.
    for (int waited = 0; reply[0] == null && waited < 5000; waited += 10) {
      shadowOf(Looper.getMainLooper()).idle();
      // The sleep is skipped once a reply is in, so a reply found on the first idle returns at
      // once.
      if (reply[0] == null) Thread.sleep(10);
    }
    return reply[0];
  }

  /** A JSON array of numbers stands for Dart's Uint8List. */
  private static Map<String, Object> args(JSONObject json) throws Exception {
    // A missing args object yields null, not an empty map.
    if (json == null) return null;
    Map<String, Object> args = new HashMap<>();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      Object value = json.get(key);
      if (value instanceof JSONArray) {
        JSONArray array = (JSONArray) value;
        byte[] bytes = new byte[array.length()];
        // Each number is narrowed by a cast, so 0 to 255 keep the bits a Uint8List holds, 255
        // becomes -1, and 256 wraps to 0.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) array.getInt(i);
        value = bytes;
      }
      // JSONObject.NULL is mapped to Java null so the channel sends a real null rather than the
      // sentinel object.
      args.put(key, value == JSONObject.NULL ? null : value);
    }
    return args;
  }

  private static int id(MainActivity activity, String name) {
    return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
  }

  private static CharSequence text(View view, int id) {
    // The id must name a TextView in the widget; getText returns its current text, possibly empty.
    return ((TextView) view.findViewById(id)).getText();
  }
}
