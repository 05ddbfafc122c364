// Stand-in for the Flutter engine: the loader that finds the app's Dart bundle. No Dart is loaded.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
  /** The real loader loads the engine's native library here; the stand-in has none. */
  public void startInitialization(Context context) {}

  /** The folder of the app's Flutter assets. */
  public String findAppBundlePath() {
    return "flutter_assets";
  }
}
