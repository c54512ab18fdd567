package net.zalvodex.easyftp;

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
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.easyftp.adapter.FileItem;
import net.zalvodex.easyftp.utils.SettingsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The remote browser (ActServerView) against a real FTP server: browse, and new folder, rename, move, delete. */
@RunWith(RobolectricTestRunner.class)
public class RemoteBrowserTest {
    private FtpTestServer server;

    @Before
    public void setUp() throws Exception {
        server = new FtpTestServer();
        server.file("docs/a.txt", "a");
        server.file("docs/b.txt", "bb");
        server.file("docs/sub/inner.txt", "inner");
        server.file("readme.txt", "r");
        new File(server.home, "photos").mkdirs();
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static AbsListView shown(Activity activity) {
        ListView list = activity.findViewById(R.id.list);
        return list.getVisibility() == View.VISIBLE ? list : activity.findViewById(R.id.grid);
    }

    static List<String> names(Activity activity) {
        AbsListView list = shown(activity);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FileItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** Waits until the folder is listed: the list or grid shows and the spinner is gone. */
    static void listed(Activity activity, String path) throws Exception {
        AppLauncher.waitFor(() -> path.equals(ActServerView.currentPath)
                && activity.findViewById(R.id.prg_loading).getVisibility() == View.GONE
                && shown(activity).getVisibility() == View.VISIBLE);
    }

    static void tap(Activity activity, String name) {
        AbsListView list = shown(activity);
        int position = names(activity).indexOf(name);
        assertTrue(name + " in " + names(activity), position >= 0);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Ticks a row's checkbox as a user does. */
    static void tick(Activity activity, String name) {
        AbsListView list = shown(activity);
        int position = names(activity).indexOf(name);
        assertTrue(name + " in " + names(activity), position >= 0);
        list.getAdapter().getView(position, null, list).findViewById(R.id.ckb_select_container).performClick();
    }

    static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static void positive(MaterialDialog dialog) {
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Opens the server from ActMain's drawer as a user does. */
    ActServerView openFromDrawer(String name) throws Exception {
        Activity main = AppLauncher.start();
        ServersTest.clickDrawerRow(main, name);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActServerView.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActServerView.class, intent).setup().get();
    }

    @Test
    public void browseFoldersUpAndBackSortViewSearchSelectAndSwitchServer() throws Exception {
        ServersTest.addServer("Office", server, "/");
        ServersTest.addServer("Projects", server, "/docs/");
        ActServerView view = openFromDrawer("Office");
        listed(view, "/");
        assertEquals("Office", view.getTitle().toString());
        assertEquals(List.of("docs", "photos", "readme.txt"), names(view));

        tap(view, "docs");
        listed(view, "/docs/");
        assertEquals(List.of("..", "a.txt", "b.txt", "sub"), names(view));
        tap(view, "sub");
        listed(view, "/docs/sub/");
        assertEquals(List.of("..", "inner.txt"), names(view));
        tap(view, "..");
        listed(view, "/docs/");
        tap(view, "sub");
        listed(view, "/docs/sub/");
        view.onBackPressed();
        listed(view, "/docs/");
        tap(view, "sub");
        listed(view, "/docs/sub/");
        View crumb = view.findViewById(R.id.breadcrumbs_box).findViewWithTag("/docs/");
        crumb.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        listed(view, "/docs/");

        // reload shows what changed on the server
        server.file("docs/c.txt", "c");
        view.findViewById(R.id.toolbar_button_reload).performClick();
        AppLauncher.waitFor(() -> names(view).contains("c.txt"));

        // sort by name descending, kept in remote_files_sort
        view.findViewById(R.id.toolbar_button_sort).performClick();
        MaterialDialog sort = dialog();
        ((RadioGroup) sort.findViewById(R.id.rgp_sort)).check(R.id.rad_name);
        ((RadioGroup) sort.findViewById(R.id.rgp_dir)).check(R.id.rad_desc);
        positive(sort);
        AppLauncher.waitFor(() -> names(view).indexOf("sub") == 1);
        assertEquals(List.of("..", "sub", "c.txt", "b.txt", "a.txt"), names(view));
        assertEquals(Constants.ToggleCodes.ToggleStates.desc, SettingsStore.getRemoteFilesSort(view).get("direction").getAsInt());

        // grid, kept in remote_files_view
        view.findViewById(R.id.toolbar_button_view).performClick();
        MaterialDialog viewMode = dialog();
        ((RadioGroup) viewMode.findViewById(R.id.rgp_view)).check(R.id.rad_grid);
        positive(viewMode);
        AppLauncher.waitFor(() -> view.findViewById(R.id.grid).getVisibility() == View.VISIBLE
                && view.findViewById(R.id.prg_loading).getVisibility() == View.GONE);
        assertEquals(View.GONE, view.findViewById(R.id.list).getVisibility());
        assertEquals(Constants.Flags.FlagValues.grid, (int) SettingsStore.getRemoteFilesView(view));
        assertEquals(5, names(view).size());

        // search filter, select all and clear
        android.support.v7.widget.Toolbar toolbar = view.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("b", false);
        assertEquals(List.of("sub", "b.txt"), names(view));
        search.setQuery("", false);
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
        assertFalse(names(view).contains(".."));
        view.onBackPressed();
        assertTrue(view.isFinishing());
    }

    @Test
    public void newFolderRenameMoveAndDeleteOnTheServer() throws Exception {
        ServersTest.addServer("Office", server, "/");
        ActServerView view = openFromDrawer("Office");
        listed(view, "/");
        tap(view, "docs");
        listed(view, "/docs/");

        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_folder_new));
        MaterialDialog create = dialog();
        ((EditText) create.findViewById(R.id.edt_name)).setText("target");
        positive(create);
        AppLauncher.waitFor(() -> names(view).contains("target"));
        assertTrue(new File(server.home, "docs/target").isDirectory());

        tick(view, "a.txt");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename));
        MaterialDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.edt_file_name)).setText("alpha");
        positive(rename);
        AppLauncher.waitFor(() -> names(view).contains("alpha.txt"));
        assertFalse(names(view).contains("a.txt"));
        assertTrue(new File(server.home, "docs/alpha.txt").isFile());
        assertFalse(new File(server.home, "docs/a.txt").exists());

        // move b.txt and sub into /docs/target/ picked in the remote folder chooser
        tick(view, "b.txt");
        tick(view, "sub");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_move));
        AppLauncher.waitFor(() -> dialog().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        ListView chooser = (ListView) dialog().findViewById(R.id.list);
        shadowOf(chooser).performItemClick(names(chooser).indexOf("docs"));
        AppLauncher.waitFor(() -> dialog().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        chooser = (ListView) dialog().findViewById(R.id.list);
        shadowOf(chooser).performItemClick(names(chooser).indexOf("target"));
        AppLauncher.waitFor(() -> dialog().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        positive(dialog());
        positive(dialog()); // confirm the move
        AppLauncher.waitFor(() -> !names(view).contains("b.txt"));
        listed(view, "/docs/");
        assertEquals(List.of("..", "alpha.txt", "target"), names(view));
        assertTrue(new File(server.home, "docs/target/b.txt").isFile());
        assertTrue(new File(server.home, "docs/target/sub/inner.txt").isFile());
        assertFalse(new File(server.home, "docs/sub").exists());

        // delete a folder with everything inside, and a file
        tick(view, "target");
        tick(view, "alpha.txt");
        view.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        positive(dialog());
        AppLauncher.waitFor(() -> !names(view).contains("target"));
        listed(view, "/docs/");
        assertEquals(java.util.Arrays.toString(new File(server.home, "docs/target").list()) + java.util.Arrays.toString(new File(server.home, "docs/target/sub").list()), List.of(".."), names(view));
        assertEquals(0, new File(server.home, "docs").list().length);
    }

    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((FileItem) list.getItemAtPosition(i)).getName());
        }
        return names;
    }
}
