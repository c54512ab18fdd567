/*
 * Covers saved server records: adding them on ActServerEdit, saves that are refused, editing and
 * deleting, and how ActServerList and ActMain's drawer show them. Each test gets a fresh
 * FtpTestServer, so a save is checked against a real login and a real path. Stored results are
 * read back from the app's SQLite database through rows, which copies each result row into
 * ContentValues. The static helpers clickDrawerRow, open, fill, save, addServer and rows are also
 * used by RemoteBrowserTest to create and open servers.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.find;
import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.latestMessage;
import static net.zalvodex.easyftp.UserActions.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import net.zalvodex.easyftp.utils.FtpDatabaseHelper;
import net.zalvodex.icomoon.IcomoonButtonToggle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Saved servers: add, refusals, edit, delete and the lists (ActServerEdit, ActServerList, the drawer). */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * A new server per test, created in setUp and stopped in tearDown.
     */
    private FtpTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new FtpTestServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Clicks the drawer row whose title is this text (the row is the title's clickable ancestor). */
    static void clickDrawerRow(Activity activity, String title) {
        // find returns the view showing this text in the drawer. That view may have no click
        // listener of its own, so the loop climbs parents until the first one that has one, and
        // clicks it.
        View view = find(activity.findViewById(R.id.drawer_content), title);
        assertNotNull("drawer row " + title, view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static ActServerEdit open(Intent intent) {
        // Setting the class lets both a blank Intent and one taken from getNextStartedActivity
        // open ActServerEdit; setup runs the create, start and resume steps.
        intent.setClass(RuntimeEnvironment.getApplication(), ActServerEdit.class);
        return Robolectric.buildActivity(ActServerEdit.class, intent).setup().get();
    }

    static void fill(ActServerEdit edit, String name, String host, String port, String path, String user, String password) {
        ((EditText) edit.findViewById(R.id.edt_display_name)).setText(name);
        ((EditText) edit.findViewById(R.id.edt_host)).setText(host);
        ((EditText) edit.findViewById(R.id.edt_port)).setText(port);
        ((EditText) edit.findViewById(R.id.edt_path)).setText(path);
        ((EditText) edit.findViewById(R.id.edt_username)).setText(user);
        ((EditText) edit.findViewById(R.id.edt_password)).setText(password);
    }

    /** Saves and waits until the screen either finishes (stored) or shows its message dialog (refused). */
    static void save(ActServerEdit edit) throws Exception {
        // The latest dialog is kept by reference, so any dialog shown by this save counts as new,
        // even one with the same text as before.
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.fab).performClick();
        AppLauncher.waitFor(() -> edit.isFinishing() || ShadowDialog.getLatestDialog() != before);
    }

    /** Adds a server as a user does on ActServerEdit; returns its id. */
    static int addServer(String name, FtpTestServer server, String path) throws Exception {
        ActServerEdit edit = open(new Intent());
        // The port goes in as text, and the path is passed as given; the editor stores it in the
        // form "/docs/", as the first test below shows.
        fill(edit, name, "127.0.0.1", "" + server.port, path, FtpTestServer.USER, FtpTestServer.PASSWORD);
        save(edit);
        assertTrue("saved", edit.isFinishing());
        // Several rows can share a name, so the last row the query returns supplies the id.
        List<ContentValues> rows = rows("SELECT * FROM ftp WHERE ftp_name = ?", name);
        return rows.get(rows.size() - 1).getAsInteger("id_ftp");
    }

    static List<ContentValues> rows(String sql, String... args) {
        // Opens the database through the app's own helper on each call, so reads see what the
        // screens just wrote.
        SQLiteDatabase db = new FtpDatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        List<ContentValues> rows = new ArrayList<>();
        // try-with-resources closes the cursor even if copying a row fails;
        // cursorRowToContentValues copies every column of the current row.
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                android.database.DatabaseUtils.cursorRowToContentValues(c, v);
                rows.add(v);
            }
        }
        return rows;
    }

    @Test
    public void addServerFromTheDrawerStoresItAndListsIt() throws Exception {
        // The docs folder exists, so the path "docs" entered below is found on the server.
        new java.io.File(server.home, "docs").mkdirs();
        Activity main = AppLauncher.start();
        // The drawer row for adding a server reads the add string followed by " ...".
        clickDrawerRow(main, main.getString(R.string.add) + " ...");
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActServerEdit.class.getName(), intent.getComponent().getClassName());

        ActServerEdit edit = open(intent);
        fill(edit, "Office", "127.0.0.1", "" + server.port, "docs", FtpTestServer.USER, FtpTestServer.PASSWORD);
        ((Spinner) edit.findViewById(R.id.cmb_color)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        save(edit);

        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        List<ContentValues> rows = rows("SELECT * FROM ftp");
        assertEquals(1, rows.size());
        ContentValues row = rows.get(0);
        assertEquals("127.0.0.1", row.getAsString("ftp_host"));
        assertEquals(server.port, (int) row.getAsInteger("ftp_port"));
        // The path entered as "docs" is stored with a slash on both ends, "/docs/".
        assertEquals("/docs/", row.getAsString("ftp_path"));
        assertEquals(FtpTestServer.USER, row.getAsString("ftp_username"));
        // The anonymous box was left unchecked, stored as 0.
        assertEquals(0, (int) row.getAsInteger("ftp_anonymous"));
        // The stored color is the entry at index 2 of the colors array, matching the spinner
        // position chosen above.
        assertEquals(edit.getResources().getStringArray(R.array.categories_colors)[2], row.getAsString("ftp_color"));

        // ActServerList and the drawer list it by name
        addServer("Archive", server, "");
        ActServerList list = Robolectric.buildActivity(ActServerList.class).setup().get();
        ListView listView = list.findViewById(R.id.list);
        assertEquals(View.VISIBLE, listView.getVisibility());
        // Archive is the first row although Office was saved first, so the list is ordered by
        // name.
        assertEquals(2, listView.getCount());
        Cursor first = (Cursor) listView.getItemAtPosition(0);
        assertEquals("Archive", first.getString(first.getColumnIndex("ftp_name")));
        // A new ActMain is built, so its drawer reads both saved rows.
        Activity main2 = Robolectric.buildActivity(ActMain.class).setup().get();
        assertNotNull(find(main2.findViewById(R.id.drawer_content), "Office"));
        assertNotNull(find(main2.findViewById(R.id.drawer_content), "Archive"));
    }

    @Test
    public void saveIsRefusedAndNothingStoredOnWrongPasswordMissingPathOrEmptyField() throws Exception {
        ActServerEdit edit = open(new Intent());
        // Every field is filled, but the password is wrong.
        fill(edit, "Office", "127.0.0.1", "" + server.port, "/", FtpTestServer.USER, "wrong");
        save(edit);
        assertFalse(edit.isFinishing());
        assertEquals("Could not login to the server", latestMessage());

        ((EditText) edit.findViewById(R.id.edt_password)).setText(FtpTestServer.PASSWORD);
        ((EditText) edit.findViewById(R.id.edt_path)).setText("/missing");
        // With the right password, a start path that does not exist on the server is refused with
        // its own message.
        save(edit);
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.path_not_found), latestMessage());
        // After a refusal the form page stays on screen.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.linear_page).getVisibility());

        // anonymous needs no user or password: the form goes to the server, which has no anonymous account
        ((IcomoonButtonToggle) edit.findViewById(R.id.ckb_anonymous)).setChecked(true);
        // Ticking anonymous hides the username block.
        assertEquals(View.GONE, edit.findViewById(R.id.linear_username).getVisibility());
        ((EditText) edit.findViewById(R.id.edt_path)).setText("");
        ((EditText) edit.findViewById(R.id.edt_username)).setText("");
        ((EditText) edit.findViewById(R.id.edt_password)).setText("");
        save(edit);
        // Empty user and password pass the form, and the refusal comes from the server's login.
        assertEquals("Could not login to the server", latestMessage());

        ((IcomoonButtonToggle) edit.findViewById(R.id.ckb_anonymous)).setChecked(false);
        ((EditText) edit.findViewById(R.id.edt_display_name)).setText("");
        // save is not used here, because it waits for the screen to finish or for a new dialog;
        // this refusal is looked up below as text in the window.
        edit.findViewById(R.id.fab).performClick();
        AppLauncher.waitFor(() -> true);
        assertNotNull(find(edit.getWindow().getDecorView(), edit.getString(R.string.enter_required_fields)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.linear_page).getVisibility());

        // None of the refused attempts stored a row.
        assertEquals(0, rows("SELECT * FROM ftp").size());
        ActServerList list = Robolectric.buildActivity(ActServerList.class).setup().get();
        // With no saved servers the list shows its empty view and hides the list.
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void editFromTheListUpdatesTheRowAndDeleteRemovesServerAndOperations() throws Exception {
        int id = addServer("Office", server, "/");
        ActServerList list = Robolectric.buildActivity(ActServerList.class).setup().get();
        ListView listView = list.findViewById(R.id.list);
        // Clicking the first row starts the editor with that server's id in the "id_ftp" extra.
        shadowOf(listView).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(id, intent.getIntExtra("id_ftp", 0));

        ActServerEdit edit = open(intent);
        assertEquals("Office", ((EditText) edit.findViewById(R.id.edt_display_name)).getText().toString());
        assertEquals("" + server.port, ((EditText) edit.findViewById(R.id.edt_port)).getText().toString());
        // The saved password is loaded back into its field.
        assertEquals(FtpTestServer.PASSWORD, ((EditText) edit.findViewById(R.id.edt_password)).getText().toString());
        assertFalse(((IcomoonButtonToggle) edit.findViewById(R.id.ckb_anonymous)).isChecked());
        // Editing an existing server shows the delete button.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.fab_delete).getVisibility());
        ((EditText) edit.findViewById(R.id.edt_display_name)).setText("Home");
        save(edit);
        assertTrue(edit.isFinishing());
        assertEquals(edit.getString(R.string.edited), ShadowToast.getTextOfLatestToast());
        List<ContentValues> rows = rows("SELECT * FROM ftp");
        assertEquals(1, rows.size());
        assertEquals("Home", rows.get(0).getAsString("ftp_name"));

        // An operations row tied to this server through opr_id_ftp, so the delete can be checked
        // to remove it as well.
        SQLiteDatabase db = new FtpDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues op = new ContentValues();
        op.put("opr_id_ftp", id);
        op.put("opr_type", 1);
        db.insert("operations", null, op);

        edit = open(new Intent().putExtra("id_ftp", id));
        edit.findViewById(R.id.fab_delete).performClick();
        // Confirms the delete in its dialog.
        ok(latestDialog());
        assertEquals(0, rows("SELECT * FROM ftp").size());
        assertEquals(0, rows("SELECT * FROM operations").size());
        // After the delete the editor starts ActMain and finishes.
        assertEquals(ActMain.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
        assertTrue(edit.isFinishing());

        // the editor built again on the deleted server, as after a rotation, closes
        assertTrue(open(new Intent().putExtra("id_ftp", id)).isFinishing());
    }

    @Test
    public void listBackFromAddingAServerShowsItAndClosesTheOldCursor() throws Exception {
        addServer("Office", server, "/");
        ActivityController<ActServerList> screen = Robolectric.buildActivity(ActServerList.class).setup();
        ListView listView = screen.get().findViewById(R.id.list);
        // The list's first cursor is kept to check below that it was closed on return.
        SQLiteCursor first = (SQLiteCursor) ((CursorAdapter) listView.getAdapter()).getCursor();

        // The list's add button starts the editor.
        screen.get().findViewById(R.id.fab).performClick();
        ActServerEdit edit = open(shadowOf(screen.get()).getNextStartedActivity());
        fill(edit, "Archive", "127.0.0.1", "" + server.port, "/", FtpTestServer.USER, FtpTestServer.PASSWORD);
        save(edit);
        // Pause, stop, restart and resume play out coming back to the list from the editor, which
        // reloads it.
        screen.pause().stop().restart().resume();

        assertEquals(2, listView.getCount());
        // The old cursor is closed, and so is the database connection it came from.
        assertTrue(first.isClosed());
        assertFalse(first.getDatabase().isOpen());
    }
}
