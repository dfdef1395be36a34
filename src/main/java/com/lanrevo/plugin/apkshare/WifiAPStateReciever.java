package com.lanrevo.plugin.apkshare;
// SKELETON: filled by the APK-share work.
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
public class WifiAPStateReciever extends BroadcastReceiver {
  public interface WifiAPStateObserver { void OnWifiAPStateChanged(int state); }
  public WifiAPStateObserver observer;
  @Override public void onReceive(Context context, Intent intent) { }
}
