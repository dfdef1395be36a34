package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TictacTest {

  @Test
  public void tictacInitGivesFileInsideCreatedSavePath() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    File savePath = new File(activity.getFilesDir(), "records");

    String path = Tictac.getInstance().TictacInit(activity, savePath.getPath(), "take.mp4", true, "", "", "", "", "", "");

    assertEquals(new File(savePath, "take.mp4").getAbsolutePath(), path);
    assertTrue(savePath.isDirectory());
  }

  @Test
  public void callsLogOnlyWhileDebug() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    Tictac.getInstance().SetDebug(false);
    Tictac.getInstance().TictacStart(activity);
    assertTrue(ShadowLog.getLogsForTag("Tictac").isEmpty());

    Tictac.getInstance().SetDebug(true);
    Tictac.getInstance().TictacCapture(activity, 3);
    Tictac.getInstance().SetDebug(false);
    assertEquals("TictacCapture, delaySecs: 3", ShadowLog.getLogsForTag("Tictac").get(0).msg);
  }
}
