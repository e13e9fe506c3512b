package app.ads;

import android.app.Activity;

import logging.AppLog;

/**
 * Stand-in for the ad service's full-screen ad: there is no ad to show.
 */
public final class InterstitialAdHelper {
    public static final InterstitialAdHelper instance = new InterstitialAdHelper();

    private InterstitialAdHelper() {
    }

    public void show(Activity activity) {
        AppLog.debug("InterstitialAd", "no ad service: nothing shown");
    }
}
