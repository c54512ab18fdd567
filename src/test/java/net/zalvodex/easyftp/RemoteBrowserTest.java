/*
 * Drives the remote browser screen through Robolectric against a local FTP server, checking both
 * the rows on screen and the files in the server's home directory on disk. setUp seeds the tree
 * docs/a.txt, docs/b.txt, docs/sub/inner.txt, readme.txt and an empty photos folder, and reports
 * the network as online over Wi-Fi. tearDown stops the server after every test. Servers are added
 * and opened the way a user would, through ServersTest's helpers and the UserActions helpers. Each
 * action is followed by listed or AppLauncher.waitFor before any assertion, so the assertions see
 * the loaded listing.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.dialogList;
import static net.zalvodex.easyftp.UserActions.follow;
import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.listed;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.openServer;
import static net.zalvodex.easyftp.UserActions.rows;
import static net.zalvodex.easyftp.UserActions.tapDialogRow;
import static net.zalvodex.easyftp.UserActions.tapRow;
import static net.zalvodex.easyftp.UserActions.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.easyftp.utils.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The remote browser (ActServerView) against a real FTP server: browse, and new folder, rename, move, delete. */
@RunWith(RobolectricTestRunner.class)
public class RemoteBrowserTest {
    /**
     * A new server per test, created in setUp and stopped in tearDown, so no test sees files
     * another test changed.
     */
    private FtpTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new FtpTestServer();
        server.file("docs/a.txt", "a");
        server.file("docs/b.txt", "bb");
        server.file("docs/sub/inner.txt", "inner");
        server.file("readme.txt", "r");
        // photos is made straight in the server's home directory with no children, so the root
        // listing has a folder that holds nothing.
        new File(server.home, "photos").mkdirs();
        // Set before any activity starts, so every screen opened in a test sees a Wi-Fi
        // connection.
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Runs after each test, including failed ones, because JUnit always calls @After methods.
        server.stop();
    }

    /** Opens the server from ActMain's drawer as a user does. */
    ActServerView openFromDrawer(String name) throws Exception {
        // Starts ActMain, clicks the saved server's drawer row, and returns the ActServerView that
        // the click started.
        Activity main = AppLauncher.start();
        ServersTest.clickDrawerRow(main, name);
        return follow(main, ActServerView.class);
    }

    @Test
    public void browseFoldersUpAndBackSortViewSearchSelectAndSwitchServer() throws Exception {
        // Two saved servers on the same FTP server, one starting at / and one at /docs/, so the
        // drawer switch at the end lands in a different folder.
        ServersTest.addServer("Office", server, "/");
        ServersTest.addServer("Projects", server, "/docs/");
        ActServerView view = openFromDrawer("Office");
        listed(view, "/");
        assertEquals("Office", view.getTitle().toString());
        // The start folder has no ".." row.
        assertEquals(List.of("docs", "photos", "readme.txt"), rows(view));

        tapRow(view, "docs");
        listed(view, "/docs/");
        // Below the start folder the first row is "..", followed by the folder's own entries.
        assertEquals(List.of("..", "a.txt", "b.txt", "sub"), rows(view));
        tapRow(view, "sub");
        listed(view, "/docs/sub/");
        assertEquals(List.of("..", "inner.txt"), rows(view));
        // Tapping ".." goes up one level, from /docs/sub/ to /docs/.
        tapRow(view, "..");
        listed(view, "/docs/");
        tapRow(view, "sub");
        listed(view, "/docs/sub/");
        // Below the start folder, back goes up one level instead of closing the screen.
        view.onBackPressed();
        listed(view, "/docs/");
        tapRow(view, "sub");
        listed(view, "/docs/sub/");
        // Breadcrumb views are tagged with their full path, so the one for /docs/ is found by that
        // tag.
        View crumb = view.findViewById(R.id.breadcrumbs_box).findViewWithTag("/docs/");
        crumb.performClick();
        // Moves the main looper's clock one second ahead, so work the click posts with a delay
        // runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        listed(view, "/docs/");

        // reload shows what changed on the server
        server.file("docs/c.txt", "c");
        view.findViewById(R.id.toolbar_button_reload).performClick();
        AppLauncher.waitFor(() -> rows(view).contains("c.txt"));

        // sort by name descending, kept in remote_files_sort
        view.findViewById(R.id.toolbar_button_sort).performClick();
        MaterialDialog sort = latestDialog();
        ((RadioGroup) sort.findViewById(R.id.rgp_sort)).check(R.id.rad_name);
        ((RadioGroup) sort.findViewById(R.id.rgp_dir)).check(R.id.rad_desc);
        ok(sort);
        // Waiting for "sub" at index 1 shows the new order is applied: with name descending,
        // folders still come before files, giving "..", sub, then c.txt, b.txt, a.txt.
        AppLauncher.waitFor(() -> rows(view).indexOf("sub") == 1);
        assertEquals(List.of("..", "sub", "c.txt", "b.txt", "a.txt"), rows(view));
        // The chosen direction is saved in the settings store, not only applied to the current
        // list.
        assertEquals(Constants.ToggleCodes.ToggleStates.desc, SettingsStore.getRemoteFilesSort(view).get("direction").getAsInt());

        // grid, kept in remote_files_view
        view.findViewById(R.id.toolbar_button_view).performClick();
        MaterialDialog viewMode = latestDialog();
        ((RadioGroup) viewMode.findViewById(R.id.rgp_view)).check(R.id.rad_grid);
        ok(viewMode);
        // Waits for the grid to be visible and the loading indicator gone, so the row count below
        // reads the finished grid.
        AppLauncher.waitFor(() -> view.findViewById(R.id.grid).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.prg_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, view.findViewById(R.id.list).getVisibility());
        assertEquals(Constants.Flags.FlagValues.grid, (int) SettingsStore.getRemoteFilesView(view));
        // Five rows, as in the list: "..", sub, c.txt, b.txt and a.txt.
        assertEquals(5, rows(view).size());

        // search filter, select all and clear
        android.support.v7.widget.Toolbar toolbar = view.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The query "b" keeps rows whose names contain it: sub and b.txt stay, while a.txt, c.txt
        // and ".." are dropped.
        search.setQuery("b", false);
        assertEquals(List.of("sub", "b.txt"), rows(view));
        search.setQuery("", false);
        // Select all checks four items, the folder and three files; the ".." row is not counted.
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        assertEquals(4, ActServerView.adapter.getCheckedItems().size());
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_all));
        assertEquals(0, ActServerView.adapter.getCheckedItems().size());

        // another server from the drawer
        Object before = ActServerView.adapter;
        ServersTest.clickDrawerRow(view, "Projects");
        AppLauncher.waitFor(() -> ActServerView.adapter != before);
        listed(view, "/docs/");
        assertEquals("Projects", view.getTitle().toString());
        // /docs/ is the start folder of Projects, so its listing has no ".." row.
        assertFalse(rows(view).contains(".."));
        // In the start folder, back closes the screen.
        view.onBackPressed();
        assertTrue(view.isFinishing());
    }

    @Test
    public void newFolderRenameMoveAndDeleteOnTheServer() throws Exception {
        ServersTest.addServer("Office", server, "/");
        ActServerView view = openFromDrawer("Office");
        listed(view, "/");
        tapRow(view, "docs");
        listed(view, "/docs/");

        // Opens the new-folder dialog in the current folder, /docs/.
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_folder_new));
        MaterialDialog create = latestDialog();
        ((EditText) create.findViewById(R.id.edt_name)).setText("doc");
        ok(create);
        AppLauncher.waitFor(() -> rows(view).contains("doc"));
        assertTrue(new File(server.home, "docs/doc").isDirectory());

        // the folder's name is also part of its parent's name
        rename(view, "doc", "target");
        // The rename is awaited through the listing; the disk checks below then see the finished
        // rename.
        AppLauncher.waitFor(() -> rows(view).contains("target"));
        assertTrue(new File(server.home, "docs/target").isDirectory());
        assertFalse(new File(server.home, "docs/doc").exists());

        // The new name is given without an extension and the file ends up as alpha.txt, so the
        // file's extension is kept.
        rename(view, "a.txt", "alpha");
        AppLauncher.waitFor(() -> rows(view).contains("alpha.txt"));
        assertFalse(rows(view).contains("a.txt"));
        assertTrue(new File(server.home, "docs/alpha.txt").isFile());
        assertFalse(new File(server.home, "docs/a.txt").exists());

        // move b.txt and sub into /docs/target/ picked in the remote folder chooser
        tick(view, "b.txt");
        tick(view, "sub");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_move));
        // In the remote folder chooser, tapping docs and then target walks down to /docs/target/.
        tapDialogRow("docs");
        tapDialogRow("target");
        dialogList();
        // The first OK picks the folder in the chooser; the second answers the confirmation that
        // follows.
        ok(latestDialog());
        ok(latestDialog()); // confirm the move
        AppLauncher.waitFor(() -> !rows(view).contains("b.txt"));
        listed(view, "/docs/");
        // Only alpha.txt and target stay in /docs/ after the move.
        assertEquals(List.of("..", "alpha.txt", "target"), rows(view));
        assertTrue(new File(server.home, "docs/target/b.txt").isFile());
        // The folder moved together with its contents.
        assertTrue(new File(server.home, "docs/target/sub/inner.txt").isFile());
        assertFalse(new File(server.home, "docs/sub").exists());

        // delete a folder with everything inside, and a file
        tick(view, "target");
        tick(view, "alpha.txt");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ok(latestDialog());
        AppLauncher.waitFor(() -> !rows(view).contains("target"));
        listed(view, "/docs/");
        // The message lists what is left in target and target/sub, so a failed recursive delete
        // shows which files stayed behind.
        assertEquals(java.util.Arrays.toString(new File(server.home, "docs/target").list()) + java.util.Arrays.toString(new File(server.home, "docs/target/sub").list()), List.of(".."), rows(view));
        // Nothing is left in docs on disk, neither the folder nor the file.
        assertEquals(0, new File(server.home, "docs").list().length);
    }

    @Test
    public void renameOffersAFolderItsWholeNameWithTheDots() throws Exception {
        // A folder name containing a dot, which a file would split into name and extension.
        new File(server.home, "docs/v1.2").mkdirs();
        // Opens the browser straight on a server row whose start path is /docs/, without the
        // drawer.
        ActServerView view = openServer(server.addRow("/docs/"));

        tick(view, "v1.2");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename));

        // The rename field holds the whole folder name, dot and all.
        assertEquals("v1.2", ((EditText) latestDialog().findViewById(R.id.edt_file_name)).getText().toString());
    }

    @Test
    public void searchAfterTheFirstLoginFailedKeepsTheMessage() throws Exception {
        // The static adapter is cleared, so no listing kept from an earlier test takes the place
        // of the failed login.
        ActServerView.adapter = null;
        int id = server.addRow("/");
        // The server is stopped before the screen opens, so the first login fails.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActServerView.class).putExtra("id_ftp", id);
        ActivityController<ActServerView> controller = Robolectric.buildActivity(ActServerView.class, intent).setup();
        AppLauncher.allow(controller);
        ActServerView view = controller.get();
        TextView message = view.findViewById(R.id.txt_message);
        // Waits until the failure message is shown before searching.
        AppLauncher.waitFor(() -> message.getVisibility() == View.VISIBLE);

        android.support.v7.widget.Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("a", false);

        // Searching after the failed login leaves the message visible.
        assertEquals(View.VISIBLE, message.getVisibility());
    }

    /**
     * Ticks one row, opens the rename dialog, replaces the name and confirms; callers wait for the
     * listing to change.
     */
    private static void rename(ActServerView view, String row, String name) {
        tick(view, row);
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename));
        MaterialDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText(name);
        ok(dialog);
    }
}
