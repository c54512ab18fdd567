/*
 * Creates one directory on an FTP server on a background thread and reports the result to a
 * listener once the task finishes. The constructor starts the task itself. An empty result string
 * means success, and any other string is passed on as the error message.
 */
package net.zalvodex.easyftp.ftp;

import android.os.AsyncTask;

import java.io.IOException;

public class CreateFolderTask extends AsyncTask<String, Void, String> {
    private FtpConfig session;
    public CreateFolderListener listener;

    private String path;
    public CreateFolderTask(FtpConfig ftpSession, String folderPath, CreateFolderListener lstn) {
        session = ftpSession;
        listener = lstn;
        path = folderPath;
        this.execute();
    }

    /**
     * The params are ignored and the path given to the constructor is used; only an IOException
     * produces a failure.
     */
    protected String createFolder(String... params) {
        String result = "";
        try {
        	session.getFtpClient().makeDirectory(path);
        } catch (IOException e){
            result = e.getMessage() != null ? e.getMessage() : "IOException";
        }
        return result;
    }

    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected void onPreExecute() {
    }

    protected void deliverResult(String result) {
    	if(result.equals("")){
    		listener.onSuccess();
    	} else {
    		listener.onFailure(result);
    	}
    }

    @Override
    protected String doInBackground(String[] param) {
        return createFolder(param);
    }

    public interface CreateFolderListener{
        void onSuccess();
        void onFailure(String errorMessage);
    }
}
