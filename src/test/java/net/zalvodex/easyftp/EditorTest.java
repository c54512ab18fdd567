/*
 * Robolectric tests that drive ActEditor the way a user does: they tap a file row, follow the
 * Intent that starts, and build the editor from it, for both local files and files on an
 * FtpTestServer. The WebView page is never run, so the tests act as the page by calling the Java
 * objects the activity registered as JavaScript interfaces. They then check the javascript: URLs
 * the activity loads, the dialogs and toasts it shows, and the bytes that end up on disk or on the
 * server. Remote tests wait until the editor's network monitor reports internet before saving,
 * because a save without it is refused.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.chooseItem;
import static net.zalvodex.easyftp.UserActions.follow;
import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.latestMessage;
import static net.zalvodex.easyftp.UserActions.nextStarted;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.openServer;
import static net.zalvodex.easyftp.UserActions.rows;
import static net.zalvodex.easyftp.UserActions.tapRow;
import static net.zalvodex.easyftp.UserActions.text;
import static net.zalvodex.easyftp.UserActions.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.codeeditor.CodeView;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    /**
     * Set only by the remote tests; it stays null in the local ones, which is why tearDown checks
     * it before stopping.
     */
    private FtpTestServer server;

    @After
    public void tearDown() {
        // ActMain.currentPath is a static field, so a folder entered by one test, such as drafts
        // below, would otherwise still be set when the next test starts the main screen.
        ActMain.currentPath = null;
        if (server != null) {
            server.stop();
        }
    }

    /** Calls a method of the object the activity registered in its WebView under name, as the page's script would. */
    static void callPage(CodeView view, String name, String method, Object... args) throws Exception {
        // The shadow returns the object the activity passed to addJavascriptInterface under this
        // name.
        Object bridge = ((ShadowWebView) shadowOf(view)).getJavascriptInterface(name);
        // The name is the assertion message, so a failure says which interface was never
        // registered.
        assertNotNull(name, bridge);
        // Every declared method with this name is invoked with the same arguments. If none
        // matches, nothing is called and nothing fails.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                // setAccessible lets the call reach methods whose class or method is not public.
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Runs whatever the bridge method posted to the main thread, such as showing a dialog or
        // evaluating script, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastUrl(CodeView view) {
        // The activity sends its commands to the page as javascript: URLs, so this value is the
        // latest command it issued.
        return ((ShadowWebView) shadowOf(view)).getLastLoadedUrl();
    }

    @Test
    public void localFileOpensEditsAndSaves() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "page.html");
        // The apostrophe and the closing tag test the escaping: the expected call further down has
        // the quote preceded by a backslash, and the slash in </p> written as \/ (the Java literal
        // doubles each backslash).
        Files.write(file.toPath(), "<p>it's</p>".getBytes("UTF-8"));
        Activity main = AppLauncher.start();

        tapRow(main, "page.html");
        ActEditor editor = follow(main, ActEditor.class);
        assertEquals("page.html", editor.getTitle().toString());
        CodeView code = editor.findViewById(R.id.code_view);
        // The lang parameter is html here, matching the extension of page.html.
        assertEquals("file:///android_asset/codeview/editor.html?lang=html", lastUrl(code));
        // The test plays the page reporting that it has loaded; the setCode call checked next is
        // what the activity sends in response.
        callPage(code, "CodeView", "onReady");
        assertEquals("setCode('<p>it\\'s<\\/p>');", ((ShadowWebView) shadowOf(code)).getLastEvaluatedJavascript());

        // toolbar and selection bar call the page's functions
        editor.findViewById(R.id.toolbar_button_undo).performClick();
        assertEquals("javascript:undo()", lastUrl(code));
        editor.findViewById(R.id.toolbar_button_redo).performClick();
        assertEquals("javascript:redo()", lastUrl(code));
        long t = android.os.SystemClock.uptimeMillis();
        // A press, a release 50 ms later, and a second press 100 ms after that release. The editor
        // reads this as a double tap and enters selection mode, loading selectRange() and showing
        // the action buttons.
        code.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        code.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        code.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("javascript:selectRange()", lastUrl(code));
        assertEquals(View.VISIBLE, editor.actionButtons.getVisibility());
        // While selection mode is on, back cancels the selection and hides the buttons instead of
        // leaving the editor.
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
        // Save does not read the text directly: it asks the page through grabCode(), and the page
        // answers by calling JSInterface.grabCode with its content, as the next line plays.
        assertEquals("javascript:grabCode()", lastUrl(code));
        callPage(code, "JSInterface", "grabCode", "<p>edited</p>");
        MaterialDialog choices = latestDialog();
        // Three save choices are offered. Index 0 is the plain save used here, which keeps the
        // editor open.
        assertEquals(3, choices.getItems().size());
        chooseItem(0);
        // The written file ends with the platform line separator after the text the page handed
        // over.
        assertEquals("<p>edited</p>" + System.lineSeparator(), text(file));
        assertEquals(editor.getString(R.string.edited), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // back asks before leaving; Yes leaves and keeps the local file
        editor.onBackPressed();
        // A save just made does not stop back from asking for confirmation.
        assertEquals(editor.getString(R.string.confirm_exit_without_save), latestMessage());
        ok(latestDialog());
        assertTrue(editor.isFinishing());
        // For a local file, leaving keeps the file; contrast the remote Save & exit, which deletes
        // the cached copy.
        assertTrue(file.exists());
    }

    /** Taps the file in the local list and opens the editor the tap starts. */
    private static ActivityController<ActEditor> openLocal(Activity main, String name) {
        tapRow(main, name);
        return Robolectric.buildActivity(ActEditor.class, nextStarted(main)).setup();
    }

    @Test
    public void saveChoicesShowWhenThePageCallsFromItsBridgeThread() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "page.txt"), "text");
        ActEditor editor = openLocal(AppLauncher.start(), "page.txt").get();
        // Reaches the save bridge object directly so it can be called off the main thread.
        Object bridge = ((ShadowWebView) shadowOf((CodeView) editor.findViewById(R.id.code_view))).getJavascriptInterface("JSInterface");
        Method grabCode = bridge.getClass().getDeclaredMethod("grabCode", String.class);
        grabCode.setAccessible(true);
        // A one-slot array carries any exception out of the lambda, which may not assign a local
        // variable. join() makes the write visible to this thread.
        Throwable[] failure = new Throwable[1];

        // a WebView calls its page's bridge objects on a thread of its own
        Thread thread = new Thread(() -> {
            try {
                grabCode.invoke(bridge, "edited");
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "JavaBridge");
        thread.start();
        thread.join();
        // The dialog can only appear once main-thread work posted from the bridge thread has run.
        shadowOf(Looper.getMainLooper()).idle();

        if (failure[0] != null) {
            // Method.invoke wraps an exception thrown inside grabCode in
            // InvocationTargetException, so the cause shows up in this error.
            throw new AssertionError("the bridge call failed", failure[0]);
        }
        assertEquals(3, latestDialog().getItems().size());
    }

    @Test
    public void aFileGoneBeforeItOpensClosesTheEditorAndSaysWhy() throws Exception {
        File file = write(new File(Environment.getExternalStorageDirectory(), "gone.txt"), "text");
        Activity main = AppLauncher.start();
        // The main screen has already listed the file, so its row is still there when it is
        // tapped, but the file is gone.
        assertTrue(file.delete());

        ActEditor editor = openLocal(main, "gone.txt").get();

        assertTrue(editor.isFinishing());
        // The toast text is also the assertion message, so a failure shows what the toast actually
        // said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("gone.txt"));
    }

    @Test
    public void anEmptyFileOpensInTheEditor() throws Exception {
        // A zero-byte file must not be treated like a missing one.
        write(new File(Environment.getExternalStorageDirectory(), "empty.txt"), "");

        ActEditor editor = openLocal(AppLauncher.start(), "empty.txt").get();

        assertFalse(editor.isFinishing());
    }

    @Test
    public void saveIntoAFolderRemovedMeanwhileSaysItFailed() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "drafts");
        File file = write(new File(folder, "page.txt"), "text");
        Activity main = AppLauncher.start();
        tapRow(main, "drafts");
        // The folder listing loads asynchronously, so the test polls until the file's row appears.
        AppLauncher.waitFor(() -> rows(main).contains("page.txt"));
        ActEditor editor = openLocal(main, "page.txt").get();
        // The folder and file are removed after the editor has opened, so the save target's parent
        // no longer exists.
        assertTrue(file.delete() && folder.delete());
        // Clears earlier toasts so the assertNull below sees only toasts from this save.
        ShadowToast.reset();

        callPage(editor.findViewById(R.id.code_view), "JSInterface", "grabCode", "edited");
        // The second choice, which in the remote test saves and leaves. Here the failure keeps the
        // editor open and is reported in a dialog naming the file, with no toast.
        chooseItem(1);

        assertTrue(latestMessage(), latestMessage().contains("page.txt"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void leavingForAnotherAppAndComingBackKeepsThePage() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "page.txt"), "text");
        ActivityController<ActEditor> controller = openLocal(AppLauncher.start(), "page.txt");
        CodeView code = controller.get().findViewById(R.id.code_view);

        // Plays leaving for another app and returning.
        controller.pause().stop().restart().resume();

        // The same CodeView instance proves the activity kept its view, and so its loaded page,
        // instead of rebuilding it.
        assertSame(code, controller.get().findViewById(R.id.code_view));
    }

    /** Taps notes.txt in ActServerView and opens the editor it starts once the download is done. */
    static ActEditor openNotes(final ActServerView view) throws Exception {
        tapRow(view, "notes.txt");
        MaterialDialog progress = latestDialog();
        // A progress dialog titled preparing_transfer stays up while the file downloads.
        assertEquals(view.getString(R.string.preparing_transfer), progress.getTitleView().getText().toString());
        final Intent[] started = new Intent[1];
        // Polls until the download finishes and the editor Intent is started. The lambda stores
        // the Intent in the array because it cannot assign a local.
        AppLauncher.waitFor(() -> (started[0] = nextStarted(view)) != null);
        assertFalse(progress.isShowing());
        assertEquals(ActEditor.class.getName(), started[0].getComponent().getClassName());
        // The type extra is 1 for this remote open, and ftp_folder_to names the server folder the
        // upload goes back to.
        assertEquals(1, started[0].getIntExtra("type", 0));
        assertEquals("/docs/", started[0].getStringExtra("ftp_folder_to"));
        return Robolectric.buildActivity(ActEditor.class, started[0]).setup().get();
    }

    @Test
    public void remoteFileDownloadsEditsAndUploadsBack() throws Exception {
        server = new FtpTestServer();
        File remote = server.file("docs/notes.txt", "first line");
        // Reports a Wi-Fi network so the app treats the device as online.
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        ActServerView view = openServer(server.addRow("/docs/"));

        final ActEditor editor = openNotes(view);
        // ab_path names the local copy the download wrote, which the editor edits.
        File cached = new File(editor.getIntent().getStringExtra("ab_path"));
        assertEquals("first line", text(cached));
        CodeView code = editor.findViewById(R.id.code_view);
        callPage(code, "CodeView", "onReady");
        assertEquals("setCode('first line');", ((ShadowWebView) shadowOf(code)).getLastEvaluatedJavascript());
        // Waits for the monitor to see the network, because a save without internet is refused.
        AppLauncher.waitFor(() -> hasInternet(editor));

        // Save uploads the edited text to the same folder and keeps the cached copy
        callPage(code, "JSInterface", "grabCode", "second version");
        chooseItem(0);
        // The upload runs off the main thread, so the test waits for the success toast before
        // reading the server file.
        AppLauncher.waitFor(() -> editor.getString(R.string.edited).equals(ShadowToast.getTextOfLatestToast()));
        // As with a local save, the uploaded text ends with the line separator.
        assertEquals("second version" + System.lineSeparator(), text(remote));
        assertTrue(cached.exists());

        // opened again from the same server screen: a fresh copy, not one appended to the old
        ActEditor again = openNotes(view);
        // Reopening downloads the file again into the same cached path. Its content is exactly the
        // uploaded text, with no leftover of the earlier copy before it.
        assertEquals("second version" + System.lineSeparator(), text(cached));

        // Save & exit uploads, deletes the cached copy and leaves
        ShadowToast.reset();
        code = again.findViewById(R.id.code_view);
        AppLauncher.waitFor(() -> hasInternet(again));
        callPage(code, "JSInterface", "grabCode", "third");
        // Choice 1 uploads, deletes the cached copy and finishes the editor.
        chooseItem(1);
        AppLauncher.waitFor(again::isFinishing);
        assertEquals("third" + System.lineSeparator(), text(remote));
        assertFalse(cached.exists());
    }

    @Test
    public void remoteSaveThatCannotLogInSaysSo() throws Exception {
        server = new FtpTestServer();
        File remote = server.file("docs/notes.txt", "first line");
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        // The row id is kept so the test can change this row's stored password after the editor
        // opens.
        int id = server.addRow("/docs/");
        final ActEditor editor = openNotes(openServer(id));
        AppLauncher.waitFor(() -> hasInternet(editor));
        // the server no longer takes the stored password
        ContentValues password = new ContentValues();
        password.put("ftp_password", "changed");
        // The new value no longer matches FtpTestServer.PASSWORD, so the app's next login fails.
        // The empty-string concatenation turns the id into the string whereArgs needs.
        new FtpDatabaseHelper(editor).getWritableDatabase().update("ftp", password, "id_ftp = ?", new String[]{"" + id});
        ShadowToast.reset();

        callPage(editor.findViewById(R.id.code_view), "JSInterface", "grabCode", "lost edit");
        chooseItem(0);
        // The upload's progress dialog. Waiting for it to close means the attempt is over.
        MaterialDialog progress = latestDialog();
        AppLauncher.waitFor(() -> !progress.isShowing());

        // A different dialog, the error, is now the latest one.
        assertNotEquals(progress, ShadowDialog.getLatestDialog());
        assertEquals("Could not login to the server", latestMessage());
        // No success toast appears, and the server file keeps its old text.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("first line", text(remote));
    }

    static boolean hasInternet(ActEditor editor) {
        try {
            // The monitor is a private field, read by reflection. Passing null to get() reads it
            // as a static field.
            java.lang.reflect.Field field = ActEditor.class.getDeclaredField("networkMonitor");
            field.setAccessible(true);
            return ((net.zalvodex.easyftp.utils.NetworkMonitor) field.get(null)).hasInternet;
        } catch (ReflectiveOperationException e) {
            // Turns the checked reflection exception into an assertion failure, so callers can use
            // this inside waitFor lambdas.
            throw new AssertionError(e);
        }
    }

    @Test
    public void remoteSaveWithoutInternetIsRefused() throws Exception {
        server = new FtpTestServer();
        File remote = server.file("docs/notes.txt", "first line");
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        final ActEditor editor = openNotes(openServer(server.addRow("/docs/")));
        AppLauncher.waitFor(() -> hasInternet(editor));
        // Takes the network away after the editor has seen it, then waits for the monitor to
        // notice before saving.
        TestNetwork.noInternet();
        AppLauncher.waitFor(() -> !hasInternet(editor));
        CodeView code = editor.findViewById(R.id.code_view);

        callPage(code, "JSInterface", "grabCode", "offline edit");
        chooseItem(0);
        // The save stops with this message (the string key is spelled as the app defines it), and
        // nothing is uploaded.
        assertEquals(editor.getString(R.string.intenet_connection_required), latestMessage());
        assertEquals("first line", text(remote));
    }
}
