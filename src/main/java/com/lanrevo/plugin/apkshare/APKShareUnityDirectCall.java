/*
 * Lets Unity script drive the APK sharing flow and hears back from it as text messages. Init
 * stores the Unity GameObject name, sets the debug flag, initializes the APKShare singleton with
 * the activity and installs an observer. The observer turns each status change or event into a
 * string of "|"-separated fields, led by one of the event constants, and sends it to that object's
 * "OnAPKShareEvent" method. The other static methods forward directly to APKShare or WifiAPHelper,
 * and their outcomes come back only through these messages. An example message is
 * "PERMISSION_RESULT|true".
 */
package com.lanrevo.plugin.apkshare;

import android.app.Activity;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class APKShareUnityDirectCall {
    public static final String EVENT_PERMISSION_RESULT = "PERMISSION_RESULT";
    public static final String EVENT_FILE_PREPARE_RESULT = "FILE_PREPARE_RESULT";
    public static final String EVENT_WIFI_RESULT = "WIFI_RESULT";
    public static final String EVENT_SERVER_RESULT = "HTTP_SERVER_RESULT";
    public static final String EVENT_HTTPCLIENT_CONNECTED = "HTTPCLIENT_CONNECTED";
    public static final String EVENT_WIFICLIENT_CONNECTED = "WIFICLIENT_CONNECTED";
    public static final String EVENT_FILE_TRANSFER_STARTED = "FILE_TRANSFER_STARTED";
    public static final String EVENT_FILE_TRANSFER_FINISHED = "FILE_TRANSFER_FINISHED ";

    /**
     * Set only by Init and read by every UnitySendMessage call, so messages sent before Init have
     * no target name.
     */
    private static String GameObjectName;

    /**
     * IsDebug is assigned before APKShare's Init runs, and the object name before the observer
     * exists, so the first callback already has a target.
     */
    public static void Init(Activity cocos_activity, String unity_objectName, boolean isDebug) {
        APKShare.IsDebug = isDebug;
        GameObjectName = unity_objectName;
        APKShare.GetInstance().Init(cocos_activity);
        APKShare.GetInstance().setObserver(new APKShare.APKShareObserver() {
            @Override
            public void OnStatusChanged(APKShare.SHARE_STATUS newStatus) {
                // Statuses without a case here send nothing to Unity.
                switch (newStatus) {
                    case STATUS_PERMISSION_READY:
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_PERMISSION_RESULT+"|"+"true");
                        break;
                    case STATUS_PERMISSION_NOT_ENOUGH:
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_PERMISSION_RESULT+"|"+"false");
                        break;
                    case STATUS_PREPARE_NO_SUCH_PACKAGE:
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_FILE_PREPARE_RESULT+"|"+"false"+"|"+"no such package");
                        break;
                    case STATUS_PREPARE_FAILED_IO:
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_FILE_PREPARE_RESULT+"|"+"false"+"|"+"io error");
                        break;
                    case STATUS_PREPARE_SUCC:
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_FILE_PREPARE_RESULT+"|"+"true");
                        break;
                    case STATUS_SETWIFIAP_SUCC:
                        // On success the hotspot credentials travel with the message, giving
                        // "WIFI_RESULT|true|<ssid>|<password>" from APKShare's static fields.
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_WIFI_RESULT+"|"+"true"+"|"+APKShare.WIFI_AP_SSID+"|"+APKShare.WIFI_AP_PASSWORD);
                        break;
                    case STATUS_SETWIFIAP_ERR:
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_WIFI_RESULT+"|"+"false");
                        break;
                    case STATUS_START_SERVER_FILE_ERR:
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_SERVER_RESULT+"|"+"false"+"|"+"file not found");
                        break;
                    case STATUS_START_SERVER_OTHER_ERR:
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_SERVER_RESULT+"|"+"false"+"|"+"error");
                        break;
                    case STATUS_START_SERVER_SUCC:
                        // The server URL is appended, so Unity gets
                        // "HTTP_SERVER_RESULT|true|<url>".
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_SERVER_RESULT+"|"+"true"+"|"+APKShare.GetInstance().getServerURL());
                        break;
                }
            }

            @Override
            public void OnEventNotify(APKShare.APKSHARE_EVENT event, String param) {
                // A null param, or one with fewer ';' fields than a branch indexes, throws here.
                // The catch below swallows it, printing only in debug mode, so Unity receives no
                // message for that event.
                try {
                if(APKShare.APKSHARE_EVENT.NEW_HTTP_CLIENT_CONNECTED.equals(event)){
                    UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_HTTPCLIENT_CONNECTED+"|"+param);
                }else if(APKShare.APKSHARE_EVENT.HTTP_CLIENT_START_TRANSFER.equals(event)){
                    // The param is expected as "url;ip", so "a;b" becomes
                    // "FILE_TRANSFER_STARTED|a|b".
                    String[]params = param.split(";");
                    String url = params[0];
                    String ip = params[1];
                    UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_FILE_TRANSFER_STARTED+"|"+url+"|"+ip);
                }else if(APKShare.APKSHARE_EVENT.HTTP_CLIENT_FINISH_TRANSFER.equals(event)){
                    String[]params = param.split(";");
                    String url = params[0];
                    String ip = params[1];
                    String mac = params[2];
                    // A fourth ';' field is an error text and is forwarded only when present. Any
                    // fields past the fourth are dropped.
                    if(params.length>3){
                        String error = params[3];
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_FILE_TRANSFER_FINISHED+"|"+url+"|"+ip+"|"+mac+"|"+error);
                    }else{
                        UnityPlayer.UnitySendMessage(GameObjectName, "OnAPKShareEvent", EVENT_FILE_TRANSFER_FINISHED+"|"+url+"|"+ip+"|"+mac);
                    }
                }
                } catch (Exception ex) {
                    if(APKShare.IsDebug) ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Always true. Unity can call it to check that the native side is reachable.
     */
    public static boolean IsAvailable() {
        return true;
    }

    /**
     * Buckets the API level so Unity can tell which hotspot path WifiAPHelper.OpenWifiAp will
     * take. It returns 3 for O and later (local-only hotspot) and 2 for 7.1 (tether settings
     * only). It returns 1 for M through 7.0 and 0 below M; both of those use the reflective path.
     * For example, API 24 is below N_MR1 but not below M, so it yields 1.
     */
    public static int GetAndroidOSVersionType() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return 3;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            return 2;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return 1;
        } else {
            return 0;
        }
    }

    public static void Reset(){
        APKShare.GetInstance().CleanUp();
    }

    public static void RequestPermission(){
        APKShare.GetInstance().checkPermissions();
    }

    public static void PrepareAPKFile(){
        APKShare.GetInstance().PrepareAPK();
    }

    public static void SetupWifiAP(){
        APKShare.GetInstance().SetupWifiAP();
    }

    public static void StartServer(){
        APKShare.GetInstance().StartServer();
    }

    /**
     * Opens the system tethering screen through the current Unity activity. Unity gets no event
     * back for it.
     */
    public static void GotoTetherSettings(){
        WifiAPHelper.GetInstance().GotoTetherSettings();
    }


}
