/*
 * Base of a platform adapter. start stores the activity and debug flag, then runs init. login runs
 * platformLogin and then ltuserLogin on a worker thread. pay copies the game's pay fields into
 * mNorvofenInfo, runs createLtOrder on a worker thread, and on success runs platformPay on the UI
 * thread. Steps are chained through on10, so code 10 means go on and any other code ends the flow
 * at the game's callback. Subclasses read the activity, debug flag, pay info and config values
 * through the getters.
 */
package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.norvofen.union.common.DefaultCallback;
import com.norvofen.union.util.PropertyUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base of a platform: the public steps the game bridge calls, each running the platform's
 * protected steps in order, and what every platform shares.
 */
public abstract class NorvofenAdapter {
    /**
     * These are the pay fields copied from the game's JSON; a key absent from the JSON is stored
     * as null.
     */
    private static final String[] PAY_KEYS = {"ProductId", "MoneyAmount", "LtJoyId", "LtInstantId", "LtReserve"};
    private Activity mActivity;
    private boolean mDebug;
    /**
     * Filled by pay on the calling thread and read by the subclass's order and payment steps.
     */
    private final HashMap<String, Object> mNorvofenInfo = new HashMap<String, Object>();

    protected abstract void init(DefaultCallback callback);

    protected abstract void platformLogin(DefaultCallback callback);

    protected abstract void ltuserLogin(DefaultCallback callback);

    protected abstract void createLtOrder(DefaultCallback callback);

    protected abstract void platformPay(DefaultCallback callback);

    protected abstract void extension(String action, String json, DefaultCallback callback);

    public abstract void switchAccount();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onResume(Activity act);

    public abstract void onPause();

    /**
     * Must run before the other steps, since getAppContext and printToast use mActivity.
     */
    public void start(Activity activity, boolean debug, DefaultCallback callback) {
        mActivity = activity;
        mDebug = debug;
        init(callback);
    }

    /** Platform login; on 10 the server login runs off the UI thread, as it does network. */
    public void login(final DefaultCallback callback) {
        // For example, platformLogin answers 10, so a new thread runs ltuserLogin, which reports
        // to the game's callback itself. An answer of 12 goes straight to the game, and no server
        // login happens.
        platformLogin(on10(callback, new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ltuserLogin(callback);
                    }
                }).start();
            }
        }));
    }

    /** Fills the pay info from the game's JSON, creates the order, then on 10 starts the payment. */
    public void pay(String json, final DefaultCallback callback) {
        try {
            // A json that does not parse throws before clear, so the previous pay's fields stay
            // and the order still goes ahead.
            JSONObject data = new JSONObject(json);
            mNorvofenInfo.clear();
            for (String key : PAY_KEYS) {
                mNorvofenInfo.put(key, data.has(key) ? data.getString(key) : null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final DefaultCallback orderCallback = on10(callback, new Runnable() {
            @Override
            public void run() {
                // createLtOrder reports from the worker thread, so platformPay is moved back onto
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        platformPay(callback);
                    }
                });
            }
        });
        // The order step runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                createLtOrder(orderCallback);
            }
        }).start();
    }

    /** Runs next when a step gives 10; any other result goes on to callback. */
    private static DefaultCallback on10(final DefaultCallback callback, final Runnable next) {
        return new DefaultCallback() {
            @Override
            public void onCallback(int code, String msg, Object data) {
                // 10 is the only code that continues; for example, 11 or 21 from a step reaches
                // the game unchanged, with its msg and data.
                if (code == 10) {
                    next.run();
                } else {
                    callback.onCallback(code, msg, data);
                }
            }
        };
    }

    public void doExtension(String action, String json, DefaultCallback callback) {
        extension(action, json, callback);
    }

    public void onDestroy() {
        // Only the pay info is cleared; the activity reference stays.
        mNorvofenInfo.clear();
    }

    public Activity getActivity() {
        return mActivity;
    }

    public Context getAppContext() {
        return mActivity.getApplicationContext();
    }

    public boolean isDebug() {
        return mDebug;
    }

    public HashMap<String, Object> getNorvofenInfo() {
        return mNorvofenInfo;
    }

    public String getLtAppId() {
        // Read anew from the assets config on each call; gives "" when the file or key is missing.
        return PropertyUtil.getConfig(getAppContext(), "LtAppId", "");
    }

    public String getLtChannelId() {
        return PropertyUtil.getConfig(getAppContext(), "LtChannelId", "");
    }

    public void printToast(final String msg) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
