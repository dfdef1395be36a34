package com.privotix.unityplugin;
// SKELETON: filled by the local-push work.
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
public class NotificationClickReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) { }
}
