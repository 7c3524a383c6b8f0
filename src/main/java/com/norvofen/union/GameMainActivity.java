/*
 * Forwards the Unity activity's results and lifecycle to NorvofenUnity, which hands each one to
 * its adapter once init has set one.
 */
package com.norvofen.union;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity player activity that hands its results and lifecycle to the SDK.
 */
public class GameMainActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        NorvofenUnity.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NorvofenUnity.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        NorvofenUnity.onPause();
    }

    @Override
    protected void onDestroy() {
        // NorvofenUnity.onDestroy runs before super.onDestroy, so the adapter cleans up while the
        // activity is not yet destroyed.
        NorvofenUnity.onDestroy();
        super.onDestroy();
    }
}
