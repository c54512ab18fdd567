package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;

import java.io.IOException;

@SuppressWarnings("unchecked")
public class DisconnectTask extends AsyncTask<FtpConfig, Void, Void> {
    protected Void disconnect(FtpConfig... sessions) {
        FtpConfig session = sessions[0];
        try { session.getFtpClient().abort(); } catch ( IOException e) {}
        return null;
    }

    @Override
    protected Void doInBackground(FtpConfig[] param) {
        return disconnect(param);
    }
}
