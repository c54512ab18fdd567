/*
 * Builds a zip archive with zip4j on a background thread from the config's file list, optionally
 * AES-256 encrypted and split into parts, and reports start, progress, errors and completion
 * through a ZipListener. run picks one of three paths from zip_create_type and the file count,
 * lets zip4j work in its own thread, and then calls monitorProgress, which polls the shared
 * ProgressMonitor and carries totalTransferred and lastReportTime across calls. In sdcard mode a
 * FolderObserver hands each file moved into zip_folder to copyToSdcard. After the final success
 * the main zip is copied too, and a one-second scheduled poll waits for the folder to empty,
 * deletes it and only then calls onFinished. Interrupting the thread cancels zip4j and deletes the
 * output file.
 */
package net.zalvodex.easyftp.upload;

import android.content.Context;
import android.os.FileObserver;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;
import net.zalvodex.easyftp.Constants;
import net.zalvodex.easyftp.services.ZipService;
import net.zalvodex.easyftp.task.FileManager;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.FolderObserver;
import net.zalvodex.storage.SdCardStorage;

public class ZipCreator extends Thread {
    protected JsonObject config;
    private Context context;
    protected Integer fileIndex = 0;
    /**
     * No-op default, replaced by the constructor argument before any callback is made.
     */
    public ZipListener listener = new ZipListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onError(String msg, String path) {
        }

        @Override
        public void onFinished(String path) {
        }

        @Override
        public void onProgress(JsonObject result) {
        }
    };
    /**
     * Shared by every monitorProgress call, so reports stay at least reportIntervalMs apart across
     * entries, not just within one entry.
     */
    private long lastReportTime;
    /**
     * Single thread, used only by the sdcard-mode poll that runs after a successful finish.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private ScheduledFuture pollTask;
    private long reportIntervalMs = 1000;
    private boolean sdcardMode;
    private SdCardStorage storage;
    /**
     * Running byte count over all entries: run resets it and monitorProgress adds each reported
     * delta, so it feeds the percentage across the whole job.
     */
    private long totalTransferred = 0L;
    /**
     * Keeps the last estimate when the measured speed is zero.
     */
    public int remainingSeconds = 0;
    /**
     * Stays null unless sdcardMode is set in the constructor.
     */
    public FolderObserver folderWatcher = null;

    public interface ZipListener {
        void onStart();

        void onError(String message, String path);

        void onFinished(String path);

        void onProgress(JsonObject progress);
    }

    /**
     * Gson's get returns null for a missing key, so zip_path, sdcard_zip_folder and part_size must
     * all be present. onStart fires here on the calling thread, before run starts.
     */
    public ZipCreator(JsonObject config, Context context, ZipListener zipListener) {
        this.sdcardMode = false;
        this.listener = zipListener;
        Log.i(ZipService.logTag, config.get("zip_path").getAsString());
        this.config = config;
        this.context = context;
        this.storage = new SdCardStorage(context);

        // SD card mode needs both a target on the SD card and a split archive, e.g. part_size 0
        // keeps the zip at zip_path even for an SD card folder.
        if(this.storage.isOnSdCard(this.config.get("sdcard_zip_folder").getAsString())){
            if(this.config.get("part_size").getAsLong() > 0){
                this.sdcardMode = true;
            }
        }

        Log.i(ZipService.logTag, "new FtpUpload");
        this.lastReportTime = System.currentTimeMillis();
        this.listener.onStart();
    }

    public void run(){
        Log.i(ZipService.logTag, "upload doInBackground");
        Log.i(ZipService.logTag, "service test: ");
        if(this.sdcardMode){
            Log.i("FILEOBSERVER", this.config.get("zip_folder").getAsString());
            // Reacts only to MOVED_TO events in zip_folder; each moved-in file goes to
            // copyToSdcard, which copies it and then deletes the local copy.
            this.folderWatcher = new FolderObserver(this.config.get("zip_folder").getAsString(), FileObserver.MOVED_TO, new FolderObserver.FolderListener(){
                @Override
                public void onFileCreated(String path){
                    copyToSdcard(path);
                }
            });
            this.folderWatcher.startWatching();
        }

        // Restarts the timer so the first report comes one full interval after zipping starts.
        lastReportTime = System.currentTimeMillis();
        try {
            String out_path = this.config.get("zip_path").getAsString();
            File zip_file = new File(out_path);
            // Removes a leftover archive so the create and add calls below start fresh instead of
            // adding to the old one.
            if(zip_file.exists())
                zip_file.delete();

            ZipFile zipFile = new ZipFile(out_path);
            // Makes the create and add calls return at once, with the work going on in zip4j's
            // thread; monitorProgress then waits on p for each call to end.
            zipFile.setRunInThread(true);
            ZipParameters zipParameters = new ZipParameters();
            zipParameters.setReadHiddenFiles(true);
            zipParameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            zipParameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            // An empty password leaves the entries unencrypted.
            String pass = this.config.get("password").getAsString();
            if (!pass.equals("")) {
                zipParameters.setEncryptFiles(true);
                zipParameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
                zipParameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
                zipParameters.setPassword(pass);
            }

            ProgressMonitor p = zipFile.getProgressMonitor();
            totalTransferred = 0;

            // Above zero, this is the part size in bytes for a split archive; zero or less gives a
            // single file.
            long zipPartSize = this.config.get("part_size").getAsLong();

            JsonArray files = this.config.getAsJsonArray("files");
            // FILES_ONLY adds all entries with one call and one monitor loop. "size" comes from
            // File.length(), so this branch expects plain files.
            if (this.config.get("zip_create_type").getAsInt() == Constants.Levels.LevelValues.FILES_ONLY) {

                    ArrayList<File> fileList = new ArrayList<>();

                    for (int i = 0; i < files.size(); i++) {
                        JsonObject fdata = files.get(i).getAsJsonObject();
                        File inFile = new File(fdata.get("path").getAsString());
                        // Writes each entry's size back into the shared config JsonObject.
                        files.get(i).getAsJsonObject().addProperty("size", inFile.length());
                        fileList.add(inFile);
                    }

                    if(zipPartSize > 0){
                        zipFile.createZipFile(fileList, zipParameters, true, zipPartSize);
                    }else{
                        zipFile.createZipFile(fileList, zipParameters);
                    }

                    // true because the single create call covers every entry, so success ends the
                    // job.
                    monitorProgress(p, true);
                    return;
            } else if (this.config.get("zip_create_type").getAsInt() == Constants.Levels.LevelValues.FOLDERS_ONLY && files.size() == 1) {
                JsonObject fdata = files.get(0).getAsJsonObject(); // assume zipping a single directory or file
                File inFile = new File(fdata.get("path").getAsString());
                files.get(0).getAsJsonObject().addProperty("size", AppUtils.getFolderSize(inFile));

                // The split case builds the archive from the folder; otherwise the folder is added
                // to a new plain archive.
                if(zipPartSize > 0){
                    zipFile.createZipFileFromFolder(inFile, zipParameters, true, zipPartSize);
                }else{
                    zipFile.addFolder(inFile, zipParameters);
                }
                monitorProgress(p, true);
                return;
            }
            Log.i(ZipService.logTag, files.toString());
            // Each entry is added and monitored in turn. Only the last call passes
            // isZipFinished=true, so onFinished can fire at most once. A failed or cancelled entry
            // ends the loop, so onFinished never follows onError.
            for (int i = 0; i < files.size(); i++) {
                JsonObject fdata = files.get(i).getAsJsonObject();
                File inFile = new File(fdata.get("path").getAsString());
                // Directories are sized with getFolderSize and added whole, while files use their
                // length.
                if (inFile.isDirectory()) {
                    files.get(i).getAsJsonObject().addProperty("size", AppUtils.getFolderSize(inFile));
                    zipFile.addFolder(inFile, zipParameters);// first param is source folder, second is the params
                } else {
                    files.get(i).getAsJsonObject().addProperty("size", inFile.length());
                    zipFile.addFile(inFile, zipParameters);
                }
                monitorProgress(p, i == files.size() - 1);
                // Read after monitorProgress returns, so zip4j has stopped working on this entry
                // before the next add starts.
                if (p.getResult() == ProgressMonitor.RESULT_ERROR || isInterrupted()) {
                    break;
                }
            }
        } catch (net.lingala.zip4j.exception.ZipException e) {
            e.printStackTrace();
            this.listener.onError(e.getMessage(), this.config.get("zip_path").getAsString());
        }
    }


    /**
     * Loops while the state is busy or the result is still working (zip4j marks the state ready
     * just before it sets the result) and reports at most once per reportIntervalMs. isZipFinished
     * stops a per-entry call from signalling completion.
     */
    private void monitorProgress(ProgressMonitor p, boolean isZipFinished) {
        // Also the file that is deleted on cancel.
        String zip_path = config.get("zip_path").getAsString();

        // Local to each call and starting at 0, so the first report of a call counts all work p
        // has completed so far.
        long bytesTransferredAtLastUpdate = 0;
        JsonArray files = this.config.getAsJsonArray("files");

        // Both checks are needed: the state can turn ready a moment before the result leaves
        // RESULT_WORKING.
        while (p.getState() == ProgressMonitor.STATE_BUSY || p.getResult() == ProgressMonitor.RESULT_WORKING) {
            // Cancel returns at once and calls no listener method.
            if (isInterrupted()) {
                // User asked to cancel
                p.cancelAllTasks();

                File f = new File(zip_path);
                f.delete();
                return;
            } else {
                if (System.currentTimeMillis() - lastReportTime >= reportIntervalMs) {
                    String currentName;
                    // Only the last path segment is reported, e.g. "dir/sub/a.jpg" gives "a.jpg".
                    String[] segments = p.getFileName().split("/");
                    currentName = segments[segments.length - 1];

                    totalTransferred += (p.getWorkCompleted() - bytesTransferredAtLastUpdate);

                    long timeInMs = System.currentTimeMillis() - lastReportTime;
                    // Bytes per second over the elapsed interval, e.g. 2,000,000 bytes in 1,250 ms
                    // gives 1,600,000.
                    long bytesSpeed = (long) ((p.getWorkCompleted() - bytesTransferredAtLastUpdate) * 1000f / timeInMs);

                    if(bytesSpeed > 0) {
                        // Work left divided by speed, e.g. 10,000,000 total with 2,000,000 done at
                        // 1,600,000 B/s gives 5.
                        remainingSeconds = (int) ((p.getTotalWork() - p.getWorkCompleted()) / bytesSpeed);
                    }
                    lastReportTime = System.currentTimeMillis();
                    bytesTransferredAtLastUpdate = p.getWorkCompleted();

                    JsonObject output = new JsonObject();

                    // Measured against config total_size, not p.getTotalWork(), e.g. 3,000,000 of 12,000,000
                    // gives 25.
                    int percentage = (int) ((totalTransferred * 100) / this.config.get("total_size").getAsLong());

                    output.addProperty("percentage", percentage);
                    output.addProperty("bytes_speed", bytesSpeed);
                    output.addProperty("bytes_transferred", totalTransferred);
                    output.addProperty("bytes_total", p.getTotalWork());
                    output.addProperty("current_file_name", currentName);
                    output.addProperty("current_file_progress", (this.fileIndex + 1) + "/" + files.size());
                    output.addProperty("remaining_seconds", remainingSeconds);
                    Log.i(ZipService.logTag, output.toString());
                    this.listener.onProgress(output);

                    // Only logs the current operation; nothing is reported to the listener here.
                    switch (p.getCurrentOperation()) {
                        case ProgressMonitor.OPERATION_NONE:
                            Log.i(ZipService.logTag, ")no operation being performed");
                            break;
                        case ProgressMonitor.OPERATION_ADD:
                            // add operation is normal zip.
                            Log.i(ZipService.logTag, ")Add operation");
                            break;
                        case ProgressMonitor.OPERATION_EXTRACT:
                            Log.i(ZipService.logTag, ")Extract operation");
                            break;
                        case ProgressMonitor.OPERATION_REMOVE:
                            Log.i(ZipService.logTag, ")Remove operation");
                            break;
                        case ProgressMonitor.OPERATION_CALC_CRC:
                            Log.i(ZipService.logTag, ")Calcualting CRC");
                            break;
                        case ProgressMonitor.OPERATION_MERGE:
                            // merge: the split zips are written out as one file
                            Log.i(ZipService.logTag, ")Merge operation");
                            break;
                        default:
                            Log.i(ZipService.logTag, ")invalid operation");
                            break;
                    }
                }


            }
        }
        Log.i(ZipService.logTag, ")Result: " + p.getResult());
        // An error result takes the error path, and the watcher is stopped before onError.
        if (p.getResult() == ProgressMonitor.RESULT_ERROR) {
            if (p.getException() != null) {
                if(folderWatcher != null)
                    this.folderWatcher.stopWatching();

                this.listener.onError(p.getException().getMessage(), zip_path);
            } else {
                Log.i(ZipService.logTag, "An error occurred without any exception");
                if(folderWatcher != null)
                    this.folderWatcher.stopWatching();

                this.listener.onError("An error occurred without any exception", zip_path);
            }
        }

        // Per-entry calls with isZipFinished false report nothing on success.
        if (p.getResult() == ProgressMonitor.RESULT_SUCCESS && isZipFinished) {
            if (this.sdcardMode){
                // The watcher stops before the main zip at zip_path is copied directly.
                this.folderWatcher.stopWatching();

                copyToSdcard(zip_path);
                // poll until the zip folder has no visible files left, then clean it up and finish
                Runnable pollRunnable = new Runnable() {
                    @Override
                    public void run() {
                        File zipDir = new File(config.get("zip_folder").getAsString());
                        if(!FileManager.hasVisibleFiles(zipDir)){
                            if(pollTask != null) {
                                // cancel(false) lets the current run finish and stops later runs.
                                pollTask.cancel(false);
                            }
                            // Deletes the local zip folder only after it shows no visible files,
                            // and onFinished comes only after that.
                            FileManager.deleteRecursive(new File(config.get("zip_folder").getAsString()), context);
                            ZipCreator.this.listener.onFinished(ZipCreator.this.config.get("zip_path").getAsString());
                        }
                    }
                };
                // First check after one second, then once every second until the folder is empty.
                pollTask = scheduler.scheduleAtFixedRate(pollRunnable, 1, 1, TimeUnit.SECONDS);

            }else{
                this.listener.onFinished(zip_path);
            }
        }
    }

    /**
     * Copies one file to sdcard_zip_folder; only when the copy returns non-null is the local file
     * deleted and the destination maybe renamed.
     */
    public void copyToSdcard(String zip_path){
        File file = new File(zip_path);
        Log.i("FILEOBSERVER", zip_path);
        if(this.storage.getDocumentHelper().copyFile(file, this.config.get("sdcard_zip_folder").getAsString(), "application/zip") != null){
            // Path relative to zip_folder, e.g. "/z/backup.z01" under "/z" gives "/backup.z01", so
            // dest_path becomes sdcard_zip_folder + "/backup.z01.zip".
            String relativePath = zip_path.replace(this.config.get("zip_folder").getAsString(), "");
            String dest_path = this.config.get("sdcard_zip_folder").getAsString() + relativePath + ".zip";

            file.delete();// once copied delete!

            // Names that already end in .zip are left alone; others are renamed from dest_path
            // back to relativePath.
            if(!relativePath.endsWith(".zip")){
                this.storage.getDocumentHelper().renameFile(dest_path, relativePath);
            }
        }
    }

}
