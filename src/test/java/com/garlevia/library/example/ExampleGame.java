/*
 * Asserts nothing; it only prints the loaded-ad and flag values, and a failure shows only as an
 * exception. GameActivity ties AmonGame to the activity's life, so setup() runs Init and the
 * closing destroy() runs OnDestroy.
 */
package com.garlevia.library.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.garlevia.library.AmonGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host: a game's activity under Robolectric, making each call that the game's
 * JavaScript makes, once. The Android log goes to standard output, so each window.MLYSDK script
 * (tag Cocos2dxJavascriptJavaBridge) and each analytics event (tag MobclickAgent) shows.
 * Run it with: mvn -B test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AmonGame.getInstance().Init(this);
        }

        @Override
        protected void onDestroy() {
            AmonGame.getInstance().OnDestroy();
            super.onDestroy();
        }
    }

    /** Lets the main thread deliver what the billing client answers. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() {
        // Set before the activity is built so Init's log lines are printed too.
        ShadowLog.stream = System.out;
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();

        AmonGame.InitGameCallByJs("coins_small,coins_large", "", "", "interstitial-unit", "rewarded-unit", "game-public-key");
        // Without this idle the connection and product queries would not have answered, and the
        // buy below would find no product details.
        idle();
        AmonGame.LoadAllAdsCallByJs();
        System.out.println("IsInterstitialLoadedCallByJs: " + AmonGame.IsInterstitialLoadedCallByJs());
        System.out.println("IsRewardedVideoLoadedCallByJs: " + AmonGame.IsRewardedVideoLoadedCallByJs());
        AmonGame.ShowInterstitialCallByJs("level_end");
        AmonGame.ShowRewardedVideoCallByJs("double_coins");
        AmonGame.BuyItemCallByJs("coins_small");
        // Lets the billing flow's answer reach the game before the analytics calls.
        idle();
        AmonGame.EventCallByJs("open_shop");
        AmonGame.EventCallByJs("tap_button", "play");
        AmonGame.StartLevelCallByJs("1");
        AmonGame.FinishLevelCallByJs("1");
        AmonGame.FailLevelCallByJs("2");
        AmonGame.RateUsCallByJs();
        System.out.println("IsPayUserCallByJs: " + AmonGame.IsPayUserCallByJs());
        System.out.println("IsRateUsCallByJs: " + AmonGame.IsRateUsCallByJs());

        // Runs GameActivity.onDestroy, which calls AmonGame.OnDestroy.
        game.destroy();
    }
}
