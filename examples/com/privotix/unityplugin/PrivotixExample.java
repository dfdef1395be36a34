/*
 * Four Robolectric tests drive the privotix plug-in through the static calls Unity makes, and they
 * play the parts Robolectric lacks. localPush serves a picture over local HTTP and schedules
 * pushes through PushNotifacationManager. It then acts as the job system, running due jobs on
 * PushNotifacationJobService and tapping the resulting notification. remotePush hands tokens and
 * messages straight to MyFirebaseMessagingService, and tictac only initialises capture. streaming
 * binds StreamService, answers ShareStream's consent request with a proxied media projection, and
 * connects to a local RTMP listener. Within each test the steps build on one another, and the
 * tests share static plug-in state such as UnityPlayer.currentActivity and
 * ShareStream.mResultIntent.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

/**
 * The privotix plug-in as Unity calls it, under Robolectric. The example plays Unity's part (the
 * static calls; UnitySendMessage lines show what Unity receives), the system's part (running the
 * scheduled jobs, the tap on the notification) and, for remote push, the FCM server's part through
 * the Firebase service's own entry points. For streaming it plays the device's part where Robolectric
 * has none: the user's answer to the consent screen with its media projection, and an H.264 encoder.
 *
 * Run: mvn -o -q test -Dtest=PrivotixExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrivotixExample {

  @Test
  public void localPush() throws Exception {
    // The picture of one push, served on 127.0.0.1.
    BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(image, "png", png);
    final byte[] picture = png.toByteArray();
    // Port 0 lets the system choose a free port, which the URL then reads back from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/event.png", exchange -> {
      exchange.sendResponseHeaders(200, picture.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(picture);
      }
    });
    server.start();
    String picUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/event.png";

    try {
      // The launch intent carries extras, so GetLaunchExtras has something to report after init.
      Activity activity = Robolectric.buildActivity(Activity.class,
          new Intent().putExtra("campaign", "spring").putExtra("level", 12)).setup().get();
      Context context = activity.getApplicationContext();
      JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      System.out.println("== Unity: InitPushManager");
      PushNotifacationManager.InitPushManager(activity);
      // get(0) expects InitPushManager to have created at least one notification channel.
      System.out.println("channel: " + notificationManager.getNotificationChannels().get(0).getId());
      System.out.println("GetLaunchExtras -> " + PushNotifacationManager.GetLaunchExtras());

      System.out.println("== Unity: AddPush daily (60 s), event (120 s, picture), weekly (3 h), daily again (30 s)");
      // Times are given in seconds as strings. "daily" is added twice, so the next printJobs shows
      // whether the second one replaces the first or adds to it.
      PushNotifacationManager.AddPush(push("daily", "Daily reward", "Your daily reward is ready", "60", null));
      PushNotifacationManager.AddPush(push("event", "Event", "The spring event starts now", "120", picUrl));
      PushNotifacationManager.AddPush(push("weekly", "Weekly chest", "Your weekly chest is full", "10800", null));
      PushNotifacationManager.AddPush(push("daily", "Daily reward", "Your daily gift is waiting", "30", null));
      printJobs(jobScheduler);

      System.out.println("== System: the app goes to the background; the due jobs run");
      // Marking the app's only process IMPORTANCE_CACHED is how the example tells the plug-in the
      // app is in the background.
      ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
          context.getPackageName(), 1, new String[] {context.getPackageName()});
      process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
      Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
          .setProcesses(Collections.singletonList(process));
      // The first pass runs jobs due within 120000 ms that have no picture, expecting notification
      // 1024 to show count 1. The weekly job (10800 s = 10,800,000 ms) is never run.
      for (JobInfo job : jobScheduler.getAllPendingJobs()) {
        if (job.getMinLatencyMillis() <= 120000 && job.getExtras().getString("pic_addr") == null) {
          runJob(jobScheduler, job, notificationManager, 1);
        }
      }
      // runJob cancels each job it runs, so this second pass finds only the picture job left in
      // the window and expects count 2.
      for (JobInfo job : jobScheduler.getAllPendingJobs()) {
        if (job.getMinLatencyMillis() <= 120000) {
          runJob(jobScheduler, job, notificationManager, 2);
        }
      }
      Notification notification = Shadows.shadowOf(notificationManager).getNotification(1024);
      // This is the typed getParcelable form. It yields null if no picture was attached, which the
      // print shows as "none".
      Bitmap shown = notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class);
      System.out.println("notification 1024: title=" + notification.extras.getString(Notification.EXTRA_TITLE)
          + " number=" + notification.number + " channel=" + notification.getChannelId()
          + " picture=" + (shown == null ? "none" : shown.getWidth() + "x" + shown.getHeight()));
      System.out.println("  text: " + String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).replace("\n", " | "));
      printJobs(jobScheduler);

      System.out.println("== System: the user taps the notification");
      // Sending the content PendingIntent records the started activity on the application shadow,
      // which getNextStartedActivity then reads.
      notification.contentIntent.send();
      Shadows.shadowOf(Looper.getMainLooper()).idle();
      notificationManager.cancel(1024); // auto-cancel on tap
      Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      System.out.println("started: " + (started == null ? "nothing" : started.getComponent().getClassName()));
      System.out.println("Unity: GetLaunchNotification -> " + PushNotifacationManager.GetLaunchNotification());

      System.out.println("== Unity: AddPush morning (30 min), monthly (30 days)");
      // 1800 s is 30 minutes, and 2592000 s is 30 × 86400, that is 30 days.
      PushNotifacationManager.AddPush(push("morning", "Good morning", "Energy refilled", "1800", null));
      PushNotifacationManager.AddPush(push("monthly", "Monthly pass", "Renew your pass", "2592000", null));
      printJobs(jobScheduler);
      System.out.println("== Unity: RemovePush monthly, and unknown");
      PushNotifacationManager.RemovePush("monthly");
      // A name with no scheduled push shows what RemovePush does when nothing matches. printJobs
      // after each call shows what was removed.
      PushNotifacationManager.RemovePush("unknown");
      printJobs(jobScheduler);
      System.out.println("== Unity: RemoveVeryclosedNotifacation(1)");
      PushNotifacationManager.RemoveVeryclosedNotifacation(1);
      printJobs(jobScheduler);
      System.out.println("== Unity: RemoveAllPush");
      PushNotifacationManager.RemoveAllPush();
      printJobs(jobScheduler);

      System.out.println("== Unity: AddPush with an empty title and time \"soon\" (not a number: fires now)");
      PushNotifacationManager.AddPush(push("broken", "", "No title here", "soon", null));
      printJobs(jobScheduler);
      for (JobInfo job : jobScheduler.getAllPendingJobs()) {
        // Passing number 0 makes runJob skip its wait for a notification count.
        runJob(jobScheduler, job, notificationManager, 0);
      }
      System.out.println("notifications shown: " + notificationManager.getActiveNotifications().length);
      // 1024 was cancelled after the tap, so the assertion holds only if the job for the broken
      // push shows no notification.
      assertEquals(0, notificationManager.getActiveNotifications().length);
    } finally {
      // The picture server is stopped even when a step above throws.
      server.stop(0);
    }
  }

  @Test
  public void remotePush() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    PushNotifacationManager.InitPushManager(activity);

    System.out.println("== Unity: InitRemote(1:1234567890:android:0a1b2c3d4e5f, PushReceiver)");
    // The second argument is the game object that receives tokens and messages. It is emptied
    // later to show that nothing is sent then.
    PushNotifacationManager.InitRemote("1:1234567890:android:0a1b2c3d4e5f", "PushReceiver");
    System.out.println("Unity: GetInstanceIdToken -> " + PushNotifacationManager.GetInstanceIdToken()
        + " (no token yet: FirebaseInstanceId has none without Google Play services)");
    // The service's entry points are called directly below, in place of Firebase delivering to
    // them.
    MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    System.out.println("== FCM: a new token");
    service.onNewToken("fcm-token-0001");
    System.out.println("Unity: GetInstanceIdToken -> " + PushNotifacationManager.GetInstanceIdToken());

    System.out.println("== FCM: a message with a notification part and data");
    Bundle message = new Bundle();
    message.putString("from", "1234567890");
    message.putString("google.message_id", "0:1001");
    // Keys with the gcm.n. prefix form the notification part of RemoteMessage: "gcm.n.e" = "1"
    // marks it as a notification message, and title, body and link fill getNotification.
    // Unprefixed keys such as "arena" end up in getData.
    message.putString("gcm.n.e", "1");
    message.putString("gcm.n.title", "Arena opens");
    message.putString("gcm.n.body", "Join the arena before noon");
    message.putString("gcm.n.link", "https://127.0.0.1/arena");
    message.putString("arena", "7");
    service.onMessageReceived(new RemoteMessage(message));

    System.out.println("== FCM: a data-only message");
    Bundle dataOnly = new Bundle();
    dataOnly.putString("from", "1234567890");
    dataOnly.putString("google.message_id", "0:1002");
    dataOnly.putString("gift", "gold");
    service.onMessageReceived(new RemoteMessage(dataOnly));

    System.out.println("== Unity: InitRemote with an empty game object name; a token and a message: nothing is sent");
    PushNotifacationManager.InitRemote("1:1234567890:android:0a1b2c3d4e5f", "");
    service.onNewToken("fcm-token-0002");
    service.onMessageReceived(new RemoteMessage(dataOnly));
    System.out.println("Unity: GetInstanceIdToken -> " + PushNotifacationManager.GetInstanceIdToken());
  }

  @Test
  public void tictac() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    String savePath = new File(activity.getFilesDir(), "tictac").getAbsolutePath();
    System.out.println("== Unity: TictacInit(" + savePath + ", capture.mp4)");
    Tictac.getInstance().SetDebug(true);
    // SetDebug is set before this call. The six empty strings fill the remaining options, and the
    // printout checks whether savePath exists as a directory afterwards.
    String path = Tictac.getInstance().TictacInit(activity, savePath, "capture.mp4", true, "", "", "", "", "", "");
    System.out.println("TictacInit -> " + path + " (savePath exists: " + new File(savePath).isDirectory() + ")");
  }

  private static HashMap<String, String> push(String name, String title, String body, String time, String picAddr) {
    HashMap<String, String> data = new HashMap<String, String>();
    data.put("name", name);
    data.put("title", title);
    data.put("body", body);
    data.put("time", time);
    if (picAddr != null) {
      data.put("pic_addr", picAddr);
    }
    return data;
  }

  private static void printJobs(JobScheduler jobScheduler) {
    System.out.println("scheduled jobs: " + jobScheduler.getAllPendingJobs().size());
    for (JobInfo job : jobScheduler.getAllPendingJobs()) {
      System.out.println("  job " + job.getId() + " after " + job.getMinLatencyMillis() / 1000 + " s: " + job.getExtras());
    }
  }

  /**
   * The system's part: runs the job on the job service, lets its 1000 ms pass, waits (bounded) for
   * notification 1024 to show the expected count, then drops the finished one-off job.
   */
  private static void runJob(JobScheduler jobScheduler, JobInfo job, NotificationManager notificationManager, int number) throws InterruptedException {
    System.out.println("system runs job " + job.getId() + " (" + job.getExtras().getString("name") + ")");
    // A new service instance is built for each job, as the system would start it.
    PushNotifacationJobService service = Robolectric.buildService(PushNotifacationJobService.class).create().get();
    // Only the job id and extras are given real values. The other constructor arguments are null
    // or false, since the job service is expected to read just those two.
    service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null));
    // In paused mode this advances the main looper's clock by 1 s and runs what falls due in that
    // time.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    // The notification can appear after onStartJob returns. The loop therefore polls for up to 100
    // × 50 ms = 5 s until 1024 carries the expected count, and number 0 skips the loop.
    for (int i = 0; i < 100 && number > 0; i++) {
      Notification n = Shadows.shadowOf(notificationManager).getNotification(1024);
      if (n != null && n.number == number) {
        break;
      }
      Thread.sleep(50);
    }
    // Dropping the job keeps it out of later getAllPendingJobs lists, which the second pass in
    // localPush relies on.
    jobScheduler.cancel(job.getId());
  }


    @Test(timeout = 120000)
    public void streaming() throws Exception {
        YouTubeApi.DEBUG = true;
        Application app = RuntimeEnvironment.getApplication();
        // answerConsent reads the ShareStream launch from this activity's started intents.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        // The device's H.264 encoder: it shows the format StreamService configures.
        final MediaFormat[] configured = new MediaFormat[1];
        // The codec config takes the input and output buffer sizes, both 65536. The codec copies
        // input to output, and onConfigured captures the MediaFormat so the test can print what
        // StreamService asked for.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        configured[0] = format;
                    }
                }));
        // The system's part of bindService: the application context's binding reaches this service.
        StreamService service = Robolectric.setupService(StreamService.class);
        // The binder from onBind is returned for this component, so a bindService from the
        // application context connects to this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StreamService.class),
                service.onBind(new Intent(app, StreamService.class)));

        System.out.println("== 1. Stream to a listening RTMP port, consent accepted");
        // The listener uses a system-chosen loopback port with a backlog of 1, and its 10 s accept
        // timeout turns a pusher that never connects into an exception rather than a hang.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            System.out.println("Unity: StreamService.setFPS(25), setBitrate(800000), setScreenScale(0.5f)");
            // These statics are set before startStreaming. The encoder printout then shows fps 25
            // and bitrate 800000, and it puts the screen size beside the encoder size to show the
            // effect of scale 0.5.
            StreamService.setFPS(25);
            StreamService.setBitrate(800000);
            StreamService.setScreenScale(0.5f);
            String url = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/demo";
            System.out.println("Unity: ShareStream.startStreaming(\"" + url + "\")");
            ShareStream.startStreaming(url);
            answerConsent(Activity.RESULT_OK);
            try (Socket pusher = server.accept()) {
                System.out.println("RTMP listener: connection from " + pusher.getRemoteSocketAddress());
                waitFor(service, true);
                Notification n = shadowOf(service).getLastForegroundNotification();
                System.out.println("foreground: " + (n != null && !shadowOf(service).isForegroundStopped())
                        + ", notification " + shadowOf(service).getLastForegroundNotificationId() + " \""
                        + n.extras.getString(Notification.EXTRA_TITLE) + "\" ongoing="
                        + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) + " channel=" + n.getChannelId());
                MediaFormat f = configured[0];
                System.out.println("encoder configured: " + f.getString(MediaFormat.KEY_MIME) + " "
                        + f.getInteger(MediaFormat.KEY_WIDTH) + "x" + f.getInteger(MediaFormat.KEY_HEIGHT)
                        + " (screen " + screenSize(app) + "), bitrate " + f.getInteger(MediaFormat.KEY_BIT_RATE)
                        + ", fps " + f.getInteger(MediaFormat.KEY_FRAME_RATE)
                        + ", i-frame interval " + f.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
                // The push thread, surface, codec and display are private fields, so they are read
                // by reflection to show their state before and after the stop.
                Thread push = ReflectionHelpers.getField(service, "mPushThread");
                System.out.println("push thread alive: " + (push != null && push.isAlive()));
                System.out.println("virtual displays: " + virtualDisplays(app) + ", encoder input surface (Robolectric makes none): "
                        + ReflectionHelpers.getField(service, "mSurface"));
                System.out.println("Unity: ShareStream.isStreaming() -> " + ShareStream.isStreaming());

                System.out.println("Unity: ShareStream.stopStreaming()");
                ShareStream.stopStreaming();
                // Idling runs any work the stop posted to the main thread before the state is
                // printed.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("push thread alive: " + push.isAlive() + ", encoder: "
                        + ReflectionHelpers.getField(service, "mMediaCodec") + ", surface: "
                        + ReflectionHelpers.getField(service, "mSurface") + ", display: "
                        + ReflectionHelpers.getField(service, "mVirtualDisplay") + ", virtual displays: "
                        + virtualDisplays(app) + ", foreground stopped: " + shadowOf(service).isForegroundStopped()
                        + ", listener sees end of stream: " + (pusher.getInputStream().read() == -1));
                System.out.println("Unity: ShareStream.isStreaming() -> " + ShareStream.isStreaming());
            }
        }

        System.out.println("== 2. Consent refused");
        // The binding count before the call lets the refused case be measured as a difference.
        int bound = shadowOf(app).getBoundServiceConnections().size();
        System.out.println("Unity: ShareStream.startStreaming(\"rtmp://127.0.0.1:1935/live/demo\")");
        ShareStream.startStreaming("rtmp://127.0.0.1:1935/live/demo");
        answerConsent(Activity.RESULT_CANCELED);
        System.out.println("new service bindings: " + (shadowOf(app).getBoundServiceConnections().size() - bound)
                + ", consent kept: " + (ShareStream.mResultIntent != null));
        System.out.println("Unity: ShareStream.isStreaming() -> " + ShareStream.isStreaming());

        System.out.println("== 3. Nothing listens at the URL");
        int port;
        // The port is taken from a socket that is closed at once, so at the time of the call
        // nothing is listening there.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String url = "rtmp://127.0.0.1:" + port + "/live/demo";
        System.out.println("Unity: ShareStream.startStreaming(\"" + url + "\")");
        ShareStream.startStreaming(url);
        answerConsent(Activity.RESULT_OK);
        // With false, waitFor looks for the pusher's failure line in the StreamService log instead
        // of a streaming state.
        waitFor(service, false);
        System.out.println("push thread: " + ReflectionHelpers.getField(service, "mPushThread"));
        System.out.println("Unity: ShareStream.isStreaming() -> " + ShareStream.isStreaming());
        System.out.println("Unity: ShareStream.stopStreaming()");
        ShareStream.stopStreaming();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("foreground stopped: " + shadowOf(service).isForegroundStopped());
        // printLog runs last, so it lists the log lines from all three cases.
        printLog();
    }

    // The host opens ShareStream from Unity's activity, then the user answers the consent screen.
    private static void answerConsent(int resultCode) {
        // startStreaming launches ShareStream from Unity's activity. The recorded intent is used
        // to build it as the system would.
        Intent start = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        ShareStream activity = Robolectric.buildActivity(ShareStream.class, start).setup().get();
        // ShareStream asks for a result, and that request's intent is the consent screen.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("consent screen: " + consent.getComponent() + ", answered "
                + (resultCode == Activity.RESULT_OK ? "Start now" : "Cancel"));
        // receiveResult delivers the answer to ShareStream's result handler. Only an accepted
        // answer carries data, namely the intent from grant().
        shadowOf(activity).receiveResult(consent, resultCode, resultCode == Activity.RESULT_OK ? grant() : null);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ShareStream finished: " + activity.isFinishing());
    }

    // The system's answer to an accepted consent: an intent carrying the media projection.
    private static Intent grant() {
        // The Binder is the projection's token. The proxy implements IMediaProjection, and any
        // method not listed below returns false, 0 or null by its return type.
        final Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return binder;
                        case "stop": System.out.println("device: media projection stopped"); return null;
                        // The virtual display flags are returned unchanged, and getTaskId returns
                        // -1.
                        case "applyVirtualDisplayFlags": return args[0];
                        case "getTaskId": return -1;
                        case "isValid": case "canProjectVideo": return true;
                        default: return method.getReturnType() == boolean.class ? false
                                : method.getReturnType() == int.class ? 0 : null;
                    }
                });
        // attachInterface makes the binder return the proxy from queryLocalInterface.
        // IMediaProjection.Stub.asInterface then yields it in-process, without any IPC.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        // MediaProjectionManager reads the projection's binder from this extra key when it builds
        // a MediaProjection from the result intent.
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    // Waits (bounded) until the pusher reported connected (and streaming began) or failed.
    private static void waitFor(StreamService service, boolean streaming) throws InterruptedException {
        // The check runs up to 200 × 50 ms = 10 s. When waiting for failure, it succeeds on any
        // StreamService log line containing this text.
        String failed = "connected failed or abort: 3";
        for (int i = 0; i < 200; i++) {
            if (streaming ? service.isStreaming() : ShadowLog.getLogsForTag("StreamService").stream()
                    .anyMatch(l -> l.msg.contains(failed))) {
                return;
            }
            Thread.sleep(50);
        }
        // Running out of time is only printed, and the test's later output shows the state.
        System.out.println("timed out waiting");
    }

    private static String screenSize(Context context) {
        // Display 0 is the default display, whose size the encoder size is compared with.
        Display d = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplay(0);
        return d.getWidth() + "x" + d.getHeight();
    }

    private static String virtualDisplays(Context context) {
        StringBuilder names = new StringBuilder();
        for (Display d : ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE)).getDisplays()) {
            // Every display other than the default one counts as virtual here. "none" means only
            // the default display exists.
            if (d.getDisplayId() != Display.DEFAULT_DISPLAY) {
                names.append(d.getName()).append(' ').append(d.getWidth()).append('x').append(d.getHeight()).append(' ');
            }
        }
        return names.length() == 0 ? "none" : names.toString().trim();
    }

    private static void printLog() {
        System.out.println("== StreamService and ShareStream log");
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            // Only lines from the two streaming tags are printed. ShadowLog keeps the logs of all
            // tags.
            if (l.tag.equals("StreamService") || l.tag.equals("ShareStream")) {
                System.out.println(l.tag + ": " + l.msg);
            }
        }
    }
}
