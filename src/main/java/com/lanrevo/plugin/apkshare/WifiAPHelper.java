/*
 * Opens and closes a Wi-Fi hotspot through a singleton, picking the method by Android version. On
 * O and later it starts a local-only hotspot and keeps the reservation in mReservation. On 7.1 it
 * can only open the system tethering screen. Below that it enables the access point through
 * reflection with a fixed WPA configuration and waits for WIFI_AP_STATE_CHANGED broadcasts. A
 * WifiAPStateReciever forwards those broadcasts to OnWifiAPStateChanged. Init must run before
 * opening or closing, because both use mCtx and mWifiManager. Results reach the OpenWifiApCallback
 * stored by OpenWifiAp, and setAPInfo keeps the SSID and password for the getters.
 */
package com.lanrevo.plugin.apkshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WifiAPHelper implements WifiAPStateReciever.WifiAPStateObserver {

    private static final String TAG = "WifiAPHelper";

    /**
     * Selects the branch taken in generateApConfiguration.
     */
    public enum WIFICIPHER_MODE{
        WIFICIPHER_NOPASS, WIFICIPHER_WEP, WIFICIPHER_WPA
    }

    /**
     * Used only on the reflective path below 7.1, and reported to the callback once the access
     * point is enabled.
     */
    public static final String DEFAULT_SSID = "Test_SSID";
    public static final String DEFAULT_PASS = "12345678";


    /**
     * Passed as the request code when launching the tethering screen.
     */
    private static final int GO_TETHER_SETTING_RESULT_CODE =100094;
    /**
     * Created on the first GetInstance call. The local-only hotspot callback also reaches this
     * object through GetInstance.
     */
    private static WifiAPHelper instance;
    /**
     * Non-null while an O+ hotspot is held. OpenWifiAp refuses to start another while it is set.
     * onStopped or closeHotSpotForAndroid_O clears it.
     */
    private WifiManager.LocalOnlyHotspotReservation mReservation;
    private Context mCtx;
    private WifiManager mWifiManager;
    /**
     * Replaced by each OpenWifiAp call, so only the latest caller receives results.
     */
    private OpenWifiApCallback mCallback;

    /**
     * Used only below O. It is non-null exactly while registered, which is what lets
     * unregisterReceiverIfNeed skip repeat calls.
     */
    private WifiAPStateReciever ap_state_reciever;

    private String apSSID;
    private String apPassword;

    public static WifiAPHelper GetInstance() {
        if (instance == null) {
            instance = new WifiAPHelper();
        }
        return instance;
    }

    public void Init(Context cocos_app){
        mCtx = cocos_app;
        mWifiManager = (WifiManager) mCtx.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Returns true only on the reflective branch when setWifiApEnabled reports success. The O+ and
     * 7.1 branches fall through to false even when they close something.
     */
    public boolean CloseWifiAp(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                closeHotSpotForAndroid_O();
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
                //nothing to close on android 7.1
            }else{
                WifiConfiguration wifiConfig = new WifiConfiguration();
                Method method = mWifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                return (Boolean) method.invoke(mWifiManager, wifiConfig, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true on O+ once the hotspot request is issued, not once it is up, and false on 7.1
     * after showing settings. Below 7.1 it returns setWifiApEnabled's result, while the actual
     * enabled or failed state arrives later through the receiver.
     */
    public boolean OpenWifiAp(OpenWifiApCallback callback){
        mCallback = callback;
        try {

            //turn wifi off before opening the ap
            if (mWifiManager.isWifiEnabled()) mWifiManager.setWifiEnabled(false);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(mReservation!=null){
                    Log("hotspot still on ,no need to start");
                    return false;
                }
                return openHotspotForAndroid_O();
            }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1){
                GotoTetherSettings();
            }else{
                //close an already enabled ap first
                if(isWifiApEnabled(mCtx)){
                    CloseWifiAp();
                }

                WifiConfiguration wifiConfig = generateApConfiguration(DEFAULT_SSID, DEFAULT_PASS, WIFICIPHER_MODE.WIFICIPHER_WPA);
                // Stored before enabling so OnWifiAPStateChanged can pass these values to the
                // callback.
                setAPInfo(DEFAULT_SSID,DEFAULT_PASS);
                Method method = mWifiManager.getClass().getMethod("setWifiApEnabled",WifiConfiguration.class, boolean.class);


                //register the broadcast WIFI_AP_STATE_CHANGED so we can know wifi ap is enabled
                Log("register the broadcast WIFI_AP_STATE_CHANGED so we can know wifi ap is enabled");
                // Drops any receiver left from an earlier attempt so two are never registered at
                // once.
                unregisterReceiverIfNeed();
                ap_state_reciever = new WifiAPStateReciever();
                ap_state_reciever.observer = this;
                IntentFilter intentFilter = new IntentFilter("android.net.wifi.WIFI_AP_STATE_CHANGED");
                // Registered before the enabling call so an early state broadcast is not missed.
                mCtx.registerReceiver(ap_state_reciever, intentFilter);

                boolean enabled = (Boolean) method.invoke(mWifiManager, wifiConfig, true);
                // When enabling is refused, no state change is awaited, so the receiver is removed
                // at once.
                if (!enabled) unregisterReceiverIfNeed();
                return enabled;
            }



        } catch (Exception e) {
            e.printStackTrace();
            // Reflection failures, including isWifiApEnabled's, land here, and the receiver
            // registered above is removed.
            unregisterReceiverIfNeed();
        }
        return false;
    }



    public interface OpenWifiApCallback{
        void OnWifiApEnabled(String wifiApSSID, String wifiApPassword);
        void OnWifiApOpenFailed();
    }


    /**
     * Returns true right away. The outcome arrives in the callbacks below, which the platform runs
     * on the main thread because the handler is null.
     */
    private boolean openHotspotForAndroid_O(){
        mWifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
            @Override
            public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                super.onStarted(reservation);
                WifiAPHelper.GetInstance().mReservation = reservation;
                String ssid = reservation.getWifiConfiguration().SSID;
                // These credentials are generated by the system, not taken from DEFAULT_SSID or
                // DEFAULT_PASS.
                String password = reservation.getWifiConfiguration().preSharedKey;
                WifiAPHelper.GetInstance().setAPInfo(ssid,password);
                Log("LocalOnlyHotspot onStarted:ssid="+ssid);
                if(mCallback!=null)  mCallback.OnWifiApEnabled(ssid ,password);
            }

            @Override
            public void onStopped() {
                super.onStopped();
                Log("LocalOnlyHotspot onStopped");
                WifiAPHelper.this.mReservation = null;
            }

            @Override
            public void onFailed(int reason) {
                super.onFailed(reason);
                if(mCallback!=null)  mCallback.OnWifiApOpenFailed();
            }
        }, null);
        return  true;
    }

    /**
     * The reservation is cleared before the reflective stopTethering call. A failure in that call
     * is only printed, so state stays cleared either way.
     */
    private void closeHotSpotForAndroid_O(){
        if(mReservation!=null) {
            mReservation.close();
            mReservation = null;
        }
        ConnectivityManager cmgr = (ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Field connectivityManagerField = cmgr.getClass().getDeclaredField("mService");
            connectivityManagerField.setAccessible(true);
            Object connectivityManager = connectivityManagerField.get(cmgr);
            Class<?> connectivityManagerClz = Class.forName(connectivityManager.getClass().getName());
            Method stopTethering = connectivityManagerClz.getMethod("stopTethering", int.class);
            stopTethering.invoke(connectivityManager, 0); // 0 stands for wifi tethering
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the activity from UnityPlayer.currentActivity rather than mCtx, because
     * startActivityForResult needs an Activity.
     */
    public void GotoTetherSettings() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.MAIN");
        ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setComponent(comp);
        UnityPlayer.currentActivity.startActivityForResult(intent, GO_TETHER_SETTING_RESULT_CODE);
    }

    /**
     * Reflection errors propagate to the caller. OpenWifiAp catches them.
     */
    public Boolean isWifiApEnabled(Context context)
            throws ReflectiveOperationException {
        WifiManager manager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        Method method = manager.getClass().getMethod("isWifiApEnabled");
        return (Boolean) method.invoke(manager);
    }


    /**
     * Returns null for an unhandled type. OpenWifiAp always asks for WPA with the default SSID and
     * password.
     */
    private WifiConfiguration generateApConfiguration(String SSID,String Password, WIFICIPHER_MODE Type)
    {
        WifiConfiguration apConfig = new WifiConfiguration();

        apConfig.allowedAuthAlgorithms.clear();
        apConfig.allowedGroupCiphers.clear();
        apConfig.allowedKeyManagement.clear();
        apConfig.allowedPairwiseCiphers.clear();
        apConfig.allowedProtocols.clear();

        apConfig.SSID = SSID;

        if (Type == WIFICIPHER_MODE.WIFICIPHER_NOPASS) {
            apConfig.wepKeys[0] = "";
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            apConfig.wepTxKeyIndex = 0;
        }else if (Type == WIFICIPHER_MODE.WIFICIPHER_WEP) {
            apConfig.hiddenSSID = true;
            apConfig.wepKeys[0] = Password;
            apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            apConfig.wepTxKeyIndex = 0;
        } else if (Type == WIFICIPHER_MODE.WIFICIPHER_WPA) {
            apConfig.preSharedKey = Password;
            apConfig.hiddenSSID = true;
            apConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            apConfig.status = WifiConfiguration.Status.ENABLED;
        }else{
            return null;
        }

        return apConfig;
    }


    /**
     * Acts only below O, where the receiver is registered. Nulling the field makes later calls
     * no-ops.
     */
    public void unregisterReceiverIfNeed(){
        //unregister the broadcast WIFI_AP_STATE_CHANGED
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O && ap_state_reciever!=null) {
            mCtx.unregisterReceiver(ap_state_reciever);
            ap_state_reciever = null;
        }
    }

    @Override
    public void OnWifiAPStateChanged(int state) {
        // ap states are matched by their last digit
        switch (state % 10) {
            // A state of 3 or 13 both land here, because 3 % 10 and 13 % 10 are both 3.
            case 2:
                Log("WIFI AP Enabling");
                break;
            case 3:
                Log("WIFI AP Enabled");
                // Passes the values stored by setAPInfo in OpenWifiAp. Listening stops after this
                // terminal state or a failure; intermediate states keep the receiver registered.
                if (mCallback != null) mCallback.OnWifiApEnabled(apSSID, apPassword);
                Log("unregister the broadcast WIFI_AP_STATE_CHANGED");
                unregisterReceiverIfNeed();
                break;
            case 0:
                Log("WIFI AP Disabling");
                break;
            case 1:
                Log("WIFI AP Disabled");
                break;
            case 4:
                Log("WIFI AP Failed");
                if (mCallback != null) mCallback.OnWifiApOpenFailed();
                unregisterReceiverIfNeed();
                break;
            default:
                break;
        }
    }

    private void setAPInfo(String ssid,String password){
        apSSID = ssid;
        apPassword = password;
    }

    public String getSSID(){
        return apSSID;
    }

    public String getPassword(){
        return apPassword;
    }

    private static void Log(String msg) {
        APKShareUtil.Log(TAG,msg);
    }
}
