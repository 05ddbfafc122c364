/*
 * A transparent, untouchable Activity that launches, reads the clipboard, stashes village JSON for
 * later import and finishes without animation. Android only lets the focused app read the
 * clipboard, so the read waits for onWindowFocusChanged; a 3-second guard posted in onCreate ends
 * the Activity if focus never arrives. After a successful stash it switches the notification to
 * its stashed state and hands off to QuickImportEngine. The handled and finished flags make the
 * read and the exit each run at most once per instance.
 */
package com.evlelor.buluo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

import org.json.JSONObject;

/**
 * 快速导入的入口 Activity。
 *
 * 获得窗口焦点后读取剪贴板；内容是带 tag/timestamp 的 JSON 时暂存，然后无动画退出。
 *
 * # 行为与约束
 * * [onCreate] 内把窗口标记为 FLAG_NOT_TOUCHABLE，事件全穿透，并设 3 秒焦点兜底。
 * * 每个 Activity 实例只做一次暂存；焦点再次变化直接忽略。
 * * 非致命异常一律捕获记日志。
 *
 * # 写入格式
 * 每个暂存文件为剪贴板中的 JSON 文本，路径为
 * `filesDir/pending_imports/{tag-slug}.json`。`tag-slug` 仅保留
 * `[A-Za-z0-9]`，其它字符替换为 `_`，避免非法文件名。
 *
 * # "更新覆盖较早版本"规则
 * 若 target 文件已存在且其 `timestamp` 大于新数据的 `timestamp`，跳过本次暂存。
 */
public final class ImportShortcutActivity extends Activity {

  private static final String TAG = "ImportShortcut";

  /** 暂存子目录名 (filesDir 下)。 */
  public static final String PENDING_DIR = "pending_imports";

  /** 剪贴板内容字符上限，超出即忽略。 */
  private static final int MAX_CHARS = 512 * 1024;

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Keeping one Runnable instance lets exitSilently cancel exactly this pending timeout.
   */
  private final Runnable focusGuard = () -> onFocusTimeout(this);

  private boolean handled = false;
  private boolean finished = false;

  /** 焦点兜底超时：放弃本次导入并退出。 */
  public static void onFocusTimeout(ImportShortcutActivity activity) {
    Log.w(TAG, "3 秒内未获得窗口焦点，放弃本次导入");
    activity.exitSilently();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate");
    try {
      // 让所有事件穿透。
      getWindow().addFlags(
          android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    } catch (Exception e) {
      Log.w(TAG, "设置 FLAG_NOT_TOUCHABLE 失败: " + e);
    }
    // 焦点迟迟未到时，3 秒后兜底放弃本次导入。
    handler.postDelayed(focusGuard, 3000);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Losing focus, or regaining it after the first read, does nothing.
    if (!hasFocus || handled) return;
    handled = true;
    try {
      readClipboardAndStash();
    } catch (Exception e) {
      Log.e(TAG, "处理剪贴板异常: " + e, e);
    }
    // The Activity exits whether the stash succeeded, was skipped or threw.
    exitSilently();
  }

  /**
   * 退出本 Activity，不让任何过渡动画参与。
   */
  private void exitSilently() {
    // The timeout and the focus path can both reach here; the flag stops a second finish.
    if (finished) return;
    finished = true;
    handler.removeCallbacks(focusGuard);
    // 零动画退出。
    finish();
    // Passing 0, 0 right after finish() suppresses the exit transition.
    overridePendingTransition(0, 0);
  }

  private void readClipboardAndStash() {
    Object service = getSystemService(CLIPBOARD_SERVICE);
    ClipboardManager cm = service instanceof ClipboardManager ? (ClipboardManager) service : null;
    if (cm == null) {
      Log.i(TAG, "剪贴板服务不可用，忽略");
      return;
    }

    CharSequence cs = null;
    ClipData clip = cm.getPrimaryClip();
    if (clip != null && clip.getItemCount() > 0) {
      ClipData.Item item = clip.getItemAt(0);
      if (item != null) {
        // coerceToText turns non-text items, such as a URI or an intent, into text, so only the
        // first item is considered.
        CharSequence text = item.coerceToText(this);
        cs = (text != null) ? text.toString() : null;
      }
    }
    if (cs == null || StringsKt.isBlank(cs)) {
      Log.i(TAG, "剪贴板为空，忽略");
      return;
    }

    String raw = trimWhitespace(cs.toString());
    // For example, a 600,000-char clip is dropped here before any JSON parsing.
    if (raw.length() > MAX_CHARS) {
      Log.i(TAG, "剪贴板内容过大(" + raw.length() + ")，忽略");
      return;
    }

    JSONObject probe;
    try {
      probe = new JSONObject(raw);
    } catch (Exception e) {
      Log.i(TAG, "剪贴板不是 JSON，忽略");
      return;
    }

    String tag = probe.optString("tag", "");
    long ts = probe.optLong("timestamp", 0L);
    // optLong returns 0 when timestamp is missing or not numeric, so such JSON is treated as not
    // village data, just like an empty tag.
    if (tag.length() == 0 || ts <= 0L) {
      Log.i(TAG, "缺少 tag/timestamp，不是村庄数据，忽略");
      return;
    }

    // A false result means a write failure or an existing newer file; in both cases the
    // notification and the engine are left alone.
    if (!stash(tag, ts, raw)) return;
    Log.i(TAG, "已暂存 tag=" + tag + " ts=" + ts);
    // 通知切到「已暂存」形态。
    ImportShortcutNotification.INSTANCE.markStashed(this, tag);
    // 暂存成功后交给 QuickImportEngine 分发。
    QuickImportEngine.INSTANCE.dispatch(this);
  }

  /** 去掉首尾空白（含 Unicode 空格字符）。 */
  private static String trimWhitespace(String s) {
    int start = 0;
    int end = s.length() - 1;
    while (start <= end
        && (Character.isWhitespace(s.charAt(start)) || Character.isSpaceChar(s.charAt(start)))) {
      start++;
    }
    while (end >= start
        && (Character.isWhitespace(s.charAt(end)) || Character.isSpaceChar(s.charAt(end)))) {
      end--;
    }
    // If every char is blank, start runs past end and this returns "".
    return s.substring(start, end + 1);
  }

  /**
   * 写入 `filesDir/pending_imports/{slug}.json`。
   * 若目标文件已存在且 timestamp 比新数据新 → 保留旧文件（返回 false）。
   */
  private boolean stash(String tag, long ts, String raw) {
    try {
      File dir = new File(getFilesDir(), PENDING_DIR);
      if (!dir.exists() && !dir.mkdirs()) {
        Log.e(TAG, "创建暂存目录失败: " + dir.getAbsolutePath());
        return false;
      }

      // For example, the tag "#2PQ-8" becomes "_2PQ_8". Tags that differ only in non-alphanumeric
      // characters share one file.
      String slug = Pattern.compile("[^A-Za-z0-9]").matcher(tag).replaceAll("_");
      File target = new File(dir, slug + ".json");

      if (target.exists()) {
        try {
          long oldTs = new JSONObject(FilesKt.readText(target, StandardCharsets.UTF_8)).optLong("timestamp", 0L);
          // The existing file is kept only if it is strictly newer; an equal timestamp is
          // overwritten.
          if (oldTs > ts) {
            Log.i(TAG, "tag=" + tag + " 已有更新数据(" + oldTs + ">" + ts + ")，跳过");
            return false;
          }
        } catch (Exception ignore) {
          // 旧文件损坏，直接覆盖
        }
      }

      // FileOutputStream truncates any existing file, so the new JSON replaces it completely.
      try (FileOutputStream out = new FileOutputStream(target)) {
        out.write(raw.getBytes(StandardCharsets.UTF_8));
      }
      Log.i(TAG, "已写入 " + target.getName() + "（" + raw.length() + " 字符）");
      return true;
    } catch (Exception e) {
      Log.e(TAG, "暂存失败 tag=" + tag + ": " + e);
      return false;
    }
  }
}
