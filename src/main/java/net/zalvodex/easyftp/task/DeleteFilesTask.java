/*
 * Deletes a batch of files and directories on a background AsyncTask, reporting each item through
 * publishProgress and the end result through a Listener. Each element of the JsonArray must be an
 * object with a string "path" and a boolean "is_dir". deleteItems picks the SD card client or a
 * local FileManager call for each item, then checks whether the path still exists. notifyResult
 * maps the returned message to onComplete or onError.
 */
package net.zalvodex.easyftp.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.zalvodex.storage.SdCardStorage;

import java.io.File;

public class DeleteFilesTask extends AsyncTask {

    public Listener listener;

    private Context context;
    private JsonArray items;
    private boolean cancelled = false;

    private SdCardStorage storage;

    @Override
    protected void onPreExecute() {}

    @Override
    protected Object doInBackground(Object[] objects) {
        return deleteItems();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Runs on the UI thread for each publishProgress call in deleteItems, so the listener must
        // be set before execute.
        listener.onProgress((Progress) values[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    public DeleteFilesTask(JsonArray jsonPaths, Context context) {
        this.context = context;
        this.storage = new SdCardStorage(context);
        this.items = jsonPaths;
        this.cancelled = false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected String deleteItems(String... strings) {
        String error = "";

        for (int i = 0; i < items.size(); i++) {

            if(isCancelled()) {
                cancelled = true;
                break;
            }

            JsonObject item = items.get(i).getAsJsonObject();

            Progress progress = new Progress(item.get("path").getAsString(), i, items.size());
            publishProgress(progress);

            // SD card paths use the same deleteFile call whether or not they are directories; only
            // local paths are split between a recursive delete and a file delete with a media
            // scan.
            if(item.get("is_dir").getAsBoolean()) {
                if(storage.isOnSdCard(item.get("path").getAsString())) {
                    storage.getDocumentHelper().deleteFile(item.get("path").getAsString());
                } else {
                    FileManager.deleteRecursive(new File(item.get("path").getAsString()), context);
                }
            } else {
                if(storage.isOnSdCard(item.get("path").getAsString())) {
                    storage.getDocumentHelper().deleteFile(item.get("path").getAsString());
                } else {
                    FileManager.deleteAndScanFile(item.get("path").getAsString(), context);
                }
            }

            // An item that is still there could not be deleted; the rest are still tried.
            if(new File(item.get("path").getAsString()).exists()) {
                // Each failure overwrites the message, so with two failures only the later path is
                // reported; "" is returned only when every checked path is gone.
                error = "Could not delete " + item.get("path").getAsString();
            }
        }

        return error;
    }

    protected void notifyResult(String s) {

        if(s == null) {
            s = "Unknown Error";
        }

        if(this.cancelled) {
            return;
        } else if(s.equals("")) {
            listener.onComplete();
        } else {
            listener.onError(s);
        }
    }

    public void cancelTask() {
        cancel(true);
    }

    public interface Listener {
        public void onProgress(Progress progress);
        public void onComplete();
        public void onError(String error);
    }

    public class Progress {
        public Progress(String path, int index, int total) {
            this.path = path;
            this.index = index;
            this.total = total;
        }

        public String path;
        public int index;
        public int total;
    }
}
