/*
 * Robolectric tests of the resource setup. One checks that AtlasResourceService.ready reports true
 * only when a marker file and two key files all exist under the app's external files folder. The
 * other checks that a finished setup activity can be garbage collected once its lifecycle has
 * ended.
 */
package com.belmeren.resources;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtlasResourceServiceTest {
  @Test
  public void readyNeedsTheRevisionMarkerAndBothKeyFiles() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // All three files are created first, so each later check differs from the ready state by
    // exactly one missing file.
    File[] needed = new File[3];
    String[] paths = {".zoml-atlas-4991-20261014-v2", "dragon2017/android/UpdateFile.xml",
        "dragon2017/assets/android/lua/logic.unity3d"};
    for (int i = 0; i < 3; i++) {
      needed[i] = new File(app.getExternalFilesDir(null), paths[i]);
      needed[i].getParentFile().mkdirs();
      needed[i].createNewFile();
    }
    // Deletes each file in turn and expects ready to be false, with that file's name as the
    // failure message. The file is restored before the next round, so a missing file is caught
    // whatever its position.
    for (File missing : needed) {
      missing.delete();
      assertEquals(missing.getName(), false, AtlasResourceService.ready(app));
      missing.createNewFile();
    }
    assertEquals(true, AtlasResourceService.ready(app));
  }

  @Test
  public void aClosedSetupScreenIsReleased() throws Exception {
    ActivityController<MobaGameMainActivityWithExtractor> screen =
        Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
    // A weak reference lets the test see whether anything still holds the activity after destroy.
    WeakReference<Activity> closed = new WeakReference<>(screen.get());
    screen.get().finish();
    screen.pause().stop().destroy();
    screen = null;
    // Runs main-looper tasks posted within the next second, so delayed callbacks that could hold
    // the activity have run before the check.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Up to 50 collections 20 ms apart, about one second in all, because a single System.gc call
    // need not clear the reference.
    for (int i = 0; i < 50 && closed.get() != null; i++) {
      System.gc();
      Thread.sleep(20);
    }
    assertNull(closed.get());
  }
}
