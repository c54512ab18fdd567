package net.zalvodex.easyftp.ftp;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.zalvodex.easyftp.Constants;
import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;
import net.zalvodex.easyftp.utils.SettingsStore;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs on its own thread. The constructor already reports onStart and sets running, so
 * isRunning() is true before start(). run() creates every folder first, then uploads the files one
 * by one. Each FileTransfer does its whole copy inside its constructor on this thread.
 */
public class FtpUpload extends Thread {

    // Configuration for the FTP session
    private FtpConfig session;
    // Debugging tag for logging
    private static String logTag = "FtpUpload";
    // Database helper to access and modify the local database
    private static FtpDatabaseHelper database;
    // Index of the current file being uploaded
    protected Integer currentIndex = 0;
    // Timestamp of the last progress update (used to throttle UI updates)
    private long lastProgressTime = System.currentTimeMillis();
    // Listener interface for callbacks related to upload status
    public UploadListener listener;
    // JSON object representing the upload operation
    protected JsonObject operation;
    // Files and folders to upload
    protected JsonArray files;
    protected JsonArray folders;

    // Idle timeout in milliseconds (not read anywhere)
    private long idleTimeoutMs = 20000;

    // How often we sample for speed & ETA (in ms)
    private long progressIntervalMs = 1000;

    // how long to wait without seeing any new bytes
    private long stallTimeoutMs = 8000;

    /**
     * Counts bytes for the whole operation, including files already complete or already on the
     * server. This lets percentages be measured against total_file_size.
     */
    public long bytesSent = 0L; // Total number of bytes uploaded so far

    /**
     * Keeps its last value when a sample measures zero speed.
     */
    public int remainingSeconds = 0; // Estimated time remaining for the upload

    /**
     * Only the disconnect callbacks at the end of run() set this to false, so it stays true until
     * the disconnect has reported.
     */
    private boolean running = false; // Flag indicating whether the upload is in progress

    // Text reported to the listener on error

    private String interruption;

    private ScheduledFuture watchdogTask;

    // Scheduled task for transfer monitoring
    private ScheduledFuture transferTask;

    // Scheduler for handling delayed transfer events
    private final ScheduledExecutorService transferScheduler = Executors.newScheduledThreadPool(1);
    /**
     * The stop-polling task has its own scheduler, separate from the stall checks on
     * transferScheduler.
     */
    private final ScheduledExecutorService watchdogScheduler = Executors.newScheduledThreadPool(1);

    // Input stream for reading file data
    InputStream input = null;
    // Output stream for writing file data to FTP
    OutputStream output = null;
    /**
     * Constructor for initializing the FTP upload.
     * @param session   FTP configuration session.
     * @param operation JSON object containing details about the upload operation.
     * @param listener  UploadListener for handling callback events.
     */
    public FtpUpload(FtpConfig session, JsonObject operation, UploadListener listener) {
        // database is static, so building another FtpUpload replaces it for every instance. The
        // session belongs to this upload alone.
        this.session = session;
        this.listener = listener;
        this.operation = operation;

        // Get the files and folders from the operation JSON object
        files = operation.getAsJsonArray("files");
        folders = operation.getAsJsonArray("folders");
        Log.i(logTag, "new FtpUpload");

        // Reset initial values for bytes sent and progress tracking
        bytesSent = 0;
        lastProgressTime = System.currentTimeMillis();
        remainingSeconds = 0;

        // Initialize database helper to access local data
        database = new FtpDatabaseHelper(session.getContext());

        // Mark the upload process as running
        this.running = true;

        // Notify listener that upload has started
        listener.onStart();

    }

    /**
     * Main method that runs in a separate thread.
     * Handles the entire file upload process.
     */
    @Override
    public void run() {
        // An empty errorMessage means success to the finally block. The catch always leaves it
        // non-empty.
        TransferError error = new TransferError();
        // Mark the upload process as running
        this.running = true;
        // This field is what onError receives, and only stopUpload changes it.
        this.interruption = Constants.Interruptions.InterruptionMessages.DEFAULT_MESSAGE;

        try {
            // Paired with the call at the end of the try. After an IOException that call is
            // skipped and the session is disconnected instead.
            session.getFtpClient().setKeepAlive(true);

            // Log the reply from the FTP server
            TransferManager.logReply(logTag, session.getFtpClient());

            // Create directories on the server as needed
            for (int i = 0; i < folders.size(); i++) {

                // Exit early if the thread has been interrupted
                if (isInterrupted()) {
                    break;
                }

                JsonObject folder = folders.get(i).getAsJsonObject();
                String remoteFolder = folder.get("path").getAsString();
                Log.i(logTag, remoteFolder);

                // Notify progress listener of folder creation progress
                if (i % 6 == 0) {
                    // Reports every sixth folder, with the last index as total. For example, 13
                    // folders report at 0, 6 and 12, each time with total 12.
                    listener.onFolderProgress(i, folders.size() - 1);
                }

                // Attempt to create the directory on the FTP server
                TransferManager.createRemoteDirs(session.getFtpClient(), remoteFolder);
            }

            // Process each file for upload
            for (int i = 0; i < files.size(); i++) {

                // Exit early if the current thread has been interrupted
                if (isInterrupted()) {
                    break;
                }

                // opf_complete here is the value from when the operation was built.
                // markFileComplete updates only the database row, not this object.
                JsonObject file = files.get(i).getAsJsonObject();

                // Skip files that have already been marked as complete
                if (file.get("opf_complete").getAsInt() == 1) {
                    // Files already complete still add their size, so the percentage stays
                    // relative to total_file_size.
                    bytesSent += file.get("opf_file_size").getAsLong();
                    continue;
                }

                // Set only for files that are actually checked. Used for the "n/size" text in
                // progress reports.
                currentIndex = i;
                String remoteFolder = file.get("opf_folder_to").getAsString();

                // Change to the target folder on the FTP server
                session.getFtpClient().changeWorkingDirectory(remoteFolder);

                // Prepare the file to upload
                File fileToUpload = new File(file.get("opf_file_path").getAsString());

                // Check if the file is binary and set appropriate FTP file type
                if (AppUtils.isBinaryFile(fileToUpload)) {
                    session.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE); // Binary mode
                } else {
                    session.getFtpClient().setFileType(FTP.ASCII_FILE_TYPE); // ASCII mode
                }

                // Get the current list of files on the server to check if it already exists
                FTPFile[] remoteFiles = session.getFtpClient().listFiles();
                TransferManager.logReply(logTag, session.getFtpClient());

                // Check if the file already exists on the server and get its size
                long remoteFileSize = 0L;
                for (FTPFile remoteFile : remoteFiles) {
                    // Case-insensitive name match; the first match wins. If no name matches,
                    // remoteFileSize stays 0.
                    if (remoteFile.getName().toLowerCase().equals(fileToUpload.getName().toLowerCase())) {
                        remoteFileSize = remoteFile.getSize();
                        break;
                    }
                }

                // If the file already exists with at least the expected size, mark it as complete
                if (remoteFileSize >= file.get("opf_file_size").getAsLong()) {
                    // With >=, a larger remote file also counts as done. A file whose
                    // opf_file_size is 0 is marked complete even if it is not on the server.
                    Log.i(logTag, fileToUpload.getName() + " già inviato");
                    markFileComplete(file);
                    // For files already on the server, a progress report goes out only every
                    // eighth index.
                    if (currentIndex % 8 == 0) {
                        if (isInterrupted()) {
                            // Skips both the report and the addition below. The loop then stops at
                            // its next interrupt check.
                            continue;
                        }
                        // Calculate the progress percentage
                        int progressPercentage = 0;
                        if (operation.get("total_file_size").getAsLong() > 0) {
                            // Uses bytesSent before this file is added. For example, 3,000 of
                            // 12,000 bytes gives 25.
                            progressPercentage = (int) ((bytesSent * 100) / operation.get("total_file_size").getAsLong());
                        }

                        // Reset the progress timestamp
                        lastProgressTime = System.currentTimeMillis();

                        // Notify the listener of the current progress
                        JsonObject progressData = new JsonObject();
                        progressData.addProperty("percentage", progressPercentage);
                        progressData.addProperty("bytes_speed", 0);
                        progressData.addProperty("bytes_transferred", bytesSent);
                        progressData.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                        progressData.addProperty("current_file_name", fileToUpload.getName());
                        progressData.addProperty("current_file_progress", currentIndex + 1 + "/" + files.size());
                        progressData.addProperty("current_file_percentage", 100);
                        progressData.addProperty("remaining_seconds", remainingSeconds);
                        listener.onProgressData(progressData);
                    }

                    bytesSent += remoteFileSize;
                } else {
                    // Otherwise upload the file, resuming from the bytes already on the server
                    Log.i(logTag, fileToUpload.getName());

                    // Track the bytes so far
                    if (remoteFileSize > 0) {
                        // Bytes already on the server are counted here once. FileTransfer adds
                        // only the new bytes it writes.
                        bytesSent += remoteFileSize;
                    }

                    // Set up the data for file upload
                    file.addProperty("starting_from_bytes", remoteFileSize);

                    // Check if the upload is allowed based on available storage
                    if (
                            (SettingsStore.getStorageLimit(session.getContext()) < file.get("opf_file_size").getAsLong())
                                    && !SettingsStore.isUnlockEnabled(session.getContext())
                    ) {
                        // If upload limit is exceeded and unlock is not enabled, notify the listener
                        listener.onSpeed(SettingsStore.getStorageLimit(session.getContext()));
                    } else {
                        // Proceed with file upload
                        new FileTransfer(fileToUpload, file);
                    }
                }
            }

            session.getFtpClient().setKeepAlive(false);
        } catch (IOException exception) {

            // Handle any IOExceptions that occur during the process
            error.errorMessage = "IOException ";

            // Log the exception message for debugging
            Log.i(logTag, "throwato " + exception.getMessage());
            exception.printStackTrace();
            // With a null message the text stays "IOException ".
            if(exception.getMessage() != null) {
                error.errorMessage = exception.getMessage();
            }
        } finally {

            // Cancel the timer regardless of success or failure
            cancelTimer();

            // If an error occurred, handle it
            if (!error.errorMessage.equals("")) {
                Log.i(logTag, "err: " + error.errorMessage);
                // Disconnect from the FTP server and notify listeners of the error
                new FtpDisconnectTask(session, new FtpDisconnectTask.DisconnectListener() {
                    @Override
                    public void onSuccess() {
                        listener.onError(error, interruption, session);
                        running = false;
                    }

                    @Override
                    public void onError(String message) {
                        // In the event of a disconnect error, still notify listeners of the error
                        // but do not propagate the disconnection failure details
                        listener.onError(error, interruption, session);
                        running = false;
                    }

                }); // Return early after handling the error
               // Ends run() here, so the missing-files check and onFinished are skipped after an
               // error.
               return;
            }

            // If no error occurred, check for files that are still marked as incomplete
            int idOperation = operation.get("id_operation").getAsInt();
            SQLiteDatabase db = database.getReadableDatabase();
            Cursor cursor = db.rawQuery(
                    "SELECT COUNT(id_operation_file) AS n_missing FROM operation_files WHERE opf_id_operation = '" + idOperation + "' AND opf_complete = 0 ",
                    null
            );
            cursor.moveToFirst();
            // Files skipped for the storage limit, left by an interrupt, or whose completion call
            // returned false stay at opf_complete = 0. They keep this count above zero.
            int missingFiles = cursor.getInt(cursor.getColumnIndex("n_missing"));
            cursor.close();
            db.close();

            // Disconnect from the FTP server and notify the listener of the result
            new FtpDisconnectTask(session, new FtpDisconnectTask.DisconnectListener() {
                @Override
                public void onSuccess() {
                    // If no files are missing, report the operation as finished, otherwise as an
                    // error
                    if (missingFiles == 0) {
                        listener.onFinished(true, session);
                    } else {
                        listener.onError(error, interruption, session);
                    }
                    Log.i(logTag, "onPostExecute");
                    running = false;
                }

                @Override
                public void onError(String message) {
                   // A failed disconnect reports the same outcome.
                   if (missingFiles == 0) {
                       listener.onFinished(true, session);
                   } else {
                       listener.onError(error, interruption, session);
                   }
                   running = false;
                }

            });

        }
    }

    /**
     * Stops a running upload: interrupts the thread, reports through the callback
     * once the thread has stopped and closes the open streams.
     */
    public void stopUpload(String interruption, StopListener callback) {
        this.interruption = interruption;

        // Stop the existing timers
        cancelTimer();

        // When not running, onStopped is reported at once and the streams are left alone.
        if (isRunning()) {
            interrupt();
            // onStopping is reported right after the interrupt request. onStopped follows from the
            // poller once running turns false.
            callback.onStopping();

            // Runnable to check if the thread has stopped
            Runnable waitRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isRunning()) {
                        // Stop polling once the thread has stopped
                        if (watchdogTask != null) {
                            // cancel(false) stops further polls; a poll already in progress still
                            // finishes.
                            watchdogTask.cancel(false);  // Cancel the watchdogTask
                        }
                        callback.onStopped();
                    }
                }
            };

            // Poll every second until the thread has stopped
            watchdogTask = watchdogScheduler.scheduleAtFixedRate(waitRunnable, 1, 1, TimeUnit.SECONDS);
            // Uses input and output as they are at this moment. A file started later opens new
            // streams.
            new StreamCloser(input, output);
        } else {
            // If thread is not running, immediately handle the failure
            callback.onStopped();
        }
    }

    /**
     * Returns the current status of the FTP upload process.
     * @return true if the upload is in progress, false if it has completed or failed.
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Cancels the monitoring timer for file upload progress.
     */
    public void cancelTimer() {
        if(transferTask != null) {
            transferTask.cancel(false);
        }
    }

    /**
     * Marks a file as complete in the local database.
     * @param file JSON object representing the file.
     */
    protected void markFileComplete(JsonObject file) {
        // Opens and closes a writable database on each call. The row is chosen by
        // id_operation_file.
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("opf_complete", 1);
        db.update("operation_files", values, "id_operation_file=" + file.get("id_operation_file").getAsInt(), null);
        db.close();
    }

    /**
     * TransferError class holds error-related data during the transfer process.
     */
    public class TransferError {
        public String errorMessage = "";
        public int errorCount = 0;

        public TransferError() {
            this.errorMessage = "";
            this.errorCount = 0;
        }
    }

    /**
     * Interface to define callback methods for upload progress and status updates.
     */
    public interface UploadListener {
        /**
         * Called when the upload is created.
         */
        void onStart();

        /**
         * Called to notify progress while the remote folders are created.
         * @param current Current folder index.
         * @param total   Index of the last folder.
         */
        void onFolderProgress(int current, int total);

        /**
         * Called to notify on detailed progress data (e.g., bytes transferred, speed).
         * @param data JSON object containing progress data.
         */
        void onProgressData(JsonObject data);

        /**
         * Called when a file is larger than the remaining storage limit.
         * @param limit Remaining storage limit in bytes.
         */
        void onSpeed(Long limit);

        /**
         * Called when an error occurs during the upload.
         * @param error Error details.
         */
        void onError(TransferError error, String interruption, FtpConfig session);

        /**
         * Called every second while no bytes have been sent within the stall timeout.
         * @param retryAttempt Number of previous stall notifications for the current file.
         */
        void onRetry(int retryAttempt);

        /**
         * Called when the upload process finishes.
         * @param status true if successful, false if failed.
         * @param session FTP configuration used for the upload.
         */
        void onFinished(boolean status, FtpConfig session);
    }

    public class FileTransfer {

        File file = null;

        long bytesInFile = 0L;
        long bytesSinceSample = 0L;
        FileTransfer selfRef;
        JsonObject fileObject = null;
        int timeoutRetries = 0;
        long lastActivity;

        /**
         * The whole copy runs here, before the constructor returns. IOExceptions go up to run()'s
         * catch and end the whole upload.
         */
        public FileTransfer(File file, JsonObject fileObject) throws IOException {
            this.file = file;
            this.fileObject = fileObject;
            this.bytesInFile = fileObject.get("starting_from_bytes").getAsLong();
            this.selfRef = this;
            // Starts the stall timer before the streams open, so a slow open also counts toward
            // stallTimeoutMs. It must run after starting_from_bytes has been read into
            // bytesInFile.
            startWatchdog();
            this.fileObject = fileObject;
            this.bytesInFile = fileObject.get("starting_from_bytes").getAsLong();
            this.bytesSinceSample = 0;
            // Open a file input stream
            input = new FileInputStream(file);
            output = null;

            // Skip bytes if the file has been partially uploaded
            input.skip(fileObject.get("starting_from_bytes").getAsLong());

            session.getFtpClient().setRestartOffset(fileObject.get("starting_from_bytes").getAsLong());

            // Open an output stream to write data to FTP server
            output = session.getFtpClient().storeFileStream(file.getName());
            TransferManager.logReply(logTag, session.getFtpClient());

            // Buffer to hold data while being transferred
            byte[] data = new byte[8192];
            int count;

            // Read data from the file and write it to FTP server
            while ((count = input.read(data)) != -1) {
                // The interrupt is checked once per 8192-byte buffer.
                if (isInterrupted()) {
                    break; // Exit if thread is interrupted
                }
                if (output != null) {
                    output.write(data, 0, count);
                    // Refreshed after each write; the stall check compares against this time.
                    lastActivity = System.currentTimeMillis();
                    Log.i(logTag, "sent");
                    bytesSent += count;
                    this.bytesInFile += count;
                    this.bytesSinceSample += count;

                    // Progress goes out at most once per progressIntervalMs. lastProgressTime is
                    // shared across files.
                    if ( (System.currentTimeMillis() - lastProgressTime) >= progressIntervalMs ) {

                        int totalProgress = (int)((bytesSent * 100) / operation.get("total_file_size").getAsLong());
                        int currentFileProgress = (int)((bytesInFile * 100) / fileObject.get("opf_file_size").getAsLong());

                        Log.i(logTag, bytesInFile * 100L + "/" + fileObject.get("opf_file_size").getAsLong());

                        // Speed & ETA calculation
                        long deltaMs = System.currentTimeMillis() - lastProgressTime;
                        long byteIncrement = bytesSinceSample;
                        // deltaMs is at least 1000 here. For example, 2,500,000 bytes in 1250 ms
                        // gives 2,000,000 B/s.
                        long speedBps = (long)((byteIncrement * 1000.0f) / deltaMs);
                        if (speedBps > 0) {
                            // Bytes left for the whole operation divided by the last sample's
                            // speed. For example, 10,000,000 / 2,000,000 gives 5 seconds.
                            remainingSeconds = (int)((operation.get("total_file_size").getAsLong() - bytesSent) / speedBps);
                        }

                        // reset sample
                        lastProgressTime    = System.currentTimeMillis();
                        bytesSinceSample    = 0;

                        JsonObject progressDataObj = new JsonObject();
                        progressDataObj.addProperty("percentage", totalProgress);
                        progressDataObj.addProperty("bytes_speed", speedBps);
                        progressDataObj.addProperty("bytes_transferred", bytesSent);
                        progressDataObj.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                        progressDataObj.addProperty("current_file_name", file.getName());
                        progressDataObj.addProperty("current_file_progress", currentIndex + 1 + "/" + files.size());
                        progressDataObj.addProperty("current_file_percentage", currentFileProgress);
                        progressDataObj.addProperty("remaining_seconds", remainingSeconds);

                        // Notify listener with progress data
                        Log.i(logTag, progressDataObj.toString());
                        listener.onProgressData(progressDataObj);
                    }
                } else {
                    // Throw an error if there was a problem with the FTP file
                    throw new IOException("Error with FTP file");
                }
            }

            Log.i(logTag, "close streams");

            output.close();
            input.close();

            Log.i(logTag, "arrived to complete");

            // Complete the FTP file transfer
            boolean completed = session.getFtpClient().completePendingCommand();

            Log.i(logTag, "completed? " + completed);

            // Only a true result for a copy that was not interrupted marks the file complete and
            // charges the storage limit.
            if(completed && !isInterrupted()) {
                onFileComplete();
            }
        }

        /**
         * Called from the constructor, where bytesSinceSample is still 0. Any report sent here
         * therefore shows speed 0 and file percentage 0, and remainingSeconds is left unchanged.
         */
        public void startWatchdog() {

            // Report progress if the thread is still active
            if (!isInterrupted()) {
                // Send a progress update once the sampling interval has elapsed
                if ((System.currentTimeMillis() - lastProgressTime) >= progressIntervalMs) {
                    int totalProgress = 0;
                    if (operation.get("total_file_size").getAsLong() > 0) {
                        totalProgress = (int) ((bytesSent * 100) / operation.get("total_file_size").getAsLong());
                    }

                    // Speed & ETA calculation
                    long deltaMs = System.currentTimeMillis() - lastProgressTime;
                    long byteIncrement = bytesSinceSample;
                    long speedBps = (long)((byteIncrement * 1000.0f) / deltaMs);
                    if (speedBps > 0) {
                        remainingSeconds = (int)((operation.get("total_file_size").getAsLong() - bytesSent) / speedBps);
                    }

                    // reset sample
                    lastProgressTime    = System.currentTimeMillis();
                    bytesSinceSample    = 0;

                    JsonObject progressDataObj = new JsonObject();
                    progressDataObj.addProperty("percentage", totalProgress);
                    progressDataObj.addProperty("bytes_speed", speedBps);
                    progressDataObj.addProperty("bytes_transferred", bytesSent);
                    progressDataObj.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                    progressDataObj.addProperty("current_file_name", file.getName());
                    progressDataObj.addProperty("current_file_progress", currentIndex + 1 + "/" + files.size());
                    progressDataObj.addProperty("current_file_percentage", 0);
                    progressDataObj.addProperty("remaining_seconds", remainingSeconds);

                    listener.onProgressData(progressDataObj);
                }
            }

            // Start the transfer process
            Log.i(logTag, "started transfer");
            // Retries count per file.
            timeoutRetries = 0;
            this.lastActivity = System.currentTimeMillis();

            // Run the transfer timer every 1000 milliseconds
            Runnable transferRunnable = new Runnable() {
                @Override
                public void run() {
                    // Report a retry when no bytes were sent within the stall timeout
                    if ((System.currentTimeMillis() - lastActivity) >= stallTimeoutMs) {
                        if(!isInterrupted()) {
                            // Post-increment, so the first report passes 0. The task runs every
                            // second, so stall reports arrive at about 8, 9 and 10 seconds with 0,
                            // 1 and 2.
                            listener.onRetry(timeoutRetries++);
                        } else {
                            // cancelTimer cancels whatever transferTask currently holds.
                            cancelTimer();
                        }
                    }
                }
            };

            // Each file replaces transferTask, so cancelTimer reaches only the latest task.
            transferTask = transferScheduler.scheduleAtFixedRate(transferRunnable, 1, 1, TimeUnit.SECONDS);
        }

        public void onFileComplete() {
            Log.i(logTag, "completed transfer");
            cancelTimer();
            timeoutRetries = 0;
            if(!SettingsStore.isUnlockEnabled(session.getContext())) {
                // Charges the full file size, even for a resumed file. For example, a limit of
                // 50,000,000 and a 20,000,000-byte file stores 30,000,000.
                long storageLimit = SettingsStore.getStorageLimit(session.getContext()) - fileObject.get("opf_file_size").getAsLong();
                SettingsStore.setStorageLimit(storageLimit, session.getContext());
                UserSync userSync = new UserSync(session.getContext());
                userSync.updateAvailableBytes(storageLimit);
            }
            markFileComplete(fileObject);
        }

    }

    public interface StopListener {
        void onStopping();
        void onStopped();
    }

}
