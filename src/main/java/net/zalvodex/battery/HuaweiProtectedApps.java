/*
 * Detects the Protected Apps activity of the Huawei system manager and asks the user to enable the
 * app there. hasProtectedAppsActivity and showProtectedAppsDialog both test the same explicit
 * component through canResolve. The dialog is skipped once the skipProtectedAppsMessage preference
 * is true, which happens when the user ticks its checkbox or when the component cannot be
 * resolved. Its positive button launches the activity through an am start shell command, adding
 * the current user's serial on Android 4.2 and later.
 */
package net.zalvodex.battery;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.DisplayMetrics;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class HuaweiProtectedApps {

    private Context context;

    public HuaweiProtectedApps(Context context) {
        this.context = context;
    }

    public boolean hasProtectedAppsActivity() {
        final Intent intent = new Intent();
        intent.setClassName("com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity");
        if (canResolve(intent)) {
            return true;
        }
        return false;
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // A labelRes of 0 means the label is a plain CharSequence read from nonLocalizedLabel;
        // otherwise the string resource is looked up for the current locale.
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static float dpToPx(float dp, Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        // Scales by densityDpi over the 160 dpi baseline; for example, 15 dp on a 480 dpi screen
        // gives 15 × 3 = 45 px, and the float cast keeps ratios such as 1.5 for 240 dpi.
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    public void showProtectedAppsDialog() {
        final SharedPreferences prefs = this.context.getSharedPreferences("ProtectedApps",
                Context.MODE_PRIVATE);
        final boolean skipMessage = prefs.getBoolean("skipProtectedAppsMessage", false);
        if (!skipMessage) {
            // One editor is shared by the checkbox listener and the else branch, and each applies
            // its own change.
            final SharedPreferences.Editor editor = prefs.edit();
            final Intent intent = new Intent();
            intent.setClassName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity");
            if (canResolve(intent)) {
                AppCompatCheckBox dontShowAgain = new AppCompatCheckBox(this.context);
                dontShowAgain.setText("Do not show again");
                dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Each tick or untick is stored at once, so unticking before closing the
                        // dialog keeps the message on.
                        editor.putBoolean("skipProtectedAppsMessage", isChecked);
                        editor.apply();
                    }
                });

                LinearLayout wrapper = new LinearLayout(this.context);
                LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Indents the checkbox 15 dp from the dialog edge, converted to pixels for the
                // layout parameter.
                wrapperParams.leftMargin = (int) dpToPx(15, this.context);
                wrapper.addView(dontShowAgain, wrapperParams);

                new AlertDialog.Builder(this.context)
                        .setTitle("Huawei Protected Apps")
                        .setMessage(String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", getAppName(this.context)))
                        .setView(wrapper)
                        .setPositiveButton("Protected Apps", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openProtectedAppsSettings();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                // Without the activity there is nothing to open, so the message is suppressed for
                // good and later calls stop at the preference check.
                editor.putBoolean("skipProtectedAppsMessage", true);
                editor.apply();

            }
        }
    }

    /**
     * True when at least one activity matches the intent under MATCH_DEFAULT_ONLY, meaning the
     * component exists and can be started.
     */
    private boolean canResolve(Intent intent) {
        PackageManager packageManager = this.context.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        int size = resolveInfo.size();
        if (size > 0) {
            return true;
        }
        return false;
    }

    private void openProtectedAppsSettings() {
        try {
            String cmd;
            // From Android 4.2 the command names the current user through --user, so the activity
            // starts for the user running this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity --user " + getUserSerial();
            } else {
                cmd = "am start -n com.huawei.systemmanager/.optimize.process.ProtectActivity";
            }
            // The command runs in a separate process whose outcome is not read, and an IOException
            // while starting it is ignored without an error being shown.
            Runtime.getRuntime().exec(cmd);
        } catch (IOException ignored) {
        }
    }

    private String getUserSerial() {
        //noinspection ResourceType
        Object userManager = context.getSystemService(Context.USER_SERVICE);
        // The serial is found by reflection, calling Process.myUserHandle and then the user
        // manager's getSerialNumberForUser; a missing service, a null serial or any reflection
        // failure yields an empty string.
        if (null == userManager) return "";

        try {
            Method myUserHandleMethod = android.os.Process.class.getMethod("myUserHandle", (Class<?>[]) null);
            Object myUserHandle = myUserHandleMethod.invoke(android.os.Process.class, (Object[]) null);
            Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", myUserHandle.getClass());
            Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, myUserHandle);
            if (userSerial != null) {
                return String.valueOf(userSerial);
            } else {
                return "";
            }
        } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return "";
    }
}
