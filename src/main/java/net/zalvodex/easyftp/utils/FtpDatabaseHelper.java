/*
 * Creates and migrates the SQLite database ftp.db at version 5. It holds three tables: saved FTP
 * servers, transfer operations that point to a server, and file rows that point to an operation.
 * SQLiteOpenHelper calls onCreate for a new database, which builds the latest schema directly. For
 * an older database it calls onUpgrade, which adds the columns introduced since that version.
 */
package net.zalvodex.easyftp.utils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class FtpDatabaseHelper extends SQLiteOpenHelper {

    private Context context;

    public FtpDatabaseHelper(Context context){
        // Version 5 must match the latest onUpgrade step. Raising it needs a new step there and a
        // matching change in onCreate.
        super(context, "ftp.db",null,5);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ftp (" +
                "id_ftp INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "ftp_name TEXT, " +
                "ftp_host TEXT, " +
                "ftp_port INTEGER, " +
                "ftp_path TEXT, " +
                "ftp_anonymous INTEGER, " +
                "ftp_username TEXT, " +
                "ftp_password TEXT, " +
                "ftp_color TEXT, " +
                "ftp_datetime DATETIME" +
                ");");
        // opr_id_ftp holds an id_ftp and opf_id_operation holds an id_operation. These links are
        // by value only, since no foreign-key constraints are declared.
        db.execSQL("CREATE TABLE operations (" +
                "id_operation INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "opr_type INTEGER, " +
                "opr_folder_to TEXT, "+
                "opr_id_ftp INTEGER, " +
                "opr_complete INTEGER, " +
                "opr_datetime DATETIME" +
                ");");
        db.execSQL("CREATE TABLE operation_files (" +
                "id_operation_file INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "opf_id_operation INTEGER, "+
                "opf_file_path TEXT, " +
                "opf_folder_to TEXT, "+
                "opf_file_size INTEGER, "+
                "opf_complete INTEGER, " +
                "opf_datetime DATETIME)"
        );
    }

    /**
     * The blocks are separate and run in order. Upgrading from 1 runs all three, and upgrading
     * from 3 runs only the steps for below 4 and below 5.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("aaa","aaa oldVersion: "+oldVersion+" newVersion: "+newVersion);
        if(oldVersion < 2){
            // A failed ALTER, for example because the column already exists, is caught and logged
            // so the upgrade goes on. If the first statement fails, the second in the same block
            // is not run.
            try {
                db.execSQL("ALTER TABLE ftp ADD COLUMN ftp_color TEXT");
                db.execSQL("ALTER TABLE operation_files ADD COLUMN opf_file_size INTEGER");
            } catch (SQLException ex){
                Log.i("ADD COLUMN","Column ftp_color already exists int ftp");
                Log.i("ADD COLUMN","Column opf_file_size already exists into operation_files");
            }
        }

        if(oldVersion < 4){
            try {
                db.execSQL("ALTER TABLE operation_files ADD COLUMN opf_folder_to TEXT");
                // A correlated subquery copies each operation's destination folder onto its file
                // rows. File rows with no matching operation get NULL.
                db.execSQL("UPDATE operation_files SET opf_folder_to = (SELECT opr_folder_to FROM operations WHERE opf_id_operation = id_operation)");
            } catch(SQLException ex){
                Log.i("ADD COLUMN","Column opf_folder_to already exists int operation_files");
            }
        }

        if(oldVersion < 5){
            try{
                db.execSQL("ALTER TABLE ftp ADD COLUMN ftp_anonymous INTEGER");
                // Existing servers would otherwise have NULL in the new column, so all of them are
                // set to non-anonymous.
                db.execSQL("UPDATE ftp SET ftp_anonymous = 0");
            } catch(SQLException ex){
                Log.i("ADD COLUMN","Column ftp_anonymous already exists in ftp");
            }
        }


    }
}
