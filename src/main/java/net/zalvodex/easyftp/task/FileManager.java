/*
 * Local file helpers for an FTP client: copying, deleting and media-rescanning files, summing
 * folder sizes, matching text extensions and making temp folders, plus a folder picker and a
 * reader for pending transfer operations stored in SQLite. The picker re-opens itself on every tap
 * and keeps its state in the static fields currentPath, selectionDepth and dialog, which each call
 * reads and rewrites. getPendingOperation needs the static dbHelper, which only the constructor
 * sets, so an instance must be built first. copyFile ends with a media scan of its target, and
 * deleteRecursive sends files through deleteAndScanFile so the media store is told about both
 * additions and removals.
 */
package net.zalvodex.easyftp.task;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.adapter.FileItem;
import net.zalvodex.easyftp.adapter.FileListAdapter;
import net.zalvodex.easyftp.Constants.ToggleCodes;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;
import net.zalvodex.easyftp.utils.SettingsStore;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileManager {

    /**
     * Space-separated lowercase extensions without dots, some listed twice; isTextExtension
     * matches whole tokens only, so "TXT" matches after lowercasing but ".txt" does not.
     */
    public static String TEXT_EXTENSIONS = "abc acgi aip asm asp c c cc cc com conf cpp csh css cxx def el etx f f f77 f90 f90 flx for for g h h hh hh hlb htc htm html htmls htt htx idc jav jav java java js ksh list log lsp lst lsx m m mar mcf p pas php pl pl pm py rexx rt rt rtf rtx s scm scm sdml sgm sgm sgml sgml sh shtml shtml spc ssi talk tcl tcsh text tsv txt uil uni unis uri uris uu uue vcs wml wmls wsc xml zsh";
    /**
     * Static and set by the constructor, so each new FileManager replaces it for every user of the
     * class.
     */
    public static Context context;
    /**
     * Picker on screen now; showFolderDialog dismisses it before showing the next one, and both
     * buttons set it back to null after closing.
     */
    public static com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog dialog;
    /**
     * How many levels below the shortcut list the picker is: reset to 0 by an empty path, raised
     * by a folder tap, lowered by the parent row; when it gets back to 0 the shortcut list is
     * shown again.
     */
    public static int selectionDepth = 0;
    /**
     * Path of the most recent picker; the OK button reads this rather than a captured value.
     */
    public static String currentPath = "";
    /**
     * Opened in getPendingOperation and closed at the end of that same call.
     */
    private static SQLiteDatabase database;
    private static FtpDatabaseHelper dbHelper;
    public PathListener listener = new PathListener() {
        @Override
        public void onPathSelected(String path) {
        }
    };
    public FileManager instance = null;

    public static class FileComparator implements Comparator {
        private int sortKey = 0;
        private int sortOrder = 0;
        private boolean foldersFirst = false;

        public FileComparator(int sortKey, int sortOrder) {
            this.sortKey = sortKey;
            this.sortOrder = sortOrder;
        }

        public int compare(Object firstObjectToCompare, Object secondObjectToCompare) {
            return compareFiles((File) firstObjectToCompare, (File) secondObjectToCompare);
        }

        public int compareFiles(File file1, File file2) {
            if (this.sortKey == ToggleCodes.ToggleModes.NAME) {
                if (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING) {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
                return file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
            } else if (this.sortKey == ToggleCodes.ToggleModes.DATE) {
                if (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING) {
                    return new Date(file1.lastModified()).compareTo(new Date(file2.lastModified()));
                }
                return new Date(file2.lastModified()).compareTo(new Date(file1.lastModified()));
            } else if (this.sortKey == ToggleCodes.ToggleModes.SIZE) {
                if (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING) {
                    return Long.valueOf(file1.length()).compareTo(Long.valueOf(file2.length()));
                }
                return Long.valueOf(file2.length()).compareTo(Long.valueOf(file1.length()));
            } else if (this.sortOrder == ToggleCodes.ToggleStates.ASCENDING) {
                if (file1.isDirectory() && !file2.isDirectory()) {
                    return -1;
                }
                if (file1.isDirectory() || !file2.isDirectory()) {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
                return 1;
            } else if (!file1.isDirectory() && file2.isDirectory()) {
                return -1;
            }
            if (file1.isDirectory() && !file2.isDirectory()) {
                return 1;
            }
            return file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
        }
    }

    public interface PathListener {
        void onPathSelected(String str);
    }



    /**
     * Sets the static context and dbHelper, so a second instance replaces them for all callers.
     */
    public FileManager(Context ctx) {
        context = ctx;
        dbHelper = new FtpDatabaseHelper(ctx);
        this.instance = this;
    }

    /**
     * Copies in 1024-byte chunks until read returns no bytes (-1 at end of file), overwriting dst;
     * only after both streams are closed is dst scanned, so the scanner sees the finished file.
     */
    public static void copyFile(File src, File dst, Context ctx) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        byte[] buf = new byte[1024];
        try {
            while (true) {
                int len = in.read(buf);
                if (len > 0) {
                    out.write(buf, 0, len);
                } else {
                    in.close();
                    out.close();
                    scanMediaRecursive(dst, ctx);
                    return;
                }
            }
        } catch (IOException e) {
            // A failed read or write closes both streams before the error goes to the caller.
            in.close();
            out.close();
            throw e;
        }
    }

    /**
     * Sums the lengths of regular files directly inside f, ignoring subfolders: a folder with a
     * 100-byte file and a subfolder holding 50 bytes gives 100. f must be a readable directory,
     * since listFiles returns null otherwise.
     */
    public static long totalFileSize(File f) {
        long total = 0;
        for (File file : f.listFiles()) {
            if (file.isFile()) {
                total += file.length();
            }
        }
        return total;
    }

    /**
     * Returns null when no unfinished operation has this id; otherwise builds a JSON object with
     * the operation fields, a files array, the summed file size and a folders array of every
     * folder the transfer needs.
     */
    public JsonObject getPendingOperation(int operationId) {
        database = dbHelper.getReadableDatabase();
        Cursor cur = database.rawQuery("SELECT * FROM operations WHERE opr_complete = 0 AND id_operation = '" + operationId + "'", null);
        Log.i("service", cur.getCount() + " count");
        if (cur.getCount() == 0) {
            return null;
        }
        // Only the first matching operation row is read.
        cur.moveToFirst();
        JsonObject operation = new JsonObject();
        String folderTo = cur.getString(cur.getColumnIndex("opr_folder_to"));
        int operationType = cur.getInt(cur.getColumnIndex("opr_type"));
        int idFtp = cur.getInt(cur.getColumnIndex("opr_id_ftp"));
        operation.addProperty("id_operation", Integer.valueOf(operationId));
        operation.addProperty("folder_to", folderTo);
        operation.addProperty("opr_type", Integer.valueOf(operationType));
        operation.addProperty("id_ftp", Integer.valueOf(idFtp));
        // Finished files are listed before unfinished ones, each group in insertion order by id.
        Cursor fileCursor = database.rawQuery("SELECT * FROM operation_files WHERE opf_id_operation = '" + operationId + "' ORDER BY opf_complete DESC, id_operation_file ASC", null);
        JsonArray filesJson = new JsonArray();
        // The total counts every file row of the operation, finished or not.
        long totalFileSize = 0;
        while (fileCursor.moveToNext()) {
            JsonObject fileEntry = new JsonObject();
            long fileSize = fileCursor.getLong(fileCursor.getColumnIndex("opf_file_size"));
            fileEntry.addProperty("id_operation_file", fileCursor.getInt(fileCursor.getColumnIndex("id_operation_file")));
            fileEntry.addProperty("opf_file_path", fileCursor.getString(fileCursor.getColumnIndex("opf_file_path")));
            fileEntry.addProperty("opf_folder_to", fileCursor.getString(fileCursor.getColumnIndex("opf_folder_to")));
            fileEntry.addProperty("opf_complete", fileCursor.getInt(fileCursor.getColumnIndex("opf_complete")));
            fileEntry.addProperty("opf_file_size", fileSize);
            filesJson.add(fileEntry);
            totalFileSize += fileSize;
        }
        operation.addProperty("total_file_size", Long.valueOf(totalFileSize));
        operation.add("files", filesJson);
        // Shorter paths first, so a parent folder is added before its children.
        Cursor folderCursor = database.rawQuery("SELECT DISTINCT(opf_folder_to) FROM operation_files WHERE opf_id_operation = '" + operationId + "' ORDER BY LENGTH(opf_folder_to) ASC", null);
        ArrayList<String> folders = new ArrayList<>();
        JsonArray jsonFolders = new JsonArray();
        while (folderCursor.moveToNext()) {
            // Strips the first literal occurrence of folderTo (quoted so regex characters in the
            // path are not treated as a pattern) and splits the rest into folder names.
            String[] parts = folderCursor.getString(folderCursor.getColumnIndex("opf_folder_to")).replaceFirst(java.util.regex.Pattern.quote(folderTo), "").split("/");
            int partCount = parts.length;
            String tmpFolder = folderTo;
            // Builds each ancestor in turn: with folderTo "/up/" and a row "/up/a/b/", the rest
            // "a/b/" gives "/up/a/" then "/up/a/b/"; empty pieces from leading or trailing slashes
            // are skipped.
            for (int j = 0; j < partCount; j++) {
                String folderPart = parts[j];
                if (!folderPart.equals("")) {
                    tmpFolder = tmpFolder + folderPart + "/";
                    // Rows sharing ancestors would add the same folder again; the list keeps each
                    // path once.
                    if (!folders.contains(tmpFolder)) {
                        folders.add(tmpFolder);
                        JsonObject folderEntry = new JsonObject();
                        folderEntry.addProperty("path", tmpFolder);
                        jsonFolders.add(folderEntry);
                    }
                }
            }
        }
        operation.add("folders", jsonFolders);
        database.close();
        return operation;
    }

    /**
     * Builds a fresh list and dialog on every call and replaces the previous one; an empty path
     * shows the shortcut list, any other path shows that folder's subfolders.
     */
    public static void showFolderDialog(final String path, final String rootPath, final Context ctx, final SdCardStorage sdCardStorage, final PathListener selectionListener) {
        final String cPath = path;
        currentPath = path;
        if (path.equals("")) {
            selectionDepth = 0;
        }
        View dlgLayout = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_choose_folder, null);
        ListView listView = (ListView) dlgLayout.findViewById(R.id.list);
        ArrayList<FileItem> fileList = new ArrayList<>();
        // The storage root is always listed; each other shortcut only when its folder exists.
        if (path.equals("")) {
            fileList.add(new FileItem(ctx.getString(R.string.homepage), "icon_mobile", new File(Environment.getExternalStorageDirectory().toString()), false, true));
            File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
            if (pictures.exists()) {
                fileList.add(new FileItem(ctx.getString(R.string.pictures), "icon_image", pictures, false, true));
            }
            File movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath());
            if (movies.exists()) {
                fileList.add(new FileItem(ctx.getString(R.string.movies), "icon_video_camera", movies, false, true));
            }
            File download = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            if (download.exists()) {
                fileList.add(new FileItem(ctx.getString(R.string.download), "icon_download2", download, false, true));
            }
            File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());
            if (music.exists()) {
                fileList.add(new FileItem(ctx.getString(R.string.music), "icon_audiotrack", music, false, true));
            }
            // DIRECTORY_DOCUMENTS exists only from KitKat (API 19) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                File documents = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());
                if (documents.exists()) {
                    fileList.add(new FileItem(ctx.getString(R.string.documents), "icon_documents", documents, false, true));
                }
            }
            // "Recording" is only checked when "Recordings" is missing, so at most one recordings
            // entry appears.
            File recordings = new File(Environment.getExternalStorageDirectory().toString() + "/Recordings");
            if (recordings.exists()) {
                fileList.add(new FileItem(ctx.getString(R.string.recordings), "icon_mic", recordings, false, true));
            } else {
                File recordings2 = new File(Environment.getExternalStorageDirectory().toString() + "/Recording");
                if (recordings2.exists()) {
                    fileList.add(new FileItem(ctx.getString(R.string.recordings), "icon_mic", recordings2, false, true));
                }
            }
            if (sdCardStorage.isAvailable()) {
                fileList.add(new FileItem(ctx.getString(R.string.sd_card), "icon_sd_storage", new File(sdCardStorage.getPath()), false, true));
            }
        } else {
            File dir = new File(path);
            // Exact string comparison: at rootPath no parent row is offered, so the user cannot
            // climb above it.
            if (!path.equals(rootPath)) {
                fileList.add(new FileItem(dir.getParentFile(), true));
            }
            if (dir.canRead()) {
                // Keeps only directories; hidden ones are kept only when the setting equals 1, and
                // the setting is read again for each entry.
                File[] files = dir.listFiles(new FileFilter() {
                    public boolean accept(File file) {
                        if (SettingsStore.getSettingsInt("cfg_show_hidden_files", ctx) == 1) {
                            return file.isDirectory();
                        }
                        if (!file.isHidden() && file.isDirectory()) {
                            return true;
                        }
                        return false;
                    }
                });
                // listFiles returns null on an I/O error, leaving only the parent row.
                if (files != null) {
                    List<File> sortedList = new ArrayList<>();
                    sortedList.addAll(Arrays.asList(files));
                    Collections.sort(sortedList, new FileComparator(ToggleCodes.ToggleModes.FOLDERS_FIRST, ToggleCodes.ToggleStates.ASCENDING));
                    for (int i = 0; i < sortedList.size(); i++) {
                        fileList.add(new FileItem(sortedList.get(i), false));
                    }
                }
            }
        }
        listView.setAdapter(new FileListAdapter(ctx, R.layout.list_row_files_window, fileList, null, false));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The parent row lowers the depth and any other row raises it; when depth reaches 0
            // the empty path brings back the shortcut list instead of the parent folder. Example:
            // tapping Music from the shortcuts gives depth 1, then the parent row gives 0 and the
            // shortcuts again.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem selectedItem = (FileItem) parent.getAdapter().getItem(position);
                if (selectedItem.isParent()) {
                    FileManager.selectionDepth--;
                } else {
                    FileManager.selectionDepth++;
                }
                String selectedPath = selectedItem.getPath();
                if (FileManager.selectionDepth == 0) {
                    selectedPath = "";
                }
                FileManager.showFolderDialog(selectedPath, rootPath, ctx, sdCardStorage, selectionListener);
            }
        });
        // Only one picker stays on screen, since each tap opens a new dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
        // Phone icon by default and on the shortcut list; deeper, the icon follows which shortcut
        // folder the path contains, and later checks win, so an SD card path gets the SD icon even
        // if another check matched.
        int matIcoResId = R.drawable.mobile_white_100;
        boolean isHomepage = true;
        if (selectionDepth >= 1) {
            if (cPath.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath())) {
                matIcoResId = R.drawable.image_white_100;
            }
            if (cPath.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath())) {
                matIcoResId = R.drawable.video_camera_white_100;
            }
            if (cPath.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath())) {
                matIcoResId = R.drawable.download2_white_100;
            }
            if (cPath.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath())) {
                matIcoResId = R.drawable.music_white_100;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && cPath.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath())) {
                matIcoResId = R.drawable.documents_white_100;
            }
            // The "/Recording" test also matches any path under "/Recordings", since one is a
            // prefix of the other.
            if (cPath.contains(Environment.getExternalStorageDirectory().toString() + "/Recordings") || path.contains(Environment.getExternalStorageDirectory().toString() + "/Recording")) {
                matIcoResId = R.drawable.mic_white_100;
            }
            if (sdCardStorage.isAvailable() && cPath.contains(sdCardStorage.getPath())) {
                matIcoResId = R.drawable.sd_storage_white_100;
            }
            // The icon animates only on the shortcut list and the first level below it.
            isHomepage = selectionDepth <= 1;
        }
        com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder builder = new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ctx);
        builder.setHeaderColor(R.color.colorPrimary);
        builder.setIcon(Integer.valueOf(matIcoResId));
        builder.withIconAnimation(Boolean.valueOf(isHomepage));
        builder.setTitle(cPath.equals("") ? ctx.getString(R.string.choose_path) : cPath);
        boolean showPositive = true;
        builder.setCustomView(dlgLayout, 20, 20, 20, 20);
        builder.setCancelable(Boolean.valueOf(false));
        builder.setNeutralText(R.string.cancel);
        // At depth 0 there is no current folder to choose, so OK and its divider are left out.
        if (selectionDepth > 0) {
            builder.setPositiveText(R.string.ok);
        } else {
            showPositive = false;
        }
        builder.withDivider(Boolean.valueOf(showPositive));
        builder.setCancelable(Boolean.valueOf(false));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                // currentPath holds the path of the latest dialog; a trailing slash is added so
                // callers can append names directly.
                String selectedPath = FileManager.currentPath;
                if (!selectedPath.endsWith("/")) {
                    selectedPath = selectedPath + "/";
                }
                selectionListener.onPathSelected(selectedPath);
                // Cleared so the next showFolderDialog does not dismiss a dialog already closed.
                FileManager.dialog = null;
                dialog.dismiss();
            }
        });
        builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                // Cancel closes the picker without calling the listener.
                FileManager.dialog = null;
                dialog.dismiss();
            }
        });
        dialog = builder.show();
    }

    /**
     * Children are removed first because a directory can only be deleted once empty; files go
     * through deleteAndScanFile so the media store drops them. Failed deletions are not reported.
     */
    public static void deleteRecursive(File f, Context ctx) {
        // listFiles returns null for an unreadable directory, in which case only the directory
        // itself is tried.
        if (f.isDirectory() && f.listFiles() != null) {
            for (File file : f.listFiles()) {
                deleteRecursive(file, ctx);
            }
        }
        if (f.isFile()) {
            deleteAndScanFile(f.getAbsolutePath(), ctx);
        } else {
            f.delete();
        }
    }

    /**
     * Scans every regular file under f; directories themselves are not scanned, and a directory
     * must be readable, since its listFiles result is iterated directly.
     */
    public static void scanMediaRecursive(File f, Context ctx) {
        if (f.isDirectory()) {
            for (File file : f.listFiles()) {
                scanMediaRecursive(file, ctx);
            }
            return;
        }
        MediaScannerConnection.scanFile(ctx, new String[]{f.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }

    /**
     * The file is deleted before the scan so the scanner finds it missing and removes its media
     * entry; the scan runs asynchronously and the callback only logs.
     */
    public static void deleteAndScanFile(String filePath, Context ctx) {
        new File(filePath).delete();
        MediaScannerConnection.scanFile(ctx, new String[]{filePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }

    /**
     * Creates a folder on the external storage root named with a System.nanoTime suffix, for
     * example "eftp_tmp_123456789"; the File is returned whether or not mkdir succeeded.
     */
    public static File createTempDir() {
        String extPath = Environment.getExternalStorageDirectory().toString();
        if (!extPath.endsWith("/")) {
            extPath = extPath + "/";
        }
        String tmpPath = extPath + "eftp_tmp_" + System.nanoTime();
        File tmpDirObj = new File(tmpPath);
        tmpDirObj.mkdir();
        return tmpDirObj;
    }

    /**
     * True when the folder exists and holds at least one non-hidden entry, file or folder.
     */
    public static boolean hasVisibleFiles(File dp) {
        if (!dp.exists()) {
            return false;
        }
        // Checks the unfiltered listing for null first, so the filtered call is only made on a
        // readable directory.
        if (dp.listFiles() == null) {
            return false;
        }
        File[] fs = dp.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return !file.isHidden();
            }
        });
        Log.i("file no is ", Integer.toString(fs.length));
        if (fs.length != 0) {
            return true;
        }
        return false;
    }

    /**
     * Lowercases the input and matches it against the split list; the dot must already be removed.
     */
    public static boolean isTextExtension(String ext) {
        String ext2 = ext.toLowerCase();
        List<String> extList = Arrays.asList(TEXT_EXTENSIONS.split(" "));
        if (extList.contains(ext2)) {
            return true;
        }
        return false;
    }
}
