package net.zalvodex.easyftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.codeeditor.CodeView;
import net.zalvodex.easyftp.adapter.FileItem;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private FtpTestServer server;

    @After
    public void tearDown() {
        ActMain.currentPath = null;
        if (server != null) {
            server.stop();
        }
    }

    /** Taps the row named name in the list (or grid) the activity shows. */
    static void tapRow(Activity activity, String name) {
        AbsListView list = activity.findViewById(R.id.list);
        if (list.getVisibility() != View.VISIBLE) {
            list = activity.findViewById(R.id.grid);
        }
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileItem) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Calls a method of the object the activity registered in its WebView under name, as the page's script would. */
    static void callPage(CodeView view, String name, String method, Object... args) throws Exception {
        Object bridge = ((ShadowWebView) shadowOf(view)).getJavascriptInterface(name);
        assertNotNull(name, bridge);
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the entry at position in the list of the MaterialDialog shown last. */
    static void chooseItem(int position) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUrl(CodeView view) {
        return ((ShadowWebView) shadowOf(view)).getLastLoadedUrl();
    }

    static String dialogText(Dialog dialog) {
        TextView text = dialog.findViewById(R.id.text);
        return text.getText().toString();
    }

    @Test
    public void localFileOpensEditsAndSaves() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "page.html");
        Files.write(file.toPath(), "<p>it's</p>".getBytes("UTF-8"));
        Activity main = AppLauncher.start();

        tapRow(main, "page.html");
        Intent intent = nextStarted(main);
        assertEquals(ActEditor.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActEditor> controller = Robolectric.buildActivity(ActEditor.class, intent).setup();
        ActEditor editor = controller.get();
        assertEquals("page.html", editor.getTitle().toString());
        CodeView code = editor.findViewById(R.id.code_view);
        assertEquals("file:///android_asset/codeview/editor.html?lang=html", lastUrl(code));
        callPage(code, "CodeView", "onReady");
        assertEquals("setCode('<p>it\\'s<\\/p>');", ((ShadowWebView) shadowOf(code)).getLastEvaluatedJavascript());

        // toolbar and selection bar call the page's functions
        editor.findViewById(R.id.toolbar_button_undo).performClick();
        assertEquals("javascript:undo()", lastUrl(code));
        editor.findViewById(R.id.toolbar_button_redo).performClick();
        assertEquals("javascript:redo()", lastUrl(code));
        long t = android.os.SystemClock.uptimeMillis();
        code.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        code.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        code.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("javascript:selectRange()", lastUrl(code));
        assertEquals(View.VISIBLE, editor.actionButtons.getVisibility());
        editor.onBackPressed();
        assertEquals("javascript:selection.cancel();", lastUrl(code));
        assertEquals(View.GONE, editor.actionButtons.getVisibility());
        // a long press does the same (WebView hands it to its listener)
        assertTrue(shadowOf(code).getOnLongClickListener().onLongClick(code));
        assertEquals("javascript:selectRange()", lastUrl(code));
        assertEquals(View.VISIBLE, editor.actionButtons.getVisibility());
        editor.findViewById(R.id.btn_action_select_line).performClick();
        assertEquals("javascript:selection.selectLine();", lastUrl(code));
        editor.findViewById(R.id.btn_action_paste).performClick();
        assertEquals("javascript:selection.paste();", lastUrl(code));
        editor.findViewById(R.id.btn_action_cancel).performClick();
        assertEquals("javascript:selection.cancel();", lastUrl(code));
        assertEquals(View.GONE, editor.actionButtons.getVisibility());

        // save: the page hands its text over, the user picks Save
        editor.findViewById(R.id.toolbar_button_save).performClick();
        assertEquals("javascript:grabCode()", lastUrl(code));
        callPage(code, "JSInterface", "grabCode", "<p>edited</p>");
        MaterialDialog choices = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, choices.getItems().size());
        chooseItem(0);
        assertEquals("<p>edited</p>" + System.lineSeparator(), new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(editor.getString(R.string.edited), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // back asks before leaving; Yes leaves and keeps the local file
        editor.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.confirm_exit_without_save), dialogText(confirm));
        ((MaterialDialog) confirm).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(file.exists());
    }

    /** Inserts a server row the way ActServerEdit stores one and opens ActServerView on its folder until name is listed. */
    static ActServerView openServer(FtpTestServer server, String folder, String name) throws Exception {
        SQLiteDatabase db = new FtpDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ftp_name", "test server");
        values.put("ftp_host", "127.0.0.1");
        values.put("ftp_port", server.port);
        values.put("ftp_path", folder);
        values.put("ftp_anonymous", 0);
        values.put("ftp_username", FtpTestServer.USER);
        values.put("ftp_password", FtpTestServer.PASSWORD);
        values.put("ftp_color", "#3F51B5");
        values.put("ftp_datetime", "2024-01-01 00:00:00");
        long id = db.insert("ftp", null, values);
        db.close();
        ActivityController<ActServerView> controller = Robolectric.buildActivity(ActServerView.class,
                new Intent(RuntimeEnvironment.getApplication(), ActServerView.class).putExtra("id_ftp", (int) id)).setup();
        AppLauncher.allow(controller);
        final ActServerView view = controller.get();
        AppLauncher.waitFor(() -> {
            AbsListView list = view.findViewById(R.id.list);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (((FileItem) list.getItemAtPosition(i)).getName().equals(name)) {
                    return true;
                }
            }
            return false;
        });
        return view;
    }

    /** Taps notes.txt in ActServerView and opens the editor it starts once the download is done. */
    static ActEditor openNotes(final ActServerView view) throws Exception {
        tapRow(view, "notes.txt");
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(view.getString(R.string.preparing_transfer), progress.getTitleView().getText().toString());
        final Intent[] started = new Intent[1];
        AppLauncher.waitFor(() -> (started[0] = nextStarted(view)) != null);
        assertFalse(progress.isShowing());
        assertEquals(ActEditor.class.getName(), started[0].getComponent().getClassName());
        assertEquals(1, started[0].getIntExtra("type", 0));
        assertEquals("/docs/", started[0].getStringExtra("ftp_folder_to"));
        return Robolectric.buildActivity(ActEditor.class, started[0]).setup().get();
    }

    static String text(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void remoteFileDownloadsEditsAndUploadsBack() throws Exception {
        server = new FtpTestServer();
        File remote = server.file("docs/notes.txt", "first line");
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        ActServerView view = openServer(server, "/docs/", "notes.txt");

        final ActEditor editor = openNotes(view);
        File cached = new File(editor.getIntent().getStringExtra("ab_path"));
        assertEquals("first line", text(cached));
        CodeView code = editor.findViewById(R.id.code_view);
        callPage(code, "CodeView", "onReady");
        assertEquals("setCode('first line');", ((ShadowWebView) shadowOf(code)).getLastEvaluatedJavascript());
        AppLauncher.waitFor(() -> hasInternet(editor));

        // Save uploads the edited text to the same folder and keeps the cached copy
        callPage(code, "JSInterface", "grabCode", "second version");
        chooseItem(0);
        AppLauncher.waitFor(() -> editor.getString(R.string.edited).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("second version" + System.lineSeparator(), text(remote));
        assertTrue(cached.exists());

        // opened again from the same server screen: a fresh copy, not one appended to the old
        ActEditor again = openNotes(view);
        assertEquals("second version" + System.lineSeparator(), text(cached));

        // Save & exit uploads, deletes the cached copy and leaves
        ShadowToast.reset();
        code = again.findViewById(R.id.code_view);
        AppLauncher.waitFor(() -> hasInternet(again));
        callPage(code, "JSInterface", "grabCode", "third");
        chooseItem(1);
        AppLauncher.waitFor(again::isFinishing);
        assertEquals("third" + System.lineSeparator(), text(remote));
        assertFalse(cached.exists());
    }

    static boolean hasInternet(ActEditor editor) {
        try {
            java.lang.reflect.Field field = ActEditor.class.getDeclaredField("transferMonitor");
            field.setAccessible(true);
            return ((net.zalvodex.easyftp.utils.NetworkMonitor) field.get(null)).hasInternet;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void remoteSaveWithoutInternetIsRefused() throws Exception {
        server = new FtpTestServer();
        File remote = server.file("docs/notes.txt", "first line");
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        final ActEditor editor = openNotes(openServer(server, "/docs/", "notes.txt"));
        AppLauncher.waitFor(() -> hasInternet(editor));
        TestNetwork.noInternet();
        AppLauncher.waitFor(() -> !hasInternet(editor));
        CodeView code = editor.findViewById(R.id.code_view);

        callPage(code, "JSInterface", "grabCode", "offline edit");
        chooseItem(0);
        assertEquals(editor.getString(R.string.intenet_connection_required), dialogText(ShadowDialog.getLatestDialog()));
        assertEquals("first line", text(remote));
    }
}
