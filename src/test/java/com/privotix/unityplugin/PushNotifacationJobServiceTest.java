/*
 * Tests for PushNotifacationJobService. runJob plays the job scheduler. It marks the app's process
 * as cached, starts the service, hands it a job id and extras, and idles the main looper for one
 * second. PushNotifacationManagerTest reuses runJob. The tests check that a missing title or body
 * posts nothing, that bodies from successive jobs stack into notification 1024, and when a job
 * reports itself finished. A final test checks that the alarm service ends its worker thread when
 * destroyed.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.os.Looper;
import android.os.PersistableBundle;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotifacationJobServiceTest {

  /** The system's part: runs a due job with the app in the background and lets its 1000 ms pass. */
  static PushNotifacationJobService runJob(Context context, int jobId, PersistableBundle extras) {
    // Process name, pid 1, and a package list holding only this app.
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
        context.getPackageName(), 1, new String[] {context.getPackageName()});
    // IMPORTANCE_CACHED makes the app read as being in the background when the service asks
    // ActivityManager.
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
    Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(Collections.singletonList(process));
    PushNotifacationJobService service = Robolectric.buildService(PushNotifacationJobService.class).create().get();
    // Only the job id and extras matter here; the other constructor arguments are left null, 0 or
    // false.
    service.onStartJob(new JobParameters(null, null, jobId, extras, null, null, 0, false, false, false, null, null, null));
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    return service;
  }

  private static PersistableBundle extras(String name, String title, String body) {
    PersistableBundle extras = new PersistableBundle();
    extras.putString("name", name);
    extras.putString("title", title);
    extras.putString("body", body);
    return extras;
  }

  /**
   * InitPushManager gets an activity before any job runs; the tests then use its application
   * context for system services.
   */
  private static Context init() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PushNotifacationManager.InitPushManager(activity);
    return activity.getApplicationContext();
  }

  @Test
  public void emptyTitleOrBodyPostsNothing() {
    Context context = init();
    runJob(context, 1, extras("a", "", "body"));
    runJob(context, 2, extras("b", "title", ""));
    runJob(context, 3, extras("c", null, "body"));
    // Each of the three jobs lacks a title or a body, and the empty string and null count alike,
    // so no notification with id 1024 exists.
    assertNull(Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1024));
  }

  @Test
  public void bodiesStackInNotification1024() {
    Context context = init();
    // A start through startService clears what earlier jobs stacked.
    Robolectric.buildService(PushNotifacationJobService.class).create().get().onStartCommand(null, 0, 1);

    runJob(context, 1, extras("daily", "Daily", "First"));
    runJob(context, 2, extras("event", "Event", "Second"));

    Notification notification = Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1024);
    // The title comes from the latest job, while the text joins the bodies with newlines in job
    // order; with two jobs, number is 2.
    assertEquals("Event", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("First\nSecond", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(2, notification.number);
    assertEquals("push_notifications", notification.getChannelId());
  }

  @Test
  public void jobFinishesWhenNothingIsPosted() {
    // With nothing to post, the job reports finished once runJob's idle has passed.
    PushNotifacationJobService service = runJob(init(), 1, extras("a", "", "body"));
    assertTrue(Shadows.shadowOf(service).getIsJobFinished());
  }

  @Test(timeout = 30000)
  public void jobWithPictureFinishesAfterPosting() throws Exception {
    Context context = init();
    PersistableBundle extras = extras("event", "Event", "Starts");
    PushNotifacationJobService service;
    // A server that never answers keeps the picture download waiting until it closes.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // pic_addr points the picture download at the silent server, so the job cannot finish while
      // the socket stays open.
      extras.putString("pic_addr", "http://127.0.0.1:" + server.getLocalPort() + "/p.png");
      service = runJob(context, 1, extras);
      assertFalse(Shadows.shadowOf(service).getIsJobFinished());
    }
    // Leaving the try block closes the server and ends the download; this loop waits for the job
    // to finish, and the 30 s timeout bounds the wait.
    while (!Shadows.shadowOf(service).getIsJobFinished()) {
      Thread.sleep(25);
    }
    // The notification is still posted even though the picture could not be fetched.
    assertNotNull(Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1024));
  }

  @Test
  public void alarmServiceQuitsItsWorkerThreadWhenDestroyed() throws Exception {
    PushNotifacationAlarmService service = Robolectric.buildService(PushNotifacationAlarmService.class).create().get();
    // The worker looper lives in a private field and is read by reflection.
    Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
    service.onDestroy();
    // Waits up to 5 seconds for the worker thread to exit after onDestroy.
    looper.getThread().join(5000);
    assertFalse(looper.getThread().isAlive());
  }
}
