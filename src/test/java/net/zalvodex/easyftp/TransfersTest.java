/*
 * End-to-end Robolectric tests of the app's transfers against a local FTP test server: upload,
 * download, copy, stopping a running copy, and the error paths for a missing server, a missing
 * file, a refused move and a refused login. Each test seeds files in the server's home or in
 * external storage, then uses the UserActions helpers to tick rows, press the button or menu item,
 * walk the chooser dialogs and press OK. It then waits until the app asks for a service, runs that
 * service with runStartedService, and polls with AppLauncher.waitFor until the result is on disk
 * or on screen.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.dialogList;
import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.listed;
import static net.zalvodex.easyftp.UserActions.nextStarted;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.openServer;
import static net.zalvodex.easyftp.UserActions.randomBytes;
import static net.zalvodex.easyftp.UserActions.runStartedService;
import static net.zalvodex.easyftp.UserActions.running;
import static net.zalvodex.easyftp.UserActions.shown;
import static net.zalvodex.easyftp.UserActions.tapDialogRow;
import static net.zalvodex.easyftp.UserActions.tapRow;
import static net.zalvodex.easyftp.UserActions.text;
import static net.zalvodex.easyftp.UserActions.tick;
import static net.zalvodex.easyftp.UserActions.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import net.zalvodex.easyftp.ftp.TransferManager;
import net.zalvodex.easyftp.services.FtpCopyService;
import net.zalvodex.easyftp.services.FtpDownloadService;
import net.zalvodex.easyftp.services.FtpUploadService;
import net.zalvodex.easyftp.utils.FtpDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    /**
     * A new server is built for each test in setUp and stopped in tearDown.
     */
    FtpTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new FtpTestServer();
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
        // These static fields outlive an activity and carry over between tests in the same run, so
        // they are reset here; otherwise the next test's screens and choosers would start from
        // this test's folder, adapter or dialog.
        ActMain.currentPath = "";
        ActServerView.adapter = null;
        TransferManager.folderDialog = null;
    }

    /** The text of the message dialog shown last, or null while the latest dialog is another kind. */
    private static String message() {
        // Unlike UserActions.latestMessage, this returns null when the latest dialog has no text
        // view, so waitFor can keep polling while a progress or list dialog is the latest one.
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void uploadFromMainScreenSendsFilesAndFoldersWhole() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // randomBytes seeds its generator with the size, so these 300000 bytes are the same on
        // every run, and a byte-for-byte check shows the whole file arrived.
        byte[] big = randomBytes(300000);
        File folder = new File(root, "up/sub");
        folder.mkdirs();
        Files.write(new File(folder, "big.bin").toPath(), big);
        Files.write(new File(root, "note.txt").toPath(), "line one\nline two\n".getBytes("UTF-8"));
        // Stores the server with root as its folder and returns the row id that other tests pass
        // as the id_ftp extra.
        server.addRow("/");

        ActMain main = (ActMain) AppLauncher.start();
        // Ticks a folder and a single file, so the upload covers both a nested folder and a lone
        // file.
        tick(main, "up", "note.txt");
        main.findViewById(R.id.fab).performClick();

        tapDialogRow("Test server");
        // The remote folder chooser opens on the server's folder, here its root: OK sends there.
        dialogList();
        ok(latestDialog());
        // The service is only requested after the dialogs finish their work in the background, so
        // poll for it; peek leaves the intent queued for runStartedService to take.
        AppLauncher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        runStartedService(FtpUploadService.class);
        // The upload is done when the notification with id 101 carries the completed title.
        AppLauncher.waitFor(() -> main.getString(R.string.completed).equals(title(101)));
        assertArrayEquals(big, Files.readAllBytes(new File(server.home, "up/sub/big.bin").toPath()));
        assertEquals("line one\nline two\n", text(new File(server.home, "note.txt")));
    }

    @Test
    public void downloadFromServerViewBringsFilesAndFoldersWhole() throws Exception {
        byte[] big = randomBytes(200000);
        // server.file creates the file and its folders empty, and the random bytes then overwrite
        // it.
        Files.write(server.file("docs/deep/big.bin", "").toPath(), big);
        server.file("readme.txt", "hello\nworld\n");
        // A file named like its parent folder checks that download keeps the file and the folder
        // apart.
        server.file("docs/deep/deep", "same name as its folder\n");
        new File(Environment.getExternalStorageDirectory(), "inbox").mkdirs();
        ActServerView view = openServer(server.addRow("/"));

        tick(view, "docs", "readme.txt");
        view.findViewById(R.id.fab).performClick();
        // Each tap opens the next chooser level (tapDialogRow waits for the new dialog), from the
        // storage root down to inbox.
        tapDialogRow(view.getString(R.string.homepage));
        tapDialogRow("inbox");
        ok(latestDialog());
        AppLauncher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        runStartedService(FtpDownloadService.class);
        File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
        File got = new File(inbox, "docs/deep/big.bin");
        File readme = new File(inbox, "readme.txt");
        // Waiting for the transfer to stop as well as for the sizes makes sure the files are fully
        // written before they are compared.
        AppLauncher.waitFor(() -> got.length() == big.length && readme.exists() && !FtpDownloadService.TransferState.transfer.isRunning());
        assertArrayEquals(big, Files.readAllBytes(got.toPath()));
        assertEquals("hello\nworld\n", text(readme));
        assertEquals("same name as its folder\n", text(new File(inbox, "docs/deep/deep")));
    }

    @Test
    public void copyOnTheSameServerPutsCopiesInTheTargetFolder() throws Exception {
        byte[] big = randomBytes(150000);
        Files.write(server.file("src/pics/big.bin", "").toPath(), big);
        server.file("src/list.txt", "one\ntwo\n");
        new File(server.home, "backup").mkdirs();
        ActServerView view = openServer(server.addRow("/"));

        tapRow(view, "src");
        // Tapping a folder reloads the listing in the background; listed waits until the path is
        // /src/ and the spinner is gone.
        listed(view, "/src/");
        tick(view, "pics", "list.txt");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));
        tapDialogRow("backup");
        ok(latestDialog());
        AppLauncher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        runStartedService(FtpCopyService.class);
        File copy = new File(server.home, "backup/pics/big.bin");
        File text = new File(server.home, "backup/list.txt");
        AppLauncher.waitFor(() -> copy.length() == big.length && text.exists() && !FtpCopyService.TransferHolder.copyTask.isRunning());
        assertArrayEquals(big, Files.readAllBytes(copy.toPath()));
        assertEquals("one\ntwo\n", text(text));
        // The copy leaves the source file unchanged.
        assertArrayEquals(big, Files.readAllBytes(new File(server.home, "src/pics/big.bin").toPath()));
    }

    @Test
    public void copyWhileACopyRunsStopsTheRunningOneFirst() throws Exception {
        server.file("list.txt", "one\n");
        ActServerView view = openServer(server.addRow("/"));
        // Makes the activity manager report a copy service as running, so the copy started below
        // has to stop it first.
        running(FtpCopyService.class);

        tick(view, "list.txt");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));
        ok(latestDialog());

        // getNextStoppedService returns the intent of the app's last stopService call, or null if
        // there was none.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertNotNull("the running copy was not stopped", stopped);
        assertEquals(FtpCopyService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void uploadWithNoSavedServerOffersToAddOne() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "note.txt").toPath(), "x".getBytes("UTF-8"));
        ActMain main = (ActMain) AppLauncher.start();
        tick(main, "note.txt");
        main.findViewById(R.id.fab).performClick();

        // With no stored server, the dialog after the button press offers to add one, and OK opens
        // the server edit screen.
        ok(latestDialog());
        assertEquals(ActServerEdit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingAFileGoneFromTheServerShowsAnError() throws Exception {
        File notes = server.file("notes.txt", "some text\n");
        ActServerView view = openServer(server.addRow("/"));
        // The file is deleted after the listing, so its row still shows while the server no longer
        // has it.
        notes.delete();
        tapRow(view, "notes.txt");
        AppLauncher.waitFor(() -> "Error with FTP file".equals(message()));
        // After the error, no viewer or other screen is opened for the file.
        assertNull(nextStarted(view));
    }

    @Test
    public void aMoveTheServerRefusesIsReportedAsAnError() throws Exception {
        server.file("sub/inner.txt", "inner\n");
        // the target already holds a folder sub with a file in it, so the server refuses the move
        server.file("target/sub/other.txt", "other\n");
        ActServerView view = openServer(server.addRow("/"));

        tick(view, "sub");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_move));
        tapDialogRow("target");
        // The target folder's chooser lists in the background, so wait for its list before
        // pressing OK.
        dialogList();
        ok(latestDialog());
        ok(latestDialog()); // confirm the move
        // FTP reply code 553 means requested action not taken; the app shows the server's reply
        // text in the message dialog.
        AppLauncher.waitFor(() -> message() != null && message().startsWith("553"));
        // After the refused move, the source file is still in place.
        assertTrue(new File(server.home, "sub/inner.txt").exists());
    }

    @Test
    public void aServerThatRefusedTheLoginIsAskedAgainOnReload() throws Exception {
        server.file("readme.txt", "hello\n");
        int id = server.addRow("/");
        // the stored password is not the server's
        SQLiteDatabase db = new FtpDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues wrong = new ContentValues();
        wrong.put("ftp_password", "wrong");
        db.update("ftp", wrong, "id_ftp = ?", new String[]{String.valueOf(id)});
        db.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActServerView.class).putExtra("id_ftp", id);
        ActivityController<ActServerView> controller = Robolectric.buildActivity(ActServerView.class, intent).setup();
        // Taps Allow on the permission prompt, as openServer does.
        AppLauncher.allow(controller);
        ActServerView view = controller.get();
        TextView message = view.findViewById(R.id.txt_message);
        View loading = view.findViewById(R.id.prg_loading);
        AppLauncher.waitFor(() -> message.getVisibility() == View.VISIBLE);
        // Kept so the message after the reload can be compared with the first refusal.
        String refused = message.getText().toString();

        view.findViewById(R.id.toolbar_button_reload).performClick();
        // The spinner disappearing marks the end of the reload attempt.
        AppLauncher.waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(refused, message.getText().toString());
        // After the failed reload the message stays up and no listing is shown.
        assertEquals(View.GONE, shown(view).getVisibility());
    }
}
