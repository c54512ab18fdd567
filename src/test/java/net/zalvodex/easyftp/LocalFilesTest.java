/*
 * Robolectric tests for browsing the local file list on ActMain. They cover opening folders by
 * tap, the parent row, the back key and the breadcrumbs, the sort and view dialogs and the
 * settings they store, and the hidden-file setting on reload. They also cover the drawer's storage
 * shortcuts, search with select all and clear all, and opening a file by its type. Each test
 * writes files under the storage root, starts the app and reads the shown rows through
 * UserActions, comparing ActMain.currentPath with the slash-ended paths that dir builds. The
 * helpers files, ticked and sort wrap row checks and the sort dialog that several tests repeat.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.row;
import static net.zalvodex.easyftp.UserActions.rows;
import static net.zalvodex.easyftp.UserActions.tapRow;
import static net.zalvodex.easyftp.UserActions.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.vaplayer.VAActPlayer;
import net.zalvodex.vaplayer.catalog.CatalogItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 8: browsing, searching and opening local files on ActMain. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    /**
     * The tests expect the app to open at this folder right after start.
     */
    private final File root = Environment.getExternalStorageDirectory();

    @After
    public void tearDown() {
        // Cleared after every test because the field is static.
        ActMain.currentPath = "";
    }

    /** The rows without the folder, whose size the file system decides. */
    private static List<String> files(Activity activity) {
        // The folder's size is whatever the file system reports, so under a size sort it may fall
        // anywhere; dropping it leaves only files whose order the test sets.
        List<String> names = rows(activity);
        names.remove("folder");
        return names;
    }

    static boolean ticked(Activity activity, String name) {
        // A row counts as ticked when its ckb_select checkbox is checked.
        return ((CompoundButton) row(activity, name).findViewById(R.id.ckb_select)).isChecked();
    }

    private static String dir(File file) {
        // ActMain.currentPath ends with a slash, so paths are compared in this form.
        return file.getAbsolutePath() + "/";
    }

    /** toolbar_button_sort, then the two choices of dlg_sort and OK. */
    private static void sort(Activity activity, int by, int direction) {
        // by must be one of the rgp_sort choices and direction one of rad_asc and rad_desc; OK
        // applies both at once.
        activity.findViewById(R.id.toolbar_button_sort).performClick();
        MaterialDialog dialog = latestDialog();
        ((RadioGroup) dialog.findViewById(R.id.rgp_sort)).check(by);
        ((RadioGroup) dialog.findViewById(R.id.rgp_dir)).check(direction);
        ok(dialog);
    }

    @Test
    public void foldersOpenOnTapAndTheParentRowBackAndCrumbsGoUp() throws Exception {
        write(new File(root, "Docs/Sub/deep.txt"), "deep");
        write(new File(root, "top.txt"), "top");
        Activity activity = AppLauncher.start();
        assertEquals(dir(root), ActMain.currentPath);
        // Without a sort choice, folders and files are mixed in name order.
        assertEquals(Arrays.asList("Docs", "top.txt"), rows(activity));

        tapRow(activity, "Docs");
        assertEquals(dir(new File(root, "Docs")), ActMain.currentPath);
        // Inside a folder the parent row .. comes first.
        assertEquals(Arrays.asList("..", "Sub"), rows(activity));
        tapRow(activity, "Sub");
        assertEquals(Arrays.asList("..", "deep.txt"), rows(activity));

        // The parent row goes up one level only, from Sub to Docs.
        tapRow(activity, "..");
        assertEquals(dir(new File(root, "Docs")), ActMain.currentPath);

        tapRow(activity, "Sub");
        // The back key from Sub also lands in Docs and lists it again.
        activity.onBackPressed();
        assertEquals(dir(new File(root, "Docs")), ActMain.currentPath);
        assertEquals(Arrays.asList("..", "Sub"), rows(activity));

        tapRow(activity, "Sub");
        // Crumbs are found by their tag, the folder path with its trailing slash; the root's crumb
        // has to exist even two levels down.
        View home = activity.findViewById(R.id.breadcrumbs_box).findViewWithTag(dir(root));
        assertNotNull("no crumb for the storage root", home);
        home.performClick();
        // The main looper runs for a second before the checks, so the work posted by the crumb's
        // click has taken place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(dir(root), ActMain.currentPath);
        assertEquals(Arrays.asList("Docs", "top.txt"), rows(activity));
    }

    @Test
    public void sortAndViewDialogsReorderTheFolderAndAreKept() throws Exception {
        // Times and sizes are chosen so each sort gives its own order: by name a, b, c; by
        // modified time ascending b (1000000), c (2000000), a (3000000); by size descending b with
        // 3 bytes, c with 2, a with 1.
        write(new File(root, "b.txt"), "bbb").setLastModified(1000000L);
        write(new File(root, "c.txt"), "cc").setLastModified(2000000L);
        write(new File(root, "a.txt"), "a").setLastModified(3000000L);
        new File(root, "folder").mkdirs();
        Activity activity = AppLauncher.start();
        assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt", "folder"), rows(activity));

        // By type ascending the folder comes before the files.
        sort(activity, R.id.rad_type, R.id.rad_asc);
        assertEquals(Arrays.asList("folder", "a.txt", "b.txt", "c.txt"), rows(activity));
        // folder also leads by name descending, since f sorts after c.
        sort(activity, R.id.rad_name, R.id.rad_desc);
        assertEquals(Arrays.asList("folder", "c.txt", "b.txt", "a.txt"), rows(activity));
        sort(activity, R.id.rad_modified, R.id.rad_asc);
        // Only the first three rows are compared, since the folder's time is set by mkdirs and not
        // by the test.
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), rows(activity).subList(0, 3));
        sort(activity, R.id.rad_size, R.id.rad_desc);
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), files(activity));
        // Only the last choice, size descending, is kept, as this JSON in the default preferences
        // under local_files_sort.
        assertEquals("{\"sort\":3,\"direction\":0}", android.preference.PreferenceManager
                .getDefaultSharedPreferences(activity).getString("local_files_sort", ""));

        activity.findViewById(R.id.toolbar_button_view).performClick();
        MaterialDialog dialog = latestDialog();
        ((RadioGroup) dialog.findViewById(R.id.rgp_view)).check(R.id.rad_grid);
        ok(dialog);
        // The grid replaces the list and keeps the size order, and the choice is stored as
        // GRID_VIEW.
        assertEquals(View.GONE, activity.findViewById(R.id.list).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grid).getVisibility());
        assertEquals(Arrays.asList("b.txt", "c.txt", "a.txt"), files(activity));
        assertEquals(Constants.Flags.FlagValues.GRID_VIEW, (int) SettingsStore.getLocalFilesView(activity));
        // A tap on the folder's grid cell opens it just as a list row does.
        tapRow(activity, "folder");
        assertEquals(dir(new File(root, "folder")), ActMain.currentPath);
        assertEquals(Arrays.asList(".."), rows(activity));
    }

    @Test
    public void reloadShowsNewFilesAndHiddenOnesOnlyWhenTheSettingIsOne() throws Exception {
        // .secret starts with a dot and is not listed at start, while seen.txt is.
        write(new File(root, ".secret"), "hidden");
        write(new File(root, "seen.txt"), "seen");
        Activity activity = AppLauncher.start();
        assertEquals(Arrays.asList("seen.txt"), rows(activity));

        // A file written after start appears only once the reload button is clicked.
        write(new File(root, "later.txt"), "later");
        activity.findViewById(R.id.toolbar_button_reload).performClick();
        assertEquals(Arrays.asList("later.txt", "seen.txt"), rows(activity));

        // The setting is read again at each reload: 1 lists .secret, and 0 hides it again.
        SettingsStore.putSettingsInt("cfg_show_hidden_files", 1, activity);
        activity.findViewById(R.id.toolbar_button_reload).performClick();
        assertEquals(Arrays.asList(".secret", "later.txt", "seen.txt"), rows(activity));

        SettingsStore.putSettingsInt("cfg_show_hidden_files", 0, activity);
        activity.findViewById(R.id.toolbar_button_reload).performClick();
        assertEquals(Arrays.asList("later.txt", "seen.txt"), rows(activity));
    }

    @Test
    public void drawerStorageShortcutsOpenTheirFolders() throws Exception {
        String[] folders = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES, Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOCUMENTS, "Recordings"};
        for (String name : folders) {
            write(new File(root, name + "/in-" + name + ".txt"), name);
        }
        // On a device the public folders lie in the storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        Activity activity = AppLauncher.start();
        View drawer = activity.findViewById(R.id.drawer_content);

        // Drawer tags 2 to 7 open the folders array in order, so tag 2 is DCIM and tag 7 is
        // Recordings; each folder shows its parent row and the one file written there.
        for (int tag = 2; tag <= 7; tag++) {
            drawer.findViewWithTag(tag).performClick();
            String name = folders[tag - 2];
            assertEquals(dir(new File(root, name)), ActMain.currentPath);
            assertEquals(Arrays.asList("..", "in-" + name + ".txt"), rows(activity));
        }
        // Tag 1 goes back to the storage root.
        drawer.findViewWithTag(1).performClick();
        assertEquals(dir(root), ActMain.currentPath);
    }

    @Test
    public void searchFiltersByNameAndSelectAllAndClearTickEveryRow() throws Exception {
        for (String name : new String[]{"apple.txt", "Pineapple.txt", "cherry.txt", "plum.txt"}) {
            write(new File(root, "fruit/" + name), name);
        }
        Activity activity = AppLauncher.start();
        tapRow(activity, "fruit");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();

        // The search view is opened before the query is set.
        search.setIconified(false);
        // Matching ignores case and takes any part of the name, so APPLE finds apple.txt and
        // Pineapple.txt; the parent row is hidden while a query is set.
        search.setQuery("APPLE", false);
        assertEquals(Arrays.asList("apple.txt", "Pineapple.txt"), rows(activity));
        // Select all ticks only the two rows the filter shows.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        assertTrue(ticked(activity, "apple.txt") && ticked(activity, "Pineapple.txt"));
        assertEquals(2, ActMain.fileAdapter.getCheckedItems().size());

        // With the query cleared every row comes back in name order that ignores case, and
        // cherry.txt, hidden during select all, stays unticked.
        search.setQuery("", false);
        assertEquals(Arrays.asList("..", "apple.txt", "cherry.txt", "Pineapple.txt", "plum.txt"), rows(activity));
        assertFalse(ticked(activity, "cherry.txt"));
        // Now all four files are ticked; the parent row is not counted among the checked items.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        for (String name : new String[]{"apple.txt", "cherry.txt", "Pineapple.txt", "plum.txt"}) {
            assertTrue(name, ticked(activity, name));
        }
        assertEquals(4, ActMain.fileAdapter.getCheckedItems().size());

        // Clear all unticks every row and empties the checked items.
        shadowOf(activity).clickMenuItem(R.id.action_clear_all);
        for (String name : new String[]{"apple.txt", "cherry.txt", "Pineapple.txt", "plum.txt"}) {
            assertFalse(name, ticked(activity, name));
        }
        assertEquals(0, ActMain.fileAdapter.getCheckedItems().size());
    }

    @Test
    public void aTapOpensEachFileByItsType() throws Exception {
        // The media files get a few bytes each; of their contents only the apk's length is checked
        // later.
        byte[] binary = {0, 1, 2, 3, 4, 5, 6, 7};
        File pic1 = write(new File(root, "media/pic1.jpg"), binary);
        File pic2 = write(new File(root, "media/pic2.png"), binary);
        File text = write(new File(root, "media/notes.txt"), "some notes");
        File page = write(new File(root, "media/page.html"), "<html></html>");
        File song = write(new File(root, "media/song.mp3"), binary);
        File clip = write(new File(root, "media/clip.mp4"), binary);
        File apk = write(new File(root, "media/app.apk"), binary);
        Activity activity = AppLauncher.start();
        tapRow(activity, "media");
        // The queue of started activities is drained so that each later getNextStartedActivity
        // returns only what a tap started.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the permission requests of the start
        }

        tapRow(activity, "pic2.png");
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        // A tapped image opens ActGallery with its own path and the folder's images, pic1.jpg and
        // pic2.png, so both jpg and png count as images.
        assertEquals(ActGallery.class.getName(), gallery.getComponent().getClassName());
        assertEquals(pic2.getAbsolutePath(), gallery.getStringExtra("current_image_path"));
        assertEquals(Arrays.asList(pic1.getAbsolutePath(), pic2.getAbsolutePath()), gallery.getSerializableExtra("images"));
        // Each tap starts exactly one activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        for (File file : new File[]{text, page}) {
            tapRow(activity, file.getName());
            Intent editor = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActEditor.class.getName(), editor.getComponent().getClassName());
            // Both .txt and .html open in ActEditor with type 2, the absolute path and the file
            // name.
            assertEquals(2, editor.getIntExtra("type", 0));
            assertEquals(file.getAbsolutePath(), editor.getStringExtra("ab_path"));
            assertEquals(file.getName(), editor.getStringExtra("name"));
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }

        tapRow(activity, "song.mp3");
        Intent audio = shadowOf(activity).getNextStartedActivity();
        assertEquals(VAActPlayer.class.getName(), audio.getComponent().getClassName());
        assertEquals(song.getAbsolutePath(), audio.getStringExtra("file_ab_path"));
        // Audio opens VAActPlayer with player_type 0 and a catalog of one item, even though the
        // folder also holds clip.mp4.
        assertEquals(0, audio.getIntExtra("player_type", -1));
        @SuppressWarnings("unchecked")
        ArrayList<CatalogItem> catalog = (ArrayList<CatalogItem>) audio.getSerializableExtra("catalog");
        assertEquals(1, catalog.size());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        tapRow(activity, "clip.mp4");
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VAActPlayer.class.getName(), video.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), video.getStringExtra("file_ab_path"));
        // Video opens the same player with player_type 1.
        assertEquals(1, video.getIntExtra("player_type", -1));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        tapRow(activity, "app.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The apk goes to the system installer as a view intent with the package-archive type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // The file is handed out through a content URI of the app's own provider, with read
        // permission granted to the receiver.
        assertEquals("content", uri.getScheme());
        assertEquals("net.zalvodex.easyftp.eFTPProvider", uri.getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading the URI back through the content resolver yields as many bytes as the file
        // holds, which ties the URI to the apk itself.
        assertEquals(apk.length(), activity.getContentResolver().openInputStream(uri).available());
    }
}
