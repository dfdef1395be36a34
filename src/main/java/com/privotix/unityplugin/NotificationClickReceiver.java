package com.privotix.unityplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Gets the tap on a local notification (action "notification_clicked", the name in the bundle
 * extra "NotificationClickReceiver-bundle"), records the name for GetLaunchNotification and opens
 * the app's launch activity.
 */
public class NotificationClickReceiver extends BroadcastReceiver {

  private static final String TAG = "NotificationClickReceiver";

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || !"notification_clicked".equals(intent.getAction())) {
      return;
    }

    Bundle data = intent.getBundleExtra("NotificationClickReceiver-bundle");
    if (data != null && data.getString("name") != null) {
      PushNotification.getInstance().setLaunchNotification(data.getString("name"));
    }

    if(Utile.isDebug()) {
      Utile.LogDebug(TAG, "onReceive, name: " + PushNotification.getInstance().getLaunchNotification());
    }

    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launch != null) {
      launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(launch);
    }
  }
}
