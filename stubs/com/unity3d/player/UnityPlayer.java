// Stand-in for the Unity engine's UnityPlayer (Unity is not rebuilt here): only the two members
// that the plug-ins use. It prints every message it gets, so a run shows what Unity would receive.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }
}
