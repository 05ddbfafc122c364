// Stand-in for the Flutter engine: one engine with its own channel table. No Dart runs; tests and
// the start example play the Dart side by calling the channels.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public FlutterEngine(Context context) {}

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  /** Ends the engine: its channels reach no handler any more. */
  public void destroy() {
    dartExecutor.getBinaryMessenger().handlers.clear();
  }
}
