/*
 * Provides static entry points that Unity calls into Java. Each one forwards to a single
 * UnityWifiP2PManager created by Init, so Init must run first or the other calls fail on a null
 * manager. StartFileClient turns a JSON array of objects with name, path and md5 into
 * FileTransferRequest objects before starting the client. IsAvailable reports whether the WifiP2P
 * class can be loaded.
 */
package com.lanrevo.plugin.wifip2p.unity;

import android.app.Activity;

import com.lanrevo.plugin.wifip2p.filetransfer.FileTransferRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiP2PUnityDirectCall {
    public static String TAG;
    private static UnityWifiP2PManager unityWifiP2PManager;

    public static void Init(Activity activity, String callbackGameObject, String callbackMethodName, boolean IsDebug) {
        unityWifiP2PManager = new UnityWifiP2PManager(activity, callbackGameObject, callbackMethodName, IsDebug);
    }

    public static void StartDiscover() {
        unityWifiP2PManager.StartDiscovery();
    }

    public static void Connect(String deviceIndex) {
        // A non-numeric string throws NumberFormatException back to the caller; it is not turned
        // into a device_not_found event.
        unityWifiP2PManager.Connect(Integer.valueOf(deviceIndex));
    }

    public static void StartFileServer(String shareRootPath) {
        unityWifiP2PManager.StartFileServer(shareRootPath);
    }

    public static void CleanUp() {
        unityWifiP2PManager.CleanUp();
    }

    public static void Reset() {
        unityWifiP2PManager.Reset();
    }

    /**
     * Expects input like [{"name":"a.png","path":"img/a.png","md5":"<hash>"}]. A missing key or
     * malformed JSON returns false without starting the client. "[]" starts it with no requests.
     */
    public static boolean StartFileClient(String fileInfoListString, String saveRootPath) {

        try {
            JSONArray fileInfoArray = new JSONArray(fileInfoListString);
            ArrayList<FileTransferRequest> requestArray = new ArrayList<>();
            for (int i = 0; i < fileInfoArray.length(); i++) {
                JSONObject fileInfo = fileInfoArray.getJSONObject(i);
                FileTransferRequest request = new FileTransferRequest();
                request.name = fileInfo.getString("name");
                request.path = fileInfo.getString("path");
                request.md5 = fileInfo.getString("md5");
                requestArray.add(request);
            }
            unityWifiP2PManager.StartFileClient(requestArray, saveRootPath);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static boolean IsAvailable() {
        boolean exist = false;
        try {
            // Class.forName returns a class or throws. Catching Throwable also covers linkage
            // errors, so any failure to load the class gives false.
            Class<?> cls = Class.forName("com.lanrevo.plugin.wifip2p.WifiP2P");
            if (cls != null) {
                exist = true;
            }
        } catch (Throwable e) {
        }

        return exist;
    }
}
