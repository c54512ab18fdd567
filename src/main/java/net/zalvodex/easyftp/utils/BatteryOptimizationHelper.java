package net.zalvodex.easyftp.utils;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Tells whether the system exempts this app from battery optimization, which lets background
 * transfers keep running.
 */
public class BatteryOptimizationHelper {

    private Context context;

    public BatteryOptimizationHelper(Context context) {
        this.context = context;
    }

    /**
     * Battery optimization exists from API 23; below it nothing restricts the app, so true.
     */
    public boolean isIgnoringBatteryOptimizations() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
