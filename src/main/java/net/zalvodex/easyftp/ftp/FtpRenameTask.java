/*
 * Renames one remote path on a background thread and reports the outcome to the listener on the UI
 * thread. doInBackground calls renameFile, and the error text it returns reaches deliverResult
 * through onPostExecute, which then calls onSuccess or onError.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * A single one-shot operation started by the constructor. An empty result means success.
 */
public class FtpRenameTask extends AsyncTask<String, Void, String> {
    public interface RenameListener {
        void onSuccess();
        void onError(String message);
    }
    /**
     * Static, so each constructor replaces the config for all instances, and a rename still
     * running in the background may use a later task's config.
     */
    private static FtpConfig ftpConfig;
    public RenameListener listener;
    private String sourcePath;
    private String destPath;

    public FtpRenameTask(FtpConfig ftpConfig, String sourcePath, String destPath, RenameListener listener) {
        this.ftpConfig = ftpConfig;
        this.listener = listener;
        this.sourcePath = sourcePath;
        this.destPath = destPath;
        this.execute();
    }
    @Override
    protected void onPreExecute() {

    }
    @Override
    protected String doInBackground(String... params) {
        return renameFile(params);
    }
    /**
     * The params are unused. Source and destination come from the fields set in the constructor.
     */
    protected String renameFile(String... params) {
        String error = "";
        try {
            ftpConfig.getFtpClient().rename(sourcePath, destPath);
        } catch (IOException e) {
            error = e.getMessage();
        }
        return error;
    }
    protected void onPostExecute(String result) {
        deliverResult(result);

    }
    protected void deliverResult(String errorMessage) {
        // A null exception message becomes "Unknown Error" so it still reaches onError.
        if (errorMessage == null) {
            errorMessage = "Unknown Error";
        }
        if (errorMessage.equals("")) {
            listener.onSuccess();
        } else {
            listener.onError(errorMessage);
        }
    }
}
