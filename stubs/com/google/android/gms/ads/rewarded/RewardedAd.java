// Stand-in for Google Mobile Ads (no ad network here): a load with a non-empty ad unit id delivers an ad, an empty one
// fails; a show reports shown, then the earned reward, then dismissed, at once; over a finishing activity it fails to show.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd {
    private FullScreenContentCallback callback;

    /**
     * The load callback runs before load returns, while the library loads over the network and
     * calls back later.
     */
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            loadCallback.onAdFailedToLoad(new LoadAdError("Invalid request: no ad unit id"));
        } else {
            loadCallback.onAdLoaded(new RewardedAd());
        }
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.onAdFailedToShowFullScreenContent(new AdError("The app is not in the foreground"));
            return;
        }
        callback.onAdShowedFullScreenContent();
        rewardListener.onUserEarnedReward(new RewardItem() {
        });
        callback.onAdDismissedFullScreenContent();
    }
}
