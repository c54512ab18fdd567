package net.zalvodex.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.support.v4.provider.DocumentFile;

import java.io.File;

/**
 * The removable SD card. From Android 5 the app writes there only through the Storage Access
 * Framework: the user grants a document tree of the card once (requestAccess), onActivityResult
 * keeps it, and getDocumentHelper writes under it. Reading works with plain files. Without a card
 * every check here is false and callers take their java.io.File branch.
 */
public class SdCardStorage {

    /**
     * Request code of the folder picker that requestAccess opens.
     */
    public static final int REQUEST_SD_ACCESS = 4011;

    private static final String PREF_TREE_URI = "sd_tree_uri";

    private Context context;

    public SdCardStorage(Context context) {
        this.context = context.getApplicationContext();
        // StorageUtils' static helpers work through the context of the last SdCardStorage made.
        StorageUtils.appContext = this.context;
    }

    /**
     * True while a card is mounted.
     */
    public boolean isAvailable() {
        return getPath() != null;
    }

    /**
     * The card's root folder, such as "/storage/1A2B-3C4D", or null without a mounted card. It is
     * the part before "/Android/data" of the app's files folder on the second storage volume.
     */
    public String getPath() {
        File[] dirs = ContextCompat.getExternalFilesDirs(context, null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dirs[i]))) {
                continue;
            }
            String path = dirs[i].getAbsolutePath();
            int appFolder = path.indexOf("/Android/data/");
            if (appFolder > 0) {
                return path.substring(0, appFolder);
            }
        }
        return null;
    }

    /**
     * True when the card is removable, so writing to it needs a granted tree.
     */
    public boolean isRemovable() {
        String path = getPath();
        if (path == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return Environment.isExternalStorageRemovable(new File(path));
    }

    /**
     * True when the app holds write access to a tree on the card that is mounted now.
     */
    public boolean hasAccess() {
        if (getTreePath() == null) {
            return false;
        }
        DocumentFile tree = DocumentFile.fromTreeUri(context, getTreeUri());
        return tree != null && tree.canWrite();
    }

    /**
     * Opens the system folder picker. The user picks the card (its root, to reach all of it) and
     * the result comes back to the activity's onActivityResult, which hands it on here.
     */
    public void requestAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            activity.startActivityForResult(intent, REQUEST_SD_ACCESS);
        }
    }

    /**
     * Keeps the tree the picker returned, with a persisted permission so it survives restarts. A
     * tree on another volume than the card is not kept. Other request codes are ignored.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_SD_ACCESS || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri treeUri = data.getData();
        String path = getPath();
        if (path == null || !new File(path).getName().equals(getVolumeId(treeUri))) {
            return;
        }
        activity.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString(PREF_TREE_URI, treeUri.toString());
        edit.commit();
    }

    /**
     * True when the path is the card's root or lies below it.
     */
    public boolean isOnSdCard(String path) {
        String cardPath = getPath();
        if (cardPath == null || path == null) {
            return false;
        }
        return (path + "/").startsWith(cardPath + "/");
    }

    /**
     * The folder the file lists fall back to outside the device's storage: the granted tree on
     * the card, else the card's root, else the device's external storage.
     */
    public String getRootPath() {
        String treePath = getTreePath();
        if (treePath != null) {
            return treePath;
        }
        String cardPath = getPath();
        if (cardPath != null) {
            return cardPath;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public DocumentHelper getDocumentHelper() {
        return new DocumentHelper(context, this);
    }

    Uri getTreeUri() {
        String uri = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_TREE_URI, "");
        if (uri.equals("")) {
            return null;
        }
        return Uri.parse(uri);
    }

    /**
     * The folder the granted tree stands for, or null without a tree on the mounted card. A tree
     * id is "volume:relative/path", for example "1A2B-3C4D:Music" for /storage/1A2B-3C4D/Music.
     */
    String getTreePath() {
        Uri treeUri = getTreeUri();
        String cardPath = getPath();
        if (treeUri == null || cardPath == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return null;
        }
        if (!new File(cardPath).getName().equals(getVolumeId(treeUri))) {
            return null;
        }
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        String relative = treeId.substring(treeId.indexOf(':') + 1);
        return relative.equals("") ? cardPath : cardPath + "/" + relative;
    }

    private static String getVolumeId(Uri treeUri) {
        String treeId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = treeId.indexOf(':');
        return colon < 0 ? treeId : treeId.substring(0, colon);
    }
}
