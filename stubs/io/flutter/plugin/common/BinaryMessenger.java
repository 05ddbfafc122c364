// Stand-in for the Flutter engine: the channel table of one engine, one handler a channel name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
  public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
}
