package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Schedules the local notifications: a JobScheduler job on PushNotifacationJobService on API 26
 * and above, an AlarmManager alarm that starts PushNotifacationAlarmService below. What is
 * scheduled is kept in SharedPreferences as name -> "id|fire time in ms", so the removals work
 * after the app restarts.
 */
public class PushNotification {

  private static final String TAG = "PushNotification";

  private static final String PREFS = "PushNotification";

  private static final PushNotification instance = new PushNotification();

  public static PushNotification getInstance() {
    return instance;
  }

  private Context mContext = null;

  /**
   * The extras of the intent that started the activity given to init.
   */
  private Bundle mLaunchExtras = null;

  /**
   * Set by NotificationClickReceiver when a tap on a local notification opens the app.
   */
  private String mLaunchNotification = "";

  public void init(Activity activity) {
    mContext = activity.getApplicationContext();

    if (activity.getIntent() != null) {
      mLaunchExtras = activity.getIntent().getExtras();
    }

    // PushNotifacationJobService posts to the channel whose id is the string notification_channelid.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      int channel_id = mContext.getResources().getIdentifier("notification_channelid", "string", mContext.getPackageName());
      String channel_name = mContext.getResources().getString(channel_id);

      NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(new NotificationChannel(channel_name, channel_name, NotificationManager.IMPORTANCE_DEFAULT));
      }
    }

    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "init, launchExtras: " + mLaunchExtras);
    }
  }

  /**
   * remoteId is the Firebase application id. The default FirebaseApp is initialized with it when
   * none is yet, so that FirebaseInstanceId and messaging work.
   */
  public void initRemote(String remoteId) {
    Context context = mContext != null ? mContext : UnityPlayer.currentActivity;
    try {
      if (FirebaseApp.getApps(context).isEmpty()) {
        FirebaseOptions options = new FirebaseOptions.Builder().setApplicationId(remoteId).build();
        FirebaseApp.initializeApp(context, options);
      }
    } catch (Throwable th) {
      if(Utile.isDebug()) {
        Utile.LogError(TAG, "initRemote, Throwable: " + th.toString());
      }
    }
  }

  /**
   * Keys: name, title, body, pic_addr, pic_addr_local, and time: the seconds from now when it
   * fires. A push with a name already scheduled replaces it.
   */
  public void createPushNotifacation(HashMap<String, String> data) {
    if (mContext == null || data == null) {
      return;
    }

    String name = data.get("name");
    if (name == null)
      name = "defaultName";

    long seconds = 0;
    try {
      seconds = Math.max(0, Long.parseLong(data.get("time")));
    } catch (NumberFormatException e) {
      if(Utile.isDebug()) {
        Utile.LogError(TAG, "createPushNotifacation, time: " + data.get("time") + ", fires now");
      }
    }

    long fireTime = System.currentTimeMillis() + seconds * 1000;

    SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

    // The same name keeps its id, so the new job or alarm replaces the old one.
    int id = getId(prefs.getString(name, null));
    if (id == 0) {
      for (Object value : prefs.getAll().values()) {
        id = Math.max(id, getId((String) value));
      }
      id += 1;
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PersistableBundle extras = new PersistableBundle();
      for (Map.Entry<String, String> entry : data.entrySet()) {
        extras.putString(entry.getKey(), entry.getValue());
      }

      JobInfo job = new JobInfo.Builder(id, new ComponentName(mContext, PushNotifacationJobService.class))
          .setMinimumLatency(seconds * 1000)
          .setExtras(extras)
          .build();

      JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      jobScheduler.schedule(job);
    } else {
      Intent intent = new Intent(mContext, PushNotifacationAlarmService.class);
      for (Map.Entry<String, String> entry : data.entrySet()) {
        intent.putExtra(entry.getKey(), entry.getValue());
      }

      PendingIntent pendingIntent = PendingIntent.getService(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

      AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
    }

    prefs.edit().putString(name, id + "|" + fireTime).apply();

    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "createPushNotifacation, name: " + name + ", id: " + id + ", fireTime: " + fireTime);
    }
  }

  public void removePushNotifacation(String name) {
    if (mContext == null) {
      return;
    }

    SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String value = prefs.getString(name, null);
    if (value != null) {
      cancel(getId(value));
      prefs.edit().remove(name).apply();
    }

    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "removePushNotifacation, name: " + name + ", was: " + value);
    }
  }

  public void removeAllNotifacation() {
    removeUntil(Long.MAX_VALUE);
  }

  /**
   * Removes every push that fires within hour hours from now.
   */
  public void removeTimecloseNotifacation(int hour) {
    removeUntil(System.currentTimeMillis() + hour * 3600000L);
  }

  private void removeUntil(long time) {
    if (mContext == null) {
      return;
    }

    SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      String value = (String) entry.getValue();
      if (Long.parseLong(value.substring(value.indexOf('|') + 1)) <= time) {
        cancel(getId(value));
        editor.remove(entry.getKey());

        if(Utile.isDebug()) {
          Utile.LogDebug(TAG, "removed, name: " + entry.getKey());
        }
      }
    }
    editor.apply();
  }

  private void cancel(int id) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      JobScheduler jobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      jobScheduler.cancel(id);
    } else {
      // The extras are no part of the match, so this finds the alarm's PendingIntent.
      Intent intent = new Intent(mContext, PushNotifacationAlarmService.class);
      PendingIntent pendingIntent = PendingIntent.getService(mContext, id, intent, PendingIntent.FLAG_NO_CREATE);
      if (pendingIntent != null) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
      }
    }
  }

  /**
   * The id of a stored "id|fire time" value, 0 for none.
   */
  private static int getId(String value) {
    if (value == null) {
      return 0;
    }
    return Integer.parseInt(value.substring(0, value.indexOf('|')));
  }

  void setLaunchNotification(String name) {
    mLaunchNotification = name;
  }

  public String getLaunchNotification() {
    return mLaunchNotification;
  }

  public String getLaunchExtras() {
    if (mLaunchExtras == null || mLaunchExtras.isEmpty()) {
      return "";
    }

    JSONObject json = new JSONObject();
    try {
      for (String key : mLaunchExtras.keySet()) {
        json.put(key, JSONObject.wrap(mLaunchExtras.get(key)));
      }
    } catch (Throwable th) {
      if(Utile.isDebug()) {
        Utile.LogError(TAG, "getLaunchExtras, Throwable: " + th.toString());
      }
    }
    return json.toString();
  }
}
