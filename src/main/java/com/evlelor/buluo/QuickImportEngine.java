/*
 * Runs a pending quick import in Dart, either on the main activity's engine or on a temporary
 * headless engine. dispatch tells a live main engine to runNow over the quick_import channel;
 * otherwise it starts a hold service and, on the main thread, builds a headless engine that runs
 * the quickImportEntry entrypoint. The headless engine is destroyed when Dart calls done or after
 * 30 s, whichever comes first, and that teardown also stops the hold service. Static fields hold
 * the shared state.
 */
package com.evlelor.buluo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.Objects;

public final class QuickImportEngine {
    private static final String TAG = "QuickImportEngine";
    private static final String CHANNEL = "com.evlelor.buluo/quick_import";
    private static final String ENTRYPOINT = "quickImportEntry";
    private static final long HEADLESS_TIMEOUT_MS = 30_000L;

    /**
     * Weak so that the engine of a destroyed activity is not kept alive through this reference.
     */
    private static WeakReference<FlutterEngine> mainEngine;
    /**
     * Set by each dispatch; releaseHold needs it to stop the service and does nothing while it is
     * null.
     */
    private static Context appContext;
    /**
     * Non-null while a headless run is active, which stops a second dispatch from building another
     * engine.
     */
    private static FlutterEngine headless;
    public static final QuickImportEngine INSTANCE = new QuickImportEngine();
    /**
     * Engine creation, teardown and the timeout all run as messages on the main looper.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    // Forces cleanup if the headless engine never reports "done"
    private static final Runnable headlessTimeout = QuickImportEngine::handleHeadlessTimeout;

    private QuickImportEngine() {}

    public final void attachMainEngine(FlutterEngine engine) {
        mainEngine = new WeakReference<>(engine);
    }

    public final void detachMainEngine() {
        mainEngine = null;
    }

    /**
     * With a live main engine the call returns right after sending runNow, and error or
     * notImplemented replies are only logged. If building the channel throws, control falls
     * through to the headless path.
     */
    public final void dispatch(Context context) {
        Context appCtx = context.getApplicationContext();
        appContext = appCtx;
        WeakReference<FlutterEngine> mainRef = mainEngine;
        FlutterEngine main = mainRef != null ? mainRef.get() : null;
        Log.i(TAG, "收到派发：主引擎" + (main != null ? "在场，就地命令它消费" : "不在场，准备起无界面引擎"));
        if (main != null) {
            try {
                MethodChannel channel = new MethodChannel(main.getDartExecutor().getBinaryMessenger(), CHANNEL);
                channel.invokeMethod("runNow", null, new MethodChannel.Result() {
                    public void success(Object result) {
                        Log.i(QuickImportEngine.TAG, "主引擎已就地消费暂存导入，result=" + result);
                    }

                    public void error(String code, String message, Object details) {
                        Log.w(QuickImportEngine.TAG, "主引擎消费失败（" + code + " " + message + "），交给回前台时的兜底");
                    }

                    public void notImplemented() {
                        Log.w(QuickImportEngine.TAG, "主引擎尚未挂上处理器，交给启动流程兜底");
                    }
                });
                return;
            } catch (Exception e) {
                Log.w(TAG, "主引擎不可用（" + e + "），改用无界面引擎");
            }
        }
        // The hold service starts before the engine is built; the failure paths in runHeadless
        // release it again.
        QuickImportHoldService.Companion.start(appContext);
        // Posted so that the engine is built on the main thread.
        handler.post(() -> runDispatch(appCtx));
    }

    private static final void runDispatch(Context context) {
        QuickImportEngine.INSTANCE.runHeadless(context);
    }

    private final void runHeadless(Context context) {
        if (headless != null) {
            Log.i(TAG, "无界面引擎已在运行，跳过重复启动");
        } else {
            try {
                FlutterLoader loader = FlutterInjector.instance().flutterLoader();

                // A failure here is logged and ignored, and the engine is created anyway.
                loader.startInitialization(context);
            } catch (Exception e) {
                Log.w(TAG, "FlutterLoader 初始化调用失败（通常表示已经初始化过）: " + e);
            }

            long t0 = System.currentTimeMillis();
            long t1;
            FlutterEngine engine;
            try {
                engine = new FlutterEngine(context);
                t1 = System.currentTimeMillis();
            } catch (Exception e) {
                Log.e(TAG, "创建无界面引擎失败: " + e, e);
                releaseHold();

                return;
            }

            // Stored before the entrypoint runs, so a done call or the timeout can find and
            // destroy it.
            headless = engine;

            AesGcmBridge.INSTANCE.attach(engine.getDartExecutor().getBinaryMessenger());
            try {
                MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL);
                channel.setMethodCallHandler( (call, result) -> {
                    if (Objects.equals(call.method, "done")) {
                        result.success(true);
                        Log.i(TAG, "无界面引擎报告已完成导入");
                        // Teardown runs as a later main-looper message, after this callback has
                        // replied.
                        handler.post(QuickImportEngine::handleHeadlessShutdown);
                    } else {
                        result.notImplemented();
                    }
                });

                DartExecutor.DartEntrypoint entrypoint = new DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), ENTRYPOINT);

                engine.getDartExecutor().executeDartEntrypoint(entrypoint);
                long t2 = System.currentTimeMillis();
                // Armed only once the entrypoint has started; shutdownHeadless cancels it.
                handler.postDelayed(
                        headlessTimeout
                        , HEADLESS_TIMEOUT_MS);

                Log.i(TAG, "已启动无界面引擎执行快捷导入（引擎构造 " 
                        + (t1 - t0) + "ms · 执行入口 " + (t2 - t1) + "ms · entrypoint=" + ENTRYPOINT + "）");
            } catch (Exception e) {
                Log.e(TAG, "启动无界面引擎失败: " + e, e);
                shutdownHeadless();
            }
        }
    }

    private static final void handleHeadlessTimeout() {
        Log.w(TAG, "无界面引擎 "+HEADLESS_TIMEOUT_MS+"ms 未回传 done，强制收尾");
        INSTANCE.shutdownHeadless();
    }

    /**
     * Cancels the timeout, destroys the engine and releases the hold. The field is cleared before
     * destroy, so a second call finds null and only releases the hold again.
     */
    private final void shutdownHeadless() {
        handler.removeCallbacks(headlessTimeout);
        FlutterEngine engine = headless;
        headless = null;
        if (engine != null) {
            try {
                engine.destroy();
                Log.i(TAG, "无界面引擎已销毁");
            } catch (Exception e) {
                Log.w(TAG, "销毁无界面引擎失败: " + e);
            }
        }

        releaseHold();
    }

    private static final void handleHeadlessShutdown() {
        INSTANCE.shutdownHeadless();
    }

    /**
     * Stops the hold service through the context saved by the last dispatch; a failure is only
     * logged.
     */
    private final void releaseHold() {
        Context appCtx = appContext;
        if (appCtx == null) {
            return;
        }
        try {
            QuickImportHoldService.Companion.stop(appCtx);
        } catch (Exception e) {
            Log.w(TAG, "停止保活 Service 失败: " + e);
        }
    }

}
