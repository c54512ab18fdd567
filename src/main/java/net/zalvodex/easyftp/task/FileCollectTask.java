/*
 * Expands a list of files and directories into a flat list of files on a background AsyncTask,
 * descending into directories depth-first with each directory's entries sorted by name ascending.
 * Building the task starts it at once, so the listener passed to the constructor receives every
 * callback. Progress goes through publishProgress. The Result of collectFiles carries the files,
 * the last error text and a cancel flag to onCollected, which picks onComplete, onError or
 * onCancelled. running stays true from construction until onCollected or onCancelled, and
 * cancelTask does nothing after that.
 */
package net.zalvodex.easyftp.task;

import android.util.Log;

import net.zalvodex.easyftp.Constants.ToggleCodes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileCollectTask extends android.os.AsyncTask {

    /**
     * No-op default, replaced by the constructor's listener before execute runs.
     */
    public Listener listener = new Listener() {
        @Override
        public void onProgress(Progress progress) {}

        @Override
        public void onComplete(ArrayList<File> result) {}

        @Override
        public void onError(String error) {}

        @Override
        public void onCancelled() {}
    };

    private ArrayList<File> files;
    private boolean running;

    @Override
    protected void onPreExecute() {}

    @Override
    protected Object doInBackground(Object[] objects) {
        return collectFiles((String[]) objects);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        listener.onProgress((Progress) values[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        onCollected((Result) result);
    }

    /**
     * AsyncTask calls this instead of onPostExecute once cancelTask has run.
     */
    @Override
    protected void onCancelled() {
        this.running = false;
        listener.onCancelled();
    }

    public FileCollectTask(ArrayList<File> files, Listener listener) {
        this.listener = listener;
        this.files = files;

        this.running = true;
        // execute is called from the constructor, so the task must be constructed where AsyncTask
        // allows execute, and each instance runs only once.
        execute(new String[0]);
    }

    protected Result collectFiles(String... strings) {
        Result result = new Result();

        Log.i("files", this.files.toString());

        for (int i = 0; i < this.files.size(); i++) {
            if(isCancelled()) {
                result.cancelled = true;
                break;
            }

            File file = this.files.get(i);

            if(file.isDirectory()) {
                collectDirectory(file.getAbsolutePath(), result);
            } else {
                String parentPath = file.getParent();

                if (!parentPath.endsWith("/")) {
                    parentPath += "/";
                }

                // For top-level files, index and total count the whole input list, so a file
                // second in a list of five reports 1 of 5.
                Progress progress = new Progress(parentPath, file.getName(), i, this.files.size());
                publishProgress(progress);

                result.files.add(file);
            }
        }

        return result;
    }

    private void collectDirectory(String directory, Result result) {

        if (!directory.endsWith("/")) {
            directory += "/";
        }

        Log.i("files", directory);
        File[] filesArray = new File(directory).listFiles();
        // An unreadable directory lists as null; it is reported and the rest is still collected.
        if (filesArray == null) {
            result.error = "Cannot read " + directory;
            return;
        }
        List<File> files = new ArrayList<>();
        files.addAll(Arrays.asList(filesArray));
        // Sorting gives a fixed order of result files and progress events whatever order listFiles
        // returns.
        Collections.sort(files, new FileManager.FileComparator(ToggleCodes.ToggleModes.NAME, ToggleCodes.ToggleStates.ASCENDING));

        for (int i = 0; i < files.size(); i++) {
            if(isCancelled()) {
                result.cancelled = true;
                break;
            }

            File file = files.get(i);

            if(file.isDirectory()) {
                collectDirectory(file.getAbsolutePath(), result);
            } else {

                // Here index and total are positions within this directory's sorted entries,
                // subdirectories included, though subdirectories publish nothing themselves: with
                // entries a.txt, sub and z.txt, the files report 0 and 2 of 3.
                Progress progress = new Progress(directory, file.getName(), i, files.size());
                publishProgress(progress);

                result.files.add(file);
            }
        }
    }

    protected void onCollected(Result result) {
        String s = "Unknown Error";

        if(result != null) {
            s = result.error;
        }

        this.running = false;

        if(result.cancelled) {
            listener.onCancelled();
            return;
        }

        // A non-empty error means some directory was unreadable, and then the files gathered so
        // far are not passed on.
        if(s.equals("")) {
            listener.onComplete(result.files);
        } else {
            listener.onError(result.error);
        }
    }

    public void cancelTask() {
        if(!isRunning()) return;

        cancel(true);
    }

    public boolean isRunning() {
        return running;
    }

    public interface Listener {
        public void onProgress(Progress progress);
        public void onComplete(ArrayList<File> result);
        public void onError(String error);
        public void onCancelled();
    }

    public class Progress {
        public Progress(String parentPath, String name, int index, int total) {
            this.parentPath = parentPath;
            this.name = name;
            this.index = index;
            this.total = total;
        }

        public String parentPath;
        public String name;
        public int index;
        public int total;
    }

    public class Result {
        public Result() {
            this.error = "";
            this.cancelled = false;
            this.files = new ArrayList<>();
        }

        /**
         * Empty means no directory failed; collectDirectory overwrites it, so only the last
         * unreadable directory is named.
         */
        public String error = "";
        public ArrayList<File> files = null;
        public boolean cancelled = false;
    }
}
