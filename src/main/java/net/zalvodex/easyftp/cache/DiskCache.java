package net.zalvodex.easyftp.cache;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.SettingsStore;

/**
 * The folder that holds files fetched from servers: image thumbnails and the player's streamed
 * media. cfg_cache_storage picks the device's internal cache (0) or the external one (1), and
 * cfg_cache_size caps the folder in Mb.
 */
public class DiskCache {

    private static final String FOLDER_NAME = "ftp_cache";

    private Context context;

    public DiskCache(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The setting is read on every call, so a change in the settings applies at once. The external
     * choice falls back to internal storage while no external storage is mounted.
     */
    public File getCacheFolder() {
        File base = context.getCacheDir();
        if (SettingsStore.getSettingsInt("cfg_cache_storage", context) == 1
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && context.getExternalCacheDir() != null) {
            base = context.getExternalCacheDir();
        }
        File folder = new File(base, FOLDER_NAME);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * The cache file of a remote path. The name is the MD5 of the path followed by the file name,
     * so equal names in different folders do not collide. The file exists only once its download
     * has completed.
     */
    public File getFileFor(String remotePath) {
        String[] segments = remotePath.split("/");
        String name = segments.length > 0 ? segments[segments.length - 1] : "";
        return new File(getCacheFolder(), md5(remotePath) + "_" + name);
    }

    /**
     * Bytes used by the current cache folder.
     */
    public long getSize() {
        return AppUtils.getFolderSize(getCacheFolder());
    }

    /**
     * Bytes this app can still write on the volume of the cache folder.
     */
    public long getFreeSpace() {
        StatFs stat = new StatFs(getCacheFolder().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    }

    /**
     * Empties both the internal and the external cache folder, so switching cfg_cache_storage
     * leaves no cached files behind in the old place.
     */
    public void clear() {
        deleteContents(new File(context.getCacheDir(), FOLDER_NAME));
        if (context.getExternalCacheDir() != null) {
            deleteContents(new File(context.getExternalCacheDir(), FOLDER_NAME));
        }
    }

    /**
     * Trims the cache folder to cfg_cache_size (Mb); see trim.
     */
    public void trimToSize(File keep) {
        trim(getCacheFolder(), keep, SettingsStore.getSettingsInt("cfg_cache_size", context) * 1024L * 1024L);
    }

    /**
     * Deletes the least recently modified files of folder until it holds no more than maxBytes.
     * The file to keep, the one just stored, counts but is never deleted.
     */
    public static void trim(File folder, File keep, long maxBytes) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        ArrayList<File> sorted = new ArrayList<>(Arrays.asList(files));
        Collections.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long total = 0;
        for (File file : sorted) {
            total += file.length();
        }
        for (File file : sorted) {
            if (total <= maxBytes) {
                break;
            }
            if (file.equals(keep) || file.isDirectory()) {
                continue;
            }
            long length = file.length();
            if (file.delete()) {
                total -= length;
            }
        }
    }

    private static void deleteContents(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            file.delete();
        }
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Every Android runtime has MD5 and UTF-8; the hash code is a last resort.
            return Integer.toHexString(text.hashCode());
        }
    }
}
