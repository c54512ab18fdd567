package net.zalvodex.vaplayer.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Date;

import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.vaplayer.services.VAPlayerService;

public class PlayerUtils {

    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (VAPlayerService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The player is powered on while its service runs: poweron starts it, poweroff stops it.
     */
    public static boolean isPoweredOn(Context context) {
        return isServiceRunning(context);
    }

    public static String formatDate(Date date, boolean json) {
        return AppUtils.formatDate(date, json);
    }

    public static String formatLength(Long length) {
        return AppUtils.formatFileSize(length);
    }

    public static String formatSize(Long size) {
        return AppUtils.formatFileSize(size);
    }

    public static String formatBytes(long bytes) {
        return AppUtils.formatFileSize(bytes);
    }

    /**
     * "mm:ss", with the hours in front from one hour on: 125000 gives "02:05", 3725000 "01:02:05".
     */
    public static String formatDuration(int millis) {
        int hours = millis / (1000*60*60);
        int minutes = (millis % (1000*60*60)) / (1000*60);
        int seconds = (millis % (1000*60)) / 1000;
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The default folder for files fetched from a server, when the launcher gives none.
     */
    public static String getCacheFolder(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
}
