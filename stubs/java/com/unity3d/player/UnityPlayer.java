package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: a message to the game is logged, as no game runs here.
 */
public class UnityPlayer {
    public static final String TAG = "UnityPlayer";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
