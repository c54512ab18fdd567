/*
 * Copies a list of paths into one directory on a background AsyncTask and reports the outcome to a
 * CopyListener. The constructor fixes the paths, the destination with a trailing slash and an
 * SdCardStorage client. setListener must be called before execute, since copyFiles reports
 * progress through the listener for each item. copyFiles returns an empty string on success or an
 * error message, and notifyResult turns that into onComplete or onError.
 */
package net.zalvodex.easyftp.task;

import android.content.Context;
import android.os.AsyncTask;

import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.easyftp.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Copies each path in the list into one destination directory, which is either an SD card path or a
 * local folder.
 */
public class CopyFilesTask extends AsyncTask {

    public CopyListener listener;

    private Context context;
    private ArrayList<String> paths;
    private String destination;
    private boolean cancelled = false;

    private SdCardStorage storage;

    @Override
    protected void onPreExecute() {}

    @Override
    protected Object doInBackground(Object[] objects) {
        // The arguments must be a String[] for this cast to succeed, as with execute(new
        // String[0]); their values are ignored and the paths come from the constructor.
        return copyFiles((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        notifyResult((String) result);
    }

    public CopyFilesTask(ArrayList<String> paths, String destination, Context context) {
        this.context = context;
        this.storage = new SdCardStorage(context);
        this.paths = paths;
        this.destination = destination;
        // Appending the slash lets names be concatenated directly: "/sdcard/Out" becomes
        // "/sdcard/Out/", so a.txt lands at "/sdcard/Out/a.txt".
        if(!destination.endsWith("/")) {
            this.destination += "/";
        }
        this.cancelled = false;
    }

    public void setListener(CopyListener listener) {
        this.listener = listener;
    }

    protected String copyFiles(String... strings) {
        String error = "";

        try {
            for (int i = 0; i < paths.size(); i++) {

                if(isCancelled()) {
                    cancelled = true;
                    break;
                }

                File file = new File(paths.get(i));

                // The name is the last "/"-separated segment of the path as given. The SD card
                // branch passes the File and the directory, with the name's MIME type.
                String[] split = paths.get(i).split("/");
                // String.split drops trailing empty strings, so "/x/docs/" still yields "docs"
                // rather than an empty name.
                String name = split[split.length - 1];

                // index is zero-based, so with three paths the first item reports 0 of 3.
                Progress progress = new Progress(file.getAbsolutePath(), i, paths.size());
                listener.onProgress(progress);

                // SD card destinations go through the storage client, local ones are copied directly
                if(storage.isOnSdCard(this.destination)) {
                    storage.getDocumentHelper().copyFile(file, this.destination, AppUtils.getMimeType(AppUtils.getExtension(name)));
                } else {
                    FileManager.copyFile(file, new File(this.destination + name), context);
                }
            }

        } catch (IOException e) {
            // The try wraps the whole loop, so the first IOException stops the remaining copies.
            // Its message may be null, which notifyResult reports as "Unknown Error".
            error = e.getMessage();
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

    public interface CopyListener {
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
