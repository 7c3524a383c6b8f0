/*
 * Static bridge between the Unity game and one NorvofenAdapter. init creates a NorvofenGoogle
 * adapter and starts it, and the other calls forward to that adapter. Each callback is wrapped by
 * toGame, so every result returns to the game as a JSON message. sAdapter is shared state set only
 * by init, so login, pay, extension and switchAccount need init first, while the lifecycle hooks
 * do nothing until then.
 */
package com.norvofen.union;

import android.app.Activity;
import android.content.Intent;

import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.platform.NorvofenAdapter;
import com.norvofen.union.platform.NorvofenGoogle;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Bridge the Unity game calls. Every result goes back to the game object GAME_OBJECT as
 * UnitySendMessage(GAME_OBJECT, callbackName, {"code","msg","data"}).
 */
public class NorvofenUnity {
    public static final String GAME_OBJECT = "NorvofenSDK";
    /**
     * Null until init runs; a second init replaces the adapter without destroying the first one.
     */
    private static NorvofenAdapter sAdapter;

    /** The third flag is part of the game's call; the SDK reads nothing from it. */
    public static void init(Activity activity, boolean debug, boolean flag, String callbackName) {
        sAdapter = new NorvofenGoogle();
        sAdapter.start(activity, debug, toGame(callbackName));
    }

    public static void login(String callbackName) {
        sAdapter.login(toGame(callbackName));
    }

    public static void pay(String json, String callbackName) {
        sAdapter.pay(json, toGame(callbackName));
    }

    public static void extension(String action, String json, String callbackName) {
        sAdapter.doExtension(action, json, toGame(callbackName));
    }

    public static void switchAccount() {
        sAdapter.switchAccount();
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // GameMainActivity can deliver lifecycle calls before the game has called init, hence the
        // null check.
        if (sAdapter != null) {
            sAdapter.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onResume(Activity activity) {
        if (sAdapter != null) {
            sAdapter.onResume(activity);
        }
    }

    public static void onPause() {
        if (sAdapter != null) {
            sAdapter.onPause();
        }
    }

    public static void onDestroy() {
        if (sAdapter != null) {
            sAdapter.onDestroy();
        }
    }

    /**
     * Each call gets its own wrapper bound to the name the game passed. For example,
     * toGame("PayCallback") turns onCallback(20, msg, "r1") into a message to PayCallback carrying
     * code 20, msg and data "r1".
     */
    private static DefaultCallback toGame(final String callbackName) {
        return new DefaultCallback() {
            @Override
            public void onCallback(int code, String msg, Object data) {
                JSONObject result = new JSONObject();
                try {
                    result.put("code", code);
                    result.put("msg", msg);
                    // JSONObject.put removes a key whose value is Java null, so NULL keeps "data"
                    // present as JSON null.
                    result.put("data", data == null ? JSONObject.NULL : data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The message is sent even if building the JSON threw, carrying whatever keys were
                // already put.
                UnityPlayer.UnitySendMessage(GAME_OBJECT, callbackName, result.toString());
            }
        };
    }
}
