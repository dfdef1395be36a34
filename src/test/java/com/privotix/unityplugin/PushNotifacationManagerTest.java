/*
 * Exercises the static PushNotifacationManager API. Local pushes become JobScheduler jobs keyed by
 * their name extra, and the test replaces them by name, removes them by name, within an hour
 * window, or all at once. Tapping the posted notification starts the main activity and records the
 * push name, and the launching intent's extras come back as JSON. Firebase token and message
 * callbacks are expected to reach Unity as printed UnitySendMessage lines, so setUp captures
 * System.out and lastSent parses the last line printed.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PushNotifacationManagerTest {

  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream savedOut;
  private Activity activity;

  @Before
  public void setUp() {
    savedOut = System.out;
    // Stdout goes to the in-memory buffer with autoflush on, and tearDown restores it so later
    // tests print normally.
    System.setOut(new PrintStream(out, true));
    // The launching intent carries campaign=spring, which launchExtrasAsJson reads back.
    activity = Robolectric.buildActivity(Activity.class, new Intent().putExtra("campaign", "spring")).setup().get();
    PushNotifacationManager.InitPushManager(activity);
  }

  @After
  public void tearDown() {
    System.setOut(savedOut);
  }

  /**
   * time is the delay in seconds as a string; "60" becomes a 60000 ms minimum latency.
   */
  private static HashMap<String, String> push(String name, String time) {
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("name", name);
    data.put("title", "Title " + name);
    data.put("body", "Body " + name);
    data.put("time", time);
    return data;
  }

  /** name -> the pending job, sorted by name. */
  private TreeMap<String, JobInfo> jobs() {
    TreeMap<String, JobInfo> jobs = new TreeMap<String, JobInfo>();
    for (JobInfo job : ((JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
      jobs.put(job.getExtras().getString("name"), job);
    }
    return jobs;
  }

  @Test
  public void addPushSchedulesJobWithDataAndDelay() {
    PushNotifacationManager.AddPush(push("daily", "60"));

    JobInfo job = jobs().get("daily");
    assertEquals(1, jobs().size());
    assertEquals(PushNotifacationJobService.class.getName(), job.getService().getClassName());
    assertEquals(60000, job.getMinLatencyMillis());
    assertEquals("Body daily", job.getExtras().getString("body"));
  }

  @Test
  public void tapOnNotificationOpensAppAndGivesItsName() throws Exception {
    PushNotifacationManager.AddPush(push("event", "0"));
    JobInfo job = jobs().get("event");
    // Runs the job with its own scheduled id and extras, as the scheduler would.
    PushNotifacationJobServiceTest.runJob(activity, job.getId(), job.getExtras());

    NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Shadows.shadowOf(notificationManager).getNotification(1024).contentIntent.send();
    // send only queues the PendingIntent, and idling the looper delivers it so the activity start
    // and launch name become visible.
    Shadows.shadowOf(Looper.getMainLooper()).idle();

    // The tapped push's name, "event", is what GetLaunchNotification reports.
    assertEquals("event", PushNotifacationManager.GetLaunchNotification());
    Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MobaGameMainActivityWithExtractor.class.getName(), started.getComponent().getClassName());
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void sameNameReplacesPushAndItsFireTime() {
    PushNotifacationManager.AddPush(push("daily", "60"));
    HashMap<String, String> later = push("daily", "7200");
    later.put("body", "Later");
    PushNotifacationManager.AddPush(later);

    assertEquals(1, jobs().size());
    // The replacing push's 7200 s delay gives 7200000 ms.
    assertEquals(7200000, jobs().get("daily").getMinLatencyMillis());
    assertEquals("Later", jobs().get("daily").getExtras().getString("body"));
    // The kept fire time is the new one: not within the hour any more.
    PushNotifacationManager.RemoveVeryclosedNotifacation(1);
    assertEquals(1, jobs().size());
  }

  @Test
  public void removalsByNameByHourWindowAndAll() {
    // Delays are a=1800, b=3500, c=3700, and 90000 s for both d and e.
    PushNotifacationManager.AddPush(push("a", "1800"));
    PushNotifacationManager.AddPush(push("b", "3500"));
    PushNotifacationManager.AddPush(push("c", "3700"));
    PushNotifacationManager.AddPush(push("d", "90000"));
    PushNotifacationManager.AddPush(push("e", "90000"));

    PushNotifacationManager.RemovePush("d");
    // Removing a name with no job changes nothing and throws nothing.
    PushNotifacationManager.RemovePush("unknown");
    assertEquals("[a, b, c, e]", jobs().keySet().toString());

    // A one-hour window is 3600 s, so a (1800) and b (3500) go, while c (3700) and e (90000) stay.
    PushNotifacationManager.RemoveVeryclosedNotifacation(1);
    assertEquals("[c, e]", jobs().keySet().toString());

    PushNotifacationManager.RemoveAllPush();
    assertTrue(jobs().isEmpty());
    // What was removed is gone from the kept schedule too: the name gets a job again.
    PushNotifacationManager.AddPush(push("a", "10"));
    assertEquals("[a]", jobs().keySet().toString());
  }

  @Test
  public void launchExtrasAsJson() throws Exception {
    assertEquals("spring", new JSONObject(PushNotifacationManager.GetLaunchExtras()).getString("campaign"));

    PushNotifacationManager.InitPushManager(Robolectric.buildActivity(Activity.class).setup().get());
    // Re-initialising with an activity whose intent has no extras makes GetLaunchExtras return the
    // empty string rather than "{}".
    assertEquals("", PushNotifacationManager.GetLaunchExtras());
  }

  private String lastSent(String method) {
    // Takes the last printed line and expects it to read UnitySendMessage(Receiver, method,
    // message).
    String[] lines = out.toString().trim().split("\n");
    String line = lines[lines.length - 1].trim();
    String prefix = "UnitySendMessage(Receiver, " + method + ", ";
    assertTrue(line, line.startsWith(prefix));
    // Cuts the prefix and drops the final character, the closing parenthesis, to leave only the
    // message.
    return line.substring(prefix.length(), line.length() - 1);
  }

  @Test
  public void tokenGoesToUnityAndGetInstanceIdToken() {
    // "Receiver" is the Unity game object name that lastSent expects in every printed line.
    PushNotifacationManager.InitRemote("1:1234567890:android:0a1b2c3d", "Receiver");
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");

    assertEquals("token-1", lastSent("OnFirebaseTokenRefreshed"));
    // The refreshed token is kept and is also readable through GetInstanceIdToken.
    assertEquals("token-1", PushNotifacationManager.GetInstanceIdToken());
  }

  @Test
  public void messagesGoToUnityAsJson() throws Exception {
    PushNotifacationManager.InitRemote("1:1234567890:android:0a1b2c3d", "Receiver");
    MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    Bundle bundle = new Bundle();
    bundle.putString("from", "1234567890");
    bundle.putString("gcm.n.e", "1");
    // The gcm.n.* keys fill RemoteMessage.getNotification(), so title, body and link appear under
    // "notification" in the JSON.
    bundle.putString("gcm.n.title", "Arena");
    bundle.putString("gcm.n.body", "Opens now");
    bundle.putString("gcm.n.link", "https://localhost/arena");
    // Keys outside the gcm namespace, such as level, go under "data".
    bundle.putString("level", "7");
    service.onMessageReceived(new RemoteMessage(bundle));

    JSONObject json = new JSONObject(lastSent("OnFirebaseMessageReceived"));
    assertEquals("1234567890", json.getString("from"));
    assertEquals("7", json.getJSONObject("data").getString("level"));
    assertEquals("Arena", json.getJSONObject("notification").getString("title"));
    assertEquals("Opens now", json.getJSONObject("notification").getString("body"));
    assertEquals("https://localhost/arena", json.getJSONObject("notification").getString("link"));

    // Data only: no notification part.
    Bundle dataOnly = new Bundle();
    dataOnly.putString("from", "1234567890");
    dataOnly.putString("gift", "gold");
    service.onMessageReceived(new RemoteMessage(dataOnly));

    json = new JSONObject(lastSent("OnFirebaseMessageReceived"));
    assertEquals("gold", json.getJSONObject("data").getString("gift"));
    // With no gcm.n.* keys the message has no notification part, and the JSON then has no
    // "notification" key.
    assertFalse(json.has("notification"));
  }

  @Test
  public void emptyGameObjectNameSendsNothing() {
    // An empty game object name stops all UnitySendMessage output, yet the token is still stored.
    PushNotifacationManager.InitRemote("1:1234567890:android:0a1b2c3d", "");
    MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    service.onNewToken("token-2");
    service.onMessageReceived(new RemoteMessage(new Bundle()));

    assertFalse(out.toString(), out.toString().contains("UnitySendMessage"));
    assertEquals("token-2", PushNotifacationManager.GetInstanceIdToken());
  }
}
