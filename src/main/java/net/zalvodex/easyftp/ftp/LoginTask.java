/*
 * Connects and logs in to the FTP server described by an FtpConfig on a background thread, then
 * reports to a listener once the task finishes. The constructor starts the task. login returns an
 * empty string on success or an error text, and deliverResult turns that into onSuccess with the
 * same session or onFailure.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

public class LoginTask extends AsyncTask<String, Void, String> {
    private static String logTag = "FtpConnection";
    private FtpConfig session;
    public LoginListener listener;
    public LoginTask(FtpConfig config, LoginListener lstn) {
        listener = lstn;
        session = config;
        Log.i(logTag, "connection: lets connect");
        this.execute();
    }
    protected String login(String... params) {
        String result = "";
        try {
        	Log.i("aaaa", "connecting?");
            // A client that is already connected skips connect and login and only switches to
            // passive mode again.
            if(!session.getFtpClient().isConnected()) {
                session.getFtpClient().connect(session.host, session.port);
                Log.i("aaaa", "not connected");
                int reply = session.getFtpClient().getReplyCode();
                // A greeting reply other than 2xx drops the connection and reports the code; for
                // example, 421 gives "Operation failed. Server reply code: 421".
                if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply)) {
                    session.getFtpClient().disconnect();
                    return "Operation failed. Server reply code: " + reply;
                }
                if (session.getFtpClient().isConnected()) {
                    boolean success = false;
                    // Anonymous login uses the user "anonymous" with an empty password.
                    if(session.anonymous) {
                        success = session.getFtpClient().login("anonymous", "");
                    } else {
                        success = session.getFtpClient().login(session.username, session.password);
                    }
                    if (!success) {
                        session.getFtpClient().disconnect();
                        return "Could not login to the server";
                    }
                    Log.i("aaaa", "is connected");
                }
            }
            // Passive mode is set on every successful path, so data connections are opened from
            // the client side.
            session.getFtpClient().enterLocalPassiveMode();
        } catch (IOException e) {
            // getMessage can be null; deliverResult turns null into a generic message, so the
            // listener always gets text.
            result = e.getMessage();
        }
        return result;
    }
    @Override
    protected String doInBackground(String[] param) {
        return login(param);
    }
    protected void onPostExecute(String result) {
        deliverResult(result);
    }
    protected void onPreExecute() {
    }
    protected void deliverResult(String result) {
        if(result == null) {
            result = "Connection: unknown error";
        }
        if(result.equals("")) {
            listener.onSuccess(session);
        } else {
            listener.onFailure(result);
        }
    }

    public interface LoginListener{
        void onSuccess(FtpConfig session);
        void onFailure(String errMsg);
    }
}
