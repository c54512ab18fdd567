/*
 * Hands back the value SettingsStore keeps as the storage limit as the remaining transfer
 * allowance, in bytes.
 */
package net.zalvodex.vaplayer.utils;

import android.content.Context;

import net.zalvodex.easyftp.utils.SettingsStore;

public class StorageUtils {

    /**
     * The remaining transfer allowance, in bytes.
     */
    public static long getAvailableBytes(Context context) {
        return SettingsStore.getStorageLimit(context);
    }
}
