package net.zalvodex.easyftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.easyftp.adapter.FileItem;
import net.zalvodex.easyftp.adapter.FileListAdapter;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
    FtpTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new FtpTestServer();
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
        ActMain.currentPath = "";
        ActServerView.adapter = null;
        TransferManager.folderDialog = null;
    }

    /** Opens the remote browser on a server as the drawer's server row does, and waits for the listing. */
    static ActServerView openServer(int idFtp) throws Exception {
        ActServerView.adapter = null;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActServerView.class).putExtra("id_ftp", idFtp);
        ActServerView view = Robolectric.buildActivity(ActServerView.class, intent).setup().get();
        AppLauncher.waitFor(() -> ActServerView.adapter != null);
        return view;
    }

    /** Stores the server as ActServerEdit does after a successful test. */
    static int addServer(FtpTestServer server) {
        SQLiteDatabase db = new FtpDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ftp_name", "Test server");
        values.put("ftp_host", "127.0.0.1");
        values.put("ftp_port", server.port);
        values.put("ftp_path", "/");
        values.put("ftp_anonymous", 0);
        values.put("ftp_username", FtpTestServer.USER);
        values.put("ftp_password", FtpTestServer.PASSWORD);
        values.put("ftp_color", "#1565C0");
        values.put("ftp_datetime", "2024-01-01 00:00:00");
        int id = (int) db.insert("ftp", null, values);
        db.close();
        return id;
    }

    static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    /** Ticks the row with this name as a user taps its check box. */
    static void tick(FileListAdapter adapter, ListView list, String name) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((FileItem) adapter.getItem(i)).getName().equals(name)) {
                View row = adapter.getView(i, null, list);
                row.findViewById(R.id.ckb_select_container).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row with this name in the list of the latest dialog. */
    static void tapDialogRow(String name) throws Exception {
        AppLauncher.waitFor(() -> {
            ListView list = (ListView) latestDialog().findViewById(R.id.list);
            return latestDialog().isShowing() && list != null && list.getVisibility() == View.VISIBLE && list.getAdapter() != null;
        });
        MaterialDialog dialog = latestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String rowName = item instanceof FileItem ? ((FileItem) item).getName()
                    : ((android.database.Cursor) item).getString(((android.database.Cursor) item).getColumnIndex("ftp_name"));
            if (name.equals(rowName)) {
                list.performItemClick(null, i, i);
                AppLauncher.waitFor(() -> latestDialog() != dialog || !dialog.isShowing());
                return;
            }
        }
        throw new AssertionError("no dialog row " + name);
    }

    /** Runs the service the app asked to start, as the system would. */
    static <T extends Service> T runStartedService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T service = Robolectric.buildService(type, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    @Test
    public void uploadFromMainScreenSendsFilesAndFoldersWhole() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        byte[] big = randomBytes(300000);
        File folder = new File(root, "up/sub");
        folder.mkdirs();
        Files.write(new File(folder, "big.bin").toPath(), big);
        Files.write(new File(root, "note.txt").toPath(), "line one\nline two\n".getBytes("UTF-8"));
        addServer(server);

        ActMain main = (ActMain) AppLauncher.start();
        ListView list = main.findViewById(R.id.list);
        tick(ActMain.fileAdapter, list, "up");
        tick(ActMain.fileAdapter, list, "note.txt");
        main.findViewById(R.id.fab).performClick();

        tapDialogRow("Test server");
        // The remote folder chooser opens on the server's folder, here its root: OK sends there.
        AppLauncher.waitFor(() -> {
            ListView l = (ListView) latestDialog().findViewById(R.id.list);
            return latestDialog().isShowing() && l != null && l.getVisibility() == View.VISIBLE;
        });
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        AppLauncher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        runStartedService(FtpUploadService.class);
        AppLauncher.waitFor(() -> main.getString(R.string.completed).equals(TransferControlTest.title(101)));
        assertArrayEquals(big, Files.readAllBytes(new File(server.home, "up/sub/big.bin").toPath()));
        assertEquals("line one\nline two\n", new String(Files.readAllBytes(new File(server.home, "note.txt").toPath()), "UTF-8"));
    }

    @Test
    public void downloadFromServerViewBringsFilesAndFoldersWhole() throws Exception {
        byte[] big = randomBytes(200000);
        Files.write(server.file("docs/deep/big.bin", "").toPath(), big);
        server.file("readme.txt", "hello\nworld\n");
        server.file("docs/deep/deep", "same name as its folder\n");
        new File(Environment.getExternalStorageDirectory(), "inbox").mkdirs();
        ActServerView view = openServer(addServer(server));

        ListView list = view.findViewById(R.id.list);
        tick(ActServerView.adapter, list, "docs");
        tick(ActServerView.adapter, list, "readme.txt");
        view.findViewById(R.id.fab).performClick();
        tapDialogRow(view.getString(R.string.homepage));
        tapDialogRow("inbox");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        AppLauncher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        runStartedService(FtpDownloadService.class);
        File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
        File got = new File(inbox, "docs/deep/big.bin");
        File readme = new File(inbox, "readme.txt");
        AppLauncher.waitFor(() -> got.length() == big.length && readme.exists() && !FtpDownloadService.TransferState.transfer.isRunning());
        assertArrayEquals(big, Files.readAllBytes(got.toPath()));
        assertEquals("hello\nworld\n", new String(Files.readAllBytes(readme.toPath()), "UTF-8"));
        assertEquals("same name as its folder\n", new String(Files.readAllBytes(new File(inbox, "docs/deep/deep").toPath()), "UTF-8"));
    }

    @Test
    public void copyOnTheSameServerPutsCopiesInTheTargetFolder() throws Exception {
        byte[] big = randomBytes(150000);
        Files.write(server.file("src/pics/big.bin", "").toPath(), big);
        server.file("src/list.txt", "one\ntwo\n");
        new File(server.home, "backup").mkdirs();
        ActServerView view = openServer(addServer(server));

        tapServerFolder(view, "src");
        ListView list = view.findViewById(R.id.list);
        tick(ActServerView.adapter, list, "pics");
        tick(ActServerView.adapter, list, "list.txt");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));
        tapDialogRow("backup");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        AppLauncher.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);

        runStartedService(FtpCopyService.class);
        File copy = new File(server.home, "backup/pics/big.bin");
        File text = new File(server.home, "backup/list.txt");
        AppLauncher.waitFor(() -> copy.length() == big.length && text.exists() && !FtpCopyService.TransferHolder.copyTask.isRunning());
        assertArrayEquals(big, Files.readAllBytes(copy.toPath()));
        assertEquals("one\ntwo\n", new String(Files.readAllBytes(text.toPath()), "UTF-8"));
        assertArrayEquals(big, Files.readAllBytes(new File(server.home, "src/pics/big.bin").toPath()));
    }

    @Test
    public void copyWhileACopyRunsStopsTheRunningOneFirst() throws Exception {
        server.file("list.txt", "one\n");
        ActServerView view = openServer(addServer(server));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(view, FtpCopyService.class);
        shadowOf((ActivityManager) view.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        tick(ActServerView.adapter, (ListView) view.findViewById(R.id.list), "list.txt");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_copy));
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertNotNull("the running copy was not stopped", stopped);
        assertEquals(FtpCopyService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void uploadWithNoSavedServerOffersToAddOne() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "note.txt").toPath(), "x".getBytes("UTF-8"));
        ActMain main = (ActMain) AppLauncher.start();
        tick(ActMain.fileAdapter, (ListView) main.findViewById(R.id.list), "note.txt");
        main.findViewById(R.id.fab).performClick();

        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(ActServerEdit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens a remote folder as a user taps its row, and waits for its listing. */
    static void tapServerFolder(ActServerView view, String name) throws Exception {
        FileListAdapter before = ActServerView.adapter;
        ListView list = view.findViewById(R.id.list);
        for (int i = 0; i < before.getCount(); i++) {
            if (((FileItem) before.getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                AppLauncher.waitFor(() -> ActServerView.adapter != before);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
