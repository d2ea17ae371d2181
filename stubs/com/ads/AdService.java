package com.ads;

import android.util.Log;

/**
 * Stand-in for the ad network's SDK, which is not rebuilt here. It shows no ad: each call only
 * writes one line to the Android log, tag "AdService", naming what was asked.
 */
public class AdService {
    private static final String TAG = "AdService";

    public static void showBanner() {
        Log.i(TAG, "banner shown");
    }

    public static void hideBanner() {
        Log.i(TAG, "banner hidden");
    }

    public static void showInterstitial() {
        Log.i(TAG, "interstitial shown");
    }

    public static void showGameWall() {
        Log.i(TAG, "game wall shown");
    }
}
