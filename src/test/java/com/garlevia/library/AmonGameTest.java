/*
 * Robolectric tests that drive AmonGame through its static CallByJs entry points and check results
 * through log lines, shared preferences, toasts and started intents. Every test starts from a
 * reset AmonGame singleton and an empty purchase store. Billing answers, which BillingClient posts
 * to the main looper, arrive only when idle() runs. Any purchase checked against NOT_A_KEY fails
 * isSignatureValid, since the key itself can't be read, so the tests expect 'Invalid signature'
 * wherever a purchase is involved.
 */
package com.garlevia.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Each test joins AmonGame as the game does, and reads what the game and the analytics receive
 * from the stand-ins' log lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AmonGameTest {
    private static final String ADAPTER = "StandInAdapter";
    private static final String NOT_A_KEY = "not-a-public-key";

    private ActivityController<Activity> controller;
    private Activity activity;

    @Before
    public void startGame() throws Exception {
        // Sets the static mInstance back to null so the previous test's AmonGame instance is not
        // reused.
        Field instance = AmonGame.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The purchase store is static in BillingClient, so purchases given in one test would
        // otherwise still be owned in the next.
        BillingClient.clearPurchases();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        AmonGame.getInstance().Init(activity);
    }

    @After
    public void restoreTimeZone() {
        // Null restores the JVM's original default zone, undoing the change made in
        // currentTimeIsInGmtPlus8WhateverTheDeviceZone.
        TimeZone.setDefault(null);
    }

    private void initGame(String skus, String adUnitId) {
        // The same unit id serves both ad slots, and the two other arguments are left empty.
        AmonGame.InitGameCallByJs(skus, "", "", adUnitId, adUnitId, NOT_A_KEY);
        // Lets the posted connection, product details and purchase queries answer before the test
        // goes on.
        idle();
    }

    private static void idle() {
        // Runs every task posted to the main looper, which is where BillingClient posts its
        // answers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<String> game() {
        return logged("Cocos2dxJavascriptJavaBridge");
    }

    private static List<String> events() {
        return logged("MobclickAgent");
    }

    /** Whether Umeng received the event with an attribute, such as "adPosition=menu". */
    private static boolean event(String eventId, String attribute) {
        // Requiring eventId followed by " {" stops one id from matching a longer id that starts
        // with it; the attribute may appear anywhere after.
        return events().stream().anyMatch(e -> e.startsWith(eventId + " {") && e.contains(attribute));
    }

    private static Purchase purchase(String productId) throws Exception {
        // The token is built from the product id; the signature never gets checked, since the
        // check fails on NOT_A_KEY first.
        return new Purchase("{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId + "\"}", "bm90IGEgc2lnbmF0dXJl");
    }

    @Test
    public void initRestoresSavedFlags() {
        // Written after the first Init, which found no flags, and committed synchronously so the
        // second Init reads them.
        activity.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).edit()
                .putBoolean("pay_user_key", true).putBoolean("rate_us_key", true).commit();
        assertFalse(AmonGame.IsPayUserCallByJs());

        AmonGame.getInstance().Init(activity);

        assertTrue(AmonGame.IsPayUserCallByJs());
        assertTrue(AmonGame.IsRateUsCallByJs());
        // The newest analytics line must come from the second Init.
        assertEquals("setPageCollectionMode AUTO", events().get(events().size() - 1));
    }

    @Test
    public void initGameLoadsAdsAndSendsPricesInMatchingOrder() {
        initGame("coin1,coin2", "ad-unit");

        assertTrue(AmonGame.IsInterstitialLoadedCallByJs());
        assertTrue(AmonGame.IsRewardedVideoLoadedCallByJs());
        List<String> prices = new ArrayList<>();
        for (String script : game()) {
            if (script.startsWith("window.MLYSDK.onSkuDetailsResponse(")) prices.add(script);
        }
        assertEquals(1, prices.size());
        // Splitting on single quotes gives prefix, ids, separator, prices, rest, so args[1] holds
        // the comma-separated ids and args[3] the prices.
        String[] args = prices.get(0).split("'");
        // Prices are looked up by the index of their id, so the test checks that the two lists
        // pair up, not their order.
        List<String> ids = Arrays.asList(args[1].split(","));
        List<String> formatted = Arrays.asList(args[3].split(","));
        // The stand-in store prices each product by its place in the request.
        assertEquals("$1.99", formatted.get(ids.indexOf("coin1")));
        assertEquals("$2.99", formatted.get(ids.indexOf("coin2")));
    }

    @Test
    public void noPricesSentWhenAConfiguredProductIsNotFound() {
        // Going by the test name, the empty sku string stands for a product that isn't found;
        // BillingClient skips empty ids, and no script at all may reach the game.
        initGame("", "ad-unit");

        assertTrue(game().isEmpty());
    }

    @Test
    public void ownedPurchaseWithBadSignatureIsNotRestored() throws Exception {
        // Given before initGame, so the purchase query made on connect finds it as owned in-app.
        BillingClient.givePurchase(BillingClient.ProductType.INAPP, purchase("coin1"));

        initGame("coin1", "ad-unit");

        // Restoring fails on the key, so the owned coin1 must not be granted or mark the user as
        // paying.
        assertTrue(game().contains("window.MLYSDK.onBuyItemResponse('0', 'Invalid signature');"));
        assertFalse(game().contains("window.MLYSDK.onBuyItemResponse('1', 'coin1');"));
        assertFalse(AmonGame.IsPayUserCallByJs());
    }

    @Test
    public void shownAdsCloseWithTheirAdapterAndReload() {
        initGame("coin1", "ad-unit");

        AmonGame.ShowInterstitialCallByJs("menu");
        AmonGame.ShowRewardedVideoCallByJs("shop");

        assertTrue(game().contains("window.MLYSDK.onInterstitialAdClosed('" + ADAPTER + "');"));
        assertTrue(game().contains("window.MLYSDK.onRewardedAdClosed('1', '" + ADAPTER + "');"));
        assertTrue(event("MLU_InterstitialAdShowed", "adPosition=menu"));
        assertTrue(event("MLU_InterstitialAdClosed", "adPosition=menu"));
        assertTrue(event("MLU_ShowRewardedAdShowed", "adPosition=shop"));
        assertTrue(event("MLU_RewardedAdClosed", "getReward=true"));
        assertTrue(AmonGame.IsInterstitialLoadedCallByJs());
        assertTrue(AmonGame.IsRewardedVideoLoadedCallByJs());

        // After the activity finishes, a rewarded show is expected to close with no reward ('0').
        activity.finish();
        AmonGame.ShowRewardedVideoCallByJs("shop");
        assertTrue(game().contains("window.MLYSDK.onRewardedAdClosed('0', '" + ADAPTER + "');"));
    }

    @Test
    public void showsWithNoAdReportNoFill() {
        // With an empty unit id, both ads are expected to stay unloaded even after
        // LoadAllAdsCallByJs.
        initGame("coin1", "");
        AmonGame.LoadAllAdsCallByJs();
        assertFalse(AmonGame.IsInterstitialLoadedCallByJs());
        assertFalse(AmonGame.IsRewardedVideoLoadedCallByJs());

        AmonGame.ShowInterstitialCallByJs("menu");
        AmonGame.ShowRewardedVideoCallByJs("shop");

        assertTrue(event("MLU_NoAdsFill", "adType=interstitial"));
        assertTrue(event("MLU_NoAdsFill", "adType=rewardedVideo"));
        // Without an ad, the close script names 'mediationAdapter' and gives no reward.
        assertTrue(game().contains("window.MLYSDK.onRewardedAdClosed('0', 'mediationAdapter');"));
    }

    @Test
    public void failedBuysReachTheGameAndLeaveTheUserUnpaid() throws Exception {
        initGame("coin1,coin2", "ad-unit");

        // idle() after each buy lets its answer be logged before the next buy starts.
        AmonGame.BuyItemCallByJs("coin1");
        idle();
        AmonGame.BuyItemCallByJs("unknown");
        idle();
        BillingClient.givePurchase(BillingClient.ProductType.INAPP, purchase("coin2"));
        AmonGame.BuyItemCallByJs("coin2");
        idle();
        AmonGame.getInstance().OnDestroy();
        AmonGame.BuyItemCallByJs("coin1");
        idle();

        // subList skips the price script from initGame. Then, in order: nobody owns coin1, so its
        // flow ends USER_CANCELED; unknown has no fetched details; coin2 is bought but fails its
        // signature; and after OnDestroy the buy is expected to fail as service unavailable.
        List<String> answers = game().subList(1, game().size());
        assertEquals(Arrays.asList(
                "window.MLYSDK.onBuyItemResponse('0', 'user canceled');",
                "window.MLYSDK.onBuyItemResponse('0', 'the product was not found');",
                "window.MLYSDK.onBuyItemResponse('0', 'Invalid signature');",
                "window.MLYSDK.onBuyItemResponse('0', 'service unavailable on device');"), answers);
        assertFalse(AmonGame.IsPayUserCallByJs());
        assertFalse(activity.getSharedPreferences("preference_file_key", Context.MODE_PRIVATE).getBoolean("pay_user_key", false));
    }

    @Test
    public void rateUsOpensTheStoreListingAndSavesTheFlag() {
        AmonGame.RateUsCallByJs();

        // The next started activity must be the store intent for this app's own package.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), intent.getDataString());
        assertTrue(AmonGame.IsRateUsCallByJs());
        AmonGame.getInstance().Init(activity);
        assertTrue(AmonGame.IsRateUsCallByJs());
    }

    @Test
    public void rateUsWithNoStoreAppShowsToastAndKeepsTheFlag() {
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent no
        // activity resolves, as on a device without a store app.
        shadowOf(activity.getApplication()).checkActivities(true);

        AmonGame.RateUsCallByJs();

        assertEquals("Market Not Found", ShadowToast.getTextOfLatestToast());
        // The flag stays unset in memory and, after the new Init, in preferences too.
        assertFalse(AmonGame.IsRateUsCallByJs());
        AmonGame.getInstance().Init(activity);
        assertFalse(AmonGame.IsRateUsCallByJs());
    }

    @Test
    public void eventsAndLevelsReachUmeng() {
        AmonGame.EventCallByJs("open");
        AmonGame.EventCallByJs("tap", "play");
        AmonGame.StartLevelCallByJs("3");
        AmonGame.FinishLevelCallByJs("3");
        AmonGame.FailLevelCallByJs("4");

        List<String> events = events();
        // Only the last five lines are compared, since Init's own analytics lines come first.
        assertEquals(Arrays.asList("open", "tap play", "MLU_StartLevel 3", "MLU_FinishLevel 3", "MLU_FailLevel 4"),
                events.subList(events.size() - 5, events.size()));
    }

    @Test
    public void currentTimeIsInGmtPlus8WhateverTheDeviceZone() throws Exception {
        // Los Angeles is 15 or 16 hours behind GMT+08, so a time formatted in the device zone
        // would parse far outside the 5-second window.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        SimpleDateFormat gmt8 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        gmt8.setTimeZone(TimeZone.getTimeZone("GMT+08"));

        long shown = gmt8.parse(AmonGame.GetCurrentTime()).getTime();

        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 5000);
    }
}
