/*
 * Each resume reruns the query and binds a new cursor adapter, so the list always reflects
 * operation_files as it stands. The activity owns one helper for its whole life, plus a database
 * and cursor that it replaces on every load and releases in closeCursor. A row tap passes the
 * operation id and type to resumeTransfer. That method picks the service and either starts it at
 * once or first asks whether to stop the running one.
 */
package net.zalvodex.easyftp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import net.zalvodex.easyftp.Constants.Interruptions.InterruptionCodes;
import net.zalvodex.easyftp.services.FtpCopyService;
import net.zalvodex.easyftp.services.FtpDownloadService;
import net.zalvodex.easyftp.services.FtpUploadService;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;
import net.zalvodex.easyftp.utils.StatusBarActivity;
import net.zalvodex.easyftp.utils.TextProgressBar;
import net.zalvodex.icomoon.IcomoonText;
import net.zalvodex.icomoon.IcomoonUtils;

/**
 * Lists the uploads, downloads and copies that still have files not marked complete in
 * operation_files, with their server, target folder, type and progress. A tap resumes one by
 * starting its service with the start action and its id, as the screens that queued it did. The
 * drawer opens this screen; the services' notifications open it with "id_transfer", the
 * transfer to show first.
 */
public class ActUncompletedTransfers extends StatusBarActivity {

    /**
     * Opened by loadTransfers and closed by closeCursor. The adapter reads the cursor until the
     * next load or onDestroy.
     */
    private FtpDatabaseHelper databaseHelper;
    private SQLiteDatabase database;
    private Cursor transferCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_uncompleted_transfers);

        setTitle(R.string.uncompleted_transfers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only the helper is created here; a database is opened on each load, not once per
        // activity.
        databaseHelper = new FtpDatabaseHelper(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((App) getApplication()).resumeLock(this);
        // Reloading on each resume drops transfers that finished while another screen or the
        // notification was in front.
        loadTransfers();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((App) getApplication()).onBackgrounded();
    }

    /**
     * Progress counts the bytes of the files already complete against the bytes of all files of
     * the operation. Newest first.
     */
    public void loadTransfers() {
        TextView emptyView = (TextView) findViewById(R.id.empty);
        ListView listView = (ListView) findViewById(R.id.list);

        // Closes the previous cursor and database first, so repeated resumes do not leave them
        // open.
        closeCursor();
        database = databaseHelper.getReadableDatabase();
        // The INNER JOIN drops operations without file rows, while the LEFT JOIN keeps operations
        // whose server row is gone, leaving its columns null. HAVING keeps operations with at
        // least one file whose opf_complete is not 1. CursorAdapter needs the _id alias. Example:
        // files of 100, 200 and 700 bytes, the first two complete, give n_files 3, n_complete 2,
        // bytes_total 1000 and bytes_complete 300.
        transferCursor = database.rawQuery(
                "SELECT id_operation AS _id, opr_type, opr_folder_to, ftp_name, ftp_color, " +
                "COUNT(id_operation_file) AS n_files, " +
                "SUM(CASE WHEN opf_complete = 1 THEN 1 ELSE 0 END) AS n_complete, " +
                "SUM(IFNULL(opf_file_size, 0)) AS bytes_total, " +
                "SUM(CASE WHEN opf_complete = 1 THEN IFNULL(opf_file_size, 0) ELSE 0 END) AS bytes_complete " +
                "FROM operations " +
                "INNER JOIN operation_files ON opf_id_operation = id_operation " +
                "LEFT JOIN ftp ON id_ftp = opr_id_ftp " +
                "WHERE opr_type IN (?, ?, ?) " +
                "GROUP BY id_operation " +
                "HAVING SUM(CASE WHEN opf_complete = 1 THEN 0 ELSE 1 END) > 0 " +
                "ORDER BY id_operation DESC",
                new String[]{String.valueOf(InterruptionCodes.UPLOAD), String.valueOf(InterruptionCodes.DOWNLOAD), String.valueOf(InterruptionCodes.COPY)});

        listView.setAdapter(new TransferCursorAdapter(this, transferCursor));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                // For a CursorAdapter the click's id is the _id column, here id_operation. The
                // type comes from the same row.
                resumeTransfer((int) id, cursor.getInt(cursor.getColumnIndex("opr_type")));
            }
        });

        // An empty result shows only the empty view, and otherwise only the list.
        boolean empty = transferCursor.getCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);

        // A notification names the transfer it stopped; its row is scrolled into view.
        int shownTransfer = getIntent().getIntExtra("id_transfer", 0);
        // An extra of 0 or a missing extra skips the search. Column 0 is _id, so the row whose
        // operation id matches is selected.
        for (int i = 0; shownTransfer != 0 && i < transferCursor.getCount(); i++) {
            transferCursor.moveToPosition(i);
            if (transferCursor.getInt(0) == shownTransfer) {
                listView.setSelection(i);
                break;
            }
        }
    }

    /**
     * Each service runs one transfer at a time. While it is busy, transfer_in_progress asks, as
     * ActMain does: OK stops the running one and starts this one, cancel leaves it running.
     */
    private void resumeTransfer(final int idTransfer, int type) {
        final Class<?> service;
        final String serviceName;
        // Any type that is neither UPLOAD nor DOWNLOAD goes to the copy service; the query returns
        // only these three types.
        if (type == InterruptionCodes.UPLOAD) {
            service = FtpUploadService.class;
            serviceName = "FtpUpload";
        } else if (type == InterruptionCodes.DOWNLOAD) {
            service = FtpDownloadService.class;
            serviceName = "FtpDownload";
        } else {
            service = FtpCopyService.class;
            serviceName = "SmbCopy";
        }

        // When no instance with that name is running, the transfer starts without a dialog.
        if (!AppUtils.isServiceRunning(serviceName, this)) {
            startTransfer(service, idTransfer);
            return;
        }

        View dialogContent = LayoutInflater.from(this).inflate(R.layout.dlg_simple_text, null);
        TextView message = (TextView) dialogContent.findViewById(R.id.text);
        message.setText(getString(R.string.transfer_in_progress));

        // The dialog cannot be cancelled and does not close by itself, so each button calls
        // dismiss.
        new MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.yellow_warning)
                .setIcon(Integer.valueOf(R.drawable.warning_white_100))
                .setCustomView(dialogContent, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(Boolean.valueOf(false))
                .autoDismiss(Boolean.valueOf(false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The running service is stopped before the start intent for this transfer
                        // is sent.
                        AppUtils.stopServiceByName(serviceName, ActUncompletedTransfers.this);
                        startTransfer(service, idTransfer);
                        dialog.dismiss();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The service learns which operation to resume from the id_transfer extra, the id_operation of
     * the row.
     */
    private void startTransfer(Class<?> service, int idTransfer) {
        Intent intent = new Intent(this, service);
        intent.setAction("net.zalvodex.easyftp.action.ftp.start");
        intent.putExtra("id_transfer", idTransfer);
        startService(intent);
    }

    /**
     * Resetting the fields to null makes a second call do nothing, as happens when onDestroy
     * follows a load.
     */
    private void closeCursor() {
        if (transferCursor != null) {
            transferCursor.close();
            transferCursor = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor and its database are closed before the helper that opened them.
        closeCursor();
        databaseHelper.close();
    }

    /**
     * One row per transfer: the server's colour on the icon, server and type as the title, the
     * target folder as the text, and the progress bar with its percentage and file count.
     */
    static class TransferCursorAdapter extends ResourceCursorAdapter {

        TransferCursorAdapter(Context context, Cursor cursor) {
            super(context, R.layout.list_row_uncompleted_transfer, cursor, 0);
        }

        @Override
        public void bindView(View row, Context context, Cursor cursor) {
            IcomoonText icon = (IcomoonText) row.findViewById(R.id.icon);
            TextView title = (TextView) row.findViewById(R.id.title);
            TextView text = (TextView) row.findViewById(R.id.text);
            TextProgressBar progress = (TextProgressBar) row.findViewById(R.id.progress);

            // Uses the same type mapping as resumeTransfer, with copy as the default.
            int type = cursor.getInt(cursor.getColumnIndex("opr_type"));
            int typeName = R.string.copy;
            if (type == InterruptionCodes.UPLOAD) {
                typeName = R.string.upload;
            } else if (type == InterruptionCodes.DOWNLOAD) {
                typeName = R.string.download;
            }

            // A server deleted since leaves no name or colour.
            String serverName = cursor.isNull(cursor.getColumnIndex("ftp_name")) ? "" : cursor.getString(cursor.getColumnIndex("ftp_name"));
            // When the server row is missing, the icon is drawn in a fixed grey.
            String color = cursor.isNull(cursor.getColumnIndex("ftp_color")) ? "#8d8d8d" : cursor.getString(cursor.getColumnIndex("ftp_color"));

            IcomoonUtils.setTextWithResource(icon, "icon_transfer", color, context);
            title.setText(context.getString(R.string.uncompleted_transfer_title, serverName, context.getString(typeName)));
            text.setText(cursor.getString(cursor.getColumnIndex("opr_folder_to")));

            long bytesTotal = cursor.getLong(cursor.getColumnIndex("bytes_total"));
            long bytesComplete = cursor.getLong(cursor.getColumnIndex("bytes_complete"));
            // Multiplying before dividing keeps integer precision: 300 complete of 1000 bytes
            // gives 300*100/1000 = 30. A total of 0, when every size is null or zero, gives 0 and
            // avoids dividing by zero.
            int percentage = bytesTotal > 0 ? (int) (bytesComplete * 100 / bytesTotal) : 0;
            progress.setMax(100);
            progress.setProgress(percentage);
            // The text shows the percentage, then the complete and total file counts, for example
            // 30 with 2 of 3.
            progress.setText(context.getString(R.string.uncompleted_transfer_progress, percentage,
                    cursor.getInt(cursor.getColumnIndex("n_complete")), cursor.getInt(cursor.getColumnIndex("n_files"))));
        }
    }
}
