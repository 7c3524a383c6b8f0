package com.galrolor.domination;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvofen.union.NorvofenUnity;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import standin.ServerStandIn;

/**
 * Launches the game as Android does, with the server stand-in up, and waits for what reaches the
 * game while the main looper runs.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected ActivityController<MainActivity> game;

    @Before
    public void startServer() throws Exception {
        ServerStandIn.start();
        ServerStandIn.clear();
    }

    /** Creates, starts and resumes MainActivity and checks that the SDK's init gave 10. */
    protected MainActivity launch() throws Exception {
        game = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(10, gameMessage("SDKInitCallback", 0).getInt("code"));
        return game.get();
    }

    /** The index-th result the game got for callbackName, as UnitySendMessage carried it. */
    protected static JSONObject gameMessage(String callbackName, int index) throws Exception {
        String msg = awaitLog(UnityPlayer.TAG, NorvofenUnity.GAME_OBJECT + "." + callbackName + "(", index);
        return new JSONObject(msg.substring(msg.indexOf('(') + 1, msg.length() - 1));
    }

    protected static String awaitLog(String tag, String prefix, int index) throws InterruptedException {
        return await(() -> {
            List<String> found = new ArrayList<>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(prefix)) {
                    found.add(item.msg);
                }
            }
            return found.size() > index ? found.get(index) : null;
        });
    }

    /** Waits for the next activity the game starts for result, answers it and returns its intent. */
    protected Intent answerStarted(int resultCode, Intent answer) throws InterruptedException {
        IntentForResult started = await(() -> shadowOf(game.get()).getNextStartedActivityForResult());
        shadowOf(game.get()).callOnActivityResult(started.requestCode, resultCode, answer);
        return started.intent;
    }

    /** Runs the main looper, its clock too, until value gives something; fails after 10 seconds. */
    protected static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T found = value.get();
            if (found != null) {
                return found;
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
        throw new AssertionError("waited in vain");
    }
}
