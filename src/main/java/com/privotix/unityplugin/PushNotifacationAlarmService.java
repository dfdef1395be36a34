package com.privotix.unityplugin;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

/**
 * Shows one stacked notification for each alarm intent, and stays silent while the app is in the
 * foreground.
 */
public class PushNotifacationAlarmService extends IntentService {

  /**
   * Both are static, so the count and joined text outlast a single intent until resetNotifacation
   * clears them.
   */
  private static int notificationCount = 0;
  private static String notifacationText = "";

  static final String TAG = "PushNotifacationAlarmService";

  public PushNotifacationAlarmService() {
    super("PushNotifacationAlarmService");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread for each start request, before the intent is queued for
    // onHandleIntent.
    resetNotifacation();

    return super.onStartCommand(intent, flags, startId);
  }

  private void resetNotifacation(){
    synchronized (PushNotifacationAlarmService.class) {
      notificationCount = 0;
      notifacationText = "";
    }
  }

  /**
   * True only when a running process named exactly packageName has IMPORTANCE_FOREGROUND. A null
   * service, a null list or any Throwable gives false, so the notification is shown.
   */
  public boolean isAppOnForeground(String packageName) {
    try {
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
    } catch (Throwable th) {
      if(Utile.isDebug()) {
        Utile.LogDebug(TAG, "isAppOnForeground, Throwable: " + th.toString());
      }
    }
    return false;
  }

  /**
   * @see IntentService#onHandleIntent(Intent intent)
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if(intent == null){
      return;
    }

    try {

      final Context context = this.getApplicationContext();
      if (context == null) {
        return;
      }

      final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager == null) {
        return;
      }

      // No notification is posted while the user is in the app.
      if(isAppOnForeground(context.getPackageName())){
        return;
      }

      Bundle bundle = intent.getExtras();
      if(bundle == null){
        return;
      }

      // Only name has a fallback. A missing or empty title or body drops the notification.
      String n = bundle.getString("name");
      if(n == null)
        n = "defaultName";

      final String name = n;

      String title = bundle.getString("title");

      if(title == null || title.isEmpty()) {
        return;
      }

      String body = bundle.getString("body");

      if(body == null || body.isEmpty()) {
        return;
      }

      final String url = bundle.getString("pic_addr","");

      final String local_pic_url = bundle.getString("pic_addr_local", "");

      Log.d(TAG, url);
      Log.d(TAG, local_pic_url);

      // With no picture address the notification is posted at once. Otherwise GetImage may answer
      // later on a download thread, after onHandleIntent has returned.
      if(url.isEmpty() && local_pic_url.isEmpty()){

        DoSendNotification(context, notificationManager, name, title, body, null);

      }else{

        PushNotifacationManager.GetImage(local_pic_url, url, new PushNotifacationManager.ImageResult(){
          @Override
          public void OnImageResult(Bitmap bitmap) {
            // A failed image load still posts the text-only notification.
            if(bitmap != null) {
              DoSendNotification(context, notificationManager, name, title, body, bitmap);
            }else {
              DoSendNotification(context, notificationManager, name, title, body, null);
            }
          }

        });
      }
    } catch (Exception e) {
      if(Utile.isDebug())
        Utile.LogDebug(TAG, "onHandleIntent Exception " + e);

      e.printStackTrace();
    }
  }

  private void DoSendNotification(final Context context, final NotificationManager notificationManager, final String name, final String title, final String body, Bitmap bitmap){

    // Looks up the drawable named "not". getIdentifier returns 0 when no such resource exists.
    final int icon = context.getResources().getIdentifier("not", "drawable", context.getPackageName());

    Intent notificationIntent = new Intent(this, NotificationClickReceiver.class);
    notificationIntent.setAction("notification_clicked");
    notificationIntent.putExtra("type", 1024);
    Bundle data= new Bundle();
    data.putString("name", name);
    notificationIntent.putExtra("NotificationClickReceiver-bundle", data);

    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a click carries the
    // name of the latest notification.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());


    // Example: bodies "A" then "B" without a reset give the text "A\nB" and the number 2. The lock
    // keeps callbacks on download threads and a reset from losing each other's text.
    synchronized (PushNotifacationAlarmService.class) {
      notificationCount += 1;
      if (notifacationText.length() > 0) {
        notifacationText += "\n";
        notifacationText += body;
      } else {
        notifacationText = body;
      }
    }

    builder.setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setContentTitle(title)
        .setContentText(notifacationText)
        .setTicker(title)
        .setSmallIcon(icon)
        .setGroup("_NOTIFACATIONS_")
        .setNumber(notificationCount)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

    if(bitmap != null) {


      final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
      style.bigPicture(bitmap)
          .bigLargeIcon(bitmap);

      final Notification notification = builder.setStyle(style).build();

      // The fixed id 1024 replaces the previous notification instead of adding another.
      notificationManager.notify(1024, notification);


    }else {
      final Notification notification = builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notifacationText)).build();

      notificationManager.notify(1024, notification);
    }
  }
}
