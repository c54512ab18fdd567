/*
 * Decides when to ask the user to exempt the app from Android battery optimization, and shows that
 * request. initialize must run first: it creates the Huawei helper, and on Android 6.0 or later it
 * updates a launch counter and an install date in the CheckBatteryOptimization preferences, then
 * copies them and the opt-out flag into static fields. checkAndPrompt shows the Huawei Protected
 * Apps dialog when that activity exists. Otherwise, on 6.0 or later and while the app is still
 * optimized, it shows the battery dialog if shouldPrompt allows it. Choosing Later in that dialog
 * clears the stored install date.
 */
package net.zalvodex.battery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Date;

public class BatteryOptimization {
    /**
     * 定数
     */
    private static final String TAG = "a";

    // Install date is default to today.
    private static Date installDate = new Date();
    // Launch amount is default to 0.
    private static int launchTimes = 0;
    // Opt out flag.
    private static boolean optedOut = false;

    /**
     * Set only by initialize, so calling checkAndPrompt before initialize throws a
     * NullPointerException.
     */
    private static HuaweiProtectedApps helper;

    public static void initialize(Context context) {
        // Initialize helper for Huawei Protected Apps.
        helper = new HuaweiProtectedApps(context);

        // Battery Optimization is available for Android 6.0(API 23) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            // Exclude if App is already ignored.
            if (powerManager.isIgnoringBatteryOptimizations(packageName)) return;

            // Init default values.
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "CheckBatteryOptimization", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            // Set Shared Preferences.
            if (sharedPref.getLong("cbo_install_date", 0) == 0L) {
                // First launch. Set current date.
                Date now = new Date();
                editor.putLong("cbo_install_date", now.getTime());
                log("First install: " + now.toString());
            }

            // Increment launch times.
            int launchTimes = sharedPref.getInt("cbo_launch_times", -1) + 1;
            // The stored count defaults to -1 when absent, so the first launch writes 0 and a
            // stored 4 becomes 5; this local hides the static field, which is set further down.
            editor.putInt("cbo_launch_times", launchTimes);
            log("Launch times; " + launchTimes);

            // Committed before the reads below, because the preferences show the new install date
            // and count only after the edit is committed.
            editor.commit();

            // Get the currentSettings state.
            installDate = new Date(sharedPref.getLong("cbo_install_date", 0));
            // Qualified with the class name because the local launchTimes hides the static field.
            BatteryOptimization.launchTimes = sharedPref.getInt("cbo_launch_times", 0);
            optedOut = sharedPref.getBoolean("cbo_opt_out", false);

            // Debug
            logStatus(context);
        }
    }

    public static void checkAndPrompt(final Context context) {
        if (helper.hasProtectedAppsActivity()) {
            helper.showProtectedAppsDialog();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isIgnoringBatteryOptimizations(packageName))
                if (shouldPrompt()) showBatteryDialog(context);
        }
    }

    /**
     * The opt-out flag wins over both rules. Launch counts 0, 10, 20 and so on prompt; any other
     * count prompts once at least 259,200,000 ms (3 × 86,400,000, within int range) have passed
     * since installDate. For example, count 7 two days after install gives false.
     */
    private static boolean shouldPrompt() {
        if (optedOut) return false;

        // Prompt on every tenth launch.
        if (launchTimes % 10 == 0) return true;
        // Otherwise prompt once three days have passed since the install date.
        return ((new Date().getTime() - installDate.getTime()) >= (3 * (24 * 60 * 60 * 1000)));
    }


    /**
     * The dialog cannot be cancelled and does not dismiss itself, so each button dismisses it
     * explicitly and the user must pick one.
     */
    public static void showBatteryDialog(final Context context) {
        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(context)
                .setHeaderColor(R.attr.colorPrimary)
                .setIcon(Integer.valueOf(R.drawable.battery_alert_white_100))
                .setDescription(R.string.cbo_battery_optimization_message)
                .setPositiveText(R.string.cbo_battery_settings)
                .setNeutralText(R.string.cbo_later)
                .setCancelable(Boolean.valueOf(false))
                .autoDismiss(Boolean.valueOf(false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // Open the battery optimization settings.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        context.startActivity(intent);
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // Clearing the date makes the next initialize store the current time,
                        // which restarts the three-day window; the launch count is not reset, so
                        // every tenth launch still prompts.
                        clearInstallDate(context);
                    }
                })
                .show();
    }

    private static void clearInstallDate(final Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "CheckBatteryOptimization", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("cbo_install_date");
        editor.commit();
    }

    private static void logStatus(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "CheckBatteryOptimization", Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(sharedPref.getLong("cbo_install_date", 0)));
        log("Launch Times: " + sharedPref.getInt("cbo_launch_times", 0));
        log("Opt out: " + sharedPref.getBoolean("cbo_opt_out", false));
    }

    private static void log(String message) {
    }
}
