/*
 * Robolectric tests of the audio and video player. A tap in ActMain or in a server listing starts
 * VAActPlayer, and the tests play the system's part: they build that activity from the started
 * intent, build VAPlayerService from the power-on intent the screen starts, register its binder
 * for bindService, and pass each later service intent to onStartCommand by hand. setUp makes every
 * file decode as a one-minute track and sets the transfer allowance, and tearDown destroys the
 * service that startPlayer built. The tests drive the screen's controls, the notification's
 * buttons, the activity lifecycle and low memory. For files fetched from an FtpTestServer they
 * also check the disk cache and the allowance charged for it.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.notification;
import static net.zalvodex.easyftp.UserActions.openServer;
import static net.zalvodex.easyftp.UserActions.running;
import static net.zalvodex.easyftp.UserActions.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.cache.DiskCache;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.vaplayer.VAActPlayer;
import net.zalvodex.vaplayer.catalog.CatalogAdapter;
import net.zalvodex.vaplayer.services.VAPlayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Length of every track as the fake decoder reports it; idling past it ends a track.
     */
    private static final int TRACK_MS = 60000;
    /**
     * Allowance set before each test; the server tests expect it to drop by exactly the bytes
     * cached.
     */
    private static final long ALLOWANCE = 3221225472L;

    private Application app;
    /**
     * Set by startPlayer; in a test that never opens the player it stays null, which is why
     * tearDown checks.
     */
    private VAPlayerService service;
    private ServiceController<VAPlayerService> serviceController;
    /**
     * Controller of the screen under test, moved through its lifecycle by the tests.
     */
    private ActivityController<VAActPlayer> player;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The device's decoder: every file is a playable one-minute track.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // The allowance as the user's record and the settings keep it (the record outlives a test).
        new UserSync(app).updateAvailableBytes(ALLOWANCE);
    }

    @After
    public void tearDown() {
        // The host ends the service (its player is shared by every VideoPlayer).
        if (serviceController != null) {
            serviceController.destroy();
        }
        // Cleared after each test because the field is static.
        ActMain.currentPath = null;
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that time, which is
        // how the tests wait for timers, delays and the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the player screen the way the host does: the intent the app started, the service it starts and binds. */
    private VAActPlayer openPlayer(Activity from) {
        startPlayer(from);
        return showPlayer();
    }

    /** The screen's onCreate and the service it powers on. */
    private void startPlayer(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(VAActPlayer.class.getName(), intent.getComponent().getClassName());
        // Only create runs here, so a test can act on the service before the screen starts, shows
        // and binds.
        player = Robolectric.buildActivity(VAActPlayer.class, intent).create();
        // The screen's onCreate asked for the service with a power-on intent; Robolectric only
        // records it, so the test builds the service itself from that intent.
        Intent powerOn = shadowOf(app).getNextStartedService();
        assertEquals("net.zalvodex.vaplayer.action.player.poweron", powerOn.getAction());
        serviceController = Robolectric.buildService(VAPlayerService.class, powerOn).create();
        service = serviceController.get();
        running(VAPlayerService.class);
        // The service's own binder is registered for this component, so the screen's bindService
        // receives the instance built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VAPlayerService.class), service.onBind(powerOn));
        // The power-on intent is delivered with start id 1; notification taps later use 2 and the
        // stop uses 3.
        service.onStartCommand(powerOn, 0, 1);
    }

    /** The screen comes up and binds the running service. */
    private VAActPlayer showPlayer() {
        // After the rest of the lifecycle, 200 ms of idling let the posted bind callback reach the
        // screen.
        player.start().resume().visible();
        idle(200);
        return player.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.get().findViewById(id).performClick();
        // 100 ms of idling let the work posted by the click run before the test checks.
        idle(100);
    }

    /** Taps a button of the big player notification; the system hands its intent to the service. */
    private void tapNotification(int id) {
        // The RemoteViews of the big notification are inflated into a real view so its buttons can
        // be clicked; clearing the recorded services first makes the next started service the one
        // this button sent.
        View big = shadowOf(service).getLastForegroundNotification().bigContentView.apply(app, new FrameLayout(app));
        shadowOf(app).clearStartedServices();
        big.findViewById(id).performClick();
        // That intent reaches onStartCommand only by hand, since Robolectric just records it.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        idle(100);
    }

    /** The Music folder with three tracks; b.mp3 is tapped and plays. */
    private VAActPlayer playMusic() throws Exception {
        // The three tracks are empty files; the media info provider still makes each a one-minute
        // track.
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        Activity main = AppLauncher.start();
        tapRow(main, "Music");
        idle(500);
        tapRow(main, "b.mp3");
        return openPlayer(main);
    }

    @Test
    public void localAudioPlaysTheFolderAsAPlaylist() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Music");
        folder.mkdirs();
        // notes.txt is not audio, so the playlist below counts only the three tracks.
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "notes.txt"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        Activity main = AppLauncher.start();
        tapRow(main, "Music");
        idle(500);
        tapRow(main, "b.mp3");

        VAActPlayer screen = openPlayer(main);
        ListView list = screen.findViewById(R.id.list_audio);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getCount());
        CatalogAdapter catalog = service.getAdapter();
        assertEquals("b.mp3", catalog.getSelectedItem().getName());
        assertTrue(service.getPlayer().isPlaying());
        // b.mp3 is the second of three, shown as 2/3.
        assertEquals("2/3", text(screen, R.id.media_catalog_info));

        // Paused, the position moves only by the controls.
        click(R.id.btn_play_pause);
        assertFalse(service.getPlayer().isPlaying());
        SeekBar seek = screen.findViewById(R.id.media_seek);
        // A user move of the seek bar to 30000 ms sets the position while paused.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30000, true);
        idle(100);
        assertEquals(30000, service.getPlayer().getCurrentPosition());
        // Forward and rewind step by 20000 ms: 30000 + 20000 = 50000, then two rewinds give 50000
        // - 40000 = 10000.
        click(R.id.btn_forward);
        assertEquals(50000, service.getPlayer().getCurrentPosition());
        click(R.id.btn_rewind);
        click(R.id.btn_rewind);
        assertEquals(10000, service.getPlayer().getCurrentPosition());
        click(R.id.btn_play_pause);
        assertTrue(service.getPlayer().isPlaying());

        // Next from b.mp3 gives c.mp3, next again wraps to a.mp3, and prev from a.mp3 wraps back
        // to c.mp3.
        click(R.id.btn_next);
        assertEquals("c.mp3", catalog.getSelectedItem().getName());
        click(R.id.btn_next);
        assertEquals("a.mp3", catalog.getSelectedItem().getName());
        click(R.id.btn_prev);
        assertEquals("c.mp3", catalog.getSelectedItem().getName());
        idle(200);
        assertTrue(service.getPlayer().isPlaying());

        // At the end of c.mp3 the list wraps to a.mp3, which plays.
        idle(TRACK_MS + 1000);
        assertEquals("a.mp3", catalog.getSelectedItem().getName());
        assertTrue(service.getPlayer().isPlaying());
        assertEquals("1/3", text(screen, R.id.media_catalog_info));

        // A row of the list plays its file.
        list.performItemClick(null, 2, 2);
        idle(1500);
        assertEquals("c.mp3", catalog.getSelectedItem().getName());
        // The player's data source is the local file path itself.
        assertEquals(DataSource.toDataSource(new File(folder, "c.mp3").getAbsolutePath()), shadowOf(service.getPlayer().getMediaPlayer()).getDataSource());
        assertTrue(service.getPlayer().isPlaying());
        assertEquals("3/3", text(screen, R.id.media_catalog_info));

        // Leaving the screen keeps it playing in the foreground notification.
        player.pause().stop();
        idle(100);
        assertTrue(service.getPlayer().isPlaying());
        // With the screen stopped, the service keeps playback in the foreground under notification
        // id 561.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(561, shadowOf(service).getLastForegroundNotificationId());
        shadowOf(app).clearStartedServices();
        // The next button of the big view sends the next action, and handling it wraps from c.mp3
        // to a.mp3.
        View big = notification.bigContentView.apply(app, new FrameLayout(app));
        big.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals("net.zalvodex.vaplayer.action.player.next", next.getAction());
        service.onStartCommand(next, 0, 2);
        idle(100);
        assertEquals("a.mp3", catalog.getSelectedItem().getName());
        assertTrue(service.getPlayer().isPlaying());

        // Tapping another file while it plays: the launcher stops the running player first.
        tapRow(main, "a.mp3");
        // The tap is expected both to stop the running service and to start a new VAActPlayer.
        assertEquals(VAPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(VAActPlayer.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The stop button sits in the small view and sends power-off; handling it makes the
        // service stop itself and leave the foreground.
        View small = notification.contentView.apply(app, new FrameLayout(app));
        small.findViewById(R.id.btn_stop).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("net.zalvodex.vaplayer.action.player.poweroff", stop.getAction());
        service.onStartCommand(stop, 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aClosedScreenIsNoLongerRefreshed() throws Exception {
        VAActPlayer screen = playMusic();
        // The user leaves the screen, skips a track in the notification, and the screen is closed.
        player.pause().stop();
        tapNotification(R.id.btn_next);
        // The screen is destroyed after the skip, and 3 s of idling give any pending refresh time
        // to run.
        player.destroy();
        idle(3000);
        // The service has moved on to c.mp3, yet the destroyed screen's title still reads b.mp3,
        // so nothing refreshed it after destroy.
        assertEquals("c.mp3", service.getCurrentItem().getName());
        assertEquals("b.mp3", text(screen, R.id.txt_title));
    }

    @Test
    public void thePausedNotificationIsRefreshedOnceAndThenLeftAlone() throws Exception {
        playMusic();
        player.pause().stop();
        // Next comes first, so playback is running before play_pause pauses it.
        tapNotification(R.id.btn_next);
        assertTrue(service.getPlayer().isPlaying());
        tapNotification(R.id.btn_play_pause);
        assertFalse(service.getPlayer().isPlaying());
        Notification paused = notification(561);
        // waitFor polls in real time until a new notification object replaces the one posted at
        // pause, which is the single refresh.
        AppLauncher.waitFor(() -> notification(561) != paused);
        Notification refreshed = notification(561);
        // The refresh runs on the service's own timer, once a second in real time.
        Thread.sleep(2500);
        // The same object after 2.5 s means no further notification was posted while paused.
        assertSame(refreshed, notification(561));
    }

    @Test
    public void afterLowMemoryTheNotificationStillPlaysTheNextTrack() throws Exception {
        playMusic();
        // The system reports low memory while the track plays on in the notification.
        player.pause().stop();
        // onLowMemory is called directly, after the screen has stopped and with the track still
        // playing.
        service.onLowMemory();
        tapNotification(R.id.btn_next);
        // The notification's next button still moves b.mp3 to c.mp3 and keeps playing.
        assertEquals("c.mp3", service.getCurrentItem().getName());
        assertTrue(service.getPlayer().isPlaying());
    }

    @Test
    public void localVideoDrawsOnTheSurfaceAndATapShowsAndHidesTheBars() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        folder.mkdirs();
        assertTrue(new File(folder, "clip.mp4").createNewFile());
        Activity main = AppLauncher.start();
        tapRow(main, "Movies");
        idle(500);
        tapRow(main, "clip.mp4");

        VAActPlayer screen = openPlayer(main);
        // The tapped mp4 gives player type 1: the surface shows, while the playlist and the next
        // button are gone.
        assertEquals(1, service.getPlayerType());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.surface_video).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.list_audio).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_next).getVisibility());
        assertTrue(service.getPlayer().isPlaying());
        assertEquals(DataSource.toDataSource(new File(folder, "clip.mp4").getAbsolutePath()), shadowOf(service.getPlayer().getMediaPlayer()).getDataSource());

        View top = screen.findViewById(R.id.top_bar);
        View bottom = screen.findViewById(R.id.bottom_bar);
        // The bars start hidden, and each touch on the surface flips both of them.
        assertEquals(View.GONE, top.getVisibility());
        View surface = screen.findViewById(R.id.surface_video);
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        // Shown bars hide on their own after 3.5 s.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // 4 s of idling pass the 3.5 s after which shown bars hide.
        idle(4000);
        assertEquals(View.GONE, top.getVisibility());

        // Video does not play on in the background.
        player.pause();
        // Pausing the screen, without stopping it, is enough to stop the service.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Builds exactly bytes characters by repeating a 16-character block and cutting the end; for
     * 1000 the loop stops at 63 blocks, 1008 characters, and keeps the first 1000.
     */
    private static String content(int bytes) {
        StringBuilder b = new StringBuilder();
        while (b.length() < bytes) {
            b.append("0123456789abcdef");
        }
        return b.substring(0, bytes);
    }

    @Test
    public void serverAudioStreamsIntoTheCacheAndIsCharged() throws Exception {
        FtpTestServer server = new FtpTestServer();
        try {
            server.file("one.mp3", content(600000));
            server.file("two.mp3", content(1000));
            // The device is reported online over Wi-Fi before the server is opened.
            TestNetwork.online(ConnectivityManager.TYPE_WIFI);
            // The listing opens at the server's root row.
            Activity view = openServer(server.addRow("/"));
            tapRow(view, "one.mp3");

            VAActPlayer screen = openPlayer(view);
            File cached = new File(new DiskCache(app).getCacheFolder(), "one.mp3");
            // The stream has finished once the cached copy holds all 600000 bytes and the
            // allowance is lower by exactly that much.
            AppLauncher.waitFor(() -> cached.length() == 600000 && SettingsStore.getStorageLimit(app) == ALLOWANCE - 600000);
            // Both server files, one.mp3 and two.mp3, make up the playlist.
            assertEquals(2, ((ListView) screen.findViewById(R.id.list_audio)).getCount());
            assertEquals("one.mp3", service.getCurrentItem().getName());
            assertTrue(service.getPlayer().isPlaying());
            // Playback reads the cached file rather than the server.
            assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(service.getPlayer().getMediaPlayer()).getDataSource());

            // The screen's close button stops the player.
            click(R.id.btn_close);
            assertTrue(screen.isFinishing());
            assertTrue(shadowOf(service).isStoppedBySelf());
        } finally {
            server.stop();
        }
    }

    @Test
    public void poweringOffEndsTheServerStream() throws Exception {
        FtpTestServer server = new FtpTestServer();
        try {
            // A 64 MiB file is made by setting its length, without writing data.
            long size = 64L * 1024 * 1024;
            try (RandomAccessFile file = new RandomAccessFile(new File(server.home, "long.mp3"), "rw")) {
                file.setLength(size);
            }
            TestNetwork.online(ConnectivityManager.TYPE_WIFI);
            Activity view = openServer(server.addRow("/"));
            tapRow(view, "long.mp3");

            // Only startPlayer runs: the service streams while the screen is never shown.
            startPlayer(view);
            // Power-off and destroy come right away, so the stream is cut partway.
            service.powerOff();
            serviceController.destroy();
            // What was fetched until then is charged, and no more is fetched.
            AppLauncher.waitFor(() -> SettingsStore.getStorageLimit(app) < ALLOWANCE);
            File cached = new File(new DiskCache(app).getCacheFolder(), "long.mp3");
            assertTrue(cached.length() < size);
            // The charge equals exactly the bytes that reached the cache, which stays shorter than
            // the file.
            assertEquals(ALLOWANCE - cached.length(), (long) SettingsStore.getStorageLimit(app));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverVideoStopsAtTheTransferAllowance() throws Exception {
        FtpTestServer server = new FtpTestServer();
        try {
            server.file("movie.mp4", content(300000));
            // The allowance is set below the 300000-byte file, so the stream has to stop at 100000
            // bytes.
            new UserSync(app).updateAvailableBytes(100000L);
            TestNetwork.online(ConnectivityManager.TYPE_WIFI);
            Activity view = openServer(server.addRow("/"));
            tapRow(view, "movie.mp4");

            startPlayer(view);
            // transferLimitReached is polled in real time until the service sets it.
            AppLauncher.waitFor(() -> service.transferLimitReached);
            // The limit is reported as a notification under id 561 whose title begins with
            // transfer_limit_reached.
            Notification message = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(561);
            View shown = message.contentView.apply(app, new FrameLayout(app));
            String limit = app.getString(R.string.transfer_limit_reached);
            assertTrue(((TextView) shown.findViewById(R.id.title)).getText().toString().startsWith(limit));
            // The screen is shown only after the limit was reached; 2 s of idling let it bind and
            // bring up its dialog.
            VAActPlayer screen = showPlayer();
            idle(2000);
            File cached = new File(new DiskCache(app).getCacheFolder(), "movie.mp4");
            // The cache holds exactly the 100000 allowed bytes, the allowance is used up and
            // playback has stopped.
            assertEquals(100000, cached.length());
            assertEquals(0L, (long) SettingsStore.getStorageLimit(app));
            assertFalse(service.getPlayer().isPlaying());

            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // The dialog's title is the same text followed by three dots, and its positive button
            // closes the screen.
            assertEquals(limit + "...", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(100);
            assertTrue(screen.isFinishing());
        } finally {
            server.stop();
            // The allowance lowered at the start of this test is put back even when a check fails.
            new UserSync(app).updateAvailableBytes(ALLOWANCE);
        }
    }
}
