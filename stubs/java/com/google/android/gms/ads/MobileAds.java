/*
 * Stand-in for the Mobile Ads SDK, which no registry here serves: plain ads that show nothing and
 * call their listeners in the order a real ad does.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
