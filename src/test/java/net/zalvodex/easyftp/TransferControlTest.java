/*
 * Robolectric tests run the FTP transfer services against an in-process FtpTestServer and check
 * what ends up on local storage or in the server's home folder. Each test queues an operation
 * through TransferManager as the screens do, and waits for the listener to hand back the saved id.
 * It then starts FtpDownloadService, FtpUploadService or FtpCopyService with that id and steers
 * the service by passing the intents held by its notification to onStartCommand. The server is
 * reached by reflection to slow transfers or to report one unfinished, and TestNetwork switches
 * the connection and internet reachability. Before each test a new server and Wi-Fi are set up,
 * and after it the server is stopped.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.follow;
import static net.zalvodex.easyftp.UserActions.notification;
import static net.zalvodex.easyftp.UserActions.randomBytes;
import static net.zalvodex.easyftp.UserActions.runService;
import static net.zalvodex.easyftp.UserActions.text;
import static net.zalvodex.easyftp.UserActions.title;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpScanTask;
import net.zalvodex.easyftp.ftp.TransferManager;
import net.zalvodex.easyftp.services.FtpCopyService;
import net.zalvodex.easyftp.services.FtpDownloadService;
import net.zalvodex.easyftp.services.FtpUploadService;
import net.zalvodex.easyftp.task.FileCollectTask;
import net.zalvodex.easyftp.utils.SettingsStore;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransferControlTest {
    FtpTestServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // A new server per test, so files, stored rows and ftplets added by one test never reach
        // the next.
        server = new FtpTestServer();
        // Transfers wait for an allowed, reachable network, so every test starts on Wi-Fi with the
        // internet check answering.
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // The server must be stopped even when a test fails, or its port and threads stay in use.
        server.stop();
    }

    private DefaultFtpServer ftp() throws Exception {
        java.lang.reflect.Field field = FtpTestServer.class.getDeclaredField("server");
        field.setAccessible(true);
        // The cast expects FtpTestServer's private field named server to hold a DefaultFtpServer;
        // the tests change its users and ftplets and read its statistics.
        return (DefaultFtpServer) field.get(server);
    }

    /** The test server lets the user send and fetch at most this many bytes a second. */
    void throttle(int bytesPerSecond) throws Exception {
        DefaultFtpServer ftp = ftp();
        // A copy of the stored user gets new authorities: write permission plus a rate limit in
        // both directions. Saving it back throttles later logins, and only later ones. At 150000
        // bytes a second, a 900000-byte file takes about six seconds, which leaves time to pause
        // it.
        BaseUser user = new BaseUser(ftp.getUserManager().getUserByName(FtpTestServer.USER));
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new TransferRatePermission(bytesPerSecond, bytesPerSecond)));
        ftp.getUserManager().save(user);
    }

    /** From now on the test server sends this file whole, then replies that the transfer did not complete. */
    void failTransfersOf(String name) throws Exception {
        // The ftplet is kept under the key fail and affects downloads from this call on, including
        // the reads a remote copy makes.
        ftp().getServerContext().getFtpletContainer().getFtplets().put("fail", new DefaultFtplet() {
            @Override
            public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws IOException {
                // Any other file goes the normal way; the request argument is matched exactly as
                // the client sent it.
                if (!name.equals(request.getArgument())) {
                    return FtpletResult.DEFAULT;
                }
                try (InputStream in = session.getFileSystemView().getFile(name).createInputStream(0)) {
                    session.write(new DefaultFtpReply(150, "Sending " + name));
                    // The whole file goes out over the data connection from offset 0, so the
                    // client receives every byte.
                    session.getDataConnection().openConnection().transferToClient(session, in);
                    session.getDataConnection().closeDataConnection();
                    // Sent after all the data, the 451 reply is what marks the transfer
                    // unfinished.
                    session.write(new DefaultFtpReply(451, "Transfer not completed"));
                } catch (Exception e) {
                    throw new IOException(e);
                }
                // SKIP stops the server from running its own download handling, which would send
                // the file a second time.
                return FtpletResult.SKIP;
            }
        });
    }

    /** Queues an upload of these local files into the remote folder as ActMain does, and returns the transfer id. */
    int queueUpload(int ftpId, String remoteFolder, File... files) throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Long> sizes = new ArrayList<>();
        ArrayList<Boolean> dirs = new ArrayList<>();
        for (File f : files) {
            paths.add(f.getAbsolutePath());
            sizes.add(f.length());
            dirs.add(f.isDirectory());
        }
        // Paths, sizes and folder flags are parallel lists in argument order. The source prefix is
        // the first file's parent plus a slash, so all the files are taken to share that folder:
        // X/movie.bin gives X/. Uploads use a config built from the stored row without logging in.
        return queue(new FtpConfig(ftpId, app), ftpId, Constants.Interruptions.InterruptionCodes.UPLOAD, files[0].getParent() + "/", remoteFolder, paths, sizes, dirs);
    }

    int queue(FtpConfig config, int ftpId, int type, String sourcePrefix, String folderTo, ArrayList<String> paths, ArrayList<Long> sizes, ArrayList<Boolean> dirs) throws Exception {
        // The listener reports the saved id later, so it is kept in a one-element array and polled
        // until it is nonzero; the cancel flag is not used here.
        int[] id = {0};
        new TransferManager(app).queueOperation(config, ftpId, type,
                sourcePrefix, folderTo, paths, sizes, dirs, listener(id, new boolean[1]));
        AppLauncher.waitFor(() -> id[0] != 0);
        return id[0];
    }

    /** A listener as the screens hand to TransferManager: saved gets the saved operation's id, cancelled turns true on a cancel. */
    static TransferManager.OperationListener listener(int[] saved, boolean[] cancelled) {
        return new TransferManager.OperationListener() {
            public void onCollectProgress(FileCollectTask.Progress progress) {
            }

            public void onScanProgress(FtpScanTask.ScannedFile progress) {
            }

            public void onOperationSaved(int operationId) {
                saved[0] = operationId;
            }

            public void onCancelled() {
                cancelled[0] = true;
            }
        };
    }

    static Intent startIntent(Class<?> service, int idTransfer) {
        // The start action and id_transfer extra are what the services read; the tests send them
        // directly, without going through a screen.
        return new Intent(RuntimeEnvironment.getApplication(), service).setAction("net.zalvodex.easyftp.action.ftp.start").putExtra("id_transfer", idTransfer);
    }

    /** Taps a button of the service's notification: the system hands its intent to the service. */
    static void tapAction(Service service, int id, String button) {
        // The notification posted under this id is looked up; each service uses its own, such as
        // 102 for downloads and 101 for uploads.
        for (Notification.Action action : notification(id).actions) {
            if (action.title.toString().equals(button)) {
                // The button's pending intent is not fired; its saved intent goes straight to
                // onStartCommand, with startId 2.
                service.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 2);
                return;
            }
        }
        throw new AssertionError("no button " + button + " on " + title(id));
    }

    static void sleep(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Waits by polling the wall clock through AppLauncher.waitFor until ms milliseconds have
        // passed.
        AppLauncher.waitFor(() -> System.currentTimeMillis() >= end);
    }

    /** Logs in to the stored server as ActServerView does. */
    FtpConfig login(int ftpId) throws Exception {
        FtpConfig[] session = {null};
        // The listener keeps nothing on failure, so only a successful login ends the wait below.
        new net.zalvodex.easyftp.ftp.LoginTask(new FtpConfig(ftpId, app), new net.zalvodex.easyftp.ftp.LoginTask.LoginListener() {
            public void onSuccess(FtpConfig config) {
                session[0] = config;
            }

            public void onFailure(String message) {
            }
        });
        AppLauncher.waitFor(() -> session[0] != null);
        return session[0];
    }

    /** Logs in and queues a download of these remote paths into the local folder as ActServerView does. */
    int queueDownload(int ftpId, String localFolder, String... remotePaths) throws Exception {
        // A source prefix of / means the remote paths are read from the server root.
        return queueRemote(ftpId, Constants.Interruptions.InterruptionCodes.DOWNLOAD, "/", localFolder, remotePaths);
    }

    /** Logs in and queues a download or a copy of these remote paths, seen from the folder sourcePrefix, as ActServerView does. */
    int queueRemote(int ftpId, int type, String sourcePrefix, String folderTo, String... remotePaths) throws Exception {
        FtpConfig session = login(ftpId);
        ArrayList<String> paths = new ArrayList<>(Arrays.asList(remotePaths));
        ArrayList<Long> sizes = new ArrayList<>();
        ArrayList<Boolean> dirs = new ArrayList<>();
        for (String path : remotePaths) {
            File f = new File(server.home, path);
            // Sizes come from the server's home folder on disk, and folders count as 0 bytes:
            // /src/list.txt is read as server.home/src/list.txt.
            sizes.add(f.isDirectory() ? 0L : f.length());
            dirs.add(f.isDirectory());
        }
        return queue(session, ftpId, type, sourcePrefix, folderTo, paths, sizes, dirs);
    }

    @Test
    public void downloadPausesResumesAndStopsFromItsNotificationThenResumesWhereItStopped() throws Exception {
        // The small file is queued before the large one, so it is already complete by the time the
        // large one has passed 100000 bytes.
        server.file("a_small.txt", "small file\n");
        byte[] big = randomBytes(900000);
        Files.write(server.file("movie.bin", "").toPath(), big);
        // 900000 bytes at 150000 a second take about six seconds, long enough to pause, resume and
        // stop partway through.
        throttle(150000);
        File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
        inbox.mkdirs();
        int id = queueDownload(server.addRow("/"), inbox.getAbsolutePath() + "/", "/a_small.txt", "/movie.bin");

        FtpDownloadService service = runService(FtpDownloadService.class, startIntent(FtpDownloadService.class, id));
        File got = new File(inbox, "movie.bin");
        File small = new File(inbox, "a_small.txt");
        AppLauncher.waitFor(() -> got.length() > 100000);
        assertTrue(small.exists());

        tapAction(service, 102, "Pause");
        String paused = app.getString(R.string.paused_by_user);
        AppLauncher.waitFor(() -> title(102).contains(paused));
        // The length is read once the title shows the pause, and it must not change during the
        // next 1.5 seconds.
        long pausedAt = got.length();
        sleep(1500);
        assertEquals(pausedAt, got.length());

        tapAction(service, 102, "Play");
        AppLauncher.waitFor(() -> got.length() > pausedAt + 50000);

        tapAction(service, 102, "Stop");
        AppLauncher.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // After Stop the service stops itself and the stored did value is back to 0.
        assertEquals(0, SettingsStore.getIntPref("did", app));
        assertTrue(got.length() < big.length);
        // The resumed download must fetch only the rest of the partial file and skip the file
        // already complete: a mark put into the partial file stays, and the deleted file stays away.
        try (RandomAccessFile f = new RandomAccessFile(got, "rw")) {
            f.write(new byte[16]);
        }
        small.delete();

        // The same transfer id is started again on a new service instance.
        FtpDownloadService again = runService(FtpDownloadService.class, startIntent(FtpDownloadService.class, id));
        AppLauncher.waitFor(() -> got.length() == big.length && shadowOf(again).isStoppedBySelf());
        byte[] data = Files.readAllBytes(got.toPath());
        // Had the download restarted from offset 0, these 16 bytes would match the file again
        // instead of staying zero.
        assertArrayEquals(new byte[16], Arrays.copyOf(data, 16));
        assertArrayEquals(Arrays.copyOfRange(big, 16, big.length), Arrays.copyOfRange(data, 16, data.length));
        assertFalse(small.exists());
        assertEquals(app.getString(R.string.completed), title(102));
    }

    @Test
    public void uncompletedTransfersFromTheDrawerListsOneAndATapResumesItFromItsOffset() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File small = new File(root, "a_small.txt");
        Files.write(small.toPath(), "small file\n".getBytes("UTF-8"));
        byte[] big = randomBytes(200000);
        File movie = new File(root, "movie.bin");
        Files.write(movie.toPath(), big);
        int id = queueUpload(server.addRow("/"), "/", small, movie);
        // An interrupted upload left the start of the file on the server.
        byte[] partial = Arrays.copyOf(big, 50000);
        // The first 16 bytes are zeroed, so a resend from offset 0 would overwrite them and the
        // check below would fail.
        Arrays.fill(partial, 0, 16, (byte) 0);
        File sent = new File(server.home, "movie.bin");
        Files.write(sent.toPath(), partial);

        ActMain main = (ActMain) AppLauncher.start();
        // The drawer entry tagged 11 opens the uncompleted transfers screen, and follow builds the
        // activity that click started.
        main.getWindow().getDecorView().findViewWithTag(11).performClick();
        ActUncompletedTransfers screen = follow(main, ActUncompletedTransfers.class);
        ListView list = screen.findViewById(R.id.list);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        // Each row is titled with the server name, then the operation kind.
        assertEquals("Test server: " + app.getString(R.string.upload), ((TextView) row.findViewById(R.id.title)).getText().toString());

        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        Intent started = shadowOf(app).getNextStartedService();
        // A tap starts the service with the stored transfer's id, not a new one.
        assertEquals(id, started.getIntExtra("id_transfer", 0));
        FtpUploadService service = runService(FtpUploadService.class, started);
        AppLauncher.waitFor(() -> sent.length() == big.length && shadowOf(service).isStoppedBySelf());
        byte[] data = Files.readAllBytes(sent.toPath());
        // Zeros at the start mean only the bytes after the 50000 already on the server were sent.
        assertArrayEquals(new byte[16], Arrays.copyOf(data, 16));
        assertArrayEquals(Arrays.copyOfRange(big, 16, big.length), Arrays.copyOfRange(data, 16, data.length));
        assertEquals("small file\n", text(new File(server.home, "a_small.txt")));
        // Reloading after completion finds nothing left to resume.
        screen.loadTransfers();
        assertEquals(0, list.getCount());
    }

    @Test
    public void uploadOverTheAllowanceStopsAndItsNotificationOpensUncompletedTransfers() throws Exception {
        // The current allowance is saved first, because the finally block puts it back for the
        // other tests.
        long allowance = SettingsStore.getStorageLimit(app);
        try {
            // An allowance of 100000 bytes is below the 200000-byte file, so the upload must stop
            // before writing anything to the server.
            new UserSync(app).updateAvailableBytes(100000L);
            File movie = new File(Environment.getExternalStorageDirectory(), "movie.bin");
            Files.write(movie.toPath(), randomBytes(200000));
            int id = queueUpload(server.addRow("/"), "/", movie);

            FtpUploadService service = runService(FtpUploadService.class, startIntent(FtpUploadService.class, id));
            String limit = app.getString(R.string.transfer_limit_reached);
            AppLauncher.waitFor(() -> title(101).contains(limit));
            assertFalse(new File(server.home, "movie.bin").exists());

            // Tapping the notification body goes through onStartCommand, which opens the
            // uncompleted transfers screen for this id and stops the service.
            service.onStartCommand(shadowOf(notification(101).contentIntent).getSavedIntent(), 0, 2);
            Intent next = shadowOf(app).getNextStartedActivity();
            assertEquals(ActUncompletedTransfers.class.getName(), next.getComponent().getClassName());
            assertEquals(id, next.getIntExtra("id_transfer", 0));
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            new UserSync(app).updateAvailableBytes(allowance);
        }
    }

    /** Puts movie.bin on the server, slows the server down and queues its download into the storage's inbox folder. */
    private int queueSlowMovie(byte[] content) throws Exception {
        // server.file creates an empty file, which is then filled with the content.
        Files.write(server.file("movie.bin", "").toPath(), content);
        // The throttle is what keeps the download in progress long enough for the test to change
        // the network or pause it.
        throttle(150000);
        File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
        inbox.mkdirs();
        return queueDownload(server.addRow("/"), inbox.getAbsolutePath() + "/", "/movie.bin");
    }

    @Test
    public void downloadPausesWithoutInternetAndGoesOnWhenItIsBack() throws Exception {
        byte[] big = randomBytes(600000);
        int id = queueSlowMovie(big);
        File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");

        FtpDownloadService service = runService(FtpDownloadService.class, startIntent(FtpDownloadService.class, id));
        File got = new File(inbox, "movie.bin");
        AppLauncher.waitFor(() -> got.length() > 100000);
        // A check URL with nothing listening makes the internet look unreachable while Wi-Fi stays
        // connected.
        TestNetwork.noInternet();
        String noInternet = app.getString(R.string.paused_no_internet);
        AppLauncher.waitFor(() -> title(102).contains(noInternet));
        long pausedAt = got.length();
        sleep(1500);
        assertEquals(pausedAt, got.length());

        // Back online, the download must finish by itself and every byte must match, with no gap
        // or repeat at the point where it paused.
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        AppLauncher.waitFor(() -> got.length() == big.length && shadowOf(service).isStoppedBySelf());
        assertArrayEquals(big, Files.readAllBytes(got.toPath()));
    }

    @Test
    public void uploadWaitsForTheNetworkTheSettingsAllow() throws Exception {
        File note = new File(Environment.getExternalStorageDirectory(), "note.txt");
        Files.write(note.toPath(), "waiting\n".getBytes("UTF-8"));
        File sent = new File(server.home, "note.txt");
        // Transfers on mobile data only (the settings screen's third choice): Wi-Fi keeps the
        // upload paused until mobile data is there.
        SettingsStore.putSettingsInt("cfg_transfer_on", 2, app);

        FtpUploadService service = runService(FtpUploadService.class, startIntent(FtpUploadService.class, queueUpload(server.addRow("/"), "/", note)));
        String paused = app.getString(R.string.paused) + "...";
        // Until an allowed network appears, the title begins with 0%, then the paused text
        // followed by three dots.
        AppLauncher.waitFor(() -> title(101).startsWith("0% - " + paused));
        sleep(500);
        assertFalse(sent.exists());
        // Mobile data meets the setting of 2, so the upload goes ahead without a new start.
        TestNetwork.online(ConnectivityManager.TYPE_MOBILE);
        AppLauncher.waitFor(() -> sent.exists() && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aPauseWhileTheUploadWaitsForItsNetworkHolds() throws Exception {
        File note = new File(Environment.getExternalStorageDirectory(), "note.txt");
        Files.write(note.toPath(), "waiting\n".getBytes("UTF-8"));
        File sent = new File(server.home, "note.txt");
        SettingsStore.putSettingsInt("cfg_transfer_on", 2, app);
        // No upload has run in this process yet.
        FtpUploadService.ServiceState.uploadTask = null;

        FtpUploadService service = runService(FtpUploadService.class, startIntent(FtpUploadService.class, queueUpload(server.addRow("/"), "/", note)));
        AppLauncher.waitFor(() -> title(101).startsWith("0% - " + app.getString(R.string.paused) + "..."));
        // the notification's Pause
        service.onStartCommand(new Intent(app, FtpUploadService.class).setAction("net.zalvodex.easyftp.action.ftp.pause"), 0, 2);
        String paused = app.getString(R.string.paused_by_user);
        AppLauncher.waitFor(() -> title(101).contains(paused));
        // The allowed network arrives after the user paused, and it must not resume the upload.
        TestNetwork.online(ConnectivityManager.TYPE_MOBILE);
        sleep(1000);
        assertFalse(sent.exists());
        assertTrue(title(101).contains(paused));
    }

    @Test
    public void aPauseWhileARestartIsQueuedKeepsTheDownloadPaused() throws Exception {
        byte[] big = randomBytes(600000);
        int id = queueSlowMovie(big);
        File remote = new File(server.home, "movie.bin");
        File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
        // The file is away from the server at first: the download fails and a restart is queued.
        File away = new File(server.home, "away.bin");
        // The file is moved away so the first attempt fails and a restart gets queued.
        remote.renameTo(away);

        FtpDownloadService service = runService(FtpDownloadService.class, startIntent(FtpDownloadService.class, id));
        AppLauncher.waitFor(() -> title(102).contains(app.getString(R.string.attempt_to_restart)));
        away.renameTo(remote);
        // Play resumes at once, while the earlier queued restart is still pending.
        tapAction(service, 102, "Play");
        File got = new File(inbox, "movie.bin");
        AppLauncher.waitFor(() -> got.length() > 100000);
        tapAction(service, 102, "Pause");
        String paused = app.getString(R.string.paused_by_user);
        AppLauncher.waitFor(() -> title(102).contains(paused));
        long pausedAt = got.length();

        // the queued restart's time comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Whatever ran when the looper was idled must not restart the download, so its length
        // stays where the pause left it.
        sleep(1500);
        assertEquals(pausedAt, got.length());
        assertTrue(title(102).contains(paused));
    }

    @Test
    public void aDownloadGoesOnAfterTheSystemReportsLowMemory() throws Exception {
        byte[] big = randomBytes(600000);
        int id = queueSlowMovie(big);
        File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");

        FtpDownloadService service = runService(FtpDownloadService.class, startIntent(FtpDownloadService.class, id));
        File got = new File(inbox, "movie.bin");
        AppLauncher.waitFor(() -> got.length() > 100000);
        // onLowMemory is called directly partway through, and the download must still finish with
        // identical bytes.
        service.onLowMemory();
        AppLauncher.waitFor(() -> got.length() == big.length && shadowOf(service).isStoppedBySelf());
        assertArrayEquals(big, Files.readAllBytes(got.toPath()));
    }

    @Test
    public void aDownloadWhoseFileTheServerReportsUnfinishedIsRetriedWithoutAStaleWaitingNotice() throws Exception {
        server.file("a.txt", "first\n");
        server.file("b.txt", "second\n");
        failTransfersOf("a.txt");
        File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
        inbox.mkdirs();
        int id = queueDownload(server.addRow("/"), inbox.getAbsolutePath() + "/", "/a.txt", "/b.txt");

        runService(FtpDownloadService.class, startIntent(FtpDownloadService.class, id));
        String restart = app.getString(R.string.attempt_to_restart);
        AppLauncher.waitFor(() -> title(102).contains(restart));
        // The failure of a.txt does not stop the rest: b.txt is still fetched in full.
        assertEquals("second\n", text(new File(inbox, "b.txt")));
        // no data comes any more: no file's stall watchdog may still be counting
        sleep(9500);
        // The title is passed as the message, so a failure shows which notice replaced the restart
        // one.
        assertTrue(title(102), title(102).contains(restart));
    }

    @Test
    public void aCopyWhoseFileTheServerReportsUnfinishedIsRetried() throws Exception {
        server.file("src/list.txt", "one\n");
        new File(server.home, "backup").mkdirs();
        // The copy reads through the same download path, so the ftplet makes its read report
        // unfinished.
        failTransfersOf("list.txt");
        int id = queueRemote(server.addRow("/"), Constants.Interruptions.InterruptionCodes.COPY, "/src/", "/backup/", "/src/list.txt");

        runService(FtpCopyService.class, startIntent(FtpCopyService.class, id));
        // The copy's notification is posted under id 104.
        AppLauncher.waitFor(() -> title(104).contains(app.getString(R.string.attempt_to_restart)));
    }

    @Test
    public void aCopyTheSystemRecreatesWithoutItsIntentGoesOnInTheForeground() throws Exception {
        server.file("src/list.txt", "one\ntwo\n");
        new File(server.home, "backup").mkdirs();
        int id = queueRemote(server.addRow("/"), Constants.Interruptions.InterruptionCodes.COPY, "/src/", "/backup/", "/src/list.txt");
        // The copy was started, which stored its id, and then the system stopped the service.
        SettingsStore.setIntPref("cid", id, app);

        FtpCopyService service = Robolectric.buildService(FtpCopyService.class).create().get();
        // A null intent is what a service restarted by the system receives, so the copy has to
        // find its id from the stored cid and go to the foreground at once.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).getLastForegroundNotification() != null);
        File copy = new File(server.home, "backup/list.txt");
        AppLauncher.waitFor(() -> copy.exists() && shadowOf(service).isStoppedBySelf());
        assertEquals("one\ntwo\n", text(copy));
    }

    @Test
    public void reachabilityReportedTwiceWhileTheCopyLogsInStartsOneCopy() throws Exception {
        byte[] big = randomBytes(300000);
        Files.write(server.file("src/movie.bin", "").toPath(), big);
        new File(server.home, "backup").mkdirs();
        int id = queueRemote(server.addRow("/"), Constants.Interruptions.InterruptionCodes.COPY, "/src/", "/backup/", "/src/movie.bin");
        // Transfers on mobile data only: on Wi-Fi the copy waits with the internet reachable.
        SettingsStore.putSettingsInt("cfg_transfer_on", 2, app);
        FtpCopyService service = runService(FtpCopyService.class, startIntent(FtpCopyService.class, id));
        AppLauncher.waitFor(() -> title(104).startsWith("0% - " + app.getString(R.string.paused) + "..."));
        // The login count is read while the copy waits, and is compared after it has finished.
        int logins = ftp().getServerContext().getFtpStatistics().getTotalLoginNumber();

        // Any network allowed now, and the monitor reports reachability twice in a row.
        SettingsStore.putSettingsInt("cfg_transfer_on", 0, app);
        service.onInternetReachable(1);
        // The second report arrives while the first one's login is still in progress; it must not
        // start a second copy.
        service.onInternetReachable(1);
        File copy = new File(server.home, "backup/movie.bin");
        AppLauncher.waitFor(() -> copy.length() == big.length && shadowOf(service).isStoppedBySelf());
        assertArrayEquals(big, Files.readAllBytes(copy.toPath()));
        // one copy: one login to read and one to write
        assertEquals(logins + 2, ftp().getServerContext().getFtpStatistics().getTotalLoginNumber());
    }

    @Test
    public void cancellingTheScanOfADownloadTellsTheScreen() throws Exception {
        server.file("docs/a.txt", "a");
        int ftpId = server.addRow("/");
        FtpConfig session = login(ftpId);
        int[] saved = {0};
        boolean[] cancelled = {false};
        TransferManager manager = new TransferManager(app);
        // One folder entry with size 0 makes TransferManager scan the remote folder before saving
        // anything.
        manager.queueOperation(session, ftpId, Constants.Interruptions.InterruptionCodes.DOWNLOAD, "/", "/sdcard/inbox/",
                new ArrayList<>(Arrays.asList("/docs")), new ArrayList<>(Arrays.asList(0L)), new ArrayList<>(Arrays.asList(true)), listener(saved, cancelled));
        // the Cancel of the preparing dialog
        manager.cancelTasks();
        // After cancelTasks the listener must report a cancel, and no id may have been saved.
        AppLauncher.waitFor(() -> cancelled[0]);
        assertEquals(0, saved[0]);
    }

    @Test
    public void aScanThatLosesTheServerSavesNoOperationAndTellsTheScreen() throws Exception {
        server.file("docs/a.txt", "a");
        int ftpId = server.addRow("/");
        FtpConfig session = login(ftpId);
        // The server is stopped after login, so the scan that follows cannot reach it.
        server.stop();
        int[] saved = {0};
        boolean[] cancelled = {false};
        new TransferManager(app).queueOperation(session, ftpId, Constants.Interruptions.InterruptionCodes.DOWNLOAD, "/", "/sdcard/inbox/",
                new ArrayList<>(Arrays.asList("/docs")), new ArrayList<>(Arrays.asList(0L)), new ArrayList<>(Arrays.asList(true)), listener(saved, cancelled));
        AppLauncher.waitFor(() -> cancelled[0]);
        // Losing the server is reported as a cancel, and no operation is saved.
        assertEquals(0, saved[0]);
    }
}
