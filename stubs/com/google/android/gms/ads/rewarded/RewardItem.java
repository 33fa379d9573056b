// Stand-in for Google Mobile Ads (no ad network here): the reward that a rewarded ad gives.
package com.google.android.gms.ads.rewarded;

/**
 * Has no amount or type, unlike the library's RewardItem.
 */
public interface RewardItem {
}
