/*
 * Robolectric tests of MainActivity's launch, device figures and Omniata analytics queue, run
 * against ServerStandIn through GameTest's launch and await helpers. The analytics tests follow
 * one path. Events gather into packages of 30, which wait while the UID is -1. Once a UID and
 * prefix URL are set, packages go to the analytics endpoint and are resent until the server
 * confirms. Pause writes the open events and unsent packages to two files, which the first resume
 * after init reads back and deletes.
 */
package com.galrolor.domination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.ServerStandIn;

public class MainActivityTest extends GameTest {
    /**
     * The id the test expects from getDeviceID when the phone lookup fails.
     */
    private static final String DEFAULT_UUID = "00000000-0000-0000-ffff-000000000000";
    private static final String ANALYTICS = "/snc/v1/clientTool/analyticsLogPost";

    @Test
    public void launchPostsDeviceLoadStepAndStartsSdkAndAnalytics() throws Exception {
        MainActivity activity = launch();
        // The device load step reports step "0" with the same id that getDeviceID returns.
        Map<String, String> step = ServerStandIn.take("/snc/v1/systemTool/deviceLoadStep", 10000);
        assertEquals(activity.getDeviceID(), step.get("deviceid"));
        assertEquals("0", step.get("step"));
        awaitLog("CrashReport", "crash reporting on", 0);
        assertTrue(activity.GetOmniata() != null);
    }

    @Test
    public void deviceIdIsStableAndDefaultWhenLookupThrows() throws Exception {
        MainActivity activity = launch();
        ShadowTelephonyManager phone = shadowOf(activity.getSystemService(TelephonyManager.class));
        // With a device id set, the id differs from the default and repeats unchanged on a second
        // call.
        phone.setDeviceId("356938035643809");
        String id = activity.getDeviceID();
        assertNotEquals(DEFAULT_UUID, id);
        assertEquals(id, activity.getDeviceID());

        // Removing the phone-state permission makes the lookup throw, which yields DEFAULT_UUID.
        phone.setReadPhoneStatePermission(false);
        assertEquals(DEFAULT_UUID, activity.getDeviceID());
    }

    @Test
    public void freeSpaceIsMegabytesOfTheDataPartition() throws Exception {
        MainActivity activity = launch();
        // Worked number: 262144 available blocks times Robolectric's 4096-byte block is 1073741824
        // bytes, or 1024 MB. So the free space counts available blocks; the 300000 free blocks
        // would give about 1171.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 500000, 300000, 262144);
        assertEquals(1024, activity.getSDAvailableSize());
    }

    @Test
    public void memoryReportGivesSystemFiguresInMegabytes() throws Exception {
        MainActivity activity = launch();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Sizes are set in bytes as 900 and 128 times 1048576, and the report must show them
        // divided down to 900 and 128.
        info.availMem = 900L * 1048576L;
        info.threshold = 128L * 1048576L;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertTrue(activity.getAppMemoryInfo(),
                activity.getAppMemoryInfo().matches("\\[System Memory Info\\]TotalPss=\\d+;AwailMem=900;IsLowMem=false;Threshold=128;"));
    }

    @Test
    public void thirtyEventsVibrateAndGoOutOnceUidIsSetUntilServerConfirms() throws Exception {
        Omniata omniata = launch().GetOmniata();
        omniata.SetPrefixURLString("http://server.example/");
        // Thirty events fill exactly one package, and the test expects a single 500 ms vibration
        // once they are queued.
        for (int i = 0; i < 30; i++) {
            omniata.GetOneAnalysisEvent("event" + i);
        }
        Vibrator vibrator = (Vibrator) game.get().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(500L, shadowOf(vibrator).getMilliseconds());
        assertNull("nothing goes out while the UID is -1", ServerStandIn.take(ANALYTICS, 1500));

        // An HTML page cannot serve as the server's reply, so the package posted with uid 0 must
        // come back on a later round.
        ServerStandIn.page(ANALYTICS, "<html>proxy error</html>");
        omniata.SetUID(0);
        assertEquals(0, new JSONObject(ServerStandIn.take(ANALYTICS, 10000).get("message")).getInt("uid"));
        // Clearing the page restores the default reply, which the next assertion expects not to
        // confirm uid 0 either.
        ServerStandIn.page(ANALYTICS, null);
        assertTrue("a package answered by a page is sent again", ServerStandIn.take(ANALYTICS, 3000) != null);
        assertTrue("a refused package is sent again", ServerStandIn.take(ANALYTICS, 3000) != null);

        omniata.SetUID(42);
        Map<String, String> accepted;
        // Packages still carrying uid 0 may go out before one with 42, so posts are taken until
        // one shows 42.
        do {
            accepted = ServerStandIn.take(ANALYTICS, 3000);
        } while (new JSONObject(accepted.get("message")).getInt("uid") != 42);
        JSONObject message = new JSONObject(accepted.get("message"));
        // The confirmed package holds all 30 events in order, ending with event29, and a 32-digit
        // hex key.
        assertEquals(30, message.getJSONArray("message").length());
        assertEquals("event29", message.getJSONArray("message").getString(29));
        assertTrue(message.getString("key").matches("[0-9a-f]{32}"));
        assertNull("status_code 200 drops the package", ServerStandIn.take(ANALYTICS, 2500));
    }

    @Test
    public void pauseSavesQueueAndFirstResumeAfterInitReloadsIt() throws Exception {
        // 32 events make one full package of 30 plus 2 open events, the split the files show
        // below.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Omniata omniata = first.get().GetOmniata();
        for (int i = 0; i < 32; i++) {
            omniata.GetOneAnalysisEvent("saved" + i);
        }
        first.pause();
        // Both files sit in the external Analysis directory: analysis1 holds the open events and
        // analysis2 the unsent packages.
        File dir = first.get().getExternalFilesDir("Analysis");
        File events = new File(dir, "analysis1.txt");
        File packages = new File(dir, "analysis2.txt");
        assertTrue(events.exists() && packages.exists());

        // Setting up a second activity runs Init and then its first resume, which reads both files
        // back and deletes them.
        game = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse("the first resume after Init reloads and drops the files", events.exists() || packages.exists());
        // Pausing again rewrites the reloaded queue, so saved30 and saved31 are still open and one
        // 30-event package is still unsent.
        game.pause();
        JSONArray open = new JSONObject(Files.readString(events.toPath())).getJSONArray("message");
        assertEquals("[\"saved30\",\"saved31\"]", open.toString());
        JSONArray unsent = new JSONArray(Files.readString(packages.toPath()));
        assertEquals(30, new JSONObject(unsent.getString(0)).getJSONArray("message").length());

        // A resume after the first only deletes the files.
        game.resume();
        assertFalse("later resumes drop the files", events.exists() || packages.exists());

        omniata.SetPrefixURLString("http://server.example/");
        omniata.SetUID(7);
        // Two posts are taken, and each starts with saved0, so the reloaded first package is what
        // goes out, and it goes out again.
        for (int sent = 0; sent < 2; sent++) {
            JSONObject message = new JSONObject(ServerStandIn.take(ANALYTICS, 10000).get("message"));
            assertEquals("saved0", message.getJSONArray("message").getString(0));
        }
    }
}
