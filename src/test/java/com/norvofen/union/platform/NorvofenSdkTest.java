/*
 * Robolectric tests that drive the SDK through NorvofenUnity as the game does. Each checks three
 * outputs: what ServerStandIn received, what reached the game as a logged UnitySendMessage, and
 * which toasts and logs appeared. Activities the SDK starts for result, such as the Facebook
 * login, dialogs and the store's purchase flow, are answered with answerStarted, whose result code
 * picks the branch. Codes seen here are 10 success, 11 error and 12 cancel for init, login and
 * dialogs, and 20 paid and 21 failed for pay.
 */
package com.norvofen.union.platform;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_FIRST_USER;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.appevents.AppEventsLogger;
import com.galrolor.domination.GameTest;
import com.galrolor.domination.MainActivity;
import com.norvofen.union.NorvofenUnity;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import standin.ServerStandIn;

/** The SDK's steps, called the way the Unity game calls NorvofenUnity. */
public class NorvofenSdkTest extends GameTest {
    /**
     * A Facebook answer whose extras become the access token's user id and token.
     */
    private static final Intent FACEBOOK_USER = new Intent().putExtra("user_id", "fb42").putExtra("access_token", "tok42");

    /**
     * Builds the game's pay JSON with MoneyAmount 199, LtInstantId 9 and LtReserve r1; a null
     * joyId leaves out LtJoyId.
     */
    private static String payJson(String productId, String joyId) {
        return "{\"ProductId\":\"" + productId + "\",\"MoneyAmount\":\"199\",\"LtInstantId\":\"9\",\"LtReserve\":\"r1\""
                + (joyId == null ? "" : ",\"LtJoyId\":\"" + joyId + "\"") + "}";
    }

    /** The store's answer for a paid paid.card.2. */
    private static Intent paidCard2(String signature) {
        // Purchase data naming paid.card.2, plus the given signature, as the store's result
        // extras.
        return new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, "{\"productId\":\"paid.card.2\"}")
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature);
    }

    /**
     * Polls until the latest toast starts with prefix; an earlier match no longer counts once
     * another toast replaces it.
     */
    private static String awaitToast(String prefix) throws InterruptedException {
        return await(() -> {
            String toast = ShadowToast.getTextOfLatestToast();
            return toast != null && toast.startsWith(prefix) ? toast : null;
        });
    }

    @Test
    public void initSendsUnfinishedPurchaseToNotifyAndConsumesIt() throws Exception {
        // A purchase already owned at launch makes init post it to notify and consume it, which
        // leaves sOwned empty.
        IabHelper.sOwned.add(new Purchase(IabHelper.ITEM_TYPE_INAPP, "{\"productId\":\"paid.card.2\"}", "sig1"));
        launch();
        Map<String, String> notify = ServerStandIn.take("/charge_google/notify", 10000);
        assertEquals("{\"productId\":\"paid.card.2\"}", notify.get("purchase"));
        assertEquals("sig1", notify.get("signature"));
        awaitLog("NorvofenAdapter", "Purchase:", 0);
        assertTrue(IabHelper.sOwned.isEmpty());
    }

    @Test
    public void initGives11WithoutServerOrProductsAndRetriesAfterDelay() throws Exception {
        // With the server down, init gives 11, and a product list with status 0 still gives 11.
        // The default list gives 10. Each retry comes from the SDK after a delay, which await's
        // looper clock moves past.
        ServerStandIn.stop();
        game = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(11, gameMessage("SDKInitCallback", 0).getInt("code"));
        ServerStandIn.page("/charge_google/productlist", "{\"status\":0}");
        ServerStandIn.start();
        assertEquals(11, gameMessage("SDKInitCallback", 1).getInt("code"));
        ServerStandIn.page("/charge_google/productlist", null);
        assertEquals(10, gameMessage("SDKInitCallback", 2).getInt("code"));
    }

    @Test
    public void loginSignsInThroughFacebookThenTheServer() throws Exception {
        launch();
        // The server login sends the config's LtAppId and LtChannelId values, a 36-character uuid,
        // and the Facebook user id and token as plat_data.
        NorvofenUnity.login("LoginCallback");
        answerStarted(RESULT_OK, FACEBOOK_USER);
        JSONObject result = gameMessage("LoginCallback", 0);
        Map<String, String> login = ServerStandIn.take("/user/platlogin", 10000);
        assertEquals("YOUR_LT_APP_ID", login.get("app_id"));
        assertEquals("YOUR_LT_CHANNEL_ID", login.get("channel_id"));
        assertTrue(login.get("uuid").matches("[0-9a-f-]{36}"));
        JSONObject platData = new JSONObject(login.get("plat_data"));
        assertEquals("fb42", platData.getString("user_id"));
        assertEquals("tok42", platData.getString("token"));
        assertEquals(10, result.getInt("code"));
        // The expected uid is "lt" followed by the absolute value of the Java hash of "fb42".
        assertEquals("lt" + Math.abs("fb42".hashCode()), result.getJSONObject("data").getJSONObject("content").getString("uid"));
    }

    @Test
    public void loginAnswersCancelErrorNoUserAndFacebookOnly() throws Exception {
        launch();
        NorvofenUnity.login("LoginCallback");
        // RESULT_CANCELED maps to 12 and an error result to 11. RESULT_OK without a user id only
        // shows a toast and sends no message to the game.
        answerStarted(RESULT_CANCELED, null);
        assertEquals(12, gameMessage("LoginCallback", 0).getInt("code"));
        NorvofenUnity.login("LoginCallback");
        answerStarted(RESULT_FIRST_USER, new Intent().putExtra("error", "denied"));
        assertEquals(11, gameMessage("LoginCallback", 1).getInt("code"));
        NorvofenUnity.login("LoginCallback");
        answerStarted(RESULT_OK, new Intent());
        awaitToast("请先登录");

        // Reflection sets NorvofenGoogle's closeLtLogin to "true". After that, login skips the
        // server and reports the Facebook user id as uid.
        Field adapter = NorvofenUnity.class.getDeclaredField("sAdapter");
        Field closeLtLogin = NorvofenGoogle.class.getDeclaredField("closeLtLogin");
        adapter.setAccessible(true);
        closeLtLogin.setAccessible(true);
        closeLtLogin.set(adapter.get(null), "true");
        NorvofenUnity.login("LoginCallback");
        answerStarted(RESULT_OK, FACEBOOK_USER);
        JSONObject content = gameMessage("LoginCallback", 2).getJSONObject("data").getJSONObject("content");
        assertEquals("fb42", content.getString("uid"));
        // No platlogin post may arrive within one second.
        assertNull(ServerStandIn.take("/user/platlogin", 1000));
    }

    @Test
    public void bindingPostsFacebookUserAndShowsServerMessage() throws Exception {
        launch();
        // BINDING takes lt_userid and lt_token from the game's JSON. The server receives the token
        // with the Facebook user from the answer, and its message appears as a toast.
        NorvofenUnity.extension("BINDING", "{\"lt_userid\":\"lt7\",\"lt_token\":\"t7\"}", "BindCallback");
        answerStarted(RESULT_OK, FACEBOOK_USER);
        Map<String, String> binding = ServerStandIn.take("/user/binding", 10000);
        assertEquals("t7", binding.get("lt_token"));
        assertEquals("fb42", binding.get("plat_uid"));
        awaitToast("lt7 bound to facebook fb42");
    }

    @Test
    public void shareAnswersReachTheGame() throws Exception {
        launch();
        assertDialogAnswers("SHARE", "SHARE", "{\"ContentTitle\":\"Win\",\"ContentDescription\":\"d\","
                + "\"ContentUrl\":\"http://server.example/\",\"ImageUrl\":\"http://server.example/i.png\"}", "title", "Win");
    }

    @Test
    public void inviteAnswersReachTheGame() throws Exception {
        launch();
        assertDialogAnswers("INVITES", "INVITE", "{\"ApplinkUrl\":\"http://server.example/app\",\"PreviewImageUrl\":\"p\"}",
                "app_link_url", "http://server.example/app");
    }

    private void assertDialogAnswers(String action, String type, String json, String extra, String value) throws Exception {
        // Each row pairs a result code with the code the game must get: OK gives 10, CANCELED 12
        // and FIRST_USER 11.
        int[][] answers = {{RESULT_OK, 10}, {RESULT_CANCELED, 12}, {RESULT_FIRST_USER, 11}};
        String[] statuses = {"SUCCESS", "CANCEL", "FAIL"};
        for (int i = 0; i < answers.length; i++) {
            NorvofenUnity.extension(action, json, "DialogCallback");
            // The started dialog's intent carries the game's field under its own extra name, for
            // example ContentTitle as title.
            assertEquals(value, answerStarted(answers[i][0], null).getStringExtra(extra));
            JSONObject result = gameMessage("DialogCallback", i);
            assertEquals(answers[i][1], result.getInt("code"));
            // data reaches the game as a JSON string, so it is parsed a second time to read status
            // and type.
            JSONObject data = new JSONObject(result.getString("data"));
            assertEquals(statuses[i], data.getString("status"));
            assertEquals(type, data.getString("type"));
        }
    }

    @Test
    public void lifecycleReachesAppEventsAndDisposesBilling() throws Exception {
        launch();
        // Pause shows up in app events as deactivateApp with the configured Facebook app id, and
        // resume as a second activateApp. Destroy disposes the billing helper.
        game.pause();
        awaitLog(AppEventsLogger.TAG, "deactivateApp YOUR_FACEBOOK_APP_ID", 0);
        game.resume();
        awaitLog(AppEventsLogger.TAG, "activateApp", 1);
        game.pause().stop().destroy();
        awaitLog("IabHelper", "disposed", 0);
    }

    @Test
    public void payCreatesOrderBuysNotifiesAndConsumes() throws Exception {
        launch();
        // Product 25 maps to the store item paid.card.2. LtJoyId goes to the order as userid and
        // LtReserve as reserve, and the purchase payload starts with LT plus that user id.
        NorvofenUnity.pay(payJson("25", "lt7"), "PayCallback");
        Intent flow = answerStarted(RESULT_OK, paidCard2("sig2"));
        Map<String, String> order = ServerStandIn.take("/order/allplat", 10000);
        assertEquals("lt7", order.get("userid"));
        assertEquals("r1", order.get("reserve"));
        assertEquals("paid.card.2", flow.getStringExtra("sku"));
        assertTrue(flow.getStringExtra("developerPayload").startsWith("LTlt7-"));
        assertEquals("sig2", ServerStandIn.take("/charge_google/notify", 10000).get("signature"));
        JSONObject result = gameMessage("PayCallback", 0);
        // Success is 20 with the reserve as data. The purchase event logs MoneyAmount 199 as 1.99
        // TWD, that is 199 / 100.
        assertEquals(20, result.getInt("code"));
        assertEquals("r1", result.getString("data"));
        awaitLog(AppEventsLogger.TAG, "purchase 1.99 TWD", 0);
        assertTrue(IabHelper.sOwned.isEmpty());
    }

    @Test
    public void payFailsOnCancelRefusedOrderFailedNotifyAndUnknownProduct() throws Exception {
        launch();
        NorvofenUnity.pay(payJson("25", "lt7"), "PayCallback");
        // A cancelled purchase flow gives 21.
        answerStarted(RESULT_CANCELED, null);
        assertEquals(21, gameMessage("PayCallback", 0).getInt("code"));

        // Without LtJoyId the order is refused, and the game gets 11 with the reserve before any
        // store flow starts.
        NorvofenUnity.pay(payJson("25", null), "PayCallback");
        JSONObject refused = gameMessage("PayCallback", 1);
        assertEquals(11, refused.getInt("code"));
        assertEquals("r1", refused.getString("data"));

        // Clearing first lets the take below wait for this pay's order rather than an earlier one.
        ServerStandIn.clear();
        NorvofenUnity.pay(payJson("25", "lt7"), "PayCallback");
        ServerStandIn.take("/order/allplat", 10000);
        // Stopping the server after the order makes the notify fail, so a paid purchase still ends
        // in 21 and stays in sOwned until the test clears it.
        ServerStandIn.stop();
        answerStarted(RESULT_OK, paidCard2("sig3"));
        assertEquals("paid but not notified", 21, gameMessage("PayCallback", 2).getInt("code"));
        IabHelper.sOwned.clear();
        ServerStandIn.start();

        // Product 99 has no entry in the server's product list, so a toast names id_99 and no
        // purchase flow starts.
        NorvofenUnity.pay(payJson("99", "lt7"), "PayCallback");
        awaitToast("服务器商品列表中不含有: id_99");
        assertNull(shadowOf(game.get()).getNextStartedActivityForResult());
    }
}
