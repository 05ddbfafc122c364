/*
 * Hosts the Flutter UI and answers a settings method channel with native helpers: a capped JSON
 * log of widget events, widget data stored before a redraw, launching another app, opening system
 * settings screens, reading the clipboard and toggling an import shortcut. The launch theme comes
 * from the stored Flutter theme mode and is applied before super.onCreate. The engine is handed to
 * QuickImportEngine during configuration and taken back in onDestroy. A hide-from-recents flag,
 * restored at configuration and changed over the channel, makes onStop remove the task unless the
 * stop follows this activity's own game launch.
 */
package com.evlelor.buluo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends FlutterActivity {
    /**
     * Must equal the channel name the Dart side uses, or no call reaches the handler below.
     */
    private final String CHANNEL = "com.evlelor.buluo/settings";
    /**
     * In-memory copy of the persisted flag: loaded in configureFlutterEngine, changed by
     * setHideFromRecents and read in onStop.
     */
    private boolean hideFromRecents = false;
    /**
     * Grace window after launchGame in which onStop treats the stop as self-caused; a launch at
     * t=1000 followed by a stop at t=5800 is 4800 ms apart, so it is still excused.
     */
    private final long jumpGraceMs = 5000L;
    private long selfInitiatedJumpAtMs = 0L;

    /**
     * Set by launchGame, cleared when the launch throws and on every onStop, so one launch excuses
     * at most one stop.
     */
    private boolean selfInitiatedJump = false;

    /**
     * Decides dark or light from the system night mode, lets a stored app theme override it, then
     * sets both the launch theme and a matching solid window background so the window colour
     * matches the theme before Flutter draws.
     */
    private final void applyLaunchThemeByAppTheme() {
        // The mask keeps only the night-mode bits of uiMode.
        int uiMode = this.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        boolean isDark = uiMode == Configuration.UI_MODE_NIGHT_YES;

        // An explicit app theme setting overrides the system night mode
        try {
            // This is the preferences file the Flutter shared_preferences plugin writes, which
            // prefixes its keys with flutter.
            SharedPreferences prefs = this.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

            String modeValue = prefs.getString("flutter.ui.themeMode", null);

            // A missing key or any value other than these two keeps the system night-mode result.
            if ("dark".equals(modeValue)) {
                isDark = true;
            } else if ("light".equals(modeValue)) {
                isDark = false;
            }
        } catch (Throwable ignored) {
        }

        // Theme and window background follow the same isDark, so they never disagree.
        this.setTheme(isDark ? R.style.LaunchThemeDark : R.style.LaunchThemeLight);

        Window window = this.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(isDark ? Color.rgb(16, 20, 15) : Color.rgb(247, 251, 242)));
        }
    }

    /**
     * Appends one {time, source, msg} object to the JSON array stored under logs, then trims from
     * the front to the newest 200. With 200 stored, the new entry makes 201 and the oldest is
     * removed. Any failure, such as stored text that is not a JSON array, is logged and the entry
     * is lost without reaching the caller.
     */
    private final void appendWidgetLog(String source, String msg) {
        try {
            SharedPreferences logPrefs = this.getLogPrefs();
            String ts = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)).format(new Date());
            String stored = logPrefs.getString("logs", 
                    "[]");

            String json;
            // A null value is treated like a missing key, as an empty array.
            if (stored == null) {
                json = "[]";
            } else {
                json = stored;
            }

            JSONArray arr = new JSONArray(json);
            JSONObject entry = new JSONObject();

            entry.put( "time", ts);
            entry.put( "source", source); 
            entry.put( "msg", msg);

            arr.put(entry);
            int cap = 200;

            // Keep only the most recent entries
            while (arr.length() > cap) {
                // Index 0 is the oldest entry because new ones are always appended at the end.
                arr.remove(0);
            }

            // apply writes to disk in the background, but reads through the same preferences
            // object see the new value at once.
            logPrefs.edit().putString("logs", arr.toString()).apply();
        } catch (Exception e) {
            Log.e("CocWidget", "appendWidgetLog 失败: " + e, e);
        }
    }

    /**
     * Removing the key makes later reads fall back to the [] default, so getWidgetLogs then
     * returns an empty list.
     */
    private final void clearWidgetLogs() {
        try {
            this.getLogPrefs().edit().remove("logs").apply();
        } catch (Exception e) {
            Log.e("CocWidget", "clearWidgetLogs 失败: " + e, e);
        }
    }

    /**
     * Log storage used by appendWidgetLog, clearWidgetLogs and getWidgetLogs. It is separate from
     * the coc_widget file that holds widget data.
     */
    private final SharedPreferences getLogPrefs() {
        return this.getSharedPreferences("coc_widget_log", Context.MODE_PRIVATE);
    }

    /**
     * Formats each stored entry as "[time] [source] msg", with missing fields as empty text;
     * {time:"t", source:"app"} gives "[t] [app] ". Any parse error returns an empty list instead
     * of failing the channel call.
     */
    private final List<String> getWidgetLogs() {
        try {
            SharedPreferences prefs = this.getLogPrefs();

            String stored = prefs.getString( "logs", 
                    "[]");

            String json;
            if (stored == null) {
                json = "[]";
            } else {
                json = stored;
            }

            JSONArray arr = new JSONArray(json);
            ArrayList<String> result = new ArrayList<>();

            int i = 0;
            for (int n = arr.length(); i < n; ++i) {
                // A single element that is not an object throws here. The whole list is then
                // replaced by an empty list, not returned in part.
                JSONObject obj = arr.getJSONObject(i);
                String line = "[" + obj.optString("time", "") + "] [" 
                        + obj.optString("source", "") + "] " 
                        + obj.optString("msg", "");
                result.add(line);
            }

            return result;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Returns false for an empty package name, for a package with no launch intent, or when
     * starting it throws; otherwise true. The flag and time are set before startActivity so the
     * onStop that the launch causes already sees them.
     */
    private final boolean launchGame(String packageName) {
        if (packageName.length() == 0) {
            return false;
        } else {
            try {
                Intent intent = this.getPackageManager().getLaunchIntentForPackage(packageName);

                if (intent == null) {
                    return false;
                } else {
                    // NEW_TASK starts the other app in its own task instead of inside this
                    // activity's task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    this.selfInitiatedJump = true;
                    this.selfInitiatedJumpAtMs = System.currentTimeMillis();

                    this.startActivity(intent);

                    return true;
                }
            } catch (Exception e) {
                // Cleared so that a later, unrelated stop is not excused by a launch that never
                // happened.
                this.selfInitiatedJump = false;

                Log.e("CocBuluo", "launchGame 失败: " + e, e);

                return false;
            }
        }
    }

    /**
     * "battery" asks the system to exempt this app from battery optimisation, "autostart" picks an
     * autostart screen by manufacturer, and any other type opens this app's details page. If any
     * branch throws, for example because a manufacturer screen does not exist on the device, the
     * app details page is opened instead.
     */
    private final void openSystemSettings(String type) {
        try {
            Intent intent;
            if (Objects.equals(type, "battery")) {
                intent = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + this.getPackageName())); 
                this.startActivity(intent);
            } else if (Objects.equals(type, "autostart")) {
                intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                String manufacturer = Build.MANUFACTURER;
                // Locale.ROOT keeps the lowercasing the same whatever the device language is.
                String lower = manufacturer.toLowerCase(Locale.ROOT);

                // Substring match on the lowercased manufacturer; the first branch that matches
                // wins.
                if (lower.contains("xiaomi")) {
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                } else if (lower.contains("oppo")) {
                    intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
                } else if (lower.contains("vivo")) {
                    intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
                } else if (lower.contains("huawei")) {
                    intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                } else if (lower.contains("samsung")) {
                    intent.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
                } else {
                    // Unknown manufacturers get the app details action, and the intent then names
                    // no component.
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                }

                // Every autostart branch receives this package URI, including the explicit
                // manufacturer components.
                intent.setData(Uri.parse("package:" + this.getPackageName()));

                this.startActivity(intent);
            } else {
                intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                intent.setData(Uri.parse("package:" + this.getPackageName()));

                this.startActivity(intent);
            }
        } catch (Exception e) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 
            intent.setData(Uri.parse("package:" + this.getPackageName()));

            this.startActivity(intent);
        }
    }

    /**
     * Returns a map whose status is ok, no_manager, no_clip, no_items or error. Only ok also
     * carries text, which is null when the first item has no text form, and timestamp.
     */
    private final Map<String, Object> readClipboardPayload() {
        try {
            Object service = this.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipboardManager cm = service instanceof ClipboardManager ? (ClipboardManager) service : null;

            if (cm == null) {
                return Collections.singletonMap("status", "no_manager");
            }

            ClipData clip = cm.getPrimaryClip();

            if (clip == null) {
                return Collections.singletonMap("status", "no_clip");
            }

            if (clip.getItemCount() <= 0) {
                return Collections.singletonMap("status", "no_items");
            } else {
                String text = null;
                ClipData.Item item = clip.getItemAt(0);
                if (item != null) {
                    // Only the first item is read; coerceToText also turns URI and intent items
                    // into text.
                    CharSequence coerced = item.coerceToText(this);
                    if (coerced != null) {
                        text = coerced.toString();
                    }
                }

                // Stays 0 below API 26, where the clip description has no timestamp, so 0 means
                // unknown.
                long timestamp = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    timestamp = clip.getDescription().getTimestamp();
                }

                // LinkedHashMap keeps the key order and accepts a null text value.
                Map<String, Object> payload = new LinkedHashMap<>();
                payload.put("status", "ok");
                payload.put("text", text);
                payload.put("timestamp", timestamp);
                return payload;
            }
        } catch (Exception e) {
            Log.w("CocBuluo", "readClipboardPayload 失败: " + e);

            return Collections.singletonMap("status", "error");
        }
    }

    /**
     * Stores the upgrades JSON text, the display time and the current epoch in coc_widget, redraws
     * all widgets, logs how many were redrawn and schedules the next update. The edit is applied
     * before updateAllWidgets, so the redraw already reads the new values through the same
     * in-memory preferences.
     */
    private final void updateWidget(String upgrades, String updateTime) {
        SharedPreferences.Editor editor = this.getSharedPreferences("coc_widget", Context.MODE_PRIVATE).edit();

        editor.putString("upgrades", upgrades);

        editor.putString("update_time", updateTime);

        editor.putLong("update_epoch", System.currentTimeMillis());

        editor.apply();

        int count = CocWidgetProvider.Companion.updateAllWidgets(this);

        String msg;
        if (count > 0) {
            long ms = CocWidgetProvider.Companion.getLastRedrawMs();

            msg = "收到 App 数据 → 已重绘 " + count + " 个小组件（重绘 " + ms + "ms）";
        } else {
            msg = "收到 App 数据，但桌面无小组件存活 → 未重绘（桌面看不到变化）";
        }

        this.appendWidgetLog("原生", msg);
        // Scheduled whether or not any widget was redrawn.
        CocWidgetProvider.Companion.scheduleNextUpdate(this, "App同步兜底");
    }

    /**
     * Connects the native bridges to this engine, restores hideFromRecents and registers the
     * settings channel handler. Each known method replies exactly once, and missing arguments are
     * replaced by defaults, so the helpers never receive null.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // Lets QuickImportEngine.dispatch reach this engine while the activity lives; onDestroy
        // detaches it.
        QuickImportEngine.INSTANCE.attachMainEngine(flutterEngine);

        AesGcmBridge.INSTANCE.attach(flutterEngine.getDartExecutor().getBinaryMessenger());

        SharedPreferences settings = this.getSharedPreferences("coc_settings", Context.MODE_PRIVATE);

        this.hideFromRecents = settings.getBoolean("hideFromRecents", false);

        MethodChannel methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                this.CHANNEL
        );

        methodChannel.setMethodCallHandler((MethodCall call, MethodChannel.Result result) -> {
            String method = call.method;
            if (method == null) {
                result.notImplemented();
                return;
            }

            switch (method) {

                case "getWidgetLogs":
                    result.success(this.getWidgetLogs());
                    return;

                case "clearWidgetLogs":
                    this.clearWidgetLogs();
                    result.success(true);
                    return;

                case "appendWidgetLog":
                    {
                        String source = call.argument("source");
                        if (source == null) {
                            source = "app";
                        }

                        String msg = call.argument("msg");
                        if (msg == null) {
                            msg = "";
                        }

                        this.appendWidgetLog( source,  msg);
                        result.success(true);
                        return;
                    }

                case "updateWidget":
                    {
                        String upgrades = call.argument("upgrades");
                        if (upgrades == null) {
                            upgrades = "[]";
                        }

                        String updateTime = call.argument("updateTime");
                        if (updateTime == null) {
                            updateTime = "--:--";
                        }

                        this.updateWidget( upgrades,  updateTime);
                        result.success(true);
                        return;
                    }

                case "openSettings":
                    {
                        String type = call.argument("type");
                        if (type == null) {
                            type = "app";
                        }

                        this.openSystemSettings(type);
                        result.success(true);
                        return;
                    }

                case "setHideFromRecents":
                    {
                        // A missing argument turns hiding off.
                        Boolean hide = call.argument("hide");

                        boolean hideValue;
                        if (hide != null) {
                            hideValue = hide.booleanValue();
                        } else {
                            hideValue = false;
                        }

                        // Takes effect at the next onStop and is persisted so the next
                        // configureFlutterEngine restores it.
                        this.hideFromRecents = hideValue;

                        SharedPreferences settingsPrefs = this.getSharedPreferences(
                                "coc_settings", Context.MODE_PRIVATE
                        );

                        settingsPrefs.edit().putBoolean("hideFromRecents", hideValue).apply();
                        result.success(true);
                        return;
                    }

                case "launchGame":
                    {
                        String pkg = call.argument("package");
                        if (pkg == null) {
                            // An empty name makes launchGame return false without asking the
                            // package manager.
                            pkg = "";
                        }

                        result.success(this.launchGame(pkg));
                        return;
                    }

                case "readClipboardPayload":
                    result.success(this.readClipboardPayload());
                    return;

                case "getPendingImportDir":
                    // Only the path is returned; the directory is not created here.
                    File dir = new File(this.getFilesDir(), "pending_imports");
                    String dirPath = dir.getAbsolutePath();
                    result.success(dirPath); 
                    return;

                case "isImportShortcutVisible":
                    result.success(ImportShortcutNotification.INSTANCE.isEntryVisible(this));
                    return;

                case "showImportShortcut":
                    result.success(ImportShortcutNotification.INSTANCE.show(this));
                    return;

                case "hideImportShortcut":
                    result.success(ImportShortcutNotification.INSTANCE.hide(this));
                    return;

                case "openImportShortcutChannelSettings":
                    result.success(ImportShortcutNotification.INSTANCE.openChannelSettings(this));
                    return;

                default:
                    result.notImplemented();
            }
        });
    }

    /**
     * The theme must be set before super.onCreate so the launch window already uses it.
     */
    @Override
    public void onCreate( Bundle savedInstanceState) {
        this.applyLaunchThemeByAppTheme();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        QuickImportEngine.INSTANCE.detachMainEngine();
        super.onDestroy();
    }

    /**
     * Finishes the activity and removes its task from recents when hiding is on, except during a
     * configuration change such as rotation, where the activity is recreated, and within 5000 ms
     * of a game launch from here. The flag is reset on every stop, so a stop 6000 ms after a
     * launch still removes the task.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Leaving the app to launch a game ourselves must not remove the task
        boolean selfInitiated = this.selfInitiatedJump && System.currentTimeMillis() - this.selfInitiatedJumpAtMs <= this.jumpGraceMs;

        this.selfInitiatedJump = false;

        if (this.hideFromRecents && 
                !this.isChangingConfigurations() &&
                !selfInitiated) {
            this.finishAndRemoveTask();
        }
    }
}
