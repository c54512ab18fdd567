/*
 * Browses a Google Drive account as a folder list or grid and lets the user create folders, rename
 * items, change sorting and switch the view. checkSetup checks Play Services, then the selected
 * account, then the network, and opens the root folder once all three pass; the dialog, picker and
 * permission results that can fix a failed step call checkSetup again. Every navigation and
 * refresh goes through openFolder, which starts a ListFilesTask and rebuilds the adapter in its
 * callback. Static view fields, currentFolderId/currentFolderName and listState are shared by
 * these callbacks. onStart must create networkMonitor before onResume touches it, and onResume
 * must look up the views before checkSetup uses them.
 */
package net.zalvodex.easyftp;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.gson.JsonObject;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import net.zalvodex.drive.callback.FileListCallback;
import net.zalvodex.drive.callback.ResultCallback;
import net.zalvodex.drive.task.CreateFolderTask;
import net.zalvodex.drive.task.ListFilesTask;
import net.zalvodex.drive.task.UpdateFileTask;
import net.zalvodex.easyftp.ads.AdBanner;
import net.zalvodex.easyftp.cache.ImageLoader;
import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.BreadcrumbView;
import net.zalvodex.easyftp.utils.DrawerMenu;
import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.NetworkMonitor;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.SimpleDialog;
import net.zalvodex.easyftp.utils.StatusBarActivity;
import net.zalvodex.icomoon.IcomoonButton;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own listener for three sources: EasyPermissions results, breadcrumb clicks
 * and network changes reported by the NetworkMonitor created in onStart.
 */
public class ActGoogleDrive extends StatusBarActivity implements EasyPermissions.PermissionCallbacks, BreadcrumbView.CrumbClickListener, NetworkMonitor.NetworkListener
{
    protected AdBanner adBanner;
    /**
     * Replaced by a new loader on each onResume, and cancelled in onPause and at the start of
     * every openFolder, so image loads for a listing that was left are stopped.
     */
    protected static ImageLoader imageLoader;
    /**
     * These static views are looked up again on each onResume, so they point at the current
     * activity's layout; the adapter is replaced on every successful listing.
     */
    public static ListView listView;
    public static net.zalvodex.easyftp.adapter.FileListAdapter adapter;
    public static GridView gridView;
    public static TextView messageView;
    private static ProgressBar progressBar;
    private static MessageHelper notifier;
    public static BreadcrumbView breadcrumb;
    /**
     * Set in onCreate and used as the Context in callbacks and listeners. Those run after
     * onCreate, so it is already set by then.
     */
    public static ActGoogleDrive instance;
    /**
     * Holds the last Drive query built by openFolder.
     */
    public static String currentQuery;
    private SearchView searchView = null;
    /**
     * The most recent listing task; openFolder checks it before starting a new one.
     */
    private ListFilesTask fileListTask;
    /**
     * Created in onCreate with no account; chooseAccount or the account picker result sets the
     * account, and every Drive task in this class receives this credential.
     */
    com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    /**
     * Full Drive scope, passed to the credential when it is created in onCreate.
     */
    private static final String[] SCOPES = {DriveScopes.DRIVE};
    /**
     * Scroll state saved just before a refresh, applied to the next listing that loads, then
     * cleared so later listings start at the top.
     */
    private static Parcelable listState;
    /**
     * Static and replaced on each onStart; onFilesLoaded reads its internetType to decide
     * thumbnail caching.
     */
    private static NetworkMonitor networkMonitor;
    private int retryCount = 0;
    /**
     * Account passed in by the launching intent; an empty value makes chooseAccount show the
     * system account picker.
     */
    private String accountName = "";
    /**
     * The folder on screen, empty until the first openFolder; refresh, sort, view and rename
     * reload it, and createFolderDialog uses it as the new folder's parent.
     */
    private String currentFolderId = "";
    private String currentFolderName = "";
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerMenu drawerMenu;


    /**
     * Builds the toolbar, breadcrumb, ad banner and credential but does not load any files;
     * listing starts from checkSetup at the end of onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        currentFolderId = "";
        currentFolderName = "";

        // Must be set before the BreadcrumbView is built, because the breadcrumb receives instance
        // as its context.
        instance = this;
        setTitle("Google Drive");
        setContentView(R.layout.act_google_drive);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar button listeners read listView, gridView and the current folder only when a
        // button is clicked, so attaching them before onResume has looked up those views is fine.
        setupToolbarButtons(mToolbar);
        setSupportActionBar(mToolbar);

        Log.i("GDrive", "onCreate");

        breadcrumb = new BreadcrumbView(instance);

        adBanner = new AdBanner(this);

        accountName = "";
        // An account name in the intent skips the account picker in chooseAccount.
        if (getIntent().hasExtra("google_drive_account")) {
            accountName = getIntent().getStringExtra("google_drive_account");
        }

        // The credential starts with no selected account, so the first checkSetup finds a null
        // account name and calls chooseAccount. ExponentialBackOff makes the Google client wait
        // longer between retries of failed requests.
        credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());

        adBanner.loadBanner();
    }


    /**
     * Rebuilds the drawer, image loader, notifier and view references on every resume, then runs
     * checkSetup. When setup passes, this reopens the root folder instead of the folder that was
     * open before the pause.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        ((App) getApplication()).resumeLock(this);
        // onPause stops the monitor, so a resume without a stop starts it again.
        if (networkMonitor.receiver == null) {
            networkMonitor.startListening();
        }
        // Reset on every resume.
        retryCount = 0;

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // A new drawer toggle is created and registered on each resume, tied to the toolbar so the
        // home button opens the drawer.
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.drawerLayout.setDrawerShadow(R.mipmap.drawer_shadow, Gravity.START);
        // The anonymous subclass leaves onDrawerOpened empty, so opening the drawer has no extra
        // effect here.
        this.drawerToggle = new ActionBarDrawerToggle(
                this,
                this.drawerLayout,
                mToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        {
            @Override
            public boolean onOptionsItemSelected(MenuItem item)
            {
                return super.onOptionsItemSelected(item);
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
            }
        };
        this.drawerLayout.addDrawerListener(this.drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // syncState makes the toolbar icon match the drawer's current open or closed state after
        // the toggle is attached.
        drawerToggle.syncState();

        drawerMenu = new DrawerMenu(this);

        imageLoader = new ImageLoader(this);
        notifier = new MessageHelper(getApplicationContext());
        // These lookups must come before checkSetup below, because every branch of checkSetup that
        // changes the screen uses these views.
        listView = (ListView) findViewById(R.id.list);
        gridView = (GridView) findViewById(R.id.grid);
        progressBar = (ProgressBar) findViewById(R.id.prg_loading);
        messageView = (TextView) findViewById(R.id.txt_message);

        checkSetup();
    }


    /**
     * Runs before onResume, so the monitor created here already exists when onResume checks
     * whether to start it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Listener lives from onStart until onPause stops it; onResume starts it again.
        networkMonitor = new NetworkMonitor(getApplicationContext(), this);
        // After this start, onResume starts the monitor only when its receiver field is null, so
        // onStart followed by onResume does not start it twice.
        networkMonitor.startListening();
        Log.i("GDrive", "onStart");
    }


    /**
     * Stops the network listener and cancels pending thumbnail loads while the activity is not in
     * the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        ((App) getApplication()).onBackgrounded();
        networkMonitor.stopListening();
        imageLoader.cancel();
    }


    /**
     * Loads the children of a folder and shows them. The current folder is recorded, the Drive
     * query is built, the folder is pushed onto the breadcrumb and a progress bar is shown. The
     * result arrives in the FileListCallback, which builds the rows, sorts them, chooses thumbnail
     * caching and installs a new adapter in the list or grid view. Refresh, sort, view, rename and
     * new-folder all call this with the current folder to reload.
     */
    public void openFolder(final String folderId, final String folderName)
    {
        // Stops image loads that were started for the previous listing's rows.
        imageLoader.cancel();
        // The current folder is recorded before the request finishes, so a refresh pressed while
        // loading requests this folder again.
        currentFolderId = folderId;
        currentFolderName = folderName;

        // An open search box is collapsed and the toolbar icons come back, because the text filter
        // belonged to the previous listing.
        if (searchView != null && ! searchView.isIconified()) {
            searchView.onActionViewCollapsed();
            AppUtils.showIconButtons((Toolbar) findViewById(R.id.toolbar));
        }

        // Only a previous task that is still running is passed to checkRunning; a new task is
        // created below in every case.
        if (fileListTask != null) {
            if (fileListTask.isRunning()) {
                fileListTask.checkRunning();
            }
        }

        // Drive search syntax that lists direct children not in the trash. For folderId "root" the
        // query is "'root' in parents and trashed=false".
        final String query = "'" + folderId + "' in parents and trashed=false";

        Log.i("GDrive", "query: " + query + " => " + folderId + " - " + folderName);
        currentQuery = query;

        // Each open pushes onto the breadcrumb, whether the user goes down into a subfolder, goes
        // up through the parent row or reloads the same folder.
        breadcrumb.pushFolder(folderId, folderName);

        listView.setVisibility(View.GONE);
        gridView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);

        Log.i("GDrive", "lest get files");

        // The task calls back with either the folder's files or an exception.
        fileListTask = new ListFilesTask(credential, query, false, new FileListCallback()
        {
            // Builds the rows for the adapter. Outside the root, row 0 is a parent entry built
            // from the breadcrumb's parent (no Drive file, parent flag true). The Drive files
            // follow in stored sort order.
            @Override
            public void onFilesLoaded(ArrayList<com.google.api.services.drive.model.File> driveFiles)
            {
                ArrayList<net.zalvodex.easyftp.adapter.FileItem> fileArray = new ArrayList<>();
                Log.i("GDrive", "onFilesRetrieved " + fileArray.size());
                // The root has no parent row. For any other folder, the row is added only if the
                // breadcrumb has a parent entry.
                if (! folderId.equals("root")) {
                    JsonObject parentDir = breadcrumb.getParentEntry();

                    if (parentDir != null) {
                        net.zalvodex.easyftp.adapter.FileItem parent = new net.zalvodex.easyftp.adapter.FileItem((File) null, parentDir.get("id").getAsString(), true);
                        fileArray.add(parent);
                    }
                }

                JsonObject sortSettings = SettingsStore.getGoogleDriveFilesSort(ActGoogleDrive.this);
                // Sorts the list in place by the stored sort mode and direction. Changing these in
                // the sort dialog takes effect here on the next reload.
                Collections.sort(driveFiles, new net.zalvodex.drive.sort.FileComparator(sortSettings.get("sort").getAsInt(), sortSettings.get("direction").getAsInt()));

                for (int i = 0; i < driveFiles.size(); i ++) {
                    Log.i("GDrive", driveFiles.get(i).getName());
                    net.zalvodex.easyftp.adapter.FileItem item = new net.zalvodex.easyftp.adapter.FileItem(driveFiles.get(i), driveFiles.get(i).getId(), false);
                    fileArray.add(item);
                }

                boolean cacheFiles = false;

                // Chooses whether the adapter caches thumbnails. Setting 1 caches only when the
                // monitor's internetType is 1, setting 2 only when it is 2, setting 3 always
                // caches, and any other value never does. For example, setting 1 with internetType
                // 2 gives false.
                switch (SettingsStore.getSettingsInt("cfg_cache_thumbnails", ActGoogleDrive.instance)) {
                    case 1:
                        if (networkMonitor.internetType == 1) {
                            cacheFiles = true;
                        } else {
                            cacheFiles = false;
                        }
                        break;
                    case 2:
                        if (networkMonitor.internetType == 2) {
                            cacheFiles = true;
                        } else {
                            cacheFiles = false;
                        }
                        break;
                    case 3:
                        cacheFiles = true;
                        break;
                    default:
                        cacheFiles = false;
                        break;
                }

                // The stored view setting decides whether the rows go into the list view or the
                // grid view; the other view stays hidden.
                int displayType = SettingsStore.getGoogleDriveFilesView(instance);
                if (displayType == Constants.Flags.FlagValues.LIST) {
                    gridView.setVisibility(View.GONE);
                    adapter = new net.zalvodex.easyftp.adapter.FileListAdapter(instance, R.layout.list_row_files, fileArray, imageLoader, cacheFiles);
                    listView.setAdapter(adapter);
                    // Restores the scroll position saved by the refresh that started this load.
                    // Clearing it afterwards keeps it from being applied to a later, different
                    // folder.
                    if (listState != null) {
                        listView.onRestoreInstanceState(listState);
                    }
                    listState = null;
                    listView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    // The click listener is set again on every load. Positions index the adapter's
                    // rows, so outside the root, position 0 is the parent row.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                        {
                            net.zalvodex.easyftp.adapter.FileItem item = (net.zalvodex.easyftp.adapter.FileItem) parent.getAdapter().getItem(pos);
                            openItem(item);
                        }
                    });
                } else {
                    listView.setVisibility(View.GONE);
                    adapter = new net.zalvodex.easyftp.adapter.FileListAdapter(instance, R.layout.grid_row_files, fileArray, imageLoader, cacheFiles);
                    gridView.setAdapter(adapter);
                    if (listState != null) {
                        gridView.onRestoreInstanceState(listState);
                    }
                    listState = null;
                    gridView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.GONE);
                    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                        {
                            net.zalvodex.easyftp.adapter.FileItem item = (net.zalvodex.easyftp.adapter.FileItem) parent.getAdapter().getItem(pos);
                            openItem(item);
                        }
                    });
                }
            }

            // Hides the active view and shows the message area. A Play Services error shows the
            // resolution dialog (result code 1002). A recoverable auth error starts its consent
            // screen (result code 1001), and an OK result from it runs checkSetup again. Any other
            // error shows its message text.
            @Override
            public void onError(Exception e)
            {
                Log.i("GDrive", "onError");
                if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                    listView.setVisibility(View.GONE);
                } else {
                    gridView.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                if (e instanceof GooglePlayServicesAvailabilityIOException) {
                    showPlayServicesDialog(((GooglePlayServicesAvailabilityIOException) e).getConnectionStatusCode());
                } else if (e instanceof UserRecoverableAuthIOException) {
                    startActivityForResult(((UserRecoverableAuthIOException) e).getIntent(), 1001);
                } else {
                    messageView.setText(e.getMessage());
                }
            }
        });
    }


    /**
     * Only directories react to a click; clicking a file row does nothing. For the parent row, the
     * breadcrumb's parent entry gives both the id and the name, so the folder reopens under its
     * real name.
     */
    public void openItem(net.zalvodex.easyftp.adapter.FileItem item)
    {
        String folderId = item.getPath();
        String folderName = item.getName();
        Log.i("bambam", folderId);
        Log.i("bambam", "" + item.isVideo());
        Log.i("bambam", item.getMimeType());

        if (item.isDirectory()) {
            // The parent row was built with only the parent's id; its name is taken from the
            // breadcrumb entry here.
            if (item.isParent()) {
                JsonObject focusItem = breadcrumb.getParentEntry();
                if (focusItem != null) {
                    folderId = focusItem.get("id").getAsString();
                    folderName = focusItem.get("name").getAsString();
                }
            }

            openFolder(folderId, folderName);
        }
    }


    /**
     * Wires the toolbar search view to live filtering of the current adapter; the toolbar icon
     * buttons are hidden while the search box is open.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.act_google_drive, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnSearchClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppUtils.hideIconButtons((Toolbar) findViewById(R.id.toolbar));
            }
        });

        // Returning false lets the SearchView run its own close handling after the icons are
        // restored.
        searchView.setOnCloseListener(new SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                AppUtils.showIconButtons((Toolbar) findViewById(R.id.toolbar));
                return false;
            }
        });

        SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String query)
            {
                // Before the first listing there is no adapter, and there is nothing to filter.
                if (adapter == null) {
                    return true;
                }
                // An empty query resets the adapter filter and clears the text filter on whichever
                // view the setting names; any other text filters the adapter directly.
                if (TextUtils.isEmpty(query)) {
                    adapter.filter("");
                    if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                        listView.clearTextFilter();
                    } else {
                        gridView.clearTextFilter();
                    }
                } else {
                    adapter.filter(query);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Returning false leaves submission to the SearchView's default handling, which
                // uses the searchable info set above.
                return false;
            }
        };

        searchView.setOnQueryTextListener(queryListener);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Before the first listing there is no adapter: nothing to select, and nothing to rename.
        if (id == R.id.action_select_all) {
            if (adapter != null) {
                adapter.selectAll();
            }
            return true;
        }

        if (id == R.id.action_clear_all) {
            if (adapter != null) {
                adapter.deselectAll();
            }
            return true;
        }

        if (id == R.id.action_rename) {
            // Renaming needs exactly one checked item; zero and more than one both show the same
            // message.
            if (adapter == null || adapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, getString(R.string.alert_select_one_file));
            } else if (adapter.getCheckedItems().size() > 1) {
                SimpleDialog.showMessage(this, getString(R.string.alert_select_one_file));
            } else {
                renameFile(adapter.getCheckedItems().get(0));
            }
            return true;
        }

        if (id == R.id.action_folder_new) {
            createFolderDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows a rename dialog where only the base name can be edited; a file's extension is shown
     * separately and added back on save. On OK, UpdateFileTask renames the item by its Drive id,
     * and on success the current folder is reloaded with its scroll position kept.
     */
    public void renameFile(final net.zalvodex.easyftp.adapter.FileItem item)
    {
        final String extension;

        if (item.isDirectory()){
            extension = "";
        } else {
            extension = item.getExtension();
        }

        // strip only a trailing extension, so dots inside the name are kept
        String dialogName = item.getName();
        // For example, "photo.v2.jpg" with extension "jpg" shows "photo.v2". A name that does not
        // end in ".jpg" is shown unchanged.
        if (! extension.equals("") && dialogName.endsWith("." + extension)) {
            dialogName = dialogName.substring(0, dialogName.length() - extension.length() - 1);
        }

        LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = factory.inflate(R.layout.dlg_rename_file, null);

        EditText edtName = (EditText) content.findViewById(R.id.edt_file_name);
        final TextView txtExt = (TextView) content.findViewById(R.id.edt_file_extension);
        edtName.setText(dialogName);
        // The extension label is set only when the extension is not blank, so folders and
        // extensionless files show no suffix.
        if (! extension.trim().equals("")) {
            txtExt.setText("." + extension);
        }

        // Not cancelable, and autoDismiss is off, so an empty name keeps the dialog open; each
        // path that finishes the dialog dismisses it explicitly.
        new MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.type_white_100)
                .setCustomView(content, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.cancel)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dlg, @NonNull DialogAction which)
                    {
                        EditText nameInput = (EditText) dlg.findViewById(R.id.edt_file_name);

                        if (nameInput.getText().toString().trim().equals("")){
                            SimpleDialog.showMessage(instance, getString(R.string.enter_required_fields));
                            return;
                        }

                        // The typed text is checked for blankness but used untrimmed. For example,
                        // "photo.v3" plus extension "jpg" becomes "photo.v3.jpg".
                        String file_name = nameInput.getText().toString() + (extension.trim().equals("") ? "" : ("." + extension));

                        if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                            listView.setVisibility(View.GONE);
                        } else {
                            gridView.setVisibility(View.GONE);
                        }

                        progressBar.setVisibility(View.VISIBLE);

                        // The rename targets the item's Drive file id with the rebuilt name.
                        new UpdateFileTask(credential, item.getDriveFile().getId(), file_name, new ResultCallback()
                        {
                            @Override
                            public void onSuccess(String result)
                            {
                                // The scroll position is saved before reloading, so the list stays
                                // where it was after the rename.
                                notifier.show(getString(R.string.operation_completed_successfully));
                                if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }
                                openFolder(currentFolderId, currentFolderName);
                                dlg.dismiss();
                            }

                            // On failure the message is shown and the view comes back without a
                            // reload, because nothing on the server changed.
                            @Override
                            public void onError(Exception e, String message)
                            {
                                SimpleDialog.showMessage(instance, message);
                                if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                                    listView.setVisibility(View.VISIBLE);
                                } else {
                                    gridView.setVisibility(View.VISIBLE);
                                }
                                progressBar.setVisibility(View.GONE);
                                dlg.dismiss();
                            }
                        });
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dlg, @NonNull DialogAction which)
                    {
                        dlg.dismiss();
                    }
                }).show();
    }


    /**
     * Asks for a folder name and creates the folder inside currentFolderId with CreateFolderTask.
     * On success the current folder is reloaded with its scroll position kept. The dialog stays
     * open on a blank name because autoDismiss is off.
     */
    public void createFolderDialog()
    {
        LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = factory.inflate(R.layout.dlg_new_folder, null);

        new MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.folder_add_white_100)
                .setCustomView(content, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNegativeText(R.string.cancel)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dlg, @NonNull DialogAction which)
                    {
                        EditText nameInput = (EditText) dlg.findViewById(R.id.edt_name);

                        if (nameInput.getText().toString().trim().equals("")){
                            SimpleDialog.showMessage(instance, getString(R.string.enter_required_fields));
                            return;
                        }

                        // Only blankness is checked; the name is sent as typed, including any
                        // surrounding spaces.
                        String folderName = nameInput.getText().toString();

                        // The parent is the folder currently on screen, taken from
                        // currentFolderId.
                        new CreateFolderTask(credential, currentFolderId, folderName, new ResultCallback()
                        {
                            @Override
                            public void onSuccess(String result)
                            {
                                notifier.show(getString(R.string.operation_completed_successfully));
                                if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }
                                openFolder(currentFolderId, currentFolderName);
                                dlg.dismiss();
                            }

                            @Override
                            public void onError(Exception e, String message)
                            {
                                SimpleDialog.showMessage(instance, message);
                                if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                                    listView.setVisibility(View.VISIBLE);
                                } else {
                                    gridView.setVisibility(View.VISIBLE);
                                }
                                progressBar.setVisibility(View.GONE);
                                dlg.dismiss();
                            }
                        });
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dlg, @NonNull DialogAction which)
                    {
                        dlg.dismiss();
                    }
                }).show();
    }


    /**
     * Attaches the reload, sort and view buttons inside the toolbar. Each one saves the scroll
     * position of the active view and reopens the current folder, so a new sort or view setting
     * takes effect through onFilesLoaded.
     */
    public void setupToolbarButtons(Toolbar view)
    {
        IcomoonButton btnReload = (IcomoonButton) view.findViewById(R.id.toolbar_button_reload);
        // Reload keeps the scroll position by saving it into listState, which the next listing
        // restores.
        btnReload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (SettingsStore.getGoogleDriveFilesView(view.getContext()) == Constants.Flags.FlagValues.LIST) {
                    listState = listView.onSaveInstanceState();
                } else {
                    listState = gridView.onSaveInstanceState();
                }
                openFolder(currentFolderId, currentFolderName);
            }
        });

        IcomoonButton btnSort = (IcomoonButton) view.findViewById(R.id.toolbar_button_sort);
        btnSort.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View content = factory.inflate(R.layout.dlg_sort, null);
                // The dialog starts with the radio buttons that match the stored sort mode and
                // direction; a stored value that matches no button leaves its group unchecked.
                JsonObject itemSort = SettingsStore.getGoogleDriveFilesSort(content.getContext());

                RadioGroup rgpSort = (RadioGroup) content.findViewById(R.id.rgp_sort);
                RadioGroup rgpDir = (RadioGroup) content.findViewById(R.id.rgp_dir);

                if (itemSort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.TYPE) {
                    rgpSort.check(R.id.rad_type);
                }

                if (itemSort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.NAME) {
                    rgpSort.check(R.id.rad_name);
                }

                if (itemSort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.SIZE) {
                    rgpSort.check(R.id.rad_size);
                }

                if (itemSort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.MODIFIED) {
                    rgpSort.check(R.id.rad_modified);
                }

                if (itemSort.get("direction").getAsInt() == Constants.ToggleCodes.ToggleStates.ASC) {
                    rgpDir.check(R.id.rad_asc);
                }

                if (itemSort.get("direction").getAsInt() == Constants.ToggleCodes.ToggleStates.DESC) {
                    rgpDir.check(R.id.rad_desc);
                }

                // autoDismiss is on here, so OK and Cancel close the dialog without explicit
                // dismiss calls.
                new MaterialStyledDialog.Builder(v.getContext())
                        .setHeaderColor(R.color.colorAccentLight)
                        .setIcon(R.drawable.sort_desc_white_100)
                        .setCustomView(content, 20, 20, 20, 20)
                        .setPositiveText(R.string.ok)
                        .autoDismiss(true)
                        .setNegativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dlg, @NonNull DialogAction which)
                            {
                                RadioGroup rgpSort = (RadioGroup) dlg.findViewById(R.id.rgp_sort);
                                RadioGroup rgpDir = (RadioGroup) dlg.findViewById(R.id.rgp_dir);

                                // A property is added only for a checked radio button that matches
                                // one of the listed ids; otherwise that key is left out of the
                                // saved object.
                                int id = rgpSort.getCheckedRadioButtonId();
                                int dir = rgpDir.getCheckedRadioButtonId();

                                JsonObject itemSort = new JsonObject();

                                if (id == R.id.rad_type) {
                                    itemSort.addProperty("sort", Constants.ToggleCodes.ToggleModes.TYPE);
                                }

                                if (id == R.id.rad_name) {
                                    itemSort.addProperty("sort", Constants.ToggleCodes.ToggleModes.NAME);
                                }

                                if (id == R.id.rad_size) {
                                    itemSort.addProperty("sort", Constants.ToggleCodes.ToggleModes.SIZE);
                                }

                                if (id == R.id.rad_modified) {
                                    itemSort.addProperty("sort", Constants.ToggleCodes.ToggleModes.MODIFIED);
                                }

                                if (dir == R.id.rad_asc) {
                                    itemSort.addProperty("direction", Constants.ToggleCodes.ToggleStates.ASC);
                                }

                                if (dir == R.id.rad_desc) {
                                    itemSort.addProperty("direction", Constants.ToggleCodes.ToggleStates.DESC);
                                }

                                // The sort is saved before reloading, because onFilesLoaded reads
                                // the stored sort when it orders the new listing.
                                SettingsStore.saveGoogleDriveFilesSort(itemSort, dlg.getContext());

                                if (SettingsStore.getGoogleDriveFilesView(dlg.getContext()) == Constants.Flags.FlagValues.LIST) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }
                                openFolder(currentFolderId, currentFolderName);
                            }
                        })
                        .show();
            }
        });

        IcomoonButton btnView = (IcomoonButton) view.findViewById(R.id.toolbar_button_view);
        btnView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View content = factory.inflate(R.layout.dlg_view, null);
                // The dialog starts with the stored view mode checked.
                int mode = SettingsStore.getGoogleDriveFilesView(content.getContext());

                RadioGroup rgpView = (RadioGroup) content.findViewById(R.id.rgp_view);

                if (mode == Constants.Flags.FlagValues.LIST) {
                    rgpView.check(R.id.rad_list);
                }

                if (mode == Constants.Flags.FlagValues.GRID) {
                    rgpView.check(R.id.rad_grid);
                }

                new MaterialStyledDialog.Builder(v.getContext())
                        .setHeaderColor(R.color.colorAccentLight)
                        .setIcon(R.drawable.list2_white_100)
                        .setCustomView(content, 20, 20, 20, 20)
                        .setPositiveText(R.string.ok)
                        .autoDismiss(true)
                        .setNegativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback()
                        {
                            @Override
                            public void onClick(@NonNull MaterialDialog dlg, @NonNull DialogAction which)
                            {
                                RadioGroup rgpView = (RadioGroup) dlg.findViewById(R.id.rgp_view);

                                int id = rgpView.getCheckedRadioButtonId();

                                if (id == R.id.rad_list) {
                                    SettingsStore.saveGoogleDriveFilesView(Constants.Flags.FlagValues.LIST, dlg.getContext());
                                }

                                if (id == R.id.rad_grid) {
                                    SettingsStore.saveGoogleDriveFilesView(Constants.Flags.FlagValues.GRID, dlg.getContext());
                                }

                                // The setting is read again after saving, so the scroll state is
                                // taken from the view that matches the newly chosen mode.
                                if (SettingsStore.getGoogleDriveFilesView(dlg.getContext()) == Constants.Flags.FlagValues.LIST) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }
                                openFolder(currentFolderId, currentFolderName);
                            }
                        })
                        .show();
            }
        });
    }


    /**
     * For example, "abc{=/=}Photos" splits into "abc" and "Photos". Pattern.quote makes the braces
     * and slash match literally instead of as regex syntax.
     */
    @Override
    public void onCrumbClick(final String folder)
    {
        // crumb value holds the folder id and name separated by "{=/=}"
        String[] parts = folder.split(Pattern.quote("{=/=}"));
        openFolder(parts[0], parts[1]);
    }


    /**
     * When the internet becomes reachable, the user account is synced; on success the storage
     * snackbar is shown in the activity passed back to the listener, and errors are ignored.
     */
    @Override
    public void onInternetReachable(int connectionType)
    {
        UserSync syncUser = new UserSync(ActGoogleDrive.this);
        syncUser.syncUser(new UserSync.SyncListener()
        {
            @Override
            public void onComplete(final Context ctx)
            {
                AppUtils.showStorageSnackbar(((Activity) ctx).findViewById(R.id.content_act_google_drive), ctx);
            }

            @Override
            public void onError()
            {

            }
        });
    }


    /**
     * Connection changes need no action here; reachability is handled in onInternetReachable.
     */
    @Override
    public void onNetworkConnected(int connectionType)
    {
    }


    /**
     * Shows the same storage snackbar as after a sync, in this activity's content view.
     */
    @Override
    public void onNetworkLost()
    {
        AppUtils.showStorageSnackbar(findViewById(R.id.content_act_google_drive), this);
    }


    /**
     * Runs the setup chain in order. Missing Play Services shows a dialog, a missing account
     * starts account selection, and no network shows a message; only when all pass is the root
     * folder opened. The paths that can fix a failed step (chooseAccount, onActivityResult) call
     * this method again, so the chain resumes from the start.
     */
    private void checkSetup()
    {
        if (! isPlayServicesAvailable()) {
            showPlayServicesError();
        } else if (credential.getSelectedAccountName() == null) {
            chooseAccount();
        } else if (! isNetworkAvailable()) {
            if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                listView.setVisibility(View.GONE);
            } else {
                gridView.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            messageView.setText("No network connection available.");
        } else {
            openFolder("root", getString(R.string.homepage));
        }
    }


    /**
     * With GET_ACCOUNTS granted, uses the intent's account name or opens the picker (result code
     * 1000). Otherwise it requests the permission with code 1003; the annotation makes
     * EasyPermissions call this method again once that request is granted.
     */
    @AfterPermissionGranted(1003)
    private void chooseAccount()
    {
        if (EasyPermissions.hasPermissions(this, "android.permission.GET_ACCOUNTS")) {
            // This local copies the field, so the check below reads the account passed by the
            // intent.
            String accountName = this.accountName;

            if (! accountName.equals("")) {
                credential.setSelectedAccountName(accountName);
                checkSetup();
            } else {
                startActivityForResult(credential.newChooseAccountIntent(), 1000);
            }
        } else {
            EasyPermissions.requestPermissions(this, "This app needs to access your Google account (via Contacts).", 1003, new String[]{android.Manifest.permission.GET_ACCOUNTS});
        }
    }


    /**
     * Handles the three requests started in this class: 1002 from the Play Services dialog, 1001
     * from the auth consent screen and 1000 from the account picker. A result that is not OK for
     * 1001 or 1000 changes nothing on screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            // The Play Services dialog returned; anything but OK leaves a permanent message, and
            // OK runs setup again.
            case 1002:
                if (resultCode != RESULT_OK) {
                    if (SettingsStore.getGoogleDriveFilesView(instance) == Constants.Flags.FlagValues.LIST) {
                        listView.setVisibility(View.GONE);
                    } else {
                        gridView.setVisibility(View.GONE);
                    }
                    progressBar.setVisibility(View.GONE);
                    messageView.setVisibility(View.VISIBLE);
                    messageView.setText("This app requires Google Play Services. Please install " +
                            "Google Play Services on your device and relaunch this app.");
                } else {
                    checkSetup();
                }
                break;
            case 1001:
                if (resultCode == RESULT_OK) {
                    checkSetup();
                }
                break;
            // The picker returns the chosen name in KEY_ACCOUNT_NAME; a missing extras bundle or
            // name is ignored.
            case 1000:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        // The account is stored, then set on the credential before checkSetup, so
                        // the account step passes this time.
                        SettingsStore.addGoogleDriveAccount(accountName, this);
                        credential.setSelectedAccountName(accountName);
                        checkSetup();
                    }
                }
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }


    /**
     * Returns false when there is no active network, because getActiveNetworkInfo returns null in
     * that case.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }


    private boolean isPlayServicesAvailable()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }


    /**
     * A dialog is shown only for errors the user can resolve; for other codes nothing is shown and
     * setup stops at this step.
     */
    private void showPlayServicesError()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);

        if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
            showPlayServicesDialog(connectionStatusCode);
        }
    }


    /**
     * Result code 1002 routes the dialog's outcome to the 1002 case in onActivityResult.
     */
    void showPlayServicesDialog(final int connectionStatusCode)
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, 1002);
        dialog.show();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        adBanner.loadBanner();
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {

    }


    /**
     * A denial leaves the screen as it is; account selection is not attempted again until
     * checkSetup runs.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {

    }
}
