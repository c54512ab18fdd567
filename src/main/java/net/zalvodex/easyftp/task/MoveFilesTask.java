/*
 * Moves a list of paths into one directory on a background AsyncTask, posting a Progress for each
 * item and the outcome to a Listener. The constructor fixes the destination with a trailing slash
 * and creates the SdCardStorage client. setListener must be called before execute, because
 * progress and the result are delivered through the listener. moveFiles collects an error message,
 * and notifyResult maps an empty one to onComplete and any other to onError.
 */
package net.zalvodex.easyftp.task;

import android.content.Context;

import net.zalvodex.storage.SdCardStorage;

import java.io.File;
import java.util.ArrayList;

/**
 * Moves each path into one destination directory, either through the SD card client or by a local
 * rename.
 */
public class MoveFilesTask extends android.os.AsyncTask {

    public Listener listener;

    private Context context;
    private ArrayList<String> paths;
    private String destination;
    private boolean cancelled = false;

    private SdCardStorage storage;

    @Override
    protected void onPreExecute() {}

    @Override
    protected Object doInBackground(Object[] objects) {
        return moveFiles();
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        listener.onProgress((Progress) values[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    public MoveFilesTask(ArrayList<String> paths, String destination, Context context) {
        this.context = context;
        this.storage = new SdCardStorage(context);
        this.paths = paths;
        this.destination = destination;
        // With the slash, "/sdcard/Out" plus the name "a.txt" gives "/sdcard/Out/a.txt".
        if(!destination.endsWith("/")) {
            this.destination += "/";
        }
        this.cancelled = false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected String moveFiles(String... strings) {
        String error = "";

        for (int i = 0; i < paths.size(); i++) {

            if(isCancelled()) {
                cancelled = true;
                break;
            }

            File file = new File(paths.get(i));

            Progress progress = new Progress(file.getAbsolutePath(), i, paths.size());
            publishProgress(progress);

            // If either side is an SD card path, the client performs the whole move. Only a
            // local-to-local move uses renameTo.
            if(storage.isOnSdCard(this.paths.get(i)) || storage.isOnSdCard(this.destination)) {
                // moveFile gets the destination directory, not a full target path, and its false
                // result is the only failure signal here.
                if(!storage.getDocumentHelper().moveFile(file, this.destination)) {
                    // Each failure replaces the message, so only the last failed path is reported.
                    error = "Could not move " + paths.get(i);
                }
            } else {
                String[] split = paths.get(i).split("/");
                String name = split[split.length - 1];

                // Local move: rename, then rescan both the old and the new location
                if(!file.renameTo(new File(this.destination + name))) {
                    error = "Could not move " + paths.get(i);
                }
                // Both scans run whether or not the rename succeeded, so the media index is
                // refreshed for the old and the new location alike.
                FileManager.scanMediaRecursive(file, context);
                FileManager.scanMediaRecursive(new File(this.destination + name), context);
            }
        }

        // A failed move does not stop the rest; "" means every item was moved.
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
