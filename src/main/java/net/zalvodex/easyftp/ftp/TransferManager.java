/*
 * Lets the user pick a saved FTP server and a remote folder through dialogs, saves transfer
 * operations and their per-file rows in SQLite, and reads a pending operation back as JSON. The
 * context, database helper, running tasks, chooser dialog and current folder are static fields, so
 * every instance shares them and each new constructor call replaces the context and helper for
 * all. queueOperation writes the operations row at once, but writes the file rows only from the
 * callback of a FileCollectTask (uploads) or an FtpScanTask (delete, download, copy). getOperation
 * later reads both tables, totals file sizes and expands the destination folders into a
 * parent-first list.
 */
package net.zalvodex.easyftp.ftp;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Pattern;

import net.zalvodex.easyftp.ActServerEdit;
import net.zalvodex.easyftp.Constants;
import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.adapter.ConnectionCursorAdapter;
import net.zalvodex.easyftp.adapter.FileItem;
import net.zalvodex.easyftp.adapter.FileListAdapter;
import net.zalvodex.easyftp.task.FileCollectTask;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;

import org.apache.commons.net.ftp.FTPFile;

public class TransferManager {
    int pendingCount = 0;
    /**
     * Static and overwritten by each constructor; it inflates every layout, builds every dialog
     * and launches ActServerEdit, so it must be able to show dialogs.
     */
    public static Context appContext;
    /**
     * Static helper replaced by each constructor; every query in this class goes through it.
     */
    private static FtpDatabaseHelper dbHelper;

    /**
     * Holds only the latest scan task from queueOperation, so cancelTasks can reach it; a later
     * queue call replaces the reference.
     */
    private static FtpScanTask scanTask;
    /**
     * Holds only the latest upload collect task from queueOperation, for cancelTasks; a later
     * upload replaces it.
     */
    private static FileCollectTask localUploadTask;
    /**
     * Assigned and then closed inside getOperation.
     */
    private static SQLiteDatabase database;
    public boolean running = false;
    /**
     * Set on every showFolderChooser call. The OK button reads it, so it names the folder the
     * chooser last opened.
     */
    public static String currentFolder = "";

    /**
     * The server picker dialog. The list's click handler dismisses it, which works because it is
     * assigned before any click can happen.
     */
    com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog dialog = null;

    /**
     * The open folder chooser, static so each navigation step can dismiss the previous dialog.
     * Both buttons reset it to null.
     */
    public static com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog folderDialog = null;

    /**
     * Default no-op listener. The picker methods take their own listener parameter, which shadows
     * this field inside them.
     */
    public ServerChosenListener serverChosenListener = new ServerChosenListener() {
        @Override
        public void onServerChosen(FtpConfig ftpConfig) {

        }
    };
    /**
     * Default no-op listener. queueOperation reports through its operationListener parameter, not
     * through this field.
     */
    public OperationListener operationListener = new OperationListener() {
        @Override
        public void onCollectProgress(FileCollectTask.Progress progress) {

        }

        @Override
        public void onScanProgress(FtpScanTask.ScannedFile file) {

        }

        @Override
        public void onOperationSaved(int operationId) {

        }

        @Override
        public void onCancelled() {

        }
    };
    /**
     * Default no-op listener. showFolderChooser uses its folderListener parameter instead of this
     * field.
     */
    public FolderPickedListener folderListener = new FolderPickedListener() {
        @Override
        public void onFolderPicked(FtpConfig ftpConfig, String folder) {

        }
    };

    /**
     * Both assignments replace static state shared by every other instance.
     */
    public TransferManager(Context context) {
        appContext = context;
        dbHelper = new FtpDatabaseHelper(context);
    }


    public void showServerPicker(final ServerChosenListener serverChosenListener) {
        // Aliases id_ftp as _id because Android's CursorAdapter needs a column named _id. Servers
        // are sorted by name.
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT *, id_ftp AS _id FROM ftp ORDER BY ftp_name ASC", null);

        // With no saved servers, a warning dialog offering to add one is shown in place of the
        // list.
        if (cursor.getCount() > 0) {
            LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View wrapper = li.inflate(R.layout.content_act_servers_list, null);

            TextView mEmpty = (TextView) wrapper.findViewById(R.id.empty);
            ListView myListView = (ListView) wrapper.findViewById(R.id.list);

            ConnectionCursorAdapter cursorAdapter = new ConnectionCursorAdapter(appContext, R.layout.list_row_simple, cursor, 0);
            myListView.setAdapter(cursorAdapter);
            mEmpty.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);

            myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                    // The adapter returns its cursor moved to the clicked row, so id_ftp is read
                    // from that server.
                    Cursor cursor = (Cursor) adapter.getAdapter().getItem(position);

                    final int ftpId = cursor.getInt(cursor.getColumnIndex("id_ftp"));
                    // The picker closes before the config is built and handed to the caller.
                    dialog.dismiss();

                    FtpConfig ftpConfig = new FtpConfig(ftpId, appContext);

                    serverChosenListener.onServerChosen(ftpConfig);
                }
            });


            // The field is assigned here so the click handler above can dismiss this dialog.
            dialog = new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(appContext)
                    .setHeaderColor(R.color.colorAccentLight)
                    .setIcon(R.drawable.monitor_white_100)
                    .setCustomView(wrapper, 20, 20, 20, 20)
                    .show();
        } else {

            LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View messageTxt = li.inflate(R.layout.dlg_simple_text, null);
            ((TextView) messageTxt.findViewById(R.id.text)).setText(appContext.getString(R.string.missing_servers));

            // autoDismiss(false) and setCancelable(false) mean the dialog closes only through the
            // two button handlers, which each call dismiss themselves.
            new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(appContext)
                    .setHeaderColor(R.color.yellow_warning)
                    .setIcon(R.drawable.warning_white_100)
                    .setCustomView(messageTxt, 20, 20, 20, 20)
                    .setPositiveText(R.string.add_new_server)
                    .setNeutralText(R.string.cancel)
                    .autoDismiss(false)
                    .setCancelable(false)
                    .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                            dialog.dismiss();
                            // Opens the server editor so the user can add the first server.
                            Intent idt = new Intent(appContext, ActServerEdit.class);
                            appContext.startActivity(idt);
                        }
                    })
                    .onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();

        }
    }

    /**
     * Each string from client.getReplyStrings() is logged with the code from client.getReplyCode(). A null or empty array
     * logs nothing.
     */
    public static void logReply(String TAG, org.apache.commons.net.ftp.FTPClient client) {
        String[] replies = client.getReplyStrings();
        int rCode = client.getReplyCode();

        if (replies != null && replies.length > 0) {
            for (String aReply : replies) {
                Log.i(TAG, rCode + " SERVER: " + aReply);
            }
        }
    }

    /**
     * Empty segments are skipped, so "/a//b/" walks only "a" then "b". Once client.changeWorkingDirectory returns false
     * for a segment, folderExists stays false and every later segment goes straight to the
     * client.makeDirectory branch. Any failure there throws an IOException carrying client.getReplyString().
     */
    public static void createRemoteDirs(org.apache.commons.net.ftp.FTPClient client, String path) throws IOException {
        // This value is captured before the loop and passed back to client.changeWorkingDirectory after it, so a run
        // that does not throw ends with that call.
        String currentPath = client.printWorkingDirectory();

        String[] chain = path.split("/");
        boolean folderExists = true;
        for (String aChain : chain) {
            if (!aChain.isEmpty()) {

                if (folderExists) {
                    folderExists = client.changeWorkingDirectory(aChain);
                }

                if (!folderExists) {
                    if (!client.makeDirectory(aChain)) {
                        throw new IOException("Unable to create remote directory '" + aChain + "'.  error='" + client.getReplyString() + "'");
                    } else if (!client.changeWorkingDirectory(aChain)) { // change into the newly created directory
                        throw new IOException("Unable to change into newly created remote directory '" + aChain + "'.  error='" + client.getReplyString() + "'");
                    }
                }
            }
        }

        client.changeWorkingDirectory(currentPath);
    }

    /**
     * The three lists are read by index and must line up, so entry i of each describes the same
     * path; uploads read only fileList. ftpConfig is used only by the scan branch. An operation
     * code outside the four handled here still gets an operations row, but no file rows and no
     * listener callback.
     */
    public void queueOperation(final FtpConfig ftpConfig, int ftpId, int operation, final String sourcePrefix, final String folderTo, final ArrayList<String> fileList, final ArrayList<Long> sizeList, final ArrayList<Boolean> folderList, final OperationListener operationListener) {
        SQLiteDatabase dbw = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("opr_type", operation);
        cv.put("opr_id_ftp", ftpId);
        cv.put("opr_folder_to", folderTo);
        cv.put("opr_complete", 0);
        // A fixed pattern with Locale.US keeps the timestamp in ASCII digits whatever the device
        // locale.
        cv.put("opr_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()));

        dbw.insert("operations", null, cv);


        //get id of added operation
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT id_operation FROM operations ORDER BY id_operation DESC LIMIT 1", null);
        cursor.moveToFirst();

        final int operationId = cursor.getInt(cursor.getColumnIndex("id_operation"));
        cursor.close();

        // insert files
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Turns each local path into a File. The collect task hands back its result list through
        // onComplete, and one row is saved for each File in that list.
        if (operation == Constants.Interruptions.InterruptionCodes.UPLOAD) {
            ArrayList<File> sourceFileList = new ArrayList<File>();
            for (int i = 0; i < fileList.size(); i++) {
                String path = fileList.get(i);
                sourceFileList.add(new File(path));
            }

            Log.i("files", "waiting");
            FileCollectTask.Listener listener = new FileCollectTask.Listener() {
                @Override
                public void onProgress(FileCollectTask.Progress progress) {
                    operationListener.onCollectProgress(progress);
                }

                @Override
                public void onComplete(ArrayList<File> fileCollectedList) {
                    // All file rows go in one transaction. If an insert throws before
                    // setTransactionSuccessful, endTransaction rolls them all back.
                    db.beginTransaction(); //Start the transaction

                    try {
                        for (int i = 0; i < fileCollectedList.size(); i++) {
                            File file = fileCollectedList.get(i);
                            // The parent gets a trailing slash before prefix replacement. Example:
                            // sourcePrefix "/sdcard/", folderTo "/remote/", file
                            // "/sdcard/pics/a.jpg" gives parent "/sdcard/pics/", stored as
                            // "/remote/pics/".
                            String folder = file.getParent();
                            if (!folder.endsWith("/")) {
                                folder += "/";
                            }

                            ContentValues cv = new ContentValues();
                            cv.put("opf_id_operation", operationId);
                            cv.put("opf_file_path", file.getAbsolutePath());
                            // Pattern.quote makes sourcePrefix match literally, so dots or
                            // brackets in a path are not read as regex.
                            cv.put("opf_folder_to", folder.replaceFirst(Pattern.quote(sourcePrefix), folderTo));
                            cv.put("opf_file_size", file.length());
                            cv.put("opf_complete", 0);
                            cv.put("opf_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()));
                            db.insert("operation_files", null, cv);
                        }
                        db.setTransactionSuccessful();

                    } finally {
                        db.endTransaction(); //End the transaction

                        // Sits in the finally block, so onOperationSaved fires even when the
                        // transaction was rolled back.
                        operationListener.onOperationSaved(operationId);
                    }
                }

                @Override
                public void onError(String message) {
                    // The error text is dropped; both errors and cancellation reach the caller as
                    // onCancelled.
                    operationListener.onCancelled();
                }

                @Override
                public void onCancelled() {
                    operationListener.onCancelled();
                }
            };


            // Kept in the static field so cancelTasks can stop it.
            localUploadTask = new FileCollectTask(sourceFileList, listener);
        }


        // These three operations describe remote entries as JSON objects with path, is_dir, size
        // and folder. For a directory, folder is the directory itself; for a file, it is the
        // parent from AppUtils.getParentPath with '/' added if it is missing.
        if (operation == Constants.Interruptions.InterruptionCodes.DELETE || operation == Constants.Interruptions.InterruptionCodes.DOWNLOAD || operation == Constants.Interruptions.InterruptionCodes.COPY) {
            //Folder is also supported to list all the files inside without start searching files locally

            JsonArray jsonArray = new JsonArray();
            for (int i = 0; i < fileList.size(); i++) {
                JsonObject jo = new JsonObject();
                jo.addProperty("path", fileList.get(i));
                jo.addProperty("is_dir", folderList.get(i));
                jo.addProperty("size", sizeList.get(i));
                // A directory's own path is its folder, so after prefix replacement its contents
                // land under the matching destination directory.
                if (folderList.get(i)) {
                    jo.addProperty("folder", fileList.get(i));
                } else {
                    String folder = AppUtils.getParentPath(fileList.get(i), "/");
                    if (!folder.endsWith("/")) {
                        folder += "/";
                    }
                    jo.addProperty("folder", folder);
                }

                jsonArray.add(jo);
            }


            Log.i("files", "waiting");

            // onScanned receives an array whose objects must carry path, folder and size; a
            // missing key makes jo.get return null and the cast below throw.
            FtpScanTask.ScanListener listener = new FtpScanTask.ScanListener() {
                @Override
                public void onFileFound(FtpScanTask.ScannedFile progress) {
                    operationListener.onScanProgress(progress);
                }

                @Override
                public void onScanned(JsonArray filesArray) {
                    Log.i("files", filesArray.size() + " -> " + filesArray.toString());
                    // Same all-or-nothing transaction as the upload branch. The finally block
                    // again reports onOperationSaved even after a rollback.
                    db.beginTransaction(); //Start the transaction

                    try {
                        for (int i = 0; i < filesArray.size(); i++) {
                            JsonObject jo = filesArray.get(i).getAsJsonObject();

                            // Only logs the size of entries whose path contains that text; the row
                            // is saved the same way as any other.
                            if (jo.get("path").getAsString().contains("check-connection")) {
                                Log.i("files", "size: " + jo.get("size").getAsLong());
                            }
                            ContentValues cv = new ContentValues();
                            cv.put("opf_id_operation", operationId);
                            cv.put("opf_file_path", jo.get("path").getAsString());
                            // Example: sourcePrefix "/pub/", folderTo "/dl/", folder "/pub/docs/"
                            // is stored as "/dl/docs/". Only the first match is replaced.
                            cv.put("opf_folder_to", jo.get("folder").getAsString().replaceFirst(Pattern.quote(sourcePrefix), folderTo));
                            cv.put("opf_file_size", jo.get("size").getAsLong());
                            cv.put("opf_complete", 0);
                            cv.put("opf_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date()));
                            db.insert("operation_files", null, cv);
                        }
                        db.setTransactionSuccessful();

                    } finally {
                        db.endTransaction(); //End the transaction

                        operationListener.onOperationSaved(operationId);
                    }
                }

                @Override
                public void onError(String message) {
                    operationListener.onCancelled();
                }

                @Override
                public void onCancelled() {
                    operationListener.onCancelled();
                }
            };


            // Kept in the static field so cancelTasks can stop it.
            scanTask = new FtpScanTask(ftpConfig, jsonArray, listener);
        }
    }

    /**
     * Cancels only a task that reports busy or running. The references stay set, so a later call
     * checks the same finished tasks again.
     */
    public void cancelTasks() {
        if (scanTask != null) {
            if (scanTask.isBusy()) {
                scanTask.cancelScan();
            }
        }

        if (localUploadTask != null) {
            if (localUploadTask.isRunning()) {
                localUploadTask.cancelTask();
            }
        }
    }

    /**
     * Each call lists one remote folder. Clicking an entry calls this method again with that
     * entry's path, which updates currentFolder and replaces the dialog, so navigation is a chain
     * of dialogs with one visible at a time. The loading spinner shows until the list task calls
     * back.
     */
    public void showFolderChooser(final FtpConfig ftpConfig, String path, final FolderPickedListener folderListener) {

        currentFolder = path;
        final String folder = path;

        LayoutInflater li = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View wrapper = li.inflate(R.layout.dlg_choose_folder, null);

        final ListView myListView = (ListView) wrapper.findViewById(R.id.list);
        final ProgressBar progressBar = ((ProgressBar) wrapper.findViewById(R.id.prg_loading));
        final TextView txtMessage = (TextView) wrapper.findViewById(R.id.txt_message);

        myListView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        txtMessage.setVisibility(View.GONE);

        FtpListTask ftpListTask = new FtpListTask(ftpConfig, path, true, new FtpListTask.ListListener() {


            @Override
            public void onListed(ArrayList<org.apache.commons.net.ftp.FTPFile> fileArray) {

                ArrayList<FileItem> items = new ArrayList<FileItem>();

                // Below the server's configured root, a first entry with a null FTPFile points to
                // the parent path, letting the user go up. At the root it is left out.
                if (!folder.equals(ftpConfig.path)) {
                    FileItem prevFileitem = new FileItem((org.apache.commons.net.ftp.FTPFile) null, AppUtils.getParentPath(folder, "/"), true);
                    items.add(prevFileitem);
                }
                for (int i = 0; i < fileArray.size(); i++) {
                    // Adds a separator only when needed. Example: folder "/pub" and name "docs"
                    // give "/pub/docs"; folder "/pub/" gives the same.
                    FileItem newFileItem = new FileItem(fileArray.get(i), folder + (folder.endsWith("/") ? "" : "/") + fileArray.get(i).getName(), false);
                    items.add(newFileItem);
                }

                FileListAdapter fileListAdapter = new FileListAdapter(appContext, R.layout.list_row_files_window, items, null, false);


                myListView.setAdapter(fileListAdapter);

                myListView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                txtMessage.setVisibility(View.GONE);

                myListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
                        FileItem fileItem = (FileItem) adapter.getAdapter().getItem(position);

                        // Opening the clicked path rebuilds the whole chooser around it, including
                        // the parent entry.
                        showFolderChooser(ftpConfig, fileItem.getPath(), folderListener);
                    }
                });

            }

            @Override
            public void onError(Integer code, String message) {
                myListView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                txtMessage.setVisibility(View.VISIBLE);
                txtMessage.setText(message);

            }
        });


        // Dismisses the chooser from the previous navigation step before the next one is shown.
        if (folderDialog != null) {
            folderDialog.dismiss();
        }

        // Color.parseColor throws IllegalArgumentException if the server's stored color is not a
        // parsable color string.
        folderDialog = new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(appContext)
                .setHeaderColorInt(Color.parseColor(ftpConfig.color))
                .setIcon(R.drawable.monitor_white_100)
                .withIconAnimation(false)
                .setTitle(path.equals("") ? ftpConfig.ftpName : folder)
                .setCustomView(wrapper, 20, 20, 20, 20)
                .setCancelable(false)
                .withDivider(true)
                .setNeutralText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setCancelable(false)
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {

                        // Reads the shared field, which holds the folder this dialog opened. A
                        // slash is appended if missing, e.g. "/pub/docs" becomes "/pub/docs/".
                        String strFolder = currentFolder;
                        if (!strFolder.endsWith("/")) {
                            strFolder += "/";
                        }


                        folderListener.onFolderPicked(ftpConfig, strFolder);
                        // Clears the field before dismissing, so the next showFolderChooser call
                        // does not dismiss a dialog that is already closed.
                        folderDialog = null;

                        dialog.dismiss();
                    }
                })
                .onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                        folderDialog = null;
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Returns null unless an operation with this id exists and still has opr_complete = 0. The
     * LEFT OUTER JOIN keeps the operation even if its server row is gone, in which case ftp_name
     * and ftp_host come back null.
     */
    public JsonObject getOperation(int operationId) {
        database = dbHelper.getReadableDatabase();

        String query = "SELECT * FROM operations LEFT OUTER JOIN ftp ON id_ftp = opr_id_ftp " +
                "WHERE opr_complete = 0 AND id_operation = '" + operationId + "'";
        Cursor cursorOperations = database.rawQuery(query, null);
        Log.i("service", cursorOperations.getCount() + " count");
        if (cursorOperations.getCount() == 0) {
            return null;
        }

        cursorOperations.moveToFirst();

        JsonObject jsonOperation = new JsonObject();
        String folderTo = cursorOperations.getString(cursorOperations.getColumnIndex("opr_folder_to"));
        int operation = cursorOperations.getInt(cursorOperations.getColumnIndex("opr_type"));
        String datetime = cursorOperations.getString(cursorOperations.getColumnIndex("opr_datetime"));
        int ftpId = cursorOperations.getInt(cursorOperations.getColumnIndex("opr_id_ftp"));
        String ftpName = cursorOperations.getString(cursorOperations.getColumnIndex("ftp_name"));
        String ftpHost = cursorOperations.getString(cursorOperations.getColumnIndex("ftp_host"));

        jsonOperation.addProperty("id_operation", operationId);
        jsonOperation.addProperty("folder_to", folderTo);
        jsonOperation.addProperty("opr_datetime", datetime);
        jsonOperation.addProperty("opr_type", operation);
        jsonOperation.addProperty("id_ftp", ftpId);
        jsonOperation.addProperty("ftp_name", ftpName);
        jsonOperation.addProperty("ftp_host", ftpHost);

        // Inner queries
        String queryFiles = "SELECT * FROM operation_files " +
                "WHERE opf_id_operation = '" + operationId + "' " +
                "ORDER BY opf_complete DESC, id_operation_file ASC";
        Cursor cursorFiles = database.rawQuery(queryFiles, null);
        long size = 0;
        JsonArray jsonArray = new JsonArray();
        while (cursorFiles.moveToNext()) {

            JsonObject file = new JsonObject();
            long fileSize = cursorFiles.getLong(cursorFiles.getColumnIndex("opf_file_size"));
            file.addProperty("id_operation_file", cursorFiles.getInt(cursorFiles.getColumnIndex("id_operation_file")));
            file.addProperty("opf_file_path", cursorFiles.getString(cursorFiles.getColumnIndex("opf_file_path")));
            file.addProperty("opf_folder_to", cursorFiles.getString(cursorFiles.getColumnIndex("opf_folder_to")));
            file.addProperty("opf_complete", cursorFiles.getInt(cursorFiles.getColumnIndex("opf_complete")));
            file.addProperty("opf_file_size", fileSize);
            jsonArray.add(file);
            size += fileSize;
        }

        jsonOperation.addProperty("total_file_size", size);
        jsonOperation.add("files", jsonArray);

        // Each distinct destination is split into its ancestor chain below folderTo. Example:
        // folderTo "/remote/" and rows "/remote/a/b/" and "/remote/a/c/" give "/remote/a/",
        // "/remote/a/b/" and "/remote/a/c/". Each ancestor precedes its children and appears once;
        // folderTo itself is never listed.
        String queryFolders = "SELECT DISTINCT(opf_folder_to) FROM operation_files " +
                "WHERE opf_id_operation = '" + operationId + "' " +
                "ORDER BY LENGTH(opf_folder_to) ASC";
        Cursor cursorfolders = database.rawQuery(queryFolders, null);
        ArrayList foldersArray = new ArrayList<>();
        JsonArray foldersJsonArray = new JsonArray();
        while (cursorfolders.moveToNext()) {
            String aFolder = cursorfolders.getString(cursorfolders.getColumnIndex("opf_folder_to"));
            String pathFolders = aFolder.replaceFirst(Pattern.quote(folderTo), "");
            String[] fldrs = pathFolders.split("/");

            // The concatenation expects folderTo to end with '/'. With "/remote" instead, the
            // first segment would yield "/remotea/".
            String currentPath = folderTo;
            for (String aFldr : fldrs) {
                if (!aFldr.equals("")) {
                    currentPath += aFldr + "/";
                    // The plain list tracks the paths already emitted, so a parent shared by
                    // several rows is added only once.
                    if (!foldersArray.contains(currentPath)) {
                        foldersArray.add(currentPath);

                        JsonObject currentPathJsonObject = new JsonObject();
                        currentPathJsonObject.addProperty("path", currentPath);
                        foldersJsonArray.add(currentPathJsonObject);
                    }
                }
            }

        }

        jsonOperation.add("folders", foldersJsonArray);


        // The database is closed after the read; the next call reopens it through
        // getReadableDatabase.
        database.close();


        return jsonOperation;
    }

    /**
     * Raw Comparator: both arguments are cast to org.apache.commons.net.ftp.FTPFile, so other types throw
     * ClassCastException.
     */
    public static class FileComparator implements Comparator {

        @Override
        public int compare(Object file1, Object file2) {

            return compareFiles((org.apache.commons.net.ftp.FTPFile) file1, (org.apache.commons.net.ftp.FTPFile) file2);
        }

        /**
         * Set by the constructor. A sortField that is not NAME, DATE or SIZE falls through to the
         * directories-first name ordering in compareFiles.
         */
        private int sortField = 0;
        private int sortOrder = 0;
        private boolean foldersFirst = false;

        public FileComparator(int sortField, int sortOrder) {
            this.sortField = sortField;
            this.sortOrder = sortOrder;
        }

        // file type 1 marks a directory
        public int compareFiles(org.apache.commons.net.ftp.FTPFile file1, org.apache.commons.net.ftp.FTPFile file2) {

            // Any sortOrder other than ASCENDING is treated as descending throughout. Name
            // comparisons are case-insensitive because both names are lowercased.
            if (sortField == Constants.ToggleCodes.ToggleModes.NAME) {
                if (sortOrder == Constants.ToggleCodes.ToggleStates.ASCENDING) {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                } else {
                    return file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
                }
            } else if (sortField == Constants.ToggleCodes.ToggleModes.DATE) {

                if (sortOrder == Constants.ToggleCodes.ToggleStates.ASCENDING) {
                    return file1.getTimestamp().compareTo(file2.getTimestamp());
                } else {
                    return file2.getTimestamp().compareTo(file1.getTimestamp());
                }
            } else if (sortField == Constants.ToggleCodes.ToggleModes.SIZE) {
                if (sortOrder == Constants.ToggleCodes.ToggleStates.ASCENDING) {
                    // Long.compareTo avoids the overflow that subtracting two large sizes could
                    // cause.
                    return Long.valueOf(file1.getSize()).compareTo(Long.valueOf(file2.getSize()));
                } else {
                    return Long.valueOf(file2.getSize()).compareTo(Long.valueOf(file1.getSize()));
                }
            }

            // Ascending puts directories before files and sorts names A to Z within each group.
            // Descending puts files before directories and sorts names Z to A. Example, ascending:
            // dir "b" vs file "a" returns -1, so "b" comes first.
            if (sortOrder == Constants.ToggleCodes.ToggleStates.ASCENDING) {
                if (file1.getType() == FTPFile.DIRECTORY_TYPE && file2.getType() != FTPFile.DIRECTORY_TYPE) {
                    return -1;
                } else if (file1.getType() != FTPFile.DIRECTORY_TYPE && file2.getType() != FTPFile.DIRECTORY_TYPE) {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                } else if (file1.getType() != FTPFile.DIRECTORY_TYPE && file2.getType() == FTPFile.DIRECTORY_TYPE) {
                    return 1;
                } else {
                    return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
                }
            } else {
                if (file1.getType() != FTPFile.DIRECTORY_TYPE && file2.getType() == FTPFile.DIRECTORY_TYPE) {
                    return -1;
                } else if (file1.getType() != FTPFile.DIRECTORY_TYPE && file2.getType() != FTPFile.DIRECTORY_TYPE) {
                    return file2.getName().toLowerCase().compareTo(file1.getName().toLowerCase());
                } else if (file1.getType() == FTPFile.DIRECTORY_TYPE && file2.getType() != FTPFile.DIRECTORY_TYPE) {
                    return 1;
                } else {
                    return file2.getName().toLowerCase().compareTo(file1
                            .getName().toLowerCase());
                }
            }
        }
    }

    /**
     * Receives the config for the server tapped in showServerPicker, after the picker has closed.
     */
    public interface ServerChosenListener {
        void onServerChosen(FtpConfig ftpConfig);
    }

    /**
     * Receives the chosen folder, always ending with '/', when OK is pressed in showFolderChooser.
     */
    public interface FolderPickedListener {
        void onFolderPicked(FtpConfig ftpConfig, String folder);
    }

    /**
     * onCollectProgress comes only from upload collection and onScanProgress only from the remote
     * scan. onOperationSaved follows the file-row transaction, and onCancelled covers both errors
     * and cancellation.
     */
    public interface OperationListener {
        void onCollectProgress(FileCollectTask.Progress progress);

        void onScanProgress(FtpScanTask.ScannedFile progress);

        void onOperationSaved(int operationId);

        void onCancelled();
    }
}
