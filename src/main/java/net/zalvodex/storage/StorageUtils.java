package net.zalvodex.storage;

import android.content.Context;
import android.support.v4.provider.DocumentFile;

/**
 * Static helpers for the SD card. They use the application context that the last SdCardStorage
 * constructed left here, so an SdCardStorage must exist before they are called.
 */
public class StorageUtils {

    static Context appContext;

    /**
     * Creates the folder name inside parentPath on the card. True when it exists afterwards.
     */
    public static boolean createDirectory(String parentPath, String name) {
        if (appContext == null) {
            return false;
        }
        DocumentFile parent = new SdCardStorage(appContext).getDocumentHelper().findDocument(parentPath);
        if (parent == null) {
            return false;
        }
        DocumentFile existing = parent.findFile(name);
        if (existing != null) {
            return existing.isDirectory();
        }
        return parent.createDirectory(name) != null;
    }
}
