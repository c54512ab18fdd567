/*
 * Holds one FTP server's connection settings together with the Apache Commons Net FTPClient used
 * for that server. A config is built either from given values or by loading a row of the ftp table
 * by its id. Each constructor creates a fresh, unconnected client with UTF-8 autodetection on. The
 * list, move and transfer classes all act on getFtpClient(), so the working directory and session
 * state set by one carry over to the next.
 */
package net.zalvodex.easyftp.ftp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import net.zalvodex.easyftp.utils.FtpDatabaseHelper;

public class FtpConfig {
    /**
     * Set only by the database constructor; the value constructor leaves it at 0.
     */
    public int ftpId;
    public String ftpName;
    public String host;
    public int port;
    public String path;
    /**
     * Stored in the ftp_anonymous column as an int, where 1 means true.
     */
    public boolean anonymous;
    public String username;
    public String password;
    public String color;
    public Context context;
    private org.apache.commons.net.ftp.FTPClient ftpClient;

    public FtpConfig(String nameA, String hostA, int portA, String pathA, boolean anonymousA, String usernameA, String passwordA, String colorA, Context contextA) {
        this.ftpName = nameA;
        this.host = hostA;
        this.port = portA;
        this.path = pathA;
        this.anonymous = anonymousA;
        this.username = usernameA;
        this.password = passwordA;
        this.color = colorA;
        this.context = contextA;
        ftpClient = new org.apache.commons.net.ftp.FTPClient();
        // Asks the client to detect server UTF-8 support when it connects, so non-ASCII file names
        // are read correctly.
        ftpClient.setAutodetectUTF8(true);
    }

    public org.apache.commons.net.ftp.FTPClient getFtpClient() {
        return ftpClient;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Expects a row to exist for id_ftp, because only the first row of the cursor is read and the
     * result of moveToFirst is not checked.
     */
    public FtpConfig(int id_ftp, Context applicationContext) {
        String seleccion = "SELECT * FROM ftp WHERE id_ftp = '" + id_ftp + "'";
        FtpDatabaseHelper ayudaDB = new FtpDatabaseHelper(applicationContext);
        SQLiteDatabase db = ayudaDB.getReadableDatabase();
        Cursor filas= db.rawQuery(seleccion, null);
        filas.moveToFirst();
        this.ftpId = id_ftp;
        this.ftpName = filas.getString(filas.getColumnIndex("ftp_name"));
        this.host = filas.getString(filas.getColumnIndex("ftp_host"));
        this.port = filas.getInt(filas.getColumnIndex("ftp_port"));
        this.path = filas.getString(filas.getColumnIndex("ftp_path"));
        this.anonymous = filas.getInt(filas.getColumnIndex("ftp_anonymous")) == 1;
        this.username = filas.getString(filas.getColumnIndex("ftp_username"));
        this.password = filas.getString(filas.getColumnIndex("ftp_password"));
        this.color = filas.getString(filas.getColumnIndex("ftp_color"));
        // The cursor, database and helper are all closed before returning, and the fields keep the
        // values that were read.
        filas.close();
        db.close();
        ayudaDB.close();

        // The client is created after the row is loaded, so a failed query leaves no client
        // behind.
        this.context = applicationContext;
        ftpClient = new org.apache.commons.net.ftp.FTPClient();
        ftpClient.setAutodetectUTF8(true);
    }

}
