/*
 * Drives the Google Play payment path in Robolectric. Each test builds the activity, registers Lua
 * callback ids 11, 12 and 13 through initGooglePlay, and lets IabHelper answer as the store. What
 * reached Lua is read back from the bridge's log, and what was kept is read from the "purchases"
 * SharedPreferences.
 */
package com.alsalin.games.worldship;

import static com.alsalin.games.worldship.WorldshipTest.logged;
import static com.alsalin.games.worldship.WorldshipTest.luaCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayHelperTest {

    /**
     * These are the log prefixes for the three ids given to initGooglePlay; luaCalls strips the
     * prefix and returns only the string sent.
     */
    private static final String PAID = "callLuaFunctionWithString 11 ";
    private static final String SHOW = "callLuaFunctionWithString 12 ";
    private static final String HIDE = "callLuaFunctionWithString 13 ";

    private Worldship activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(Worldship.class).setup().get();
        Worldship.initGooglePlay("s1", 11, 12, 13);
    }

    private static String purchaseJson(String orderId, String token) throws Exception {
        JSONObject json = new JSONObject().put("orderId", orderId).put("productId", "2");
        // With token null the JSON has no purchaseToken, so Purchase reads an empty token and
        // IabHelper fails its consume.
        return token == null ? json.toString() : json.put("purchaseToken", token).toString();
    }

    /** Lua buys item 2, then the store's answer comes back to the activity before its own unpaid one. */
    private void buy(int resultCode, Intent data) {
        GooglePlayHelper.payForProduct("2", "s1", "r1", 11);
        // The request code must match the one payForProduct launched with, or IabHelper ignores
        // the result. The idle that follows runs the cancel IabHelper posted, which finds its
        // listener already taken and does nothing.
        activity.onActivityResult(10001, resultCode, data);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void buy(String json) {
        buy(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig"));
    }

    private SharedPreferences saved() {
        return activity.getSharedPreferences("purchases", 0);
    }

    @Test
    public void paidPurchaseIsConsumedSavedAndReportedOnHeartbeatsUntilConfirmed() throws Exception {
        String json = purchaseJson("o1", "t1");
        buy(json);

        assertEquals(2, luaCalls(SHOW).size());
        assertEquals(1, luaCalls(HIDE).size());
        assertEquals("o1", saved().getString("orderid0", ""));
        assertEquals(NicePlayHelper.mTradeid, saved().getString("tradeid0", ""));
        assertTrue(logged("NicePlayHelper").contains(
                "OnPurchaseSuccess orderid=o1 tradeid=" + NicePlayHelper.mTradeid));

        // The first heartbeat after the buy reports at once. The next ten stay silent and the
        // twelfth reports again, so an unconfirmed purchase goes to Lua every 11 heartbeats.
        GooglePlayHelper.onHeatBeat();
        JSONObject report = new JSONObject(luaCalls(PAID).get(0));
        assertEquals("c2ln", report.getString("signature"));
        assertEquals(json, report.getString("originals"));
        for (int i = 0; i < 10; i++) {
            GooglePlayHelper.onHeatBeat();
        }
        assertEquals(1, luaCalls(PAID).size());
        GooglePlayHelper.onHeatBeat();
        assertEquals(2, luaCalls(PAID).size());

        // Confirming o1 empties its saved slot, and the next twelve heartbeats (more than one
        // cycle) send nothing.
        GooglePlayHelper.payWebSuccess("o1");
        assertEquals("", saved().getString("orderid0", ""));
        for (int i = 0; i < 12; i++) {
            GooglePlayHelper.onHeatBeat();
        }
        assertEquals(2, luaCalls(PAID).size());
    }

    @Test
    public void unpaidOrAlreadyOwnedPurchaseHidesLoadingAndSavesNothing() {
        // With no result given, idling runs IabHelper's posted cancel, and the helper hides
        // loading once.
        GooglePlayHelper.payForProduct("2", "s1", "r1", 11);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, luaCalls(HIDE).size());

        // Response 7 is Play billing's already-owned code; it fails the purchase, shows a dialog
        // and stores nothing.
        buy(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 7));
        assertEquals(2, luaCalls(HIDE).size());
        assertEquals("Item Already Owned",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, saved().getInt("purchasenum", 0));
    }

    @Test
    public void unconfirmedPurchaseIsReportedAgainAtTheNextSetup() throws Exception {
        buy(purchaseJson("o1", "t1"));

        // A second setup reports the saved, unconfirmed purchase to Lua at once, without waiting
        // for a heartbeat.
        Worldship.initGooglePlay("s1", 11, 12, 13);
        assertEquals(1, luaCalls(PAID).size());
    }

    @Test
    public void failedConsumeIsSavedAndTriedAgainAtTheNextSetup() throws Exception {
        buy(purchaseJson("o2", null));
        // A failed consume keeps the purchase under purchase0 keys but leaves purchasenum at 0.
        // The next setup retries the consume and fails again, so two consume errors are logged.
        assertEquals("o2", saved().getString("purchase0orderid", ""));
        assertEquals(0, saved().getInt("purchasenum", 0));

        Worldship.initGooglePlay("s1", 11, 12, 13);
        assertEquals(2, logged("GooglePlayHelper").stream()
                .filter(m -> m.startsWith("Error while consuming")).count());
    }

    @Test
    public void confirmingOnePurchaseKeepsTheOtherUntilCleanPurchases() throws Exception {
        buy(purchaseJson("o1", "t1"));
        buy(purchaseJson("o2", "t2"));

        // payWebFailedWithOpt takes o1 out of the heartbeat reports while o2 stays. After
        // CleanPurchases, neither twelve heartbeats nor a new setup report o2 again, so the count
        // stays at 1.
        GooglePlayHelper.payWebFailedWithOpt("o1");
        GooglePlayHelper.onHeatBeat();
        assertEquals(1, luaCalls(PAID).size());
        assertTrue(luaCalls(PAID).get(0).contains("o2"));

        GooglePlayHelper.CleanPurchases();
        assertEquals("", saved().getString("orderid1", ""));
        for (int i = 0; i < 12; i++) {
            GooglePlayHelper.onHeatBeat();
        }
        Worldship.initGooglePlay("s1", 11, 12, 13);
        assertEquals(1, luaCalls(PAID).size());
    }
}
