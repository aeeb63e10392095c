package com.quavatec.flashlight;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. It has only the members the app calls,
 * shows no ads, and reports that none was shown.
 */
public class AdHelper {

    private static AdHelper instance;

    public static AdHelper getInstance(Activity activity) {
        if (instance == null) {
            instance = new AdHelper();
        }
        return instance;
    }

    public void showAppStartInterstitial() {
    }

    public void addBanner(RelativeLayout banner) {
    }

    public void showStickee(Activity activity) {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void showAppExitInterstitial() {
    }

    public boolean showInterstitalForActionName(String actionName) {
        return false;
    }
}
