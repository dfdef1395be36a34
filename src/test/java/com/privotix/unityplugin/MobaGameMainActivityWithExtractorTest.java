/*
 * Drives the game's main activity through resource setup under Robolectric. runRequestedService
 * does the system's share of the work by running whatever AtlasResourceService start the activity
 * queued and then pumping the main looper. The first pass fails at the storage check, so the label
 * shows the retry text, and clicking it queues a second start. The test then lays down files
 * matching the inventory. After the second pass the activity stops waiting and becomes
 * UnityPlayer.currentActivity.
 */
package com.privotix.unityplugin;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.belmeren.game.R;
import com.belmeren.resources.AtlasNativeSetup;
import com.belmeren.resources.AtlasResourceService;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MobaGameMainActivityWithExtractorTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Does the system's part: runs the service the screen asked for, then the main looper. */
  private void runRequestedService() throws Exception {
    // Builds the service from the intent the activity last started, so the service sees that
    // intent's extras; startCommand passes flags 0 and start id 1.
    Robolectric.buildService(AtlasResourceService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1);
    // The work finishes off the main thread, so this polls the static running flag at most 200
    // times at 50 ms each, about 10 seconds.
    for (int i = 0; i < 200 && AtlasResourceService.running; i++) Thread.sleep(50);
    // Lets results posted back to the main thread reach the activity before the label or Unity
    // state is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void setsUpResourcesThenGoesOnAsTheGame() throws Exception {
    // The field is static and other tests can leave it set, so it is cleared for the assertNull
    // below to mean something.
    UnityPlayer.currentActivity = null;
    ActivityController<MobaGameMainActivityWithExtractor> launch =
        Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).setup();
    TextView label = launch.get().findViewById(R.id.progress_bar_label);
    assertTrue(AtlasNativeSetup.waiting(launch.get()));
    assertNull(UnityPlayer.currentActivity);
    // No free storage: the shipped manifests pass and setup stops at the space check.
    runRequestedService();
    assertEquals("Free more storage, then tap Retry download.\nTap here to retry", label.getText().toString());
    // performClick returns true only when a click listener is attached; the click queues the start
    // that the second runRequestedService consumes.
    assertTrue(label.performClick());
    // Files already in place with their inventory sizes need no download, only the marker.
    File root = app.getExternalFilesDir(null);
    BufferedReader inventory = new BufferedReader(new InputStreamReader(app.getAssets().open("zoml-atlas-inventory.tsv")));
    for (String line; (line = inventory.readLine()) != null;) {
      // Each inventory line is size, tab, relative path; for example "2048\tdata/a.bin" gives a
      // 2048-byte file at data/a.bin under the external files directory.
      File file = new File(root, line.split("\t")[1]);
      file.getParentFile().mkdirs();
      // setLength creates the file at that exact size without writing any content.
      try (RandomAccessFile out = new RandomAccessFile(file, "rw")) { out.setLength(Long.parseLong(line.split("\t")[0])); }
    }
    runRequestedService();
    assertSame(launch.get(), UnityPlayer.currentActivity);
    assertFalse(AtlasNativeSetup.waiting(launch.get()));
  }
}
