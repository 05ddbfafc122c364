// Stand-in for the Flutter engine: one call on a method channel, its arguments a map.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument under key, or null when there are no arguments or no such key. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) return null;
    return (T) ((Map<?, ?>) arguments).get(key);
  }
}
