/*
 * Lists one remote folder on a background thread and hands the entries to a ListListener on the
 * main thread. The constructor starts the task itself, so creating one is enough. listFiles
 * changes the shared client's working directory only when it differs from folderPath, lists the
 * entries, sorts them with the remote sort setting from SettingsStore, and drops "." and "..".
 * deliverResult then calls onListed when errorMessage is empty and onError otherwise. busy is true
 * from construction until delivery, and only while it is true does abort act.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zalvodex.easyftp.utils.SettingsStore;

import org.apache.commons.net.ftp.FTPFile;

public class FtpListTask extends AsyncTask<String, Void, FtpListTask.ListResult> {
    public interface ListListener {
        void onListed(ArrayList<org.apache.commons.net.ftp.FTPFile> files);
        void onError(Integer code, String error);
    }
    /**
     * Each task keeps its own config, on which abort also aborts the transfer in progress.
     */
    private FtpConfig ftpConfig;
    public ListListener listener;
    private boolean busy = false;
    private String folderPath;
    /**
     * When true, listFiles keeps only entries whose type is FTPFile.DIRECTORY_TYPE.
     */
    private boolean filesOnly;

    public FtpListTask(FtpConfig ftpConfig, String folderPath, boolean filesOnly, ListListener listener) {
        this.ftpConfig = ftpConfig;
        this.listener = listener;
        this.folderPath = folderPath;
        this.filesOnly = filesOnly;
        // busy is set before execute, so an abort called right after construction still acts.
        busy = true;
        // execute() gets no arguments, so params in doInBackground is empty.
        this.execute();
        Log.i("ServiceU", "executed");
    }
    @Override
    protected void onPreExecute() {

    }
    @Override
    protected FtpListTask.ListResult doInBackground(String... params) {
        return listFiles(params);
    }
    protected FtpListTask.ListResult listFiles(String... params) {
        FtpListTask.ListResult listResult = new FtpListTask.ListResult();
        org.apache.commons.net.ftp.FTPFile[] files;
        try {
            Log.i("fff", ftpConfig.getFtpClient().printWorkingDirectory() + " -> " + folderPath);
            // CAMBIAR DE CARPETA SOLO SI LA CARPETA ACTUAL ES DIFERENTE A LA PEDIDA
            String currentFtpPath  = ftpConfig.getFtpClient().printWorkingDirectory();
            if (currentFtpPath != null) {
                // The comparison is an exact string match, so "/pub" and "/pub/" differ and cause
                // a directory change.
                if(!ftpConfig.getFtpClient().printWorkingDirectory().equals(folderPath))
                    ftpConfig.getFtpClient().changeWorkingDirectory(folderPath);
            } else
                ftpConfig.getFtpClient().changeWorkingDirectory(folderPath);
            files = ftpConfig.getFtpClient().listFiles();
            List<org.apache.commons.net.ftp.FTPFile> list = new ArrayList<>();
            list.addAll(Arrays.asList(files));
            JsonObject sorting = SettingsStore.getRemoteFilesSort(ftpConfig.getContext());
            // The stored JSON supplies two ints, "sort" and "direction", which pick the key and
            // order of TransferManager.FileComparator.
            Collections.sort(list, new TransferManager.FileComparator(sorting.get("sort").getAsInt(), sorting.get("direction").getAsInt()));
            for (int i = 0; i < list.size(); i++) {
                if (filesOnly && list.get(i).getType() != FTPFile.DIRECTORY_TYPE) continue;
                // Some servers return the current and parent entries in a listing; skipping them
                // keeps them out of the listener's list.
                if (list.get(i).getName().equals(".") || list.get(i).getName().equals("..")) continue;
                listResult.files.add(list.get(i));
            }
        } catch (IOException e) {
            // A non-empty fallback is set so that an IOException with a null message still takes
            // the onError path. errorCode stays -1.
            listResult.errorMessage = "IOException";
            if (e.getMessage() != null) {
                listResult.errorMessage = e.getMessage();
            }
        }
        return listResult;
    }
    protected void onPostExecute(FtpListTask.ListResult result) {
        deliverResult(result);

    }
    protected void deliverResult(FtpListTask.ListResult result) {
        String errorMessage = "Unknown Error";
        if (result != null) {
            errorMessage = result.errorMessage ;
        }
        // busy is cleared before the cancelled check, so a cancelled result still ends the busy
        // state.
        busy = false;
        if (result.cancelled) {
            return;
        }
        // An empty message means success, and a missing result counts as an error.
        if (errorMessage.equals("")) {
            // PASAR CON RESULTS
            listener.onListed(result.files);
        } else {
            listener.onError(result.errorCode, result.errorMessage);
        }
    }
    /**
     * Acts only while busy. It aborts the transfer in progress on the shared config and does not
     * list again.
     */
    public void abort() {
        if (!isBusy()) {
            return;
        }
        (new FtpAbortTask()).execute(new FtpConfig[]{ftpConfig});
    }
    public boolean isBusy() {
        return this.busy;
    }

    /**
     * The constructor always creates an empty list, so files is non-null even when listing fails.
     */
    public class ListResult {
        public int errorCode = -1;
        public String errorMessage = "";
        public ArrayList<org.apache.commons.net.ftp.FTPFile> files = null;
        public boolean cancelled = false;

        public ListResult() {
            this.errorCode = -1;
            this.errorMessage = "";
            this.cancelled = false;
            this.files = new ArrayList<org.apache.commons.net.ftp.FTPFile>();
        }
    }
}
