/*
 * Robolectric tests drive the settings screen through its list rows the way a user would. Each
 * test then checks what a tap left behind: a value in SettingsStore, a file on disk, or an intent
 * that was started. open builds a fully set-up ActSettings, row finds a non-header item by id, and
 * tap clicks that row and drains the main looper so that dialogs and started activities can be
 * inspected. The UserActions dialog helpers (chooseItem, latestDialog, ok, latestMessage) act on
 * whatever the last tap opened, so a tap must come before them.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.chooseItem;
import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.latestMessage;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.rows;
import static net.zalvodex.easyftp.UserActions.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.easyftp.adapter.SettingsItem;
import net.zalvodex.easyftp.cache.DiskCache;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setup runs the activity through create, start and resume and makes it visible, so the list
     * is filled before any row is looked up.
     */
    static ActSettings open() {
        return Robolectric.buildActivity(ActSettings.class).setup().get();
    }

    /**
     * Walks every list position and returns the first item with this id that is not a header, so a
     * header sharing the id is skipped. Returns null when no such row exists, which the tests use
     * to check that a row is hidden.
     */
    static SettingsItem row(ActSettings activity, int id) {
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            SettingsItem item = (SettingsItem) list.getItemAtPosition(i);
            if (item.getId() == id && !item.isHeader()) {
                return item;
            }
        }
        return null;
    }

    /** Taps the settings row with this id, as a finger on the list does. */
    static void tap(ActSettings activity, int id) {
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // The match is by identity with the item row returns, so the clicked position is that
            // non-header item; row rescans the whole list on each pass of this loop.
            if (list.getItemAtPosition(i) == row(activity, id)) {
                // A fresh view from the adapter stands in for the tapped view, and the position is
                // also passed as the item id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // The click may post dialogs or activity starts to the main looper; idling runs
                // them before the caller looks for them.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Unlike row, which returns null, a missing row fails the test here.
        throw new AssertionError("no row " + id);
    }

    @Test
    public void drawerOpensSettingsAndTheHiddenFilesRowShowsDotFilesInMain() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // A dot file at the storage root is created before main starts, so the first listing shows
        // whether hidden files are left out by default.
        assertTrue(new File(root, ".private").createNewFile());
        ActivityController<ActMain> main = startMain();
        assertFalse(rows(main.get()).contains(".private"));

        // The drawer entry is found by its view tag, 12, the same id the settings row carries
        // below.
        main.get().findViewById(R.id.drawer_content).findViewWithTag(12).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ActSettings.class.getName(), next.getComponent().getClassName());
        // Main is paused before the settings screen is built, so its later resume acts like
        // returning from settings.
        main.pause();
        ActSettings settings = Robolectric.buildActivity(ActSettings.class, next).setup().get();
        tap(settings, 12);
        // One tap on row 12 stores 1 under cfg_show_hidden_files, and the row's position shows the
        // same value.
        assertEquals(1, SettingsStore.getSettingsInt("cfg_show_hidden_files", settings));
        assertEquals(1, row(settings, 12).getPosition());

        main.resume();
        // Two seconds of looper time let whatever main posts on resume refresh its list before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(rows(main.get()).contains(".private"));
    }

    @Test
    public void listRowsKeepTheirChoiceAndANewCacheLocationEmptiesTheOldOne() throws Exception {
        // External storage is reported mounted, since the cache location chosen further down is
        // checked against the external cache folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActSettings settings = open();
        tap(settings, 10);
        // chooseItem picks by index in the list dialog, and that index is what gets stored: choice
        // 1 on row 10 gives cfg_transfer_on 1.
        chooseItem(1);
        assertEquals(1, SettingsStore.getSettingsInt("cfg_transfer_on", settings));
        tap(settings, 7);
        chooseItem(3);
        assertEquals(3, SettingsStore.getSettingsInt("cfg_cache_thumbnails", settings));
        tap(settings, 2);
        chooseItem(2);
        // The image size setting is stored as an object holding the chosen index and that choice's
        // dimensions: index 2 gives 1024 by 768.
        assertEquals("{\"selected\":2,\"width\":1024,\"height\":768}", SettingsStore.getSettingsObject("cfg_cache_image_size", settings).toString());
        assertEquals(2, row(settings, 2).getPosition());

        // A 100-byte file in the current cache folder shows whether moving the cache empties the
        // old location.
        File cached = new File(new DiskCache(settings).getCacheFolder(), "thumb.jpg");
        Files.write(cached.toPath(), new byte[100]);
        tap(settings, 8);
        chooseItem(1);
        assertEquals(1, SettingsStore.getSettingsInt("cfg_cache_storage", settings));
        assertFalse(cached.exists());
        // After choice 1 on row 8, a new DiskCache puts its folder directly inside the external
        // cache folder.
        assertEquals(settings.getExternalCacheDir(), new DiskCache(settings).getCacheFolder().getParentFile());
    }

    @Test
    public void cacheSizeIsKeptOnlyWhenTheSpaceIsThere() {
        ActSettings settings = open();
        File folder = new DiskCache(settings).getCacheFolder();
        // registerStats takes total, free and available blocks, so the cache folder's volume has
        // only 10 blocks of ShadowStatFs.BLOCK_SIZE left.
        ShadowStatFs.registerStats(folder, 1000, 10, 10);
        tap(settings, 1);
        MaterialDialog sizeDialog = latestDialog();
        ((SeekBar) sizeDialog.getCustomView().findViewById(R.id.seekbar)).setProgress(1000);
        // Asking for 1000 with 10 blocks free is refused: the alert names the free size, formatted
        // from 10 times the block size, and the stored size stays 500.
        ok(sizeDialog);
        assertEquals(settings.getString(R.string.alert_no_space, AppUtils.formatFileSize(10L * ShadowStatFs.BLOCK_SIZE)), latestMessage());
        assertEquals(500, SettingsStore.getSettingsInt("cfg_cache_size", settings));

        // With 500000 of 1000000 blocks free, OK is pressed on the same dialog without reopening
        // it; the seekbar still reads 1000 and the value is kept.
        ShadowStatFs.registerStats(folder, 1000000, 500000, 500000);
        ok(sizeDialog);
        assertEquals(1000, SettingsStore.getSettingsInt("cfg_cache_size", settings));
        assertEquals(1000, row(settings, 1).getPosition());
    }

    @Test
    public void clearCacheShowsTheSizeThenEmptiesIt() throws Exception {
        ActSettings settings = open();
        File cached = new File(new DiskCache(settings).getCacheFolder(), "song.mp3");
        // 2048 bytes in the cache make the confirmation read "2 Kb" before anything is deleted.
        Files.write(cached.toPath(), new byte[2048]);
        tap(settings, 3);
        assertEquals(settings.getString(R.string.settings_cache_clear_confirm, "2 Kb"), latestMessage());
        ok(latestDialog());
        assertFalse(cached.exists());
        assertEquals(0, new DiskCache(settings).getSize());
    }

    @Test
    public void helpRowsStartTheirIntents() {
        Application app = RuntimeEnvironment.getApplication();
        // A known device id is set before the screen opens, so the support mail body can be
        // checked for it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e77d0c4a1b2c3d4");
        ActSettings settings = open();
        tap(settings, 4);
        Intent faq = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("http://www.vendor.example/faq/", faq.getDataString());

        tap(settings, 5);
        // Row 5 starts a chooser, and the mail it offers is the ACTION_SEND intent carried as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Model: " + Build.MODEL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("5e77d0c4a1b2c3d4"));

        tap(settings, 996);
        // Row 996 opens a store page for another package by its URL.
        assertEquals("https://play.google.com/store/apps/details?id=net.zalvodex.easysmb", shadowOf(settings).getNextStartedActivity().getDataString());

        // With checkActivities on, starting an intent that no installed activity handles fails, so
        // row 6 finds no mail client and shows a toast.
        shadowOf(app).checkActivities(true);
        tap(settings, 6);
        assertEquals(settings.getString(R.string.no_email_client), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void batteryRowShowsOnlyWhileTheAppIsNotExempt() {
        ActSettings settings = open();
        tap(settings, 11);
        // Row 11 asks first; only OK on its dialog starts the battery optimization settings.
        ok(latestDialog());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        PowerManager power = (PowerManager) settings.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(settings.getPackageName(), true);
        // Once the package is exempt, a freshly opened screen leaves row 11 out, so row returns
        // null.
        assertNull(row(open(), 11));
    }

    /** A device with a removable card: the app's second external files folder lies on it. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowCardContext extends ShadowContextImpl {
        /**
         * Shared by every test using this shadow; null means no card, and the test resets it in a
         * finally block so later tests see none.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File[] dirs = super.getExternalFilesDirs(type);
            // Keeps the platform's first folder and adds a second one under card, at the same
            // relative path the test creates; with no card, the platform's list is returned
            // unchanged.
            return card == null ? dirs : new File[]{dirs[0], new File(card, "Android/data/net.zalvodex.easyftp/files")};
        }
    }

    @Test
    @Config(shadows = ShadowCardContext.class)
    public void sdCardRootRowShowsOnlyWithACardAndKeepsTheFolderPicked() throws Exception {
        // Without a card the SD card root row is absent.
        assertNull(row(open(), 13));
        // The card folder's name is reused below as the volume id in the document tree URI.
        File card = new File(Files.createTempDirectory("storage").toFile(), "1A2B-3C4D");
        new File(card, "Android/data/net.zalvodex.easyftp/files").mkdirs();
        // The card itself must be reported mounted, besides being listed as a files folder.
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowCardContext.card = card;
        try {
            ActSettings settings = open();
            tap(settings, 13);
            ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
            Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "1A2B-3C4D:");
            // The picker's result is delivered as OK with a tree URI at the root of that volume.
            shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
            // The picked tree is kept in the default shared preferences under sd_tree_uri, not in
            // SettingsStore.
            assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(settings).getString("sd_tree_uri", ""));
        } finally {
            // Reset even on failure, since the static field would otherwise give a card to the
            // next test run with this shadow.
            ShadowCardContext.card = null;
        }
    }
}
