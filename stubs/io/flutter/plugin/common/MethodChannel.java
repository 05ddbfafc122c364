// Stand-in for the Flutter engine: a named channel on one engine's messenger. A call made with
// invokeMethod reaches the handler set under the same name on the same messenger, at once.
package io.flutter.plugin.common;

public final class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    if (handler == null) messenger.handlers.remove(name);
    else messenger.handlers.put(name, handler);
  }

  public void invokeMethod(String method, Object arguments, Result callback) {
    MethodCallHandler handler = messenger.handlers.get(name);
    if (handler == null) callback.notImplemented();
    else handler.onMethodCall(new MethodCall(method, arguments), callback);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }
}
