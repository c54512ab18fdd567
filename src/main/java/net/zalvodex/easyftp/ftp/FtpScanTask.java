/*
 * Expands a selection of remote entries into a flat list of files in a background task that starts
 * at construction. Plain file entries pass through with "is_dir" removed. Folder entries are
 * listed recursively in the default sort order, and each file becomes an object with path, size
 * and folder. Each file is announced through onFileFound from the worker. The list is delivered on
 * the UI thread through onScanned, onError or onCancelled. cancelScan cancels the task and aborts
 * the transfer in progress on the same config.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zalvodex.easyftp.Constants;

import org.apache.commons.net.ftp.FTPFile;

public class FtpScanTask extends AsyncTask<String, Void, FtpScanTask.ScanResult> {
    /**
     * onFileFound fires on the worker thread. The other callbacks fire on the UI thread.
     */
    public interface ScanListener {
        void onScanned(JsonArray files);
        void onError(String message);
        void onCancelled();

        void onFileFound(ScannedFile file);
    }
    /**
     * Each task keeps its own config, on which cancelScan also aborts the transfer in progress.
     */
    private FtpConfig ftpConfig;
    public ScanListener listener;
    /**
     * True from construction until deliverResult or onCancelled runs.
     */
    private boolean busy = false;
    /**
     * Each entry needs "is_dir" and "path". File entries are edited in place and added to the
     * result as the same objects.
     */
    private JsonArray fileEntries;

    public FtpScanTask(FtpConfig ftpConfig, JsonArray fileEntries, ScanListener listener) {
        this.ftpConfig = ftpConfig;
        this.listener = listener;
        this.fileEntries = fileEntries;
        busy = true;
        this.execute();
    }
    @Override
    protected void onPreExecute() {

    }
    @Override
    protected ScanResult doInBackground(String... params) {
        return scanFiles(params);
    }
    /**
     * Cancellation is checked before each top-level entry. A cancelled scan returns early with
     * cancelled set. For plain files, index and total are top-level positions.
     */
    protected ScanResult scanFiles(String... params) {
        ScanResult listResult = new ScanResult();
        Log.i("files", fileEntries.toString());
        for (int i = 0; i < fileEntries.size(); i++) {
            // Verificar si la tarea ha sido cancelada
            if (isCancelled()) {
                listResult.cancelled = true;
                return listResult;
            }
            JsonObject fileObject = fileEntries.get(i).getAsJsonObject();
            if (fileObject.get("is_dir").getAsBoolean()) {
                scanDirectory(fileObject.get("path").getAsString(), listResult);
            } else {
                // Removes the flag from the caller's own object, which changes the given array.
                fileObject.remove("is_dir");
                String[] pathParts = fileObject.get("path").getAsString().split("/");
                // The name is cut from the end to get the folder, for example "/a/b.txt" gives "/a/".
                String folder = fileObject.get("path").getAsString().substring(0, fileObject.get("path").getAsString().length() - pathParts[pathParts.length-1].length());
                String name = pathParts[pathParts.length-1];
                // A bare "b.txt" gives an empty folder, which becomes "/".
                if (!folder.endsWith("/")) folder = folder + "/";
                ScannedFile scannedFile = new ScannedFile(folder, name, i, fileEntries.size());
                listener.onFileFound(scannedFile);
                listResult.files.add(fileObject);
            }
        }
        return listResult;
    }
    /**
     * Folder paths always end with "/". A listing failure sets the result's error, so the scan
     * ends in onError.
     */
    private void scanDirectory(String mainPath, ScanResult scanResult) {
        if (!mainPath.endsWith("/")) mainPath = mainPath + "/";
        org.apache.commons.net.ftp.FTPFile[] files;
        try {
            ftpConfig.getFtpClient().changeWorkingDirectory(mainPath);
            Log.i("files", mainPath);
            files = ftpConfig.getFtpClient().listFiles();
            List<org.apache.commons.net.ftp.FTPFile> list = new ArrayList<>();
            list.addAll(Arrays.asList(files));
            // Sorting gives a fixed order, and the index reported for each file is its position in
            // that sorted list.
            Collections.sort(list, new TransferManager.FileComparator(Constants.ToggleCodes.ToggleModes.DEFAULT_SORT, Constants.ToggleCodes.ToggleStates.DEFAULT_DIRECTION));
            for (int i = 0; i < list.size(); i++) {
                if (isCancelled()) {
                    // Ends only this folder. The caller's loop then meets the cancellation check
                    // before its next entry.
                    break; // salir inmediatamente
                }
                String finalPath = mainPath + list.get(i).getName();
                if (list.get(i).getType() == FTPFile.DIRECTORY_TYPE) scanDirectory(finalPath, scanResult);
                else {
                    // RELLENAR EL LISTENER
                    ScannedFile scannedFile = new ScannedFile(mainPath, list.get(i).getName(), i, list.size());
                    listener.onFileFound(scannedFile);
                    // AÑADIR EL ARCHIVO AL ARRAY
                    String[] pathParts2 = finalPath.split("/");
                    // Because finalPath is mainPath plus the name, the folder equals mainPath. The
                    // size is the byte size from the listing.
                    String folder = finalPath.substring(0, finalPath.length() - pathParts2[pathParts2.length-1].length());
                    if (!folder.endsWith("/")) folder = folder + "/";
                    JsonObject json = new JsonObject();
                    json.addProperty("path", finalPath);
                    json.addProperty("size", list.get(i).getSize());
                    json.addProperty("folder", folder);
                    scanResult.files.add(json);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A later failure overwrites an earlier one, and the scan goes on with the remaining
            // entries.
            scanResult.errorMessage = e.getMessage() != null ? e.getMessage() : "IOException";
        }
    }
    /**
     * Runs on the UI thread once the worker ends without cancellation.
     */
    protected void onPostExecute(FtpScanTask.ScanResult result) {
        deliverResult(result);

    }
    /**
     * A cancelled task gets this instead of onPostExecute.
     */
    @Override
    protected void onCancelled(FtpScanTask.ScanResult result) {
        busy = false;
        listener.onCancelled();
    }
    /**
     * The cancelled flag is checked first. An empty message then means success and the gathered
     * files go to onScanned.
     */
    protected void deliverResult(FtpScanTask.ScanResult result) {
        String errorMessage = "Unknown Error";
        if (result != null) {
            errorMessage = result.errorMessage ;
        }
        busy = false;
        if (result.cancelled) {
            listener.onCancelled();
            return;
        }
        if (errorMessage.equals("")) {
            // PASAR CON RESULTS
            listener.onScanned(result.files);
        } else {
            listener.onError(result.errorMessage);
        }
    }
    /**
     * Does nothing unless busy. cancel(true) interrupts the worker, and the transfer in
     * progress on the shared config is aborted.
     */
    public void cancelScan() {
        if (!isBusy()) {
            return;
        }
        // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
        this.cancel(true);
        (new FtpAbortTask()).execute(new FtpConfig[]{ftpConfig});
    }
    public boolean isBusy() {
        return this.busy;
    }

    /**
     * An empty errorMessage means success. files holds the flat list of files.
     */
    public class ScanResult {

        public String errorMessage = "";
        public JsonArray files = null;
        public boolean cancelled = false;

        public ScanResult() {
            this.errorMessage = "";
            this.cancelled = false;
            this.files = new JsonArray();
        }
    }
    /**
     * parentPath ends with "/". index and total refer to the list the file came from: the
     * top-level selection or one folder's sorted listing.
     */
    public class ScannedFile {
        public String parentPath;
        public String name;
        public int index;
        public int total;

        public ScannedFile(String pathA, String nameA, int indexA, int totalA) {
            parentPath = pathA;
            name = nameA;
            index = indexA;
            total = totalA;
        }
    }
}
