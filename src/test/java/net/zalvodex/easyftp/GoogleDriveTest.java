/*
 * Robolectric tests of ActGoogleDrive against a DriveServer on the loopback address. The screen is
 * pointed at that server through the google_drive_root_url preference. setUp builds a small tree:
 * root holds Docs (with inner.txt and the empty Deep), b.txt, Zeta and a.jpg. It also adds a
 * device account and reports Wi-Fi. Each screen first requests the accounts permission and then
 * the account chooser; signIn and choose play both before any listing is checked. Listings load
 * asynchronously, so waitLoaded polls the loading indicator. ActGoogleDrive.adapter is static, so
 * one test's listing can still be there in the next.
 */
package net.zalvodex.easyftp;

import static net.zalvodex.easyftp.UserActions.latestDialog;
import static net.zalvodex.easyftp.UserActions.latestMessage;
import static net.zalvodex.easyftp.UserActions.ok;
import static net.zalvodex.easyftp.UserActions.rows;
import static net.zalvodex.easyftp.UserActions.tapRow;
import static net.zalvodex.easyftp.UserActions.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import net.zalvodex.drive.server.DriveServer;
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
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;

/** The Google Drive browser against the Drive stand-in (stubs/net/zalvodex/drive/server) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    private static final String ACCOUNT = "someone@gmail.com";
    private Application app;
    private DriveServer drive;
    /**
     * Id returned for the Docs folder, used as the parent of inner.txt and Deep.
     */
    private String docs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        drive = DriveServer.start(0);
        docs = drive.addFolder("root", "Docs");
        // The third argument is the size the size sort uses: b.txt at 300 later sorts ahead of
        // a.jpg at 100 in descending order.
        drive.addFile(docs, "inner.txt", 5, 1500000000000L);
        drive.addFolder(docs, "Deep");
        drive.addFile("root", "b.txt", 300, 1600000000000L);
        drive.addFolder("root", "Zeta");
        drive.addFile("root", "a.jpg", 100, 1700000000000L);
        // commit writes synchronously, so the screen finds the server URL as soon as it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("google_drive_root_url", drive.getRootUrl()).commit();
        // The device account the chooser answer names, and the one the screen stores.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp.
        drive.stop();
    }

    @Test
    public void drawerRowOpensTheDriveScreen() throws Exception {
        Activity main = AppLauncher.start();
        // The drawer row carrying tag 13 is the Drive entry, as its title check confirms.
        View row = main.findViewById(R.id.drawer_content).findViewWithTag(13);
        assertEquals(main.getString(R.string.google_drive), ((TextView) row.findViewById(R.id.txt_title)).getText().toString());

        row.performClick();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActGoogleDrive.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstOpenAsksForAccountsOffersTheChooserAndKeepsTheAccount() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen still asks for the permission and the account but
        // cannot list.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<ActGoogleDrive> controller = Robolectric.buildActivity(ActGoogleDrive.class, new Intent(app, ActGoogleDrive.class)).setup();
        ActGoogleDrive screen = controller.get();
        // The first open asks for GET_ACCOUNTS; AppLauncher.allow then grants it.
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.GET_ACCOUNTS));
        AppLauncher.allow(controller);

        choose(screen);

        // The chosen account is saved in the settings as the account field of the first JSON
        // entry.
        assertEquals(ACCOUNT, SettingsStore.getGoogleDriveAccounts(app).get(0).getAsJsonObject().get("account").getAsString());
        TextView message = screen.findViewById(R.id.txt_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("No network connection available.", message.getText().toString());

        // Back with a network, the screen keeps the account and lists the root.
        TestNetwork.online(ConnectivityManager.TYPE_WIFI);
        // Pausing and resuming with a network restored makes the screen list the root with the
        // saved account, without asking again.
        controller.pause().resume();
        AppLauncher.waitFor(() -> rows(screen).contains("Docs"));
        assertEquals(View.GONE, message.getVisibility());
    }

    @Test
    public void menuAndSearchBeforeAnyListingLeaveTheScreenAsItIs() throws Exception {
        // Clears the static adapter an earlier test may have left, so nothing has been listed when
        // the menu actions run.
        ActGoogleDrive.adapter = null;
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<ActGoogleDrive> controller = Robolectric.buildActivity(ActGoogleDrive.class, new Intent(app, ActGoogleDrive.class)).setup();
        AppLauncher.allow(controller);
        ActGoogleDrive screen = controller.get();
        choose(screen);

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename));
        // Rename with nothing ticked asks the user to select one file.
        assertEquals(screen.getString(R.string.alert_select_one_file), latestMessage());
        ((SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("a", false);

        // The search query did not replace the no-network message.
        assertEquals("No network connection available.", ((TextView) screen.findViewById(R.id.txt_message)).getText().toString());
    }

    @Test
    public void rootListsSortedAsTheSortDialogSaysInTheViewTheViewDialogSays() throws Exception {
        ActGoogleDrive screen = signIn();
        // The expected order before any sort is chosen.
        assertEquals(Arrays.asList("a.jpg", "b.txt", "Docs", "Zeta"), rows(screen));

        screen.findViewById(R.id.toolbar_button_sort).performClick();
        MaterialDialog sort = latestDialog();
        ((RadioGroup) sort.findViewById(R.id.rgp_sort)).check(R.id.rad_size);
        ((RadioGroup) sort.findViewById(R.id.rgp_dir)).check(R.id.rad_desc);
        ok(sort);
        waitLoaded(screen);
        // Size, descending: b.txt (300) comes before a.jpg (100). Only the two files are checked,
        // so where the folders fall is left open.
        assertEquals(Arrays.asList("b.txt", "a.jpg"), rows(screen).subList(0, 2));

        screen.findViewById(R.id.toolbar_button_view).performClick();
        MaterialDialog view = latestDialog();
        ((RadioGroup) view.findViewById(R.id.rgp_view)).check(R.id.rad_grid);
        ok(view);
        waitLoaded(screen);
        // Switching to the grid hides the list and keeps the sort and all four rows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.grid).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.list).getVisibility());
        assertEquals(Arrays.asList("b.txt", "a.jpg"), rows(screen).subList(0, 2));
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void aFolderOpensOnTapAndTheParentRowAndBreadcrumbsGoBack() throws Exception {
        ActGoogleDrive screen = signIn();

        tap(screen, "Docs");
        // Inside a folder a ".." row comes first and leads to the parent.
        assertEquals(Arrays.asList("..", "Deep", "inner.txt"), rows(screen));
        tap(screen, "..");
        assertEquals(Arrays.asList("a.jpg", "b.txt", "Docs", "Zeta"), rows(screen));

        tap(screen, "Docs");
        tap(screen, "Deep");
        assertEquals(Arrays.asList(".."), rows(screen));
        // The breadcrumb tag joins the root folder's id and the homepage label with {=/=}.
        View homeCrumb = screen.findViewById(R.id.breadcrumbs_box).findViewWithTag("root{=/=}" + screen.getString(R.string.homepage));
        homeCrumb.performClick();
        // Runs main-thread work the breadcrumb click delays by up to a second before the listing
        // is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitLoaded(screen);
        assertEquals(Arrays.asList("a.jpg", "b.txt", "Docs", "Zeta"), rows(screen));
    }

    @Test
    public void searchFiltersTheRowsAndSelectAllAndClearMarkThem() throws Exception {
        ActGoogleDrive screen = signIn();
        tap(screen, "Docs");

        SearchView search = (SearchView) ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        search.setQuery("inn", false);
        // While a query is set, only matching rows show and ".." is hidden. The empty query brings
        // all three back.
        assertEquals(Arrays.asList("inner.txt"), rows(screen));
        search.setQuery("", false);
        assertEquals(Arrays.asList("..", "Deep", "inner.txt"), rows(screen));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_all));
        // Select all ticks Deep and inner.txt but not the ".." row.
        assertEquals(2, ActGoogleDrive.adapter.getCheckedItems().size());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_all));
        assertEquals(0, ActGoogleDrive.adapter.getCheckedItems().size());
    }

    @Test
    public void renameOneAndCreateAFolderShowAfterTheReload() throws Exception {
        ActGoogleDrive screen = signIn();
        tick(screen, "b.txt");

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_rename));
        MaterialDialog rename = latestDialog();
        EditText name = (EditText) rename.findViewById(R.id.edt_file_name);
        // The rename box shows the name without its extension. Entering notes yields notes.txt, so
        // the extension is kept.
        assertEquals("b", name.getText().toString());
        name.setText("notes");
        ok(rename);
        AppLauncher.waitFor(() -> rows(screen).contains("notes.txt"));
        assertTrue(!rows(screen).contains("b.txt"));

        tap(screen, "Docs");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_folder_new));
        MaterialDialog create = latestDialog();
        ((EditText) create.findViewById(R.id.edt_name)).setText("Made here");
        ok(create);
        // The new folder appears in Docs, where it was created, and not in the root.
        AppLauncher.waitFor(() -> rows(screen).contains("Made here"));
        tap(screen, "..");
        assertTrue(rows(screen).toString(), !rows(screen).contains("Made here"));
    }

    @Test
    public void aListingThatFailsShowsTheServersMessage() throws Exception {
        ActGoogleDrive screen = signIn();
        // With the server gone the reload fails, and the screen shows a non-empty message in place
        // of rows.
        drive.stop();

        screen.findViewById(R.id.toolbar_button_reload).performClick();
        waitLoaded(screen);

        TextView message = screen.findViewById(R.id.txt_message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertTrue(message.getText().toString().length() > 0);
    }

    /** Opens the screen as the drawer does (no extras), taps Allow and picks the account in the chooser. */
    private ActGoogleDrive signIn() throws Exception {
        ActivityController<ActGoogleDrive> controller = Robolectric.buildActivity(ActGoogleDrive.class, new Intent(app, ActGoogleDrive.class)).setup();
        AppLauncher.allow(controller);
        choose(controller.get());
        // Returns only after the root listing has finished loading.
        waitLoaded(controller.get());
        return controller.get();
    }

    /** Answers the account chooser, the screen's latest request, with the account on the device. */
    private static void choose(ActGoogleDrive screen) {
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        // The screen starts the account chooser for a result with request code 1000. The answer is
        // RESULT_OK with the account name extra.
        assertEquals(1000, chooser.requestCode);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.intent.getAction());
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Lets the screen handle the result before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitLoaded(ActGoogleDrive screen) throws InterruptedException {
        // Loading is over once the progress indicator is no longer visible.
        AppLauncher.waitFor(() -> screen.findViewById(R.id.prg_loading).getVisibility() != View.VISIBLE);
    }

    /** A tap on the row with this name, then the listing it opens. */
    private static void tap(ActGoogleDrive screen, String name) throws InterruptedException {
        tapRow(screen, name);
        waitLoaded(screen);
    }
}
