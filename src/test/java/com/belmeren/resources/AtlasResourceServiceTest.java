package com.belmeren.resources;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AtlasResourceServiceTest {
  @Test
  public void readyNeedsTheRevisionMarkerAndBothKeyFiles() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    File[] needed = new File[3];
    String[] paths = {".zoml-atlas-4991-20261014-v2", "dragon2017/android/UpdateFile.xml",
        "dragon2017/assets/android/lua/logic.unity3d"};
    for (int i = 0; i < 3; i++) {
      needed[i] = new File(app.getExternalFilesDir(null), paths[i]);
      needed[i].getParentFile().mkdirs();
      needed[i].createNewFile();
    }
    for (File missing : needed) {
      missing.delete();
      assertEquals(missing.getName(), false, AtlasResourceService.ready(app));
      missing.createNewFile();
    }
    assertEquals(true, AtlasResourceService.ready(app));
  }
}
