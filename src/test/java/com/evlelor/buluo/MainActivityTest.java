package com.evlelor.buluo;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void pendingImportDir() {
    MainActivity activity = Robolectric.setupActivity(MainActivity.class);
    Object[] out = new Object[1];
    new MethodChannel(activity.getFlutterEngine().getDartExecutor().getBinaryMessenger(), "com.evlelor.buluo/settings")
        .invokeMethod("getPendingImportDir", Collections.emptyMap(), new MethodChannel.Result() {
          public void success(Object r) { out[0] = r; }
          public void error(String c, String m, Object d) { out[0] = c; }
          public void notImplemented() { out[0] = "ni"; }
        });
    assertEquals(new File(activity.getFilesDir(), "pending_imports").getAbsolutePath(), out[0]);
  }
}
