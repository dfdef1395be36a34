package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;

import java.util.List;

/**
 * JobService form of the alarm notification. It reads PersistableBundle extras and posts to a
 * channel on API 26 and above.
 */
public class PushNotifacationJobService extends JobService {

  /**
   * Static, so the count and joined text persist across jobs in the same process.
   */
  private static int notificationCount = 0;
  private static String notifacationText = "";

  private static final String TAG = "PushNotifacationJobService";

  public boolean isAppOnForeground(String packageName) {
    ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
    if (activityManager == null) {
      return false;
    }

    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    if (appProcesses == null) {
      return false;
    }

    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
        return true;
      }
    }
    return false;
  }

  private void resetNotifacation(){
    notificationCount = 0;
    notifacationText = "";
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * Called only when the service is started with startService. Jobs run through JobScheduler do
   * not pass here, so they do not reset the text.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    resetNotifacation();
    return super.onStartCommand(intent, flags, startId);
  }


  @Override
  public boolean onStartJob(final JobParameters params) {

    // The work runs 1000 ms later on the Handler of the thread that called onStartJob.
    new Handler().postDelayed(new Runnable() {
      public void run() {
        boolean waitsForImage = false;
        try {


          final Context context = PushNotifacationJobService.this.getApplicationContext();
          if (context == null) {
            return;
          }

          final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
          if (notificationManager == null) {
            return;
          }

          final String packageName = context.getPackageName();

          // Nothing is posted while the app is in the foreground.
          if (isAppOnForeground(packageName)) {
            return;
          }

          PersistableBundle bundle = params.getExtras();


          if (bundle == null) {
            return;
          }


          String n = bundle.getString("name");
          if (n == null)
            n = "defaultName";

          final String name = n;

          String title = bundle.getString("title");

          if (title == null || title.isEmpty()) {
            return;
          }

          String body = bundle.getString("body");

          if (body == null || body.isEmpty()) {
            return;
          }

          final String url = bundle.getString("pic_addr", "");

          final String local_pic_url = bundle.getString("pic_addr_local", "");


          if (url.isEmpty() && local_pic_url.isEmpty()) {

            DoSendNotification(context, notificationManager, packageName, name, title, body, null);

          } else {

            // With a download, the callback runs later on another thread and finishes the job.
            waitsForImage = true;
            PushNotifacationManager.GetImage(local_pic_url, url, new PushNotifacationManager.ImageResult() {
              @Override
              public void OnImageResult(Bitmap bitmap) {
                if (bitmap != null) {
                  DoSendNotification(context, notificationManager, packageName, name, title, body, bitmap);
                } else {
                  DoSendNotification(context, notificationManager, packageName, name, title, body, null);
                }
                jobFinished(params, false);
              }

            });
          }
        } catch (Exception e) {
          if(Utile.isDebug())
            Utile.LogDebug(TAG, "onStartJob Exception " + e);

          e.printStackTrace();
        } finally {
          // false means the job is not rescheduled. An early return finishes the job here too.
          if (!waitsForImage) {
            jobFinished(params, false);
          }
        }
      }
    }, 1000);

    if(Utile.isDebug())
      Utile.LogDebug(TAG, "onStartJob");

    // true keeps the job open until jobFinished is called.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    if(Utile.isDebug())
      Utile.LogDebug(TAG, "onStopJob");

    // false means an interrupted job is not rescheduled.
    return false;
  }

  private void DoSendNotification(final Context context, final NotificationManager notificationManager, String packageName, final String name, final String title, final String body, Bitmap bitmap){
    final int icon = context.getResources().getIdentifier("not", "drawable", packageName);

    // The value of the "notification_channelid" string resource is used as the channel id on API
    // 26 and above.
    int channel_id = context.getResources().getIdentifier("notification_channelid", "string", packageName);

    String channel_name = context.getResources().getString(channel_id);

    Intent notificationIntent = new Intent(context, NotificationClickReceiver.class);
    notificationIntent.setAction("notification_clicked");
    notificationIntent.putExtra("type", 1024);
    Bundle data= new Bundle();
    data.putString("name", name);
    notificationIntent.putExtra("NotificationClickReceiver-bundle", data);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Example: bodies "A" then "B" give the text "A\nB" and the number 2. The lock keeps callbacks
    // on download threads from losing each other's text.
    synchronized (PushNotifacationJobService.class) {
      notificationCount += 1;
      if (notifacationText.length() > 0) {
        notifacationText += "\n";
        notifacationText += body;
      } else {
        notifacationText = body;
      }
    }

    Notification notification;

    // The API 26+ builders take the channel. There, sound and lights come from the channel rather
    // than setDefaults.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      if (bitmap != null) {
        final Notification.Builder builder = new Notification.Builder(context, channel_name);
        builder.setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(notifacationText)
            .setTicker(title)
            .setSmallIcon(icon)
            .setGroup("_NOTIFACATIONS_")
            .setNumber(notificationCount)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(bitmap))
            .setChannelId(channel_name);

        notification = builder.build();

      } else {

        Notification.Builder builder = new Notification.Builder(context, channel_name);
        builder.setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setContentTitle(title)
            .setContentText(notifacationText)
            .setTicker(title)
            .setSmallIcon(icon)
            .setGroup("_NOTIFACATIONS_")
            .setNumber(notificationCount)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setChannelId(channel_name);

        notification = builder.build();
      }

    }else {

      // Below API 26 the bitmap is never shown. BigTextStyle is always used.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
      builder.setContentIntent(pendingIntent)
          .setAutoCancel(true)
          .setContentTitle(title)
          .setContentText(notifacationText)
          .setTicker(title)
          .setSmallIcon(icon)
          .setGroup("_NOTIFACATIONS_")
          .setNumber(notificationCount)
          .setStyle(new NotificationCompat.BigTextStyle().bigText(notifacationText))
          .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
          .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

      notification = builder.build();
    }
    // The fixed id 1024 replaces any earlier notification from this service.
    notificationManager.notify(1024, notification);
  }
}
