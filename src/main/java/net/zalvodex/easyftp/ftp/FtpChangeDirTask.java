/*
 * Changes the FTP client's working directory in the background and reports the outcome to a
 * listener. The constructor stores the config, target path and listener, then starts the task at
 * once. The worker logs the current directory and calls changeWorkingDirectory(path). The boolean
 * result goes to onSuccess or onFailure on the UI thread.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class FtpChangeDirTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Each task keeps the config it was constructed with.
     */
    private FtpConfig client;
    public ChangeDirListener listener;
    private String path;
    private boolean running = false;

    /**
     * execute() runs with no arguments, so params is empty and the path given here is the one
     * used. Because an AsyncTask runs only once, callers must not call execute() again.
     */
    public FtpChangeDirTask(FtpConfig ftpclient, String path, ChangeDirListener listener) {
        client = ftpclient;
        this.listener = listener;
        this.path = path;
        running = true;
        execute();
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return changeDirectory(params);
    }

    /**
     * The result is the server's success flag from changeWorkingDirectory. Any throwable, the
     * logging call included, maps to false, so the listener still gets exactly one callback.
     */
    protected Boolean changeDirectory(String... params) {

        boolean result = true;
        try {

            Log.i("aaa", client.getFtpClient().printWorkingDirectory());
            result = client.getFtpClient().changeWorkingDirectory(path);

        } catch (IOException exception) {
            result = false;
         } catch (Throwable exception) {
            result = false;
        }
        return result;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    /**
     * Runs on the UI thread from onPostExecute, and the listener must be non-null.
     */
    protected void deliverResult(Boolean result) {

        // check errors
        if (result) {
            // No error
            // callback
            listener.onSuccess();

        } else {
            listener.onFailure();
        }

    }


    public interface ChangeDirListener {
        void onSuccess();

        void onFailure();

    }

}
