/*
 * Builds the semicolon-separated string that is sent to Unity for one event. The constructor
 * writes the event pair first, and each put method appends one key=value; pair, with the value
 * turned into text by String.valueOf. getEventString then removes the final separator. Keys and
 * values are appended unchanged, and a null string value is written as the text "null".
 */
package com.lanrevo.plugin.wifip2p.unity;

public class NotifyUnityEvent {
    private String eventName;
    /**
     * The builder only ever grows; each put call adds a pair at the end, so pairs appear in the
     * order the put methods were called.
     */
    private StringBuilder sb;

    public static final String EVENT_FILE_PROGRESS = "file_progress";
    public static final String EVENT_FILE_TRANSFER_FINISH = "file_transfer_finish";
    public static final String EVENT_FILE_CLIENT_ERROR = "file_client_error";
    public static final String EVENT_FILE_SERVER_ERROR = "file_server_error";
    public static final String EVENT_HANDSHAKE_OK = "handshake_ok";
    public static final String EVENT_HANDSHAKE_ERR = "handshake_err";
    public static final String EVENT_WIFI_P2P_DEVICE_LIST = "wifip2p_device_list";
    public static final String EVENT_WIFI_P2P_MY_DEVICE = "wifip2p_my_device";
    public static final String EVENT_WIFI_P2P_ERR = "wifip2p_err";
    public static final String EVENT_WIFI_P2P_DISABLED = "wifip2p_disabled";

    public NotifyUnityEvent(String eventName) {
        this.eventName = eventName;
        sb = new StringBuilder();
        sb.append("event").append("=").append(eventName).append(";");
    }

    public void putInt(String key, int value) {
        sb.append(key).append("=").append(String.valueOf(value)).append(";");
    }

    public void putString(String key, String value) {
        sb.append(key).append("=").append(String.valueOf(value)).append(";");
    }

    public void putBoolean(String key, boolean value) {
        sb.append(key).append("=").append(String.valueOf(value)).append(";");
    }

    public void putLong(String key, long value) {
        sb.append(key).append("=").append(String.valueOf(value)).append(";");
    }

    public void putObject(String key, Object value) {
        sb.append(key).append("=").append(String.valueOf(value)).append(";");
    }

    public void putFloat(String key, float value) {
        sb.append(key).append("=").append(String.valueOf(value)).append(";");
    }

    /**
     * The constructor always appends a ';', so lastIndexOf always finds one. For example,
     * "event=file_progress;succ=true;" is returned as "event=file_progress;succ=true".
     */
    public String getEventString() {
        String str = sb.toString();
        return str.substring(0, str.lastIndexOf(";"));
    }
}
