package com.lanrevo.plugin.apkshare;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for android.net.wifi.WIFI_AP_STATE_CHANGED, registered in code by WifiAPHelper. Each
 * broadcast's "wifi_state" int is passed to the observer, which reads the state from it.
 */
public class WifiAPStateReciever extends BroadcastReceiver {

    private static final String TAG = "WifiAPStateReciever";

    public interface WifiAPStateObserver {
        void OnWifiAPStateChanged(int state);
    }

    public WifiAPStateObserver observer;

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 when the broadcast carries no state; it matches none of the observer's cases.
        int state = intent.getIntExtra("wifi_state", -1);
        APKShareUtil.Log(TAG, "wifi_state=" + state);
        if (observer != null) {
            observer.OnWifiAPStateChanged(state);
        }
    }
}
