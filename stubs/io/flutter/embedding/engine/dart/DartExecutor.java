// Stand-in for the Flutter engine: the Dart side of one engine. No Dart runs; an entry point that
// would run is logged under the tag "FlutterStandIn".
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
  private final BinaryMessenger messenger = new BinaryMessenger();

  public BinaryMessenger getBinaryMessenger() {
    return messenger;
  }

  public void executeDartEntrypoint(DartEntrypoint entrypoint) {
    Log.i("FlutterStandIn", "executeDartEntrypoint " + entrypoint.pathToBundle + " "
        + entrypoint.dartEntrypointFunctionName);
  }

  public static class DartEntrypoint {
    public final String pathToBundle;
    public final String dartEntrypointFunctionName;

    public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
      this.pathToBundle = pathToBundle;
      this.dartEntrypointFunctionName = dartEntrypointFunctionName;
    }
  }
}
