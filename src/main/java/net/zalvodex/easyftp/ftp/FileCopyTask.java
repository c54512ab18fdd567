/*
 * Copies files and folders over two FTP connections: the given session reads, and a second login
 * with the same ftpId writes. The constructor logs in that second connection and starts this
 * thread once it succeeds. run creates every destination folder, then handles each unfinished
 * file: it skips files already present at full size and streams the rest through FileCopier, which
 * resumes any partial copy. Progress, stall ticks and the outcome go to a CopyListener, and
 * finished files are marked in operation_files. stopCopy interrupts the thread, closes the open
 * streams and polls until run is done.
 */
package net.zalvodex.easyftp.ftp;

import android.content.Context;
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FileCopyTask extends Thread {
    private static String logTag = "FtpCopy";
	private FtpConfig sourceSession;
    private FtpConfig destSession;
	protected JsonObject operation;
	protected JsonArray files;
    protected JsonArray folders;
	protected Integer currentIndex = 0;
    /**
     * Time of the last progress report, shared by run and FileCopier, so reports go out at most
     * once per progressIntervalMs, even across files; it is also the start of the speed interval.
     */
    private long lastProgressTime = System.currentTimeMillis();
	private long idleLimitMs = 20*1000;
    private long progressIntervalMs = 1000;
	/**
	 * A file whose last chunk was written this long ago counts as stalled; the check runs once per
	 * second.
	 */
	private long stallThresholdMs = 8*1000;
	/**
	 * Running total for the whole operation. It includes files skipped as complete and the partial
	 * bytes of resumed files, so the percentage covers all bytes in place.
	 */
	public long bytesTransferred = 0l;
	public int remainingSeconds = 0;
    /**
     * Reason for stopping, set by stopCopy and passed to onCopyFailed; run resets it to NONE when
     * it starts.
     */
    private String mode;
    /**
     * Set false only in the disconnect callbacks at the end of run, after the listener has been
     * told the outcome, so isRunning stays true until then.
     */
    private boolean running = false;
    private final ScheduledExecutorService copyScheduler = Executors.newScheduledThreadPool(1);
    private final ScheduledExecutorService checkScheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture stallMonitor;
    /**
     * Streams of the file being copied, kept in fields so that stopCopy can close them from
     * another thread.
     */
    InputStream sourceStream = null;
	OutputStream destStream = null;
	/**
	 * Set by stopCopy and reset only by its checker after the thread finishes; while it is true,
	 * further stopCopy calls return at once.
	 */
	private boolean started = false;
    private ScheduledFuture checkerFuture;
    /**
     * Static, so each new task replaces the helper used by all instances.
     */
    private static FtpDatabaseHelper dbHelper;
    /**
     * The operation JSON needs files, folders, total_file_size and id_operation. Each file needs
     * id_operation_file, opf_complete, opf_file_path, opf_folder_to and opf_file_size, and each
     * folder needs a path.
     */
    public FileCopyTask(final FtpConfig ftpSession, JsonObject fileCopyOperation, CopyListener lstn) {
        sourceSession = ftpSession;
        destSession = new FtpConfig(ftpSession.ftpId, ftpSession.getContext());
        listener = lstn;
        operation = fileCopyOperation;
        files = operation.getAsJsonArray("files");
        folders = operation.getAsJsonArray("folders");
        Log.i(logTag, "new FtpCopy");
        bytesTransferred = 0l;
        lastProgressTime = System.currentTimeMillis();
        remainingSeconds = 0;
        dbHelper = new FtpDatabaseHelper(ftpSession.getContext());
        running = true;
        started = false;
        CopyResult result = new CopyResult();
        final FileCopyTask self = this;
        // The destination connection must be logged in before the thread starts. If login fails,
        // the thread never starts and the listener gets onCopyFailed with mode NONE.
        new LoginTask(destSession, new LoginTask.LoginListener(){
            @Override
            public void onSuccess(FtpConfig session) {
                listener.onConnected();
                self.start();
            }
            @Override
            public void onFailure(String errorMessage) {
                result.errorMessage = errorMessage;
                listener.onCopyFailed(result, Constants.Interruptions.InterruptionMessages.NONE, ftpSession);
            }
        });
    }
    public void run() {
        CopyResult result = new CopyResult();
        running = true;
        mode = Constants.Interruptions.InterruptionMessages.NONE;
        try {
            // Keep-alive stays on for both clients during the copy; it is turned off again only
            // when both loops end without an exception.
            sourceSession.getFtpClient().setKeepAlive(true);
            destSession.getFtpClient().setKeepAlive(true);

            // Folders are created before any file, so each opf_folder_to exists. Errors from
            // makeDirectory, for example on a folder that already exists, are swallowed and the
            // loop goes on.
            for(int i = 0; i < folders.size(); i++) {
                if(!this.isInterrupted()) {
                    String folderPath = folders.get(i).getAsJsonObject().get("path").getAsString();
                    Log.i(logTag, folderPath);
                    // Reports on indexes 0, 12, 24 and so on, with the last index as the total:
                    // with 30 folders the first call is onFolderProgress(0, 29).
                    if (i % 12 == 0) {
                        listener.onFolderProgress(i, folders.size()-1);
                    }
                    try {
                        destSession.getFtpClient().makeDirectory(folderPath);
                        TransferManager.logReply(logTag, destSession.getFtpClient());
                    } catch (Exception e) { }
                }
            }

            for(int i = 0; i < files.size(); i++){
                // Once the thread is interrupted, every remaining file is passed over without
                // changing bytesTransferred.
                if(!this.isInterrupted()) {
                    JsonObject fileInfo = files.get(i).getAsJsonObject();
                    // Files already marked complete in the JSON only add their size to the running
                    // total.
                    if (fileInfo.get("opf_complete").getAsInt() != 1) {
                        currentIndex = i;
                        String destFolder = fileInfo.get("opf_folder_to").getAsString();
                        String[] pathParts = fileInfo.get("opf_file_path").getAsString().split("/");
                        String fileName = pathParts[pathParts.length - 1];
                        String path4change = AppUtils.getParentPath(fileInfo.get("opf_file_path").getAsString(), "/");
                        // Each side changes its working directory only when it differs from the
                        // target or the server reports none, so files in the same folder need no
                        // extra CWD.
                        if (sourceSession.getFtpClient().printWorkingDirectory() != null) {
                            if (!sourceSession.getFtpClient().printWorkingDirectory().equals(path4change)) {
                                sourceSession.getFtpClient().changeWorkingDirectory(path4change);
                            }
                        } else {
                            sourceSession.getFtpClient().changeWorkingDirectory(path4change);
                        }
                        if (destSession.getFtpClient().printWorkingDirectory() != null) {
                            if (!destSession.getFtpClient().printWorkingDirectory().equals(destFolder)) {
                                destSession.getFtpClient().changeWorkingDirectory(destFolder);
                            }
                        } else {
                            destSession.getFtpClient().changeWorkingDirectory(destFolder);
                        }
                        // The destination folder is listed to find an existing copy by
                        // case-insensitive name. Its size decides whether the file is skipped,
                        // resumed or copied from zero.
                        org.apache.commons.net.ftp.FTPFile[] filesList = destSession.getFtpClient().listFiles();
                        TransferManager.logReply(logTag, sourceSession.getFtpClient());
                        long destFileSize = 0;
                        for (org.apache.commons.net.ftp.FTPFile destFile : filesList) {
                            if (destFile.getName().toLowerCase().equals(fileName.toLowerCase())) {
                                //is the same file and it exists
                                destFileSize = destFile.getSize();
                                break;
                            }
                        }
                        // A destination file at least as large as the expected size counts as
                        // done. For example, 1,048,576 bytes present for 1,048,576 expected marks
                        // the row complete without any transfer.
                        if (destFileSize > 0 && destFileSize >= fileInfo.get("opf_file_size").getAsLong()) {
                            Log.i(logTag, fileName + " completed - " + destFileSize + " > " + fileInfo.get("opf_file_size").getAsLong());
                            markFileComplete(fileInfo);

                            // For skipped files, progress goes out only on indexes divisible by 8,
                            // with speed 0, and is computed before this file's size is added. If
                            // the thread is interrupted, continue also skips that addition.
                            if(currentIndex % 8 == 0){
                                if(this.isInterrupted()){
                                    continue;
                                }
                                int progress = 0;
                                    if (operation.get("total_file_size").getAsLong() > 0) {
                                        progress = (int)(bytesTransferred*100 / operation.get("total_file_size").getAsLong());
                                    }
                                lastProgressTime = System.currentTimeMillis();
                                JsonObject progressStatus = new JsonObject();
                                progressStatus.addProperty("percentage", progress);
                                progressStatus.addProperty("bytes_speed", 0);
                                progressStatus.addProperty("bytes_transferred", bytesTransferred);
                                progressStatus.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                                progressStatus.addProperty("current_file_name", fileName);
                                progressStatus.addProperty("current_file_progress", (currentIndex + 1) + "/" + files.size());
                                progressStatus.addProperty("current_file_percentage", 100);
                                progressStatus.addProperty("remaining_seconds", remainingSeconds);
                                listener.onProgress(progressStatus);
                            }
                            bytesTransferred += destFileSize;
                        } else {
                            sourceSession.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE);
                            destSession.getFtpClient().setFileType(FTP.BINARY_FILE_TYPE);
                            // Bytes already on the destination are counted before the transfer
                            // resumes from that offset; a size of 0 means the copy starts from the
                            // beginning.
                            if(destFileSize > 0){
                                bytesTransferred += destFileSize;
                            }
                            Log.i(logTag, fileName + " " + destFileSize);
                            Log.i(logTag, sourceSession.getFtpClient().printWorkingDirectory() + " " + destSession.getFtpClient().printWorkingDirectory());
                            fileInfo.addProperty("starting_from_bytes", destFileSize);

                            // FileCopier does the whole transfer synchronously in its constructor.
                            // Its IOException ends both loops and is handled by the catch below.
                            new FileCopier(fileName, fileInfo);
                        }
                    } else {
                        bytesTransferred += fileInfo.get("opf_file_size").getAsLong();
                    }
                }
            }
            destSession.getFtpClient().setKeepAlive(false);
            sourceSession.getFtpClient().setKeepAlive(false);
        } catch(IOException e) {
            result.errorMessage = "IOException ";
            if(e.getMessage() != null) {
                result.errorMessage = e.getMessage();
            }
        } finally {
            cancelStallMonitor();
            // Failure path: the source is disconnected first, and the listener hears from the
            // disconnect callback whether that disconnect succeeds or fails. The destination is
            // disconnected without waiting.
            if (!result.errorMessage.equals("")) {
                Log.i(logTag, "err: " + result.errorMessage);
                new FtpDisconnectTask(sourceSession, new FtpDisconnectTask.DisconnectListener(){
                    @Override
                    public void onSuccess() {
                        listener.onCopyFailed(result, mode, sourceSession);
                        running = false;
                    }
                    @Override
                    public void onError(String errorMessage) {
                        listener.onCopyFailed(result, mode, sourceSession);
                        running = false;
                    }
                });
                new FtpDisconnectTask(destSession);
            } else {
                // Finishing the loops is not enough: the database is asked how many of the
                // operation's rows are still incomplete. Only zero leads to onCopyDone; otherwise
                // onCopyFailed is sent with an empty error message.
                int opId = operation.get("id_operation").getAsInt();
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor opfs = db.rawQuery("SELECT COUNT(id_operation_file) AS n_missing FROM operation_files WHERE opf_id_operation = '" + opId + "' AND opf_complete = 0 ", null);
                opfs.moveToFirst();
                final int missingCount = opfs.getInt(opfs.getColumnIndex("n_missing"));
                opfs.close();
                db.close();

                new FtpDisconnectTask(sourceSession, new FtpDisconnectTask.DisconnectListener(){
                    @Override
                    public void onSuccess() {
                        if(missingCount == 0){
                            listener.onCopyDone(true, sourceSession);
                        } else {
                            listener.onCopyFailed(result, mode, sourceSession);
                        }
                        Log.i(logTag, "onPostExecute");
                        running = false;
                    }
                    @Override
                    public void onError(String errorMessage) {
                        if(missingCount == 0){
                            listener.onCopyDone(true, sourceSession);
                        } else {
                            listener.onCopyFailed(result, mode, sourceSession);
                        }
                        running = false;
                    }
                });
                new FtpDisconnectTask(destSession);
            }
        }
    }

    /**
     * Only the first call while a stop is pending has an effect. If isRunning is already false,
     * onStopped is called at once. Otherwise the thread is interrupted, onStopping is called, and
     * a checker polls every second to call onStopped once run has finished.
     */
    public void stopCopy(String mode, final StopListener callback) {
        if(started){
            return;
        }
        started = true;
        this.mode = mode;
        cancelStallMonitor();
        if(!this.isRunning()) {
            callback.onStopped();
            return;
        }
        this.interrupt();
        callback.onStopping();
        Runnable checkTask = new Runnable() {
            @Override
            public void run() {
                if (!FileCopyTask.this.isRunning()) {
                    if (checkerFuture != null) {
                        checkerFuture.cancel(false);
                    }
                    callback.onStopped();
                    started = false;
                }
                Log.i(logTag, "isRunning task checker");
            }
        };

        checkerFuture = checkScheduler.scheduleAtFixedRate(checkTask, 1, 1, TimeUnit.SECONDS);
        // Closing the current transfer streams from another thread makes a read or write blocked
        // on the network fail, so run reaches its catch and finally blocks instead of waiting for
        // data.
        new StreamCloser(sourceStream, destStream);
    }
    public boolean isRunning(){
        return running;
    }
    /**
     * Cancels only the most recently scheduled stall monitor and lets a check that is already
     * running finish.
     */
    public void cancelStallMonitor() {
        if(stallMonitor != null) {
            stallMonitor.cancel(false);
        }
    }
    /**
     * Sets opf_complete to 1 on the row matching the file's id_operation_file; the JSON object
     * itself is left unchanged.
     */
    protected void markFileComplete(JsonObject file) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues opfec = new ContentValues();
        opfec.put("opf_complete", 1);
        db.update("operation_files", opfec, "id_operation_file="+file.get("id_operation_file").getAsInt(), null);
        db.close();
    }
    /**
     * Copies one file. All the work, from opening the streams to recording completion, happens in
     * the constructor on the copy thread.
     */
    public class FileCopier {
        private String fileName;
        /**
         * Bytes of this file in place, counted from the resume offset, used for
         * current_file_percentage.
         */
        long fileBytes = 0l;
        long bytesSinceReport = 0l;
        long lastChunkTime;
        JsonObject entry = null;
        int stallTicks = 0;

        public FileCopier(String fileName, JsonObject fileInfo) throws IOException {
            this.fileName = fileName;
            this.entry = fileInfo;
            fileBytes = fileInfo.get("starting_from_bytes").getAsLong();
            bytesSinceReport = 0;

            // Both sides get the same restart offset, so the source sends from that byte and the
            // destination store resumes at that position.
            sourceSession.getFtpClient().setRestartOffset(fileInfo.get("starting_from_bytes").getAsLong());
            sourceStream = sourceSession.getFtpClient().retrieveFileStream(fileName);
            destSession.getFtpClient().setRestartOffset(fileInfo.get("starting_from_bytes").getAsLong());
            destStream = destSession.getFtpClient().storeFileStream(fileName);
            // Both streams are requested before either is checked. A null stream means a data
            // connection could not be opened, and the IOException ends the copy in run.
            if (sourceStream == null) {
                throw new IOException("Error with source file");
            }
            if (destStream == null) {
                throw new IOException("Error with destination file");
            }

            startReporting();

            byte[] buf = new byte[8192];
            int len;
            // Reads in 8 KB chunks and checks for interruption after each read, so the chunk just
            // read is not written when stopping.
            while ((len = sourceStream.read(buf)) != -1) {
                if (FileCopyTask.this.isInterrupted()) {
                    break;
                }
                destStream.write(buf, 0, len);
                lastChunkTime = System.currentTimeMillis();
                bytesTransferred += len;
                fileBytes += len;
                bytesSinceReport += len;
                long currentTime = System.currentTimeMillis();
                // Example: 25,000,000 of 100,000,000 total bytes gives 25 percent. 2,000,000 bytes
                // sent since a report 1,250 ms ago gives 1,600,000 B/s, and the 75,000,000 bytes
                // left give 46 seconds (46.875 truncated).
                if (currentTime - lastProgressTime >= progressIntervalMs) {
                    int progress = (int) (bytesTransferred * 100 / operation.get("total_file_size").getAsLong());
                    int currentFileProgress = (int) (fileBytes * 100 / fileInfo.get("opf_file_size").getAsLong());
                    Log.i(logTag, fileBytes * 100 + "/" + fileInfo.get("opf_file_size").getAsLong());
                    long elapsedTime = System.currentTimeMillis() - lastProgressTime;
                    long speed = (long) (bytesSinceReport * 1000.0F / elapsedTime);
                    // With no bytes in the interval, the previous remainingSeconds is kept.
                    if (speed > 0) {
                        remainingSeconds = (int) ((operation.get("total_file_size").getAsLong() - bytesTransferred) / speed);
                    }
                    lastProgressTime = System.currentTimeMillis();
                    bytesSinceReport = 0;
                    JsonObject progressStatus = new JsonObject();
                    progressStatus.addProperty("percentage", progress);
                    progressStatus.addProperty("bytes_speed", speed);
                    progressStatus.addProperty("bytes_transferred", bytesTransferred);
                    progressStatus.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                    progressStatus.addProperty("current_file_name", fileName);
                    progressStatus.addProperty("current_file_progress", (currentIndex + 1) + "/" + files.size());
                    progressStatus.addProperty("current_file_percentage", currentFileProgress);
                    progressStatus.addProperty("remaining_seconds", remainingSeconds);
                    Log.i(logTag, progressStatus.toString());
                    listener.onProgress(progressStatus);
                }
            }
            // Closing the streams ends both data transfers, and completePendingCommand then reads
            // each server's final reply. The file counts as finished only when both replies
            // succeed and no stop was requested.
            destStream.close();
            sourceStream.close();

            if (sourceSession.getFtpClient().completePendingCommand() && destSession.getFtpClient().completePendingCommand() && !FileCopyTask.this.isInterrupted()) {
                finishFile();
            }
        }

        /**
         * Sends a first report with current_file_percentage 0 if a second has passed since the
         * last one, then starts a once-per-second stall check for this file.
         */
        public void startReporting(){
            if(!FileCopyTask.this.isInterrupted()) {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastProgressTime >= progressIntervalMs) {
                    int progress = 0;
                    if (operation.get("total_file_size").getAsLong() > 0) {
                        progress = (int) (bytesTransferred * 100 / operation.get("total_file_size").getAsLong());
                    }
                    long elapsedTime = System.currentTimeMillis() - lastProgressTime;
                    long speed = (long) (bytesSinceReport * 1000.0F / elapsedTime);
                    if (speed > 0) {
                        remainingSeconds = (int) ((operation.get("total_file_size").getAsLong() - bytesTransferred) / speed);
                    }
                    lastProgressTime = System.currentTimeMillis();
                    bytesSinceReport = 0;
                    JsonObject progressStatus = new JsonObject();
                    progressStatus.addProperty("percentage", progress);
                    progressStatus.addProperty("bytes_speed", speed);
                    progressStatus.addProperty("bytes_transferred", bytesTransferred);
                    progressStatus.addProperty("bytes_total", operation.get("total_file_size").getAsLong());
                    progressStatus.addProperty("current_file_name", fileName);
                    progressStatus.addProperty("current_file_progress", (currentIndex + 1) + "/" + files.size());
                    progressStatus.addProperty("current_file_percentage", 0);
                    progressStatus.addProperty("remaining_seconds", remainingSeconds);
                    listener.onProgress(progressStatus);
                }
            }

            Log.i(logTag, "started");
            stallTicks = 0;
            lastChunkTime = System.currentTimeMillis();
            Runnable stallChecker = new Runnable() {
                @Override
                public void run() {
                    // After 8 s without a written chunk, each further second calls onStallTick
                    // with 0, 1, 2 and so on. Ticks stop when data flows again, but the count
                    // resets only when the next file starts or this one finishes.
                    if (System.currentTimeMillis() - lastChunkTime >= stallThresholdMs) {
                        if (FileCopyTask.this.isInterrupted()) {
                            cancelStallMonitor();
                        } else {
                            listener.onStallTick(stallTicks++);
                        }
                    }
                }
            };
            stallMonitor = copyScheduler.scheduleAtFixedRate(stallChecker, 1, 1, TimeUnit.SECONDS);
        }
        /**
         * Unless unlimited mode is on, the full file size is taken from the allowance, even for a
         * resumed file. A 500,000,000-byte limit and a 120,000,000-byte file leave 380,000,000,
         * which is stored locally and pushed to the remote record.
         */
        public void finishFile(){
            cancelStallMonitor();
            stallTicks = 0;
            Context ctx = sourceSession.getContext();
            if (!SettingsStore.isUnlockEnabled(ctx)) {
                long storageLimit = SettingsStore.getStorageLimit(ctx);
                long fileSize = entry.get("opf_file_size").getAsLong();
                storageLimit = storageLimit - fileSize;
                SettingsStore.setStorageLimit(storageLimit, ctx);
                new UserSync(ctx).updateAvailableBytes(storageLimit);
            }
            markFileComplete(entry);
        }
    }

    public interface StopListener {
        void onStopping();
        void onStopped();
    }

    /**
     * onStallTick receives FileCopier's running stall count; onFolderProgress receives a folder
     * index and the last folder index.
     */
    public interface CopyListener {
        void onConnected ();
        void onProgress(JsonObject progress);
        void onCopyFailed(CopyResult err, String mode, FtpConfig session);
        void onCopyDone(boolean result, FtpConfig session);
        void onStallTick(int seconds);
        void onFolderProgress(int current, int total);
    }

    /**
     * An empty errorMessage means no error; run relies on this to choose between the failure and
     * completion paths.
     */
    public class CopyResult {
        public String errorMessage = "";
        public int code = 0;
        public CopyResult() {
            errorMessage = "";
            code = 0;
        }
    }

	public CopyListener listener;
}
