/*
 * Downloads a prepared FTP operation to local storage on its own thread. run first creates the
 * local folders listed in "folders", then walks "files". It skips rows already complete, treats a
 * local file at least as large as the remote size as complete, and resumes shorter partial files
 * with a restart offset. Each remaining file gets a FileTransfer whose constructor streams the
 * bytes, reports progress and arms a stall watchdog. Completion is written to the operation_files
 * table. At the end the connection is closed through FtpDisconnectTask, and onFinished or onError
 * depends on how many rows stay incomplete. stopDownload interrupts the thread and polls running.
 */
package net.zalvodex.easyftp.ftp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.storage.StorageUtils;
import net.zalvodex.easyftp.Constants;
import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;
import net.zalvodex.easyftp.utils.SettingsStore;

import org.apache.commons.net.ftp.FTP;

public class FtpDownloadThread extends Thread {

    /**
     * The config belongs to this download. The database helper is static, so all instances share
     * it and the latest constructor wins.
     */
    private FtpConfig client;
    private static String TAG = "FtpDownload";
    private static FtpDatabaseHelper dbHelper;
    /**
     * Checks for missing data once a second during the current file. cancelWatchdog stops it, and
     * each new file replaces it.
     */
    private ScheduledFuture stallWatchdog;
    /**
     * Created only by stopDownload to poll for the end of the run. It cancels itself once running
     * is false.
     */
    private ScheduledFuture progressWatchdog;
    /**
     * Position of the file being processed. It feeds the "n/total" label and the every-eighth-file
     * progress for files already present locally.
     */
    protected Integer currentIndex = 0;
    /**
     * Text passed to onError. run resets it to the default, and stopDownload replaces it.
     */
    private String interruption;


    // progress control
    private long lastProgressTime = System.currentTimeMillis();
    private long stallTimeoutMs = 20 * 1000;
    /**
     * Limits progress reports to at most one per second.
     */
    private long reportIntervalMs = 1000;
    /**
     * After 8000 ms with no data, the watchdog calls onWaiting on each one-second tick until data
     * arrives again.
     */
    private long watchdogTimeoutMs = 8000;
    /**
     * Bytes counted for the whole operation. It includes completed files and bytes already on
     * disk, and it is the numerator of the percentage.
     */
    public long bytesDone = 0;
    public int remainingSeconds = 0;

    private boolean running = false;
    /**
     * Two single-thread schedulers: this one runs the stall check, and progressExecutor runs the
     * stop poll.
     */
    private final ScheduledExecutorService stallExecutor = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService progressExecutor = Executors.newScheduledThreadPool(1);

    /**
     * Kept as fields so stopDownload can hand them to StreamCloser from another thread. They may
     * still hold the previous file's streams, or null before the first transfer.
     */
    InputStream is_input = null;
    OutputStream os_output = null;

    public DownloadListener listener;
    /**
     * The operation must hold "files", "folders", "total_file_size" and "id_operation".
     */
    protected JsonObject operation;
    protected JsonArray files;
    protected JsonArray folders;
    private SdCardStorage storageHelper;

    /**
     * An empty error means no failure. file is the last local file handled.
     */
    public class DownloadState {
        public String error = "";
        public int attempts = 0;
        public File file = null;

        public DownloadState() {
            error = "";
            attempts = 0;
            file = null;
        }
    }

    /**
     * Does not start the thread, so the caller must call start().
     */
    public FtpDownloadThread(FtpConfig ftpclient, JsonObject op, DownloadListener listener) {
        client = ftpclient;
        this.listener = listener;

        operation = op;

        files = operation.getAsJsonArray("files");
        folders = operation.getAsJsonArray("folders");


        Log.i(TAG, "new FtpDownload");
        bytesDone = 0;
        lastProgressTime = System.currentTimeMillis();
        remainingSeconds = 0;
        dbHelper = new FtpDatabaseHelper(client.getContext());
        storageHelper = new SdCardStorage(client.getContext());

        running = true;
        // onStart fires from the constructor, before the thread has run.
        listener.onStart();
    }


    @Override
    public void run() {

        DownloadState state = new DownloadState();

        running = true;

        // Reset on each run, so only a stop requested during this run changes the message.
        interruption = Constants.Interruptions.InterruptionMessages.DEFAULT;

        try {

            // Turned off again only after both loops end without an IOException.
            client.getFtpClient().setKeepAlive(true);

            int f = 0;
            int max_folder = folders.size();
            String path;
            for (f = 0; f < max_folder; ++f) {

                if (isInterrupted()) {
                    break;
                }

                path = folders.get(f).getAsJsonObject().get("path").getAsString();
                Log.i(TAG, path);

                // update progress on screen every some folders
                if (f % 12 == 0) {
                    listener.onFolderProgress(f, max_folder - 1);
                }

                // create this non-existing directory
                File f_folder = new File(path);
                // An SD card path is created through StorageUtils, where "/x/y/z" gives name "z"
                // in the parent path from getParentPath. mkdir creates only the last level, so a
                // parent must already exist or come from an earlier entry.
                if (!f_folder.exists()) {

                    if (storageHelper.isOnSdCard(path)) {
                        String[] tmp_dir_paths_array = path.split("/");
                        if (tmp_dir_paths_array.length != 0) {
                            String dir_name = tmp_dir_paths_array[tmp_dir_paths_array.length - 1];
                            String dir_path = AppUtils.getParentPath(path, "/");
                            StorageUtils.createDirectory(dir_path, dir_name);
                        }
                    } else {
                        f_folder.mkdir();
                    }
                }

            }

            String folder_to_path;
            String file_path;
            String file_name;
            String real_rem_dir = "";

            JsonObject file_obj;
            File local_file = null;
            int n_file = 0;
            int max_file = files.size();
            // Each entry needs opf_complete, opf_file_size, opf_folder_to, opf_file_path and
            // id_operation_file.
            for (n_file = 0; n_file < max_file; ++n_file) {

                if (isInterrupted()) {
                    break;
                }

                file_obj = files.get(n_file).getAsJsonObject();

                // skip if file already completed
                if (file_obj.get("opf_complete").getAsInt() == 1) {

                    // add up bytes for completed files
                    bytesDone += file_obj.get("opf_file_size").getAsLong();
                    continue;
                }

                // The local path is opf_folder_to plus the remote name, so opf_folder_to must end
                // with "/". For example, "/pub/a.bin" with "/sdcard/dl/" saves to
                // "/sdcard/dl/a.bin", and the remote folder comes from getParentPath.
                currentIndex=n_file;

                folder_to_path = file_obj.get("opf_folder_to").getAsString();
                file_path = file_obj.get("opf_file_path").getAsString();
                String[] file_path_parts = file_path.split("/");
                file_name = file_path_parts[file_path_parts.length - 1];

                // extract parent dir path from path
                real_rem_dir = AppUtils.getParentPath(file_path, "/");

                // real local file path to save
                file_path = folder_to_path + file_name;

                local_file = new File(file_path);
                state.file = local_file;


                // bytes already on the local file
                long current_file_bytes = 0;
                try {
                    // File.length() returns 0 for a missing file, so an absent file takes the
                    // fresh binary branch.
                    current_file_bytes = local_file.length();
                } catch (Exception ex) {
                }

                if (current_file_bytes > 0) {

                    boolean copy_complete = false;

                    // try completing if already started
                    if (current_file_bytes < file_obj.get("opf_file_size").getAsLong()) {

                        // The mode argument follows the content of the partial local file; a fresh
                        // file is always sent as binary.
                        if (AppUtils.isBinaryFile(local_file)) {
                            // BINARY
                            client.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE);
                        } else {
                            // ASCII
                            client.getFtpClient().setFileType(FTP.ASCII_FILE_TYPE);
                        }
                    } else {
                        // A local file at least as large as the remote size is marked complete in
                        // the database without any transfer.
                        Log.i(TAG, local_file.getAbsolutePath() + " completed - " + current_file_bytes + " > " + file_obj.get("opf_file_size").getAsLong());
                        markFileComplete(file_obj);
                        copy_complete = true;
                        if (currentIndex % 8 == 0) {
                            if (!isInterrupted()) {
                                // Guarded against a zero total. For example, bytesDone 500 of 2000
                                // gives 25.
                                int progress=operation.get("total_file_size").getAsLong() > 0?(int) ((bytesDone * 100) / operation.get("total_file_size").getAsLong()):0;
                                lastProgressTime = System.currentTimeMillis();
                                JsonObject push_obj = new JsonObject();
                                push_obj.addProperty("percentage", progress);
                                push_obj.addProperty("bytes_speed", 0);
                                push_obj.addProperty("bytes_transferred", bytesDone);
                                push_obj.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                                push_obj.addProperty("current_file_name", local_file.getName());
                                push_obj.addProperty("current_file_progress", currentIndex+1 + "/" + files.size());
                                push_obj.addProperty("current_file_percentage", 100);
                                push_obj.addProperty("remaining_seconds", remainingSeconds);
                                this.listener.onProgress(push_obj);
                            } else {
                                // Skips adding this file's bytes. The next pass then stops at the
                                // interruption check.
                                continue;
                            }

                        }
                    }


                    if (copy_complete) {
                        // file's downloaded
                        bytesDone += current_file_bytes;
                        continue;
                    }
                } else {
                    client.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE);
                }

                // The part already on disk is counted before resuming, so FileTransfer adds only
                // the new bytes.
                if (current_file_bytes>0){
                    bytesDone+= current_file_bytes;
                }
                Log.i(TAG, local_file.getName() + " " + current_file_bytes);

                // restart from file size
                file_obj.addProperty("starting_from_bytes", current_file_bytes);

                // When the file exceeds the stored limit and unlock is off, the file is left
                // incomplete and the loop moves on. The operation then ends in onError because of
                // the missing count.
                if (SettingsStore.getStorageLimit(client.getContext()) < file_obj.get("opf_file_size").getAsLong() && !SettingsStore.isUnlockEnabled(client.getContext())) {

                    listener.onSpaceShortage(SettingsStore.getStorageLimit(client.getContext()));

                } else if (!(client.getFtpClient().printWorkingDirectory() != null && client.getFtpClient().printWorkingDirectory().equals(real_rem_dir))) {
                    client.getFtpClient().changeWorkingDirectory(real_rem_dir);
                    FileTransfer ft = new FileTransfer(file_path, folder_to_path, file_name, file_obj);
                } else {
                    FileTransfer ft = new FileTransfer(file_path, folder_to_path, file_name, file_obj);
                }
            }


            client.getFtpClient().setKeepAlive(false);

        } catch (IOException ex) {
            // Any IOException, including the one FileTransfer throws for a null stream, ends the
            // remaining files, and its message becomes the error.
            state.error = "IOException ";
            if (ex.getMessage() != null) {
                state.error = ex.getMessage();
            }
        } finally {
            // Stops the stall watchdog of the last file before the connection is closed.
            cancelWatchdog();

            if (!state.error.equals("")) {
                Log.i(TAG, "err: " + state.error);
                // onError is sent whatever the disconnect outcome. running turns false only in
                // these callbacks, which is what stopDownload's poll waits for.
                new FtpDisconnectTask(client, new FtpDisconnectTask.DisconnectListener() {

                    @Override
                    public void onSuccess() {
                        listener.onError(state, interruption, client);
                        running = false;
                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(state, interruption, client);
                        running = false;
                    }
                });

            } else {

                // count the files of this operation still missing
                int id_op = operation.get("id_operation").getAsInt();
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                // onFinished fires only when no rows are left incomplete. A run that was
                // interrupted or skipped files ends in onError instead.
                Cursor res_dbc = db.rawQuery("SELECT COUNT(id_operation_file) AS n_missing FROM operation_files WHERE opf_id_operation = '" + id_op + "' AND opf_complete = 0 ", null);
                res_dbc.moveToFirst();
                final int missingCount = res_dbc.getInt(res_dbc.getColumnIndex("n_missing"));

                res_dbc.close();
                db.close();


                new FtpDisconnectTask(client, new FtpDisconnectTask.DisconnectListener() {

                    @Override
                    public void onSuccess() {
                        if (missingCount == 0) {
                            listener.onFinished(true, client);
                        } else {
                            listener.onError(state, interruption, client);
                        }

                        Log.i(TAG, "onPostExecute");
                        running = false;
                    }

                    @Override
                    public void onError(String error) {
                        if (missingCount == 0) {
                            listener.onFinished(true, client);
                        } else {
                            listener.onError(state, interruption, client);
                        }
                        running = false;
                    }
                });
            }
        }

    }


    /**
     * Stops a running download: it records the message passed to onError, interrupts, calls
     * onReady at once, then polls every second and calls onAbort once running is false.
     */
    public void stopDownload(String interruption, StopListener stopListener) {

        this.interruption = interruption;
        // Stops onWaiting calls while the stop is under way.
        cancelWatchdog();

        final StopListener mListener = stopListener;

        // check if still running yet
        if (!isRunning()) {
            // A run that has already ended gets onAbort without onReady.
            mListener.onAbort();
            return;
        }

        // interrupt
        this.interrupt();

        // wait for thread interruption
        mListener.onReady();


        // periodically check if stopped
        Runnable progressCheckTask = new Runnable() {
            @Override
            public void run() {
                if (!isRunning()) {
                    if (progressWatchdog != null) {
                        progressWatchdog.cancel(false);
                    }
                    mListener.onAbort();
                    return;
                }

            }
        };

        // Polls every second after a one-second delay until the disconnect callback clears
        // running.
        progressWatchdog = progressExecutor.scheduleAtFixedRate(progressCheckTask, 1, 1, TimeUnit.SECONDS);


        // close streams
        new StreamCloser(is_input, os_output);

    }

    /**
     * True from the constructor until a disconnect callback after run sets it false.
     */
    public boolean isRunning() {

        return running;

    }

    /**
     * Stops only the stall watchdog. progressWatchdog cancels itself.
     */
    public void cancelWatchdog() {
        if (stallWatchdog != null) {
            stallWatchdog.cancel(false);
        }
    }

    /**
     * Matches the row by id_operation_file, then opens and closes the writable database on each
     * call.
     */
    protected void markFileComplete(JsonObject file) {
        // file completed
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues file_complete_values = new ContentValues();
        file_complete_values.put("opf_complete", 1);
        db.update("operation_files", file_complete_values, "id_operation_file=" + file.get("id_operation_file").getAsInt(), null);
        db.close();

    }

    /**
     * The whole copy of one file runs inside the constructor. Failures are thrown to run as
     * IOException.
     */
    public class FileTransfer {

        File local_file = null;
        long current_file_bytes = 0;
        long file_bytes_since_last_report = 0;
        JsonObject json_file = null;
        int stallDetections = 0;
        long lastDataTime;


        public FileTransfer(String filepath, String folder, String filename, JsonObject json_file) throws IOException {

            local_file = new File(filepath);

            // Storage paths and SD access state are logged to Crashlytics before the output is
            // opened.
            com.crashlytics.android.Crashlytics.log(Log.ERROR, "file_path_error", "local storage path: " + Environment.getExternalStorageDirectory().toString());
            com.crashlytics.android.Crashlytics.log(Log.ERROR, "file_path_error", "sd path: " + storageHelper.getPath());
            com.crashlytics.android.Crashlytics.log(Log.ERROR, "file_path_error", "sd permission grant: " + storageHelper.hasAccess());
            com.crashlytics.android.Crashlytics.log(Log.ERROR, "file_path_error", "local fpath: " + filepath);
            com.crashlytics.android.Crashlytics.log(Log.ERROR, "file_path_error", "remote fname: " + filename);

            // Every branch appends, either through "wa" for an existing SD file or
            // FileOutputStream with append true, so resumed bytes land after the existing ones. A
            // new SD file gets a MIME type from its extension.
            if (storageHelper.isOnSdCard(filepath)) {


                if (local_file.exists()) {
                    os_output = storageHelper.getDocumentHelper().openOutputStream(filepath, "wa");
                } else {
                    os_output = storageHelper.getDocumentHelper().createOutputStream(folder, filename, AppUtils.getMimeType(AppUtils.getExtension(filename)));
                }
            } else {
                os_output = new FileOutputStream(local_file, true);
            }
            // set offset restart
            client.getFtpClient().setRestartOffset(json_file.get("starting_from_bytes").getAsLong());

            // start get bytes
            is_input = client.getFtpClient().retrieveFileStream(filename);
            // The remote name is resolved against the working directory set in run.
            if (is_input == null) {
                throw new IOException("Error with FTP file");
            }

            this.json_file = json_file;
            current_file_bytes = json_file.get("starting_from_bytes").getAsLong();
            file_bytes_since_last_report = 0;

            // Must run before the reads because it sets lastDataTime and arms the watchdog.
            reportProgress();
            // Read bytes
            byte[] bytesArray = new byte[8192];

            int bytesRead = -1;
            // Reads in 8 KiB chunks until read returns -1.
            while ((bytesRead = is_input.read(bytesArray)) != -1) {

                // interruption

                if (isInterrupted()) {
                    break;
                }


                os_output.write(bytesArray, 0, bytesRead);

                lastDataTime = System.currentTimeMillis();

                // update total bytes
                bytesDone += bytesRead;

                // update file bytes
                current_file_bytes += bytesRead;


                // update file bytes since last report
                file_bytes_since_last_report += bytesRead;

                // update progress on screen
                if (System.currentTimeMillis() - lastProgressTime >= reportIntervalMs) {

                    // For example, 5000 of 10000 bytes of this file gives a file_progress of 50.
                    int progress = (int) ((bytesDone * 100) / operation.get("total_file_size").getAsLong());
                    int file_progress = (int) ((current_file_bytes * 100) / json_file.get("opf_file_size").getAsLong());

                    Log.i(TAG, (current_file_bytes * 100) + "/" + json_file.get("opf_file_size").getAsLong());

                    long timeSinceLastProgressReport = System.currentTimeMillis() - lastProgressTime;

                    // bytes * 1000 / milliseconds
                    long bytesPerSecond = (long) (file_bytes_since_last_report * 1000.0F / timeSinceLastProgressReport);

                    if (bytesPerSecond > 0) {
                        // calculate remaining seconds
                        remainingSeconds = (int) ((operation.get("total_file_size").getAsLong() - bytesDone) / bytesPerSecond);
                    }

                    lastProgressTime = System.currentTimeMillis();
                    file_bytes_since_last_report = 0;


                    JsonObject push_obj = new JsonObject();
                    push_obj.addProperty("percentage", progress);
                    push_obj.addProperty("bytes_speed", bytesPerSecond);
                    push_obj.addProperty("bytes_transferred", bytesDone);
                    push_obj.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                    push_obj.addProperty("current_file_name", local_file.getName());
                    push_obj.addProperty("current_file_progress", currentIndex+1 + "/" + files.size());
                    push_obj.addProperty("current_file_percentage", file_progress);
                    push_obj.addProperty("remaining_seconds", remainingSeconds);

                    Log.i(TAG, push_obj.toString());
                    listener.onProgress(push_obj);
                }

            }


            // An interrupted loop also reaches here. finish(), which charges storage and marks the
            // row, runs only when completePendingCommand() returns true for a copy that was not
            // interrupted; otherwise only this file's watchdog is stopped.
            os_output.close();
            is_input.close();
            // completePendingCommand reads the server's final reply after retrieveFileStream, and
            // it runs even after an interruption.
            if (client.getFtpClient().completePendingCommand() && !isInterrupted()) {
                // file's downloaded
                finish();
            } else {
                cancelWatchdog();
            }

        }


        /**
         * Called right at the start of a file, when file_bytes_since_last_report is 0. Any report
         * it sends therefore shows speed 0 and an unchanged estimate.
         */
        public void reportProgress() {

            if (!isInterrupted() && System.currentTimeMillis() - lastProgressTime >= reportIntervalMs) {

                // update progress on screen

                int progress=operation.get("total_file_size").getAsLong() > 0?(int) ((bytesDone * 100) / operation.get("total_file_size").getAsLong()):0;

                long timeSinceLastProgressReport = System.currentTimeMillis() - lastProgressTime;

                // bytes * 1000 / milliseconds
                long bytesPerSecond = (long) (file_bytes_since_last_report * 1000.0F / timeSinceLastProgressReport);

                if (bytesPerSecond > 0) {
                    // calculate remaining seconds
                    remainingSeconds = (int) ((operation.get("total_file_size").getAsLong() - bytesDone) / bytesPerSecond);
                }

                lastProgressTime = System.currentTimeMillis();
                file_bytes_since_last_report = 0;


                JsonObject push_obj = new JsonObject();
                push_obj.addProperty("percentage", progress);
                push_obj.addProperty("bytes_speed", bytesPerSecond);
                push_obj.addProperty("bytes_transferred", bytesDone);
                push_obj.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                push_obj.addProperty("current_file_name", local_file.getName());
                push_obj.addProperty("current_file_progress", currentIndex+1 + "/" + files.size());
                push_obj.addProperty("current_file_percentage", 0);
                push_obj.addProperty("remaining_seconds", remainingSeconds);

                listener.onProgress(push_obj);

            }

            Log.i(TAG, "started");

            // start watchdog task
            stallDetections = 0;
            lastDataTime = System.currentTimeMillis();

            Runnable watchdogTask = new Runnable() {
                @Override
                public void run() {
                    if (System.currentTimeMillis() - lastDataTime >= watchdogTimeoutMs) {
                        // no data received for too long
                        if (isInterrupted()) {
                            // stop watchdog
                            cancelWatchdog();
                        } else {
                            listener.onWaiting(stallDetections++);

                        }
                    }
                }
            };

            // Replaces the previous file's future, which finish or the else branch has already
            // cancelled.
            stallWatchdog = stallExecutor.scheduleAtFixedRate(watchdogTask, 1, 1, TimeUnit.SECONDS);

        }


        /**
         * Unless unlock is enabled, the file size is charged against the storage limit. For
         * example, a limit of 50,000 minus a 10,000-byte file gives 40,000. The new limit is
         * synced, and then the row is marked complete.
         */
        public void finish() {

            cancelWatchdog();

            stallDetections = 0;

            if (!SettingsStore.isUnlockEnabled(client.getContext())) {
                long newStorageLimit = SettingsStore.getStorageLimit(client.getContext()) - json_file.get("opf_file_size").getAsLong();
                SettingsStore.setStorageLimit(newStorageLimit, client.getContext());
                (new UserSync(client.getContext())).updateAvailableBytes(newStorageLimit);
            }
            // file's downloaded
            markFileComplete(json_file);


        }
    }

    /**
     * onReady follows the interrupt immediately. onAbort comes once running is false, or at once
     * if the run had already ended.
     */
    public interface StopListener {
        void onReady();

        void onAbort();
    }


    /**
     * onStart fires on the constructing thread. onProgress, onFolderProgress and onSpaceShortage
     * fire on the worker, and onWaiting on the watchdog scheduler. onError and onFinished come
     * from the disconnect task's callbacks.
     */
    public interface DownloadListener {
        void onStart();

        void onProgress(JsonObject params);

        void onSpaceShortage(Long remainingSpace);

        void onError(DownloadState state, String interruption, FtpConfig client);

        void onFinished(boolean canClean, FtpConfig client);

        void onWaiting(int waitingTime);

        void onFolderProgress(int progress, int total);
    }

}
