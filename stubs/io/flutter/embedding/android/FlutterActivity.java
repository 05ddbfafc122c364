// Stand-in for the Flutter engine: an Activity that owns one FlutterEngine from onCreate to
// onDestroy and lets the subclass register its channels on it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {}

  @Override
  protected void onDestroy() {
    super.onDestroy();
    flutterEngine.destroy();
    flutterEngine = null;
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }
}
