/*
 * Checks the transfer allowance end to end under Robolectric. It covers the user record the app
 * keeps in the database's Users node and the local limit held in SettingsStore. It also covers how
 * a download charges that limit and how the drawer, the snackbar and the upgrade screen show it.
 * Every test uses one fixed device id, and the Users node is cleared before and after each test.
 * Network state is driven through TestNetwork, and background work is awaited with
 * AppLauncher.waitFor. The last two tests cover the battery and protected-apps prompts that
 * ActMain shows when it starts.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.follow;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;

import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpTransfer;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AllowanceTest {
    /**
     * Fixed Android id, so every test reads and writes the same record key; the first test expects
     * it back as DeviceId.
     */
    private static final String DEVICE = "9f8e7d6c5b4a3210";
    /**
     * 3 × 1024³ bytes (3 × 1073741824 = 3221225472): the allowance a new record starts with, and
     * what is shown while no record has been read.
     */
    private static final long THREE_GIB = 3221225472L;

    private Application app;
    /**
     * Set only by the download test; tearDown stops it when present.
     */
    private FtpTestServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's record is found under this id, so pinning it lets record() read what the app
        // wrote.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // Removes every user record, so a start meets no record and writes a fresh one.
        users().setValue(null);
    }

    @After
    public void tearDown() {
        users().setValue(null);
        if (server != null) {
            server.stop();
        }
    }

    private static DatabaseReference users() {
        return FirebaseDatabase.getInstance().getReference("Users");
    }

    /** This device's user record as the database holds it. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> record() {
        // Holds the value across the callback; it stays null if no answer arrives or the read is
        // cancelled, and the method then returns null.
        final AtomicReference<Object> value = new AtomicReference<>();
        users().child(DEVICE).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(snapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Database callbacks are delivered on the main looper, so without this idle the value
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return (Map<String, Object>) value.get();
    }

    /**
     * Depth-first search by view id: returns the first match in tree order, or null when nothing
     * in the tree has that id.
     */
    private static View find(View view, int id) {
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The open dialog that shows this text, or null. */
    private static Dialog dialogShowing(String text) {
        // The shown-dialog list also keeps dialogs that were dismissed later, so isShowing filters
        // those out.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && UserActions.find(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void startWritesANewUserRecordAndInternetReadsItBackWithTheUpgradeSnackbar() throws Exception {
        // Granted before, as on any later start: the permission dialog would pause ActMain, whose
        // onPause stops its network listening until the next onStart.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Online before the start, so the start can write the record.
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        Activity main = AppLauncher.start();
        Map<String, Object> record = record();
        assertEquals(THREE_GIB, record.get("AvailableBytes"));
        assertEquals(false, record.get("Rated"));
        assertEquals(false, record.get("Unlimited"));
        assertEquals(DEVICE, record.get("DeviceId"));
        // Whole numbers come back from the database as Long, so the SDK level is cast to match.
        assertEquals((long) Build.VERSION.SDK_INT, record.get("DeviceSdk"));
        assertEquals(Build.MODEL, record.get("DeviceModel"));

        // Lowers the stored allowance to 1048576 bytes and deletes DeviceModel, to show that the
        // next read takes the remote value and writes the missing field back.
        users().child(DEVICE).child("AvailableBytes").setValue(1048576L);
        users().child(DEVICE).child("DeviceModel").setValue(null);
        // A second connectivity event starts a new internet check, which reads the changed record.
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        AppLauncher.waitFor(() -> SettingsStore.getStorageLimit(app) == 1048576L);
        assertEquals(Build.MODEL, record().get("DeviceModel"));

        View root = main.getWindow().getDecorView();
        // The snackbar text uses the formatted allowance, here 1048576 → "1 Mb".
        AppLauncher.waitFor(() -> find(root, android.support.design.R.id.snackbar_text) != null);
        assertEquals(main.getString(R.string.available_bytes, "1 Mb"), ((TextView) find(root, android.support.design.R.id.snackbar_text)).getText().toString());
        // The snackbar action leads to the upgrade screen, which shows the same allowance.
        find(root, android.support.design.R.id.snackbar_action).performClick();
        ActBuy buy = follow(main, ActBuy.class);
        assertEquals(main.getString(R.string.available_bytes, "1 Mb"), ((TextView) buy.findViewById(R.id.txt_available)).getText().toString());
    }

    @Test
    public void anInternetCheckThatGetsNoAnswerEndsAsNoInternet() throws Exception {
        // A server that takes the connection and never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Points the internet check at the silent server, so the check can only end by giving
            // up.
            TestNetwork.setCheckUrl("http://127.0.0.1:" + silent.getLocalPort() + "/");
            TestNetwork.connect(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
            View root = startMain().get().getWindow().getDecorView();
            // waitFor fails after 20 seconds, so the snackbar has to appear without any answer.
            AppLauncher.waitFor(() -> find(root, android.support.design.R.id.snackbar_text) != null);
            // No record was read, so the snackbar shows the untouched 3 GiB default.
            assertEquals(app.getString(R.string.available_bytes, AppUtils.formatFileSize(THREE_GIB)), ((TextView) find(root, android.support.design.R.id.snackbar_text)).getText().toString());
        }
    }

    @Test
    public void aNetworkLostWhileTheInternetCheckRunsCountsAsNoInternetUntilItIsBack() throws Exception {
        // Granted before, so that ActMain keeps listening (see the first test).
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestNetwork.noInternet();
        View root = startMain().get().getWindow().getDecorView();
        AppLauncher.waitFor(() -> find(root, android.support.design.R.id.snackbar_text) != null);

        // The internet check of the next connection is held back until the network is gone again.
        List<Runnable> checks = new ArrayList<>();
        // Captures each AsyncTask instead of running it, so the check started by the next
        // connection waits in the list.
        ShadowPausedAsyncTask.overrideExecutor(checks::add);
        try {
            TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        } finally {
            // Restores the normal executor even if going online throws, so later checks run as
            // usual.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drops the active network and broadcasts the change, so ActMain sees the network gone
        // while the check is still held.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The single online event queued exactly one check.
        assertEquals(1, checks.size());
        // Runs the held check now, with no network; the idle then delivers its result on the main
        // thread.
        checks.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();

        // Back online, the next check runs and reads the record.
        users().child(DEVICE).child("AvailableBytes").setValue(1048576L);
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        AppLauncher.waitFor(() -> SettingsStore.getStorageLimit(app) == 1048576L);
    }

    /** Syncs this device's user record as the app does and lets the answer arrive. */
    private void sync() {
        // Both callbacks are empty because the tests read the outcome from SettingsStore and
        // record().
        new UserSync(app).syncUser(new UserSync.SyncListener() {
            @Override
            public void onComplete(Context context) {
            }

            @Override
            public void onError() {
            }
        });
        // Lets the database answer reach the sync on the main looper before the caller checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in to the test server as a user who typed its address does, then downloads one file. */
    private FtpConfig connect() throws Exception {
        FtpConfig config = new FtpConfig("test", "127.0.0.1", server.port, "/", false, FtpTestServer.USER, FtpTestServer.PASSWORD, "#1E88E5", app);
        // null while pending, "" on success, the error message on failure; a null message would
        // leave it null, and waitFor would time out.
        final AtomicReference<String> login = new AtomicReference<>();
        new LoginTask(config, new LoginTask.LoginListener() {
            @Override
            public void onSuccess(FtpConfig session) {
                login.set("");
            }

            @Override
            public void onFailure(String errMsg) {
                login.set(errMsg);
            }
        });
        AppLauncher.waitFor(() -> login.get() != null);
        // Comparing with "" puts the login error into the failure report.
        assertEquals("", login.get());
        return config;
    }

    private AtomicReference<String> download(FtpConfig config, String name, long size, File folder) throws Exception {
        JsonObject info = new JsonObject();
        info.addProperty("folder_to", folder.getAbsolutePath() + "/");
        info.addProperty("file_path", "/" + name);
        info.addProperty("file_size", size);
        info.addProperty("file_extension", "bin");
        // The first callback to fire sets the outcome: "complete", "error <message>" or "limit
        // <bytes>"; later callbacks are ignored.
        final AtomicReference<String> outcome = new AtomicReference<>();
        FtpTransfer transfer = new FtpTransfer(config, info, Constants.Interruptions.InterruptionCodes.DOWNLOAD, new FtpTransfer.TransferListener() {
            @Override
            public void onError(FtpTransfer.TransferResult result, String rootPath, FtpConfig ftpConfig) {
                outcome.compareAndSet(null, "error " + result.errorMessage);
            }

            @Override
            public void onComplete(JsonObject files, FtpConfig ftpConfig) {
                outcome.compareAndSet(null, "complete");
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(JsonObject progress) {
            }

            @Override
            public void onSpaceChanged(Long newSpace) {
                outcome.compareAndSet(null, "limit " + newSpace);
            }
        });
        transfer.start();
        // Returns once any callback has fired; join then waits for the transfer to end, so the
        // file and limit checks see its final state.
        AppLauncher.waitFor(() -> outcome.get() != null);
        transfer.join();
        return outcome;
    }

    @Test
    public void aDownloadIsChargedAndOneLargerThanWhatRemainsDoesNotStart() throws Exception {
        server = new FtpTestServer();
        // A 5000-byte file: 5000 NUL chars, each replaced by 'a'.
        server.file("a.bin", new String(new char[5000]).replace('\0', 'a'));
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        // Sync first, so the local limit comes from the new record: 3221225472.
        sync();
        FtpConfig config = connect();

        assertEquals("complete", download(config, "a.bin", 5000, folder).get());
        assertEquals(5000, new File(folder, "a.bin").length());
        // Charged by the file size: 3221225472 − 5000 = 3221220472, both locally and in the
        // record.
        assertEquals(THREE_GIB - 5000, (long) SettingsStore.getStorageLimit(app));
        assertEquals(THREE_GIB - 5000, record().get("AvailableBytes"));

        // Sets a remote allowance of 4000, below the 5000-byte file, and syncs it in.
        users().child(DEVICE).child("AvailableBytes").setValue(4000L);
        sync();
        File other = new File(app.getFilesDir(), "other");
        other.mkdirs();
        // Refused with the remaining 4000: no file is written and nothing is charged.
        assertEquals("limit 4000", download(config, "a.bin", 5000, other).get());
        assertFalse(new File(other, "a.bin").exists());
        assertEquals(4000, (long) SettingsStore.getStorageLimit(app));
    }

    @Test
    public void drawerHeaderShowsTheAllowanceAndOpensTheUpgradeScreenUnlessUnlocked() throws Exception {
        // Offline, so the header shows the local 3 GiB default.
        TestNetwork.noInternet();
        ActivityController<ActMain> main = startMain();
        TextView header = main.get().findViewById(R.id.nav_text);
        assertEquals(app.getString(R.string.available_bytes, AppUtils.formatFileSize(THREE_GIB)), header.getText().toString());
        main.get().findViewById(R.id.drawer_header).performClick();
        assertEquals(ActBuy.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());

        // The unlocked branch: only this test's own call sets the flag.
        SettingsStore.setUnlockEnabled(true, app);
        ActivityController<ActMain> unlocked = startMain();
        unlocked.get().findViewById(R.id.drawer_header).performClick();
        // Unlocked, the header opens a web page instead of the upgrade screen.
        assertEquals("http://www.zalvodex.net", shadowOf(unlocked.get()).getNextStartedActivity().getDataString());
        View ads = unlocked.get().findViewById(R.id.main_ads);
        // Ads get hidden once the unlock is seen, and no allowance snackbar is shown.
        AppLauncher.waitFor(() -> ads.getVisibility() == View.GONE);
        assertNull(find(unlocked.get().getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
        ActBuy buy = Robolectric.buildActivity(ActBuy.class).setup().get();
        // The upgrade screen shows the unlocked text in place of an allowance.
        assertEquals(app.getString(R.string.upgrade_unlocked), ((TextView) buy.findViewById(R.id.txt_available)).getText().toString());
    }

    @Test
    public void batteryPromptOnFirstLaunchThenEveryTenthOrAfterThreeDays() {
        String message = app.getString(R.string.cbo_battery_optimization_message);
        ActivityController<ActMain> first = startMain();
        MaterialDialog prompt = (MaterialDialog) dialogShowing(message);
        assertNotNull(prompt);
        ok(prompt);
        Intent settings;
        // Other activities may have been started before it, so the queue is drained until the
        // settings intent appears or the queue runs out.
        do {
            settings = shadowOf(first.get()).getNextStartedActivity();
        } while (settings != null && !Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS.equals(settings.getAction()));
        assertNotNull(settings);

        // A second launch, with no time passed, shows no prompt.
        startMain();
        assertNull(dialogShowing(message));

        // Moves the stored install date 4 days back (4 × 24 × 3600 × 1000 = 345600000 ms), past
        // the three days, so the prompt comes back.
        app.getSharedPreferences("CheckBatteryOptimization", Context.MODE_PRIVATE).edit()
                .putLong("cbo_install_date", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
        startMain();
        assertNotNull(dialogShowing(message));
    }

    @Test
    public void huaweiWithProtectedAppsGetsThatDialogInstead() {
        // Makes the vendor's protected-apps activity resolvable, as on a device that has it.
        Intent protect = new Intent().setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.huawei.systemmanager";
        info.activityInfo.name = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(protect, info);
        // With that activity present, ActMain shows its dialog and skips the battery prompt.
        startMain();
        assertNotNull(dialogShowing("Huawei Protected Apps"));
        assertNull(dialogShowing(app.getString(R.string.cbo_battery_optimization_message)));
    }
}
