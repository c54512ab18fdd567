/*
 * Deletes a selection of remote FTP entries in the background and reports each deleted file as it
 * goes. A plain entry is deleted directly. A folder entry is walked recursively by scanFolder,
 * which deletes the files, steps to the parent and removes the folder. Deleted files are gathered
 * into a ScanResult and delivered on the UI thread through onScanDone, onScanError or onCancelled.
 * The starting working directory is restored in a finally block. cancelScan cancels the task and
 * starts an abort on the same config.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPFile;

public class FtpDeleteTask extends AsyncTask<String, Void, FtpDeleteTask.ScanResult> {

    /**
     * Static, so all instances share one config and the latest constructor replaces it, even for a
     * task that is still running.
     */
    private static FtpConfig client;
    public DeleteListener listener;
    private JsonArray files;
    /**
     * Captured before any deletion because scanFolder changes directory. It is restored in the
     * finally block.
     */
    private String lastDir = "";
    private boolean running = false;

    /**
     * Starts the task immediately, so the listener must be ready before construction.
     */
    public FtpDeleteTask(FtpConfig ftpclient, JsonArray files, DeleteListener listener) {
        client = ftpclient;
        this.listener = listener;
        this.files = files;
        running = true;
        execute();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ScanResult doInBackground(String... params) {
        return scan(params);
    }

    /**
     * Each entry needs "is_dir" and "path". onItemFound is called from this worker thread, not
     * from the UI thread.
     */
    protected ScanResult scan(String... params) {

        ScanResult result = new ScanResult();

        try {

            lastDir = client.getFtpClient().printWorkingDirectory();

            // Counts folders as well as files, but it is used only as the index of a ScanItem for
            // a top-level file. That file's total is files.size().
            int n_item = 0;

            for (int i = 0; i < files.size(); ++i) {

                // interruption if cancel
                if (isCancelled()) {
                    result.cancelled = true;
                    break;
                }

                JsonObject json_obj = files.get(i).getAsJsonObject();
                if (json_obj.get("is_dir").getAsBoolean()) {
                    scanFolder(json_obj.get("path").getAsString(), result);
                } else {

                    client.getFtpClient().deleteFile(
                            json_obj.get("path").getAsString());

                    // For "/a/b.txt", the split gives ["", "a", "b.txt"]. lastIndexOf("b.txt") is
                    // 3, so r_path is "/a/" and the name is "b.txt".
                    String[] path_elements = json_obj.get("path").getAsString().split("/");
                    String r_path = json_obj.get("path").getAsString().substring(0, json_obj.get("path").getAsString().lastIndexOf(path_elements[path_elements.length - 1]));
                    String r_file_name = path_elements[path_elements.length - 1];

                    ScanItem scan_item = new ScanItem(r_path, r_file_name, n_item, files.size());
                    listener.onItemFound(scan_item);

                    // Only file entries are added here. A folder contributes the files found
                    // inside it through scanFolder, not its own entry.
                    result.items.add(json_obj);
                }
                ++n_item;

            }


        } catch (IOException exception) {
            // Any non-empty error makes deliverResult report onScanError. The fallback text keeps
            // a message-less exception from reading as success.
            result.error = "IOException ";
            if (exception.getMessage() != null) {
                result.error = exception.getMessage();
            }
        } finally {
            // go back to the starting directory
            try {
                client.getFtpClient().changeWorkingDirectory(lastDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
    /**
     * Adds a trailing slash so child names can be appended, for example "/a" becomes "/a/" and
     * then "/a/x". An IOException here is only printed and never set on the result, so a failed
     * folder does not fail the whole task. The index passed to ScanItem is the position among all
     * entries of the listing, folders included, and the total is list.length.
     */
    private void scanFolder(String path, ScanResult result) {

        if(!path.endsWith("/"))path=path+"/";
        try {
            client.getFtpClient().changeWorkingDirectory(path);
            org.apache.commons.net.ftp.FTPFile[] list = client.getFtpClient().listFiles();

            for (int i = 0; i < list.length; ++i) {

                // interruption if cancel
                if (isCancelled()) {
                    break;
                }

                String r_path= path+list[i].getName();

                if (list[i].getType() == FTPFile.DIRECTORY_TYPE) {
                    scanFolder(r_path, result);
                } else {

                    client.getFtpClient().deleteFile(r_path);

                    ScanItem scan_item = new ScanItem(path, list[i].getName(), i, list.length);
                    listener.onItemFound(scan_item);

                    // For "/a/b/c.txt", d_path becomes "/a/b/". The "size" property holds
                    // list.length, the folder's entry count.
                    String[] path_elements = r_path.split("/");
                    String d_path = r_path.substring(0, r_path.lastIndexOf(path_elements[path_elements.length - 1]));

                    if(!d_path.endsWith("/"))d_path=d_path+"/";

                    JsonObject json_obj = new JsonObject();
                    json_obj.addProperty("path",r_path);
                    json_obj.addProperty("size",list.length);
                    json_obj.addProperty("folder",d_path);
                    result.items.add(json_obj);

                }

            }

            // leave the folder first: a server may refuse to remove its current folder
            client.getFtpClient().changeToParentDirectory();
            // Uses the absolute path, so it does not depend on the directory the recursive calls
            // left behind.
            client.getFtpClient().removeDirectory(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPostExecute(ScanResult result) {
        deliverResult(result);
    }

    /**
     * The cancelled flag is checked first. Otherwise an empty error means success and the gathered
     * items go to onScanDone.
     */
    protected void deliverResult(ScanResult result) {
        String err = "Unknown Error";
        if (result != null) {
            err = result.error;
        }
        running = false;
        if (result.cancelled) {
            listener.onCancelled();
            return;
        }

        // check errors
        if (err.equals("")) {
            // No error
            // callback
            listener.onScanDone(result.items);

        } else {
            listener.onScanError(result.error);
        }

    }

    /**
     * Does nothing once running is false, which is set only in deliverResult. cancel(true)
     * interrupts the worker, whose loops check isCancelled between entries. The abort runs on the
     * static config.
     */
    public void cancelScan() {
        if (!isRunning()) return;
        // cancel scan
        cancel(true);
        // abort the transfer in progress on the server
        new FtpAbortTask().execute(client);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The folder ends with "/". index and total refer to the list the file came from: the
     * top-level selection or one folder's listing.
     */
    public class ScanItem {
        public String folder;
        public String name;
        public int index;
        public int total;

        public ScanItem(String folder, String name, int index, int total) {
            this.folder = folder;
            this.name = name;
            this.index = index;
            this.total = total;
        }
    }

    /**
     * An empty error means success. items holds the deleted files as JSON objects.
     */
    public class ScanResult {
        public String error = "";
        public JsonArray items = null;
        public boolean cancelled = false;

        public ScanResult() {
            this.error = "";
            this.cancelled = false;
            items = new JsonArray();
        }
    }

    /**
     * onItemFound fires on the worker thread. The other callbacks fire on the UI thread.
     */
    public interface DeleteListener {
        void onCancelled();

        void onScanDone(JsonArray items);

        void onScanError(String error);

        void onItemFound(ScanItem item);
    }

}
