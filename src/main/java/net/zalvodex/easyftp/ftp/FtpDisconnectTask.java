package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import net.zalvodex.easyftp.services.FtpUploadService;

/**
 * Starts itself from the constructor with no arguments, so params stays empty and the client
 * given to the constructor is always the one used. The listener is optional.
 */
public class FtpDisconnectTask extends AsyncTask<FtpConfig, Void, String> {

    /**
     * Each task keeps the config it was constructed with, even when it runs after a later one is
     * built.
     */
    private FtpConfig client;
    private static String TAG="FtpDisconnection";
    public DisconnectListener listener;

    public FtpDisconnectTask(FtpConfig ftpclient) {
        client = ftpclient;
        execute();
    }

    public FtpDisconnectTask(FtpConfig ftpclient, DisconnectListener listener) {
        client = ftpclient;
        this.listener = listener;
        execute();
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected String doInBackground(FtpConfig... params) {
        Log.i(TAG, "disconnecting doInBackground");
        return disconnect(params);
    }


    /**
     * Always returns "", so a listener always gets onSuccess; failures are only printed or
     * swallowed.
     */
    protected String disconnect(FtpConfig... params) {


        String err = "";
        try {

            Log.i(TAG, "disconnecting");
            if (client.getFtpClient().isConnected()) {
                // An IOException from the first call is ignored so that the second call still
                // runs.
                try {
                    client.getFtpClient().logout();
                } catch (IOException e) {
                }
                client.getFtpClient().disconnect();
                Log.i(FtpUploadService.TAG, "disconnecting done");
            }

        } catch (IOException exception) {
            exception.printStackTrace();
        } catch (Throwable exception) {
            // failures are not reported as errors
        }


        return err;
    }

    @Override
    protected void onPostExecute(String err) {
        deliverResult(err);
    }

    protected void deliverResult(String err) {
        Log.i(TAG, "Disconnection: error " + err);
        if (listener != null) {
            if (err.equals("")) {
                listener.onSuccess();
            } else {
                listener.onError(err);
            }
        }
    }

    public interface DisconnectListener {
        void onSuccess();

        void onError(String error);
    }

}
