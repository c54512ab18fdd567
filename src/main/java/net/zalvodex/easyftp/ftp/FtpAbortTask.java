/*
 * Sends an FTP abort through the first given config's client on a background thread. An
 * IOException from the abort is dropped, and nothing is returned.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class FtpAbortTask extends AsyncTask<FtpConfig, Void, Void> {
    protected Void abort(FtpConfig... sessions) {
        FtpConfig session = sessions[0];
        try { session.getFtpClient().abort(); } catch ( IOException e) {}
        return null;
    }

    @Override
    protected Void doInBackground(FtpConfig[] param) {
        return abort(param);
    }
}
