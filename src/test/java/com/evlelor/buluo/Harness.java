package com.evlelor.buluo;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Plays Android's and Dart's parts for the tests. */
final class Harness {
  static final String SETTINGS = "com.evlelor.buluo/settings";

  private Harness() {}

  static ActivityController<MainActivity> launch() {
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static Map<String, Object> args(Object... keysAndValues) {
    Map<String, Object> args = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return args;
  }

  /** Calls a channel of the activity's engine as Dart does; an error reads "error CODE". */
  static Object call(MainActivity activity, String channel, String method, Map<String, Object> args) {
    return call(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), channel, method, args);
  }

  /** Calls a channel of one engine's messenger as Dart does. */
  static Object call(BinaryMessenger messenger, String channel, String method, Map<String, Object> args) {
    Object[] reply = {"no reply"};
    new MethodChannel(messenger, channel)
        .invokeMethod(method, args, new MethodChannel.Result() {
          public void success(Object result) { reply[0] = result; }
          public void error(String code, String message, Object details) { reply[0] = "error " + code; }
          public void notImplemented() { reply[0] = "not implemented"; }
        });
    for (int i = 0; i < 500 && "no reply".equals(reply[0]); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if ("no reply".equals(reply[0])) sleep(10);
    }
    return reply[0];
  }

  static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Places a widget as a launcher does, with the provider info the system keeps for it. */
  static void place(Context context, int id, Class<?> provider) {
    AppWidgetProviderInfo info = new AppWidgetProviderInfo();
    info.provider = new ComponentName(context, provider);
    shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvider(info);
    shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, info.provider);
  }

  /** The msg of each widget log entry, oldest first. */
  static List<String> logs(Context context) throws Exception {
    JSONArray arr = new JSONArray(context.getSharedPreferences("coc_widget_log", 0).getString("logs", "[]"));
    List<String> out = new ArrayList<>();
    for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i).getString("msg"));
    return out;
  }
}
