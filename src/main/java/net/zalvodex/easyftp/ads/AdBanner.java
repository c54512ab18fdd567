package net.zalvodex.easyftp.ads;

import android.app.Activity;

/**
 * Stand-in for the ads banner: ads are not rebuilt, so no ads SDK is called and loadBanner leaves
 * the main_ads slot of the screen as its layout has it. AppUtils.showStorageSnackbar still hides
 * or moves that slot as before.
 */
public class AdBanner {

    private Activity activity;

    public AdBanner(Activity activity) {
        this.activity = activity;
    }

    public void loadBanner() {
        // Nothing is loaded into main_ads.
    }
}
