package com.galrolor.domination;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.ServerStandIn;

/**
 * The start: brings up the server stand-in and launches MainActivity as Android would (create,
 * start, resume, then pause), printing the log. Run by the README's start command, not by the
 * default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        ServerStandIn.start();
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        game.pause();
        ServerStandIn.stop();
    }
}
