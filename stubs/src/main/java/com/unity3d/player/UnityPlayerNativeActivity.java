// A plain stand-in for the Unity engine, which can't be had here. It has only the members the
// plug-in uses.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity that hosts the game.
 */
public class UnityPlayerNativeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
