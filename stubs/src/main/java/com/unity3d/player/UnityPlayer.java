// A plain stand-in for the Unity engine, which can't be had here. It has only the members the
// plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * The bridge from Java to the game.
 */
public class UnityPlayer {

    /**
     * The running Unity activity, set by UnityPlayerNativeActivity.onCreate.
     */
    public static Activity currentActivity;

    /**
     * Logs, under the tag "Unity", the call the game would receive, as one line
     * "gameObject.method(message)".
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
