/*
 * Lists the saved servers from the "ftp" table, sorted by name, and opens ActServerEdit: empty
 * from the button, or with the "id_ftp" extra of a tapped row. The query runs again on each
 * resume, so changes made in the editor appear on return. The cursor and database kept in fields
 * stay open while the adapter reads them, until the next reload or onDestroy.
 */
package net.zalvodex.easyftp;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvodex.easyftp.adapter.ConnectionCursorAdapter;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;
import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.StatusBarActivity;

/*
    Activity displays configured server list
 */

public class ActServerList extends StatusBarActivity {
    private static FtpDatabaseHelper databaseHelper;
    private static MessageHelper messageHelper;

    private static ListView serverListView;
    private static TextView emptyView;

    private Cursor serverCursor;
    private SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_servers_list);

        setTitle(R.string.servers);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getApplicationContext(), ActServerEdit.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        App application = (App) getApplication();
        application.onBackgrounded();
    }

    @Override
    public void onResume() {
        super.onResume();

        App application = (App) getApplication();
        // Hands this screen to the application lock before the list reloads.
        application.resumeLock(this);

        loadServers();
    }

    public void loadServers() {
        // Each resume queries again, so the cursor and database of the last one are closed first.
        if (serverCursor != null) {
            serverCursor.close();
            database.close();
        }
        databaseHelper = new FtpDatabaseHelper(this);
        messageHelper = new MessageHelper(getApplicationContext());

        emptyView = (TextView) findViewById(R.id.empty);
        serverListView = (ListView) findViewById(R.id.list);

        // The empty message is shown first and swapped for the list only when the query returns
        // rows, so zero servers leaves the message visible.
        emptyView.setVisibility(View.VISIBLE);
        serverListView.setVisibility(View.GONE);

        database = databaseHelper.getReadableDatabase();

        // Aliasing id_ftp as _id supplies the _id column that Android's CursorAdapter requires.
        String selectQuery = "SELECT *, id_ftp AS _id FROM ftp ORDER BY ftp_name ASC";
        serverCursor = database.rawQuery(selectQuery, null);

        if (serverCursor.getCount() > 0) {
            ConnectionCursorAdapter rowAdapter = new ConnectionCursorAdapter(this, R.layout.list_row_simple, serverCursor, 0);
            serverListView.setAdapter(rowAdapter);
            serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter item is the cursor moved to the tapped row, so its id_ftp
                    // identifies the server to edit.
                    Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
                    int ftpId = cursor.getInt(cursor.getColumnIndex("id_ftp"));

                    Intent intent = new Intent(getApplicationContext(), ActServerEdit.class);
                    intent.putExtra("id_ftp", ftpId);
                    startActivity(intent);
                }
            });

            emptyView.setVisibility(View.GONE);
            serverListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The cursor is closed before its database and then the helper, the reverse of the order
        // they were opened in.
        serverCursor.close();
        database.close();
        databaseHelper.close();
    }
}
