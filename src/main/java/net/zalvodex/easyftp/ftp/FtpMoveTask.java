/*
 * Renames remote paths into one folder through the config's shared FTPClient and reports the
 * outcome to a MoveListener. The constructor starts the task, and the string from moveFiles, which
 * is empty on success, decides between onSuccess and onError.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Moves each source path in order into destDir on a background thread. The first IOException or
 * refused rename stops the loop, and paths already done are not undone.
 */
public class FtpMoveTask extends AsyncTask<String, Void, String> {
    public interface MoveListener {
        void onSuccess();
        void onError(String message);
    }
    private FtpConfig ftpConfig;
    public MoveListener listener;
    private ArrayList<String> sourcePaths;
    private String destDir;

    public FtpMoveTask(FtpConfig ftpConfig, ArrayList<String> sourcePaths, String destDir, MoveListener listener) {
        this.ftpConfig = ftpConfig;
        this.listener = listener;
        this.sourcePaths = sourcePaths;
        this.destDir = destDir;
        // A trailing slash is added so that destDir + name forms a full path, for example "/docs"
        // and "a.txt" give "/docs/a.txt".
        if (!this.destDir.endsWith("/")) this.destDir = this.destDir + "/";
        this.execute();
    }
    @Override
    protected void onPreExecute() {

    }
    @Override
    protected String doInBackground(String... params) {
        return moveFiles(params);
    }
    protected String moveFiles(String... params) {
        String error = "";
        try {
            for (int i = 0; i < sourcePaths.size(); i++) {
                // The name is the last "/" segment. For example "/x/y/a.txt" gives "a.txt", and
                // "/x/dir/" gives "dir" because split drops trailing empty strings.
                String[] pathParts = sourcePaths.get(i).split("/");
                String name = pathParts[pathParts.length-1];
                if (!ftpConfig.getFtpClient().rename(sourcePaths.get(i), destDir + name)) {
                    // The server's reply text becomes the error message shown to the listener.
                    throw new IOException(ftpConfig.getFtpClient().getReplyString());
                }
            }

        } catch (IOException e) {
            // A null message becomes "Unknown Error" in deliverResult, so a failure never reads as
            // success.
            error = e.getMessage();
        }
        return error;
    }
    protected void onPostExecute(String result) {
        deliverResult(result);

    }
    protected void deliverResult(String errorMsg) {
        String errorMessage = "Unknown Error";
        if (errorMsg != null) {
            errorMessage = errorMsg ;
        }
        if (errorMessage.equals("")) {
            listener.onSuccess();
        } else {
            listener.onError(errorMessage);
        }
    }
}
