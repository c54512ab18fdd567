package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * A single one-shot operation started by the constructor. An empty result means success.
 */
public class FtpMoveTask extends AsyncTask<String, Void, String> {
    public interface MoveListener {
        void onSuccess();
        void onError(String message);
    }
    private static FtpConfig ftpConfig;
    public MoveListener listener;
    private String sourcePath;
    private String destPath;

    public FtpMoveTask(FtpConfig ftpConfig, String sourcePath, String destPath, MoveListener listener) {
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
        return moveFile(params);
    }
    protected String moveFile(String... params) {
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
