/*
 * Links the WifiP2P singleton and its v2 file client and server to Unity. The capitalised public
 * methods forward commands to WifiP2P. The observer callbacks turn P2P, handshake and transfer
 * events into NotifyUnityEvent strings, which NotifyUnity delivers through
 * UnityPlayer.UnitySendMessage to the configured GameObject and method. The peer list from the
 * latest peers-found event is kept so that Connect can pick a device by its position in that list.
 * Send counters and receive counters are zeroed when the server or the client starts, and the
 * progress callbacks then advance them.
 */
package com.lanrevo.plugin.wifip2p.unity;

import android.app.Activity;
import android.net.wifi.p2p.WifiP2pDevice;

import com.lanrevo.plugin.wifip2p.WifiP2P;
import com.lanrevo.plugin.wifip2p.WifiP2PUtil;
import com.lanrevo.plugin.wifip2p.filetransfer.FileTransferRequest;
import com.lanrevo.plugin.wifip2p.filetransfer.v2.FileClient_v2;
import com.lanrevo.plugin.wifip2p.filetransfer.v2.FileServer_v2;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

public class UnityWifiP2PManager implements WifiP2P.WifiP2PObserver, FileClient_v2.FileClientObserver, FileServer_v2.FileServerObserver {
    public static final String EVENT_FILE_CLIENT_ERROR = "file_client_error";
    public static final String EVENT_FILE_PROGRESS = "file_progress";
    public static final String EVENT_FILE_SERVER_ERROR = "file_server_error";
    public static final String EVENT_FILE_TRANSFER_FINISH = "file_transfer_finish";
    public static final String EVENT_HANDSHAKE_ERR = "handshake_err";
    public static final String EVENT_HANDSHAKE_OK = "handshake_ok";
    public static final String EVENT_WIFI_P2P_DEVICE_LIST = "wifip2p_device_list";
    public static final String EVENT_WIFI_P2P_DISABLED = "wifip2p_disabled";
    public static final String EVENT_WIFI_P2P_ERR = "wifip2p_err";
    public static final String EVENT_WIFI_P2P_MY_DEVICE = "wifip2p_my_device";
    public static final String TAG = "UnityWifiP2PManager";
    private WifiP2P wifiP2P;
    /**
     * Set only by the peers-found event. It stays null until that event arrives, and Connect
     * treats null the same as an out-of-range index.
     */
    private ArrayList<WifiP2pDevice> deviceList;
    private String callbackGameObject, callbackMethodName;
    private Activity bindedActivity;
    /**
     * The send counters belong to the server and the receive counters to the client. reqTotalCount
     * is shared by both and is refreshed only by a file-list progress update.
     */
    private int fileSendCountSucc, fileSendCountFail, fileReceiveCountSucc, fileReceiveCountFail, reqTotalCount;

    /**
     * IsDebug is a static flag and is set before the singleton is fetched and initialised. It
     * therefore applies to every WifiP2P user, not only to this manager.
     */
    public UnityWifiP2PManager(Activity activity, String callbackGameObject, String callbackMethodName, boolean IsDebug) {
        this.bindedActivity = activity;
        this.callbackGameObject = callbackGameObject;
        this.callbackMethodName = callbackMethodName;
        WifiP2P.IsDebug = IsDebug;
        wifiP2P = WifiP2P.GetInstance();
        wifiP2P.init(this.bindedActivity, this);
        if (WifiP2P.IsDebug)
            WifiP2PUtil.Log(TAG, "UnityWifiP2PManager:" + callbackGameObject + "_" + callbackMethodName);
    }

    public void StartDiscovery() {
        wifiP2P.startDiscovery();
    }

    public void Connect(int index) {
        // A null list, a negative index or an index of at least size() all take the error branch.
        // For example, with two peers, index 2 sends reason=device_not_found instead of
        // connecting.
        WifiP2pDevice targetDevice = (deviceList != null && index >= 0 && index < deviceList.size()) ? deviceList.get(index) : null;
        if (targetDevice != null) {
            wifiP2P.connect(targetDevice);
        } else {
            NotifyUnityEvent notifyUnityEvent = new NotifyUnityEvent(EVENT_WIFI_P2P_ERR);
            notifyUnityEvent.putString("reason", "device_not_found");
            notifyUnityEvent.putString("message", "device_not_found");
            NotifyUnity(notifyUnityEvent);
        }
    }

    public void StartFileServer(String shareRoot) {
        // Only the send counters are reset here; reqTotalCount keeps its last value until the next
        // file-list update.
        fileSendCountSucc = 0;
        fileSendCountFail = 0;
        wifiP2P.startFileServerV2(this, shareRoot);
    }

    public void StartFileClient(ArrayList<FileTransferRequest> requests, String saveRoot) {
        fileReceiveCountSucc = 0;
        fileReceiveCountFail = 0;
        wifiP2P.startFileClientV2(this, saveRoot, requests);
    }

    public void Reset() {
        wifiP2P.resetWifiP2P();
    }

    public void CleanUp() {
        wifiP2P.destroy();
    }

    @Override
    public void onServerEvent(FileServer_v2.ServerEvent event, Object param) {
        if (WifiP2P.IsDebug)
            WifiP2PUtil.Log(TAG, "onServerEvent:" + event.toString());
        // Any exception raised while handling the event, such as from a null param on SERVER_ERROR
        // or from an error text with no ':', is caught and logged, and nothing reaches Unity.
        try {
            if (FileServer_v2.ServerEvent.SERVER_STARTED.equals(event)) {
                if (WifiP2P.IsDebug)
                    WifiP2PUtil.Log(TAG, "Server Started");
            } else if (FileServer_v2.ServerEvent.SERVER_STOP.equals(event)) {
                if (WifiP2P.IsDebug)
                    WifiP2PUtil.Log(TAG, "Server Stop");
            } else if (FileServer_v2.ServerEvent.SERVER_ERROR.equals(event)) {
                if (WifiP2P.IsDebug)
                    WifiP2PUtil.Log(TAG, "File Server Error:" + param.toString());
                processFileServerError(param.toString());
            } else if (FileServer_v2.ServerEvent.TRANFER_FINISH.equals(event)) {
                NotifyUnity(new NotifyUnityEvent(EVENT_FILE_TRANSFER_FINISH));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "onServerEvent:Error:" + e.getMessage());
        }
    }

    @Override
    public void onClientEvent(FileClient_v2.ClientEvent event, Object param) {
        if (WifiP2P.IsDebug)
            WifiP2PUtil.Log(TAG, "onServerEvent:" + event.toString());

        try {
            if (FileClient_v2.ClientEvent.CLIENT_STARTED.equals(event)) {
                if (WifiP2P.IsDebug)
                    WifiP2PUtil.Log(TAG, "Client Started");
            } else if (FileClient_v2.ClientEvent.CLIENT_STOP.equals(event)) {
                if (WifiP2P.IsDebug)
                    WifiP2PUtil.Log(TAG, "Client Stop");
            } else if (FileClient_v2.ClientEvent.CLIENT_ERROR.equals(event)) {
                if (WifiP2P.IsDebug)
                    WifiP2PUtil.Log(TAG, "File Client Error:" + param.toString());
                processFileClientError(param.toString());
            } else if (FileClient_v2.ClientEvent.TRANFER_FINISH.equals(event)) {
                NotifyUnity(new NotifyUnityEvent(EVENT_FILE_TRANSFER_FINISH));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "onClientEvent:Error:" + e.getMessage());
        }
    }

    @Override
    public void onClientTransferProgress(boolean succ, boolean fileList, FileTransferRequest req, int id, String errCode, String message) {
        try {
            NotifyUnityEvent notifyUnityEvent = new NotifyUnityEvent(EVENT_FILE_PROGRESS);
            notifyUnityEvent.putBoolean("succ", succ);

            if (fileList) {
                // Inside this branch fileList is always true, so isFileList is either "true" or
                // missing from the message.
                notifyUnityEvent.putBoolean("isFileList", fileList);
                notifyUnityEvent.putString("file_name", "_FILE_LIST_");
                // Per-file updates reuse this value, so the total reported is whatever the last
                // file-list update read.
                reqTotalCount = wifiP2P.fClient_v2.ReqTotalCount();
            } else {
                if (req != null)
                    notifyUnityEvent.putString("file_name", req.name);
                else
                    notifyUnityEvent.putString("file_name", "unknown_file_name");
                if (succ) {
                    fileReceiveCountSucc = fileReceiveCountSucc + 1;
                    if (req != null)
                        notifyUnityEvent.putFloat("speed", req.transferSpeed);
                    else
                        notifyUnityEvent.putFloat("speed", 0);
                } else {
                    fileReceiveCountFail = fileReceiveCountFail + 1;
                    // The reason key is omitted when errCode is null, so the failure is then shown
                    // only by succ=false and the higher fail count.
                    if (errCode != null)
                        notifyUnityEvent.putString("reason", errCode);
                }
            }

            notifyUnityEvent.putInt("file_succ_count", fileReceiveCountSucc);
            notifyUnityEvent.putInt("file_fail_count", fileReceiveCountFail);
            notifyUnityEvent.putInt("file_total_count", reqTotalCount);
            NotifyUnity(notifyUnityEvent);
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "File Client Progress Updated:" + succ);
        } catch (Exception e) {
            e.printStackTrace();
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "onServerTransferProgress:Error:" + e.getMessage());
        }
    }

    @Override
    public void onServerTransferProgress(boolean succ, boolean fileList, FileTransferRequest req, String errCode1, FileServer_v2.SessionErrorReason errCode2, String message) {
        try {
            NotifyUnityEvent notifyUnityEvent = new NotifyUnityEvent(EVENT_FILE_PROGRESS);
            notifyUnityEvent.putBoolean("succ", succ);

            if (fileList) {
                notifyUnityEvent.putBoolean("isFileList", fileList);
                notifyUnityEvent.putString("file_name", "_FILE_LIST_");
                reqTotalCount = wifiP2P.fServer_v2.ReqTotalCount();
            } else {
                if (req != null)
                    notifyUnityEvent.putString("file_name", req.name);
                else
                    notifyUnityEvent.putString("file_name", "unknown_file_name");
                if (succ) {
                    fileSendCountSucc = fileSendCountSucc + 1;
                    if (req != null)
                        notifyUnityEvent.putFloat("speed", req.transferSpeed);
                    else
                        notifyUnityEvent.putFloat("speed", 0);
                } else {
                    fileSendCountFail = fileSendCountFail + 1;
                    if (errCode2 != null)
                        notifyUnityEvent.putString("reason", errCode2.toString());
                }
            }

            notifyUnityEvent.putInt("file_succ_count", fileSendCountSucc);
            notifyUnityEvent.putInt("file_fail_count", fileSendCountFail);
            notifyUnityEvent.putInt("file_total_count", reqTotalCount);
            NotifyUnity(notifyUnityEvent);
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "File Server Progress Updated:" + succ);
        } catch (Exception e) {
            e.printStackTrace();
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "onServerTransferProgress:Error:" + e.getMessage());
        }
    }

    @Override
    public void onWifiP2PEvent(String event, Object params) {
        // This log is not gated by IsDebug, unlike the others here. The method has no try/catch,
        // so a failed cast or an exception in a helper goes back to the caller.
        WifiP2PUtil.Log(TAG, "!Event:" + event + ":params:" + params);
        if (WifiP2P.WIFIP2P_EVENT_ENABLED.equals(event)) {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P Enabled");
        } else if (WifiP2P.WIFIP2P_EVENT_DISABLED.equals(event)) {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P Disabled");
            NotifyUnity(new NotifyUnityEvent(EVENT_WIFI_P2P_DISABLED));
        } else if (WifiP2P.WIFIP2P_EVENT_CONNECTED.equals(event)) {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P Connected");
        } else if (WifiP2P.WIFIP2P_EVENT_DISCONNECTED.equals(event)) {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P Disconnected");
        } else if (WifiP2P.WIFIP2P_EVENT_PEERS_FOUND.equals(event)) {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P Discovery Peers Found");
            // The new list replaces the previous one, so Connect indices always refer to the order
            // of the most recent device_list sent to Unity.
            deviceList = (ArrayList<WifiP2pDevice>) params;
            processDeviceList();
        } else if (WifiP2P.WIFIP2P_EVENT_LOCAL_DEVICE_UPDATE.equals(event)) {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P Local Device Updated");
            processMyDevice((WifiP2pDevice) params);
        } else if (WifiP2P.WIFIP2P_EVENT_HANDSHAKE_FINISH.equals(event)) {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P HAND SHAKE FINISH!");
            processHandShake((HashMap<String, Object>) params);
        } else if (WifiP2P.WIFIP2P_EVENT_P2P_ERROR.equals(event)) {
            String error = (String) params;
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P P2P Error!" + error);
            processWifiP2PError(error);
        }
    }

    /**
     * Every outgoing message passes through here. Its format is the one built by NotifyUnityEvent,
     * with the trailing ';' removed.
     */
    private void NotifyUnity(NotifyUnityEvent event) {
        String notifyStr = event.getEventString();
        UnityPlayer.UnitySendMessage(callbackGameObject, callbackMethodName, notifyStr);
        if (WifiP2P.IsDebug)
            WifiP2PUtil.Log(TAG, "NotifyUnity:" + callbackGameObject + "_" + callbackMethodName + "_" + notifyStr);
    }

    private void processFileClientError(String error) {
        NotifyUnityEvent notifyUnityEvent = new NotifyUnityEvent(EVENT_FILE_CLIENT_ERROR);
        // Only the text before the first ':' and the piece after it are used. "timeout:no
        // response" gives reason=timeout;message=no response, and "a:b:c" gives message=b. Text
        // with no ':' throws ArrayIndexOutOfBoundsException.
        String[] data = error.split(":");
        notifyUnityEvent.putString("reason", data[0]);
        notifyUnityEvent.putString("message", data[1]);
        NotifyUnity(notifyUnityEvent);
    }

    private void processFileServerError(String error) {
        NotifyUnityEvent notifyUnityEvent = new NotifyUnityEvent(EVENT_FILE_SERVER_ERROR);
        String[] data = error.split(":");
        notifyUnityEvent.putString("reason", data[0]);
        notifyUnityEvent.putString("message", data[1]);
        NotifyUnity(notifyUnityEvent);
    }

    private void processWifiP2PError(String error) {
        // errors mentioning "time" are reported without a reset
        if (!error.contains("time"))
            wifiP2P.resetWifiP2P();

        // The reset happens before Unity is told, so a reset has already been started by the time
        // the error event is sent. "connect_failed:busy" resets and then sends
        // reason=connect_failed;message=busy.
        NotifyUnityEvent notifyUnityEvent = new NotifyUnityEvent(EVENT_WIFI_P2P_ERR);
        String[] data = error.split(":");
        notifyUnityEvent.putString("reason", data[0]);
        notifyUnityEvent.putString("message", data[1]);
        NotifyUnity(notifyUnityEvent);
    }

    private void processHandShake(HashMap<String, Object> data) {
        // The Boolean is unboxed here, so a map without a "success" key throws
        // NullPointerException.
        boolean succ = (Boolean) data.get("success");
        if (succ) {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P HANDSHAKE OK!localIP=" + data.get("localIP") + "_remoteIP=" + data.get("remoteIP"));
            // The local and remote IPs are only logged; Unity receives a bare handshake_ok event.
            NotifyUnity(new NotifyUnityEvent(EVENT_HANDSHAKE_OK));
        } else {
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "WifiP2P HAND SHAKE ERROR!" + data.get("message"));
            NotifyUnity(new NotifyUnityEvent(EVENT_HANDSHAKE_ERR));
        }
    }

    private void processMyDevice(WifiP2pDevice myDevice) {
        NotifyUnityEvent notifyUnityEvent = new NotifyUnityEvent(EVENT_WIFI_P2P_MY_DEVICE);
        notifyUnityEvent.putString("device_name", myDevice.deviceName);
        NotifyUnity(notifyUnityEvent);
    }

    /**
     * Joins the device names with '#'. For two peers named A and B, Unity receives
     * device_list=A#B, and Connect(0) then targets A. An empty list sends an empty value, which
     * appears as "device_list=".
     */
    private void processDeviceList() {
        NotifyUnityEvent notifyUnityEvent = new NotifyUnityEvent(EVENT_WIFI_P2P_DEVICE_LIST);
        if (deviceList.size() > 0) {
            StringBuilder stringBuilder = new StringBuilder();
            for (WifiP2pDevice device : deviceList) {
                stringBuilder.append(device.deviceName).append("#");
            }
            String d_list = stringBuilder.toString();
            // Cuts off the '#' added after the last name. The list is known to be non-empty here,
            // so one is always found.
            int e = d_list.lastIndexOf("#");
            d_list = d_list.substring(0, e);
            if (WifiP2P.IsDebug)
                WifiP2PUtil.Log(TAG, "processDeviceList:");
            notifyUnityEvent.putString("device_list", d_list);
        } else {
            notifyUnityEvent.putString("device_list", "");
        }

        NotifyUnity(notifyUnityEvent);
    }
}
