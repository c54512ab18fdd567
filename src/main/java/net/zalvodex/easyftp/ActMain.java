/*
 * Browses the device's external storage or an SD card root, listing one folder at a time into a
 * list or grid, and runs actions on the checked entries. `navigateTo` does the main work: it
 * normalizes the path, rebuilds the breadcrumbs, lists, filters and sorts the folder, then
 * installs a new adapter. Almost every action ends by saving the scroll state into
 * `savedListState` and calling `navigateTo(currentPath)`, so the same folder is reloaded in place.
 * Menu actions collect the checked items and pass them to confirmation dialogs that start
 * `DeleteFilesTask`, `MoveFilesTask`, `CopyFilesTask` or `ZipService`. Uploads go through a chain
 * of callbacks: server picker, `LoginTask`, remote folder chooser, transfer queue, then
 * `FtpUploadService`. Views, permissions and the first listing are set up in `onResume`, which
 * runs after `onStart` has created the network monitor that uploads depend on.
 */
package net.zalvodex.easyftp;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.zalvodex.battery.BatteryOptimization;
import net.zalvodex.storage.StorageUtils;
import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.adapter.FileItem;
import net.zalvodex.easyftp.adapter.FileListAdapter;
import net.zalvodex.easyftp.ads.AdBanner;
import net.zalvodex.easyftp.cache.ImageLoader;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpDisconnectTask;
import net.zalvodex.easyftp.ftp.FtpScanTask;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.ftp.TransferManager;
import net.zalvodex.easyftp.services.FtpUploadService;
import net.zalvodex.easyftp.services.ZipService;
import net.zalvodex.easyftp.task.CopyFilesTask;
import net.zalvodex.easyftp.task.FileCollectTask;
import net.zalvodex.easyftp.task.FileManager;
import net.zalvodex.easyftp.task.DeleteFilesTask;
import net.zalvodex.easyftp.task.MoveFilesTask;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.BreadcrumbView;
import net.zalvodex.easyftp.utils.DrawerMenu;
import net.zalvodex.easyftp.utils.GenericFileProvider;
import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.NetworkMonitor;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.SimpleDialog;
import net.zalvodex.easyftp.utils.StatusBarActivity;
import net.zalvodex.icomoon.IcomoonButton;
import net.zalvodex.icomoon.IcomoonButtonToggle;
import net.zalvodex.vaplayer.PlayerLauncher;

/**
 * Local and SD card file browser. It handles selection actions (delete, move, copy, rename, zip, new
 * folder) and starts uploads of the selection to an FTP server.
 */
public class ActMain extends StatusBarActivity implements BreadcrumbView.CrumbClickListener, NetworkMonitor.NetworkListener {
    /**
     * The list and the grid both live in the layout. Only the one matching the saved view setting
     * is visible and has the current adapter.
     */
    public static ListView listView;
    public static GridView gridView;
    /**
     * Replaced on every `navigateTo`, so checks and filters do not carry over between folders.
     * Menu actions read the selection from its `getCheckedItems()`.
     */
    public static FileListAdapter fileAdapter;
    /**
     * Set in `onResume`, and used as the `Context` for intents, dialogs and stopping the upload
     * service.
     */
    public static ActMain currentActivity;
    /**
     * Rebuilt on every `navigateTo` from the split path and the current root.
     */
    public static BreadcrumbView breadcrumbs;
    /**
     * Once `navigateTo` has run, this always ends with "/", so names can be appended to it
     * directly. An empty string means no folder has been opened yet, and `onResume` then falls
     * back to the intent path or the storage root.
     */
    public static String currentPath;
    /**
     * Recreated on each resume. It is cancelled before every new listing and on pause, so icon
     * loads for a folder that was left are dropped.
     */
    protected static ImageLoader iconLoader;
    /**
     * Server id taken from the "id_ftp" intent extra. It stays 0 when the extra is absent.
     */
    protected static int ftpId;
    /**
     * Created in `onResume`. It shows the short success or error messages after each file
     * operation.
     */
    private static MessageHelper messenger;
    private static ProgressBar loadingBar;
    /**
     * Scroll state captured just before a refresh. The next `navigateTo` restores it once and
     * clears it, so later navigation to another folder starts at the top.
     */
    private static Parcelable savedListState;
    /**
     * Created in `onStart` and stopped in `onPause`. Its `hasInternet` flag gates uploads, so
     * `uploadFiles` assumes `onStart` has already run.
     */
    private static NetworkMonitor connectionMonitor;
    protected AdBanner adBanner;
    /**
     * Paths and sizes from the launching intent's "files" and "files_size" extras. Both stay null
     * when the intent carries no files.
     */
    protected ArrayList<String> sharedFilePaths;
    protected ArrayList<Long> sharedFileSizes;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private SearchView searchView = null;
    /**
     * Resolves the SD card root, tells whether a path lies on the SD card, and performs SD card
     * renames. It must exist before any `navigateTo` call.
     */
    private SdCardStorage storageHelper;

    /**
     * Builds only the toolbar, the FAB and the intent-derived fields. The listing itself waits for
     * `onResume`, after the permission checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These fields are static and outlive an earlier instance. Resetting the path here makes a
        // fresh launch open the intent path or the storage root, unless `onRestoreInstanceState`
        // later puts a saved path back.
        currentPath = "";
        ftpId = 0;

        storageHelper = new SdCardStorage(this);
        adBanner = new AdBanner(this);


        setTitle(R.string.local_storage);
        setContentView(R.layout.act_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The reload, sort and view buttons are wired here, once per creation, before the toolbar
        // becomes the action bar.
        setupToolbarButtons(toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating button and the upload menu item both go through `uploadFiles`, so they
        // share the same checks.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadFiles();

            }
        });


        Intent intent = getIntent();



        if (intent.hasExtra("id_ftp")) {
            ftpId = getIntent().getIntExtra("id_ftp", 0);
        }

        if (intent.hasExtra("files")) {
            // These are unchecked casts of serializable extras. A sender must put `ArrayList`s
            // under both keys, or a `ClassCastException` follows here.
            sharedFilePaths = (ArrayList<String>) getIntent().getSerializableExtra("files");
            sharedFileSizes = (ArrayList<Long>) getIntent().getSerializableExtra("files_size");
        }




    }





    /**
     * Collects the checked items into three parallel lists, so index i of paths, sizes and dirs
     * describes the same item. It then starts the upload chain, first offering to stop an upload
     * that is already running. It returns early when there is no internet or nothing is checked.
     */
    public void uploadFiles() {


        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Long> sizes = new ArrayList<>();
        ArrayList<Boolean> dirs = new ArrayList<>();

        long transferSize = 0;

        // `connectionMonitor` is assigned in `onStart`. Calling this before `onStart` would
        // dereference null.
        if(!connectionMonitor.hasInternet) {
            SimpleDialog.showMessage(this, ActMain.this.getString(R.string.intenet_connection_required));
            return;
        }

        if (ActMain.fileAdapter.getCheckedItems().size() == 0) {
            SimpleDialog.showMessage(this, ActMain.this.getString(R.string.missing_file_selection));

        } else {




            // The lists keep the order of `getCheckedItems()`, which
            // `TransferManager.queueOperation` receives unchanged.
            for (FileItem item : ActMain.fileAdapter.getCheckedItems()) {
                paths.add(item.getPath());
                sizes.add(item.getSize());
                dirs.add(item.isDirectory());
                transferSize = transferSize + item.getSize();

            }



            // Only one upload service run is handled at a time. Confirming stops the running
            // service by name before the new chain begins, and cancel leaves it running.
            if (AppUtils.isServiceRunning("FtpUpload", ActMain.this)) {








                LayoutInflater li = (LayoutInflater) ActMain.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = li.inflate(R.layout.dlg_simple_text, null);


                TextView msgTxt = (TextView) layout.findViewById(R.id.text);
                msgTxt.setText(ActMain.this.getString(R.string.transfer_in_progress));


                // With `autoDismiss(false)`, each button callback must dismiss the dialog itself,
                // as both do.
                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ActMain.this)
                        .setHeaderColor(R.color.yellow_warning)
                        .setIcon(Integer.valueOf(R.drawable.warning_white_100))
                        .setCustomView(layout, 20, 20, 20, 20)
                        .setPositiveText(R.string.ok)
                        .setNeutralText(R.string.cancel)
                        .setCancelable(Boolean.valueOf(false))
                        .autoDismiss(Boolean.valueOf(false))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                AppUtils.stopServiceByName("FtpUpload", ActMain.currentActivity);
                                startUpload(paths, sizes, dirs);
                                dialog.dismiss();
                            }
                        })
                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();




            } else {
                // No upload service is running, so the server picker opens straight away.
                startUpload(paths, sizes, dirs);
            }




        }


    }



    /**
     * Runs before every `onResume`. It creates a new `NetworkMonitor` each time and starts it
     * listening, using the application context so the monitor does not hold the activity.
     */
    @Override
    protected void onStart() {
        super.onStart();
        BatteryOptimization.initialize(this);
        BatteryOptimization.checkAndPrompt(this);
        connectionMonitor = new NetworkMonitor(ActMain.this.getApplicationContext(), this);
        connectionMonitor.startListening();
    }

    /**
     * Sets up the drawer, the views and the storage permissions on every resume, then lists a
     * folder once permissions allow. Because `onPause` stops the monitor and cancels the loader,
     * this method recreates or restarts them.
     */
    @Override
    public void onResume() {
        super.onResume();



        ((App) ActMain.this.getApplication()).resumeLock(ActMain.this);
        // onPause stops the monitor, so a resume without a stop starts it again.
        if (connectionMonitor.receiver == null) {
            connectionMonitor.startListening();
        }

        // Published before any listing, because the dialogs and the `openItem` intents use
        // `currentActivity`.
        currentActivity = this;

        Log.i("arf", "resume");


        iconLoader = new ImageLoader(ActMain.this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.mipmap.drawer_shadow, GravityCompat.START);


        // A new toggle is built and registered as a drawer listener on each resume, and
        // `syncState` aligns its icon with the drawer's current open state.
        drawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                toolbar,
                R.string.navigation_drawer_open,
                /* "open drawer" description */
                R.string.navigation_drawer_close  /* "close drawer" description */
        ) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                return super.onOptionsItemSelected(item);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle.syncState();


        // The `DrawerMenu` instance is not kept, so any work it does happens during construction.
        DrawerMenu drawerMenu = new DrawerMenu(ActMain.this);

        adBanner.loadBanner();



        messenger = new MessageHelper(getApplicationContext());




        listView = (ListView) findViewById(R.id.list);
        gridView = (GridView) findViewById(R.id.grid);

        loadingBar = (ProgressBar) findViewById(R.id.prg_loading);

        // The default folder is the primary external storage root. The intent's "path" extra
        // overrides it, and a non-empty `currentPath` overrides both.
        String path = Environment.getExternalStorageDirectory().toString();

        // On API 23 and up, the folder is listed only when read and write are both already
        // granted. Otherwise a permission request is shown and this pass lists nothing. The
        // activity resumes again when the request closes, so the checks run again. A write grant
        // also lists the root from `onRequestPermissionsResult`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(requireReadStoragePermission()) {
                if(requireWriteStoragePermission()) {
                    Intent intent = getIntent();

                    if (intent.hasExtra("path")) {
                        path = intent.getStringExtra("path");
                    }

                    // A path restored from saved state or left from earlier navigation wins. For
                    // example, after rotation inside "…/DCIM/" the same folder reopens instead of
                    // the intent path.
                    if(!currentPath.equals("")) {
                        path = currentPath;
                    }
                    navigateTo(path);
                }

            }
        }  else {
            // Below API 23 the permissions are granted at install time, so the same path choice
            // runs without any checks.
            Intent intent = getIntent();

            if (intent.hasExtra("path")) {
                path = intent.getStringExtra("path");
            }

            if(!currentPath.equals("")) {
                path = currentPath;
            }
            navigateTo(path);
        }







    }

    /**
     * Returns true when read access is already granted, or on API levels below 23. Otherwise it
     * starts the request with code 1 and returns false, and the answer arrives in
     * `onRequestPermissionsResult`.
     */
    public boolean requireReadStoragePermission() {
        //request read permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        1);

                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * Same contract as the read check, but for write access and request code 2.
     */
    public boolean requireWriteStoragePermission() {
        //request write permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * Code 1 answers the read request and code 2 the write request. Any denial, or a cancelled
     * request with empty result arrays, finishes the activity and ends the whole process with
     * `System.exit(0)`.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Environment.getExternalStorageDirectory().toString();
                } else {
                    // `System.exit` follows `finish`, so the process ends at once rather than
                    // returning to another screen of the app.
                    this.finish();
                    System.exit(0);
                }
                return;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With write access granted, this lists the storage root directly and ignores
                    // any intent path or `currentPath`.
                    String path = Environment.getExternalStorageDirectory().toString();
                    navigateTo(path);
                } else {
                    this.finish();
                    System.exit(0);
                }
                return;
            }
        }
    }

    /**
     * Every activity result is handed to the SD card helper, which receives the outcome of its own
     * access requests this way.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        storageHelper.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Opens `path` as the current folder. It coerces the path to a known root, normalizes the
     * trailing "/", rebuilds the breadcrumbs, lists and sorts the entries, and installs a new
     * adapter on the visible list or grid. The only state it relies on is `storageHelper`,
     * `iconLoader` and the view fields, so it must not run before `onResume` has set them up.
     */
    public void navigateTo(String path) {

        // A path outside external storage that SdCardStorage does not accept falls back to the
        // SD card root.
        if ((!path.contains(Environment.getExternalStorageDirectory().toString())) && (!storageHelper.isOnSdCard(path))) {
            path = storageHelper.getRootPath();
        }

        // Stops pending icon loads for the previous folder before its adapter is replaced.
        iconLoader.cancel();

        // An expanded search is collapsed and the toolbar icons are shown again, because the new
        // adapter starts unfiltered.
        if (searchView != null) {
            if (!searchView.isIconified()) {
                searchView.onActionViewCollapsed();
                AppUtils.showIconButtons((Toolbar) findViewById(R.id.toolbar));
            }
        }



        //aggiungo la / finale al path
        if (!path.endsWith("/")) {
            path = path + "/";
        }

        // Stored with the trailing "/", so callers can append names, as in `currentPath + folder`.
        currentPath = path;

        // Root is the external storage dir when the path lies under it, otherwise the SD card root.
        // It gets the same trailing "/" so that the equals test below and the breadcrumb root
        // match currentPath.
        String root = Environment.getExternalStorageDirectory().toString();
        if (!path.contains(root)) {
            root = storageHelper.getRootPath();
        }

        if (!root.endsWith("/")) {
            root = root + "/";
        }

        // The breadcrumb view receives the path split on "/" together with the root, so it can
        // start its crumbs at the root.
        breadcrumbs = new BreadcrumbView(ActMain.this, AppUtils.splitPath(path, "/"), root);

        File file = new File(path);
        ArrayList<FileItem> files = new ArrayList<>();

        // Outside the root, the first row is the parent folder, built with the `true` flag. For
        // example, in "/storage/emulated/0/DCIM/" with root "/storage/emulated/0/", the first row
        // points to the root. At the root itself no parent row is added.
        if (!path.equals(root)) {
            files.add(new FileItem(file.getParentFile(), true));
        }

        // An unreadable folder still gets a listing, holding only the parent row, or nothing at
        // all at the root.
        if (file.canRead()) {


            // The hidden-files setting is read once per entry. A value of 1 keeps every file, and
            // any other value drops entries where `isHidden()` is true.
            File[] fileArray = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {


                    if (SettingsStore.getSettingsInt("cfg_show_hidden_files", getApplicationContext()) == 1) {
                        return true;
                    } else {
                        return !file.isHidden();
                    }



                }
            });

            // `listFiles` returns null on an I/O error or when the path is not a directory. In
            // that case the listing keeps only the parent row.
            if (fileArray != null) {

                List<File> fileList = new ArrayList<>();
                fileList.addAll(Arrays.asList(fileArray));

                JsonObject filesSort = SettingsStore.getLocalFilesSort(ActMain.this);

                // Sorting uses the saved "sort" and "direction" integers. The parent row is added
                // before sorting, so it always stays first.
                Collections.sort(fileList, new FileManager.FileComparator(filesSort.get("sort").getAsInt(), filesSort.get("direction").getAsInt()));

                for (int i = 0; i < fileList.size(); i++) {

                    Log.d("Files", "FileName:" + fileList.get(i).getName());
                    files.add(new FileItem(fileList.get(i), false));
                }
            }


        }


        // The loading bar is hidden once the synchronous listing is done.
        loadingBar.setVisibility(View.GONE);

        if (SettingsStore.getLocalFilesView(ActMain.this) == Constants.Flags.FlagValues.LIST_VIEW) {
            ActMain.listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            // The adapter is created with `iconLoader` so that rows can load icons. The list row
            // layout here and the grid row layout below are the only difference between the two
            // branches.
            fileAdapter = new FileListAdapter(ActMain.this, R.layout.list_row_files, files, iconLoader, true);
            listView.setAdapter(fileAdapter);
            // A saved scroll position is restored only for this one listing and then cleared, so a
            // refresh keeps the position while navigation elsewhere does not.
            if (savedListState != null) {
                listView.onRestoreInstanceState(savedListState);
            }
            savedListState = null;
            // A tap on a row opens it through `openItem`, whichever row type it is. The parent row
            // is a directory, so tapping it navigates up.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FileItem item = (FileItem) parent.getAdapter().getItem(position);
                    openItem(item);
                }
            });
        } else {
            ActMain.listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            fileAdapter = new FileListAdapter(ActMain.this, R.layout.grid_row_files, files, iconLoader, true);
            gridView.setAdapter(fileAdapter);
            if (savedListState != null) {
                gridView.onRestoreInstanceState(savedListState);
            }
            savedListState = null;
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    FileItem item = (FileItem) parent.getAdapter().getItem(position);
                    openItem(item);
                }
            });
        }

    }


    /**
     * Dispatches on the item's type flags. The checks are separate `if`s rather than `else if`s,
     * so an item that matches several of them starts each matching action in order.
     */
    public void openItem(FileItem item) {
        Log.i("bambam", item.getPath());
        Log.i("bambam", item.isVideo() + "");
        Log.i("bambam", item.getMimeType());


        if (item.isDirectory()) {
            navigateTo(item.getPath());
        }

        // The gallery receives every image path in the current adapter, so it can page through the
        // folder starting at the tapped image.
        if (item.isImage()) {
            Intent it = new Intent(ActMain.this.currentActivity, ActGallery.class);
            it.putExtra("activity", ActMain.this.currentActivity.getClass().toString());
            it.putExtra("current_image_path", item.getPath());
            it.putExtra("images", fileAdapter.getImagePaths());
            ActMain.this.currentActivity.startActivity(it);
        }



        // Files that read as text, and text or web extensions, open in the editor with type 2.
        if (item.isText() || Constants.ExtensionLists.textExtensions.contains(item.getExtension()) || Constants.ExtensionLists.webExtensions.contains(item.getExtension())) {
            Intent it = new Intent(ActMain.this.currentActivity, ActEditor.class);
            it.putExtra("name", item.getName());
            // The editor receives the absolute path, the name and the extension, together with
            // type 2.
            it.putExtra("type", 2);
            it.putExtra("ab_path", item.getPath());
            it.putExtra("extension", item.getExtension());
            ActMain.this.currentActivity.startActivity(it);
        }

        if (item.isVideo()) {

            PlayerLauncher launcher = new PlayerLauncher(ActMain.this);
            // The title drops the ".ext" suffix, so "clip.mp4" becomes "clip". The subtitle is the
            // parent folder path.
            launcher.setTitle(item.getName().replace("." + item.getExtension(), ""));
            launcher.setSubtitle(AppUtils.getParentPath(item.getPath(), "/"));
            // The video player gets a single source with mode 1. Audio below uses mode 0 together
            // with a catalog of the folder's media items.
            launcher.setSource(item.getPath(), 1);
            launcher.launch();

        }

        if (item.isAudio()) {

            PlayerLauncher launcher = new PlayerLauncher(ActMain.this);
            launcher.setTitle(ActMain.this.getString(R.string.app_name));
            launcher.setSubtitle(AppUtils.getParentPath(item.getPath(), "/"));
            // The catalog is built by the adapter from the current listing, relative to the tapped
            // path, so playback can move through the folder.
            launcher.setCatalog(fileAdapter.getMediaItems(item.getPath()));
            launcher.setSource(item.getPath(), 0);
            launcher.launch();

        }

        // APKs are matched on MIME type rather than extension, and are handed to the system
        // installer.
        if (Constants.ExtensionLists.apkTypes.contains(item.getMimeType())) {

            Intent intent = new Intent(Intent.ACTION_VIEW);

            Uri uri;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                uri = Uri.fromFile(new File(item.getPath()));
            } else {
                uri = GenericFileProvider.getUriForFile(ActMain.this,
                        ActMain.this.getApplicationContext().getPackageName() + ".eFTPProvider", new File(item.getPath()));
            }

            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            ActMain.this.currentActivity.startActivity(intent);

        }
    }



    /**
     * Saves the path and the scroll state of whichever view is visible. The scroll state is also
     * kept in the static field, so the next listing can restore it.
     */
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);

        icicle.putString("current_path", currentPath);
        if (SettingsStore.getLocalFilesView(ActMain.this) == Constants.Flags.FlagValues.LIST_VIEW) {
            savedListState = listView.onSaveInstanceState();
        } else {
            savedListState = gridView.onSaveInstanceState();
        }

        icicle.putParcelable("listState", savedListState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // `onRestoreInstanceState` runs after `onCreate` has cleared `currentPath` and before
        // `onResume`. `onResume` therefore sees the restored path as non-empty and reopens it.
        currentPath = savedInstanceState.getString("current_path");
        savedListState = savedInstanceState.getParcelable("listState");

    }




    /**
     * Back first closes an open drawer. At the storage root it hands the exit decision to the
     * application. Anywhere else it moves up one folder.
     */
    @Override
    public void onBackPressed() {        // close drawer if open on back button pressed
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // get value of state of drawerLayout
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);// if open, then close it

        } else {
            // Root is the external storage dir unless currentPath is an SD card root; it gets a
            // trailing "/" so the equals check matches currentPath.
            String root = Environment.getExternalStorageDirectory().toString();

            // Paths on the SD card compare against the SD card root. All others compare against
            // the primary external storage root.
            if (storageHelper.isOnSdCard(ActMain.currentPath)) {
                root = storageHelper.getRootPath();
            }

            if (!root.endsWith("/")) {
                root = root + "/";
            }

            if (ActMain.currentPath.equals(root)) { // if still in root path, manage user choice
                ((App) ActMain.this.getApplication()).confirmExit();

            } else {
                // `navigateTo` adds back the trailing "/", so the parent path can be passed as
                // `getParentPath` returns it.
                navigateTo(AppUtils.getParentPath(ActMain.currentPath, "/"));
            }
        }


    }


    /**
     * Keeps the `SearchView` in a field so that `navigateTo` can collapse it. The search filters
     * the current adapter live rather than searching the disk.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.act_main, menu);
        // Associate searchable configuration with the SearchView
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchManager searchManager = (SearchManager) ActMain.this.getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // While the search field is expanded, the toolbar icon buttons are hidden to make room.
        // Closing the search shows them again.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideIconButtons((Toolbar) findViewById(R.id.toolbar));
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                AppUtils.showIconButtons((Toolbar) findViewById(R.id.toolbar));
                return false;
            }
        });

        // Submit returns false, so the default handling applies. Each text change re-filters the
        // current adapter through `filter`.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the query resets the adapter filter and also clears the visible
                // widget's own text filter.
                if (TextUtils.isEmpty(newText)) {
                    ActMain.fileAdapter.filter("");
                    if (SettingsStore.getLocalFilesView(ActMain.currentActivity) == Constants.Flags.FlagValues.LIST_VIEW) {
                        ActMain.listView.clearTextFilter();
                    } else {
                        ActMain.gridView.clearTextFilter();
                    }

                } else {
                    ActMain.fileAdapter.filter(newText);
                }
                return true;
            }
        });


        return true;
    }

    /**
     * Handles each action item by id. Every branch that needs a selection checks for an empty one
     * first, then builds its arguments from `fileAdapter.getCheckedItems()` and opens the matching
     * dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_select_all) {
            ActMain.fileAdapter.selectAll();
            return true;
        }

        if (id == R.id.action_clear_all) {
            ActMain.fileAdapter.deselectAll();
            return true;
        }

        if (id == R.id.action_delete) {

            if (ActMain.fileAdapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, ActMain.this.getString(R.string.missing_file_selection));

            } else {

                // Each entry is {is_dir, path}; DeleteFilesTask receives this array in
                // showDeleteDialog.
                JsonArray jsonArray = new JsonArray();


                // Folders and files are counted separately for the dialog title. The size totals
                // the items' own `getSize()` values, without walking into folders.
                int folderCount = 0;
                int fileCount = 0;
                long totalSize = 0;

                Log.i("delfiles", "size: " + ActMain.fileAdapter.getCheckedItems().size());

                for (FileItem checkedItem : ActMain.fileAdapter.getCheckedItems()) {
                    Log.i("delfiles", "path: " + checkedItem.getPath());


                    if (checkedItem.isDirectory()) {
                        folderCount++;
                    } else {
                        fileCount++;
                    }


                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("is_dir", checkedItem.isDirectory());
                    jsonObject.addProperty("path", checkedItem.getPath());

                    jsonArray.add(jsonObject);

                    totalSize += checkedItem.getSize();

                }

                showDeleteDialog(jsonArray, totalSize, folderCount, fileCount);
            }


            return true;
        }

        // Before the move confirmation appears, the destination is chosen and checked for name
        // clashes.
        if (id == R.id.action_move) {

            if (ActMain.fileAdapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, ActMain.this.getString(R.string.missing_file_selection));
            } else {

                // `paths` and `names` are parallel: `names[i]` is the last segment of `paths[i]`,
                // and it is joined to the chosen destination for the clash check.
                final ArrayList<String> paths = new ArrayList<>();
                final ArrayList<String> names = new ArrayList<>();

                long totalSize = 0;

                for (FileItem checkedItem : ActMain.fileAdapter.getCheckedItems()) {
                    paths.add(checkedItem.getPath());
                    names.add(checkedItem.getName());
                    totalSize += checkedItem.getSize();
                }

                // The total is copied into a final local so the anonymous listener can capture it.
                final long size = totalSize;

                FileManager.showFolderDialog("", "", ActMain.this, storageHelper, new FileManager.PathListener() {

                    @Override
                    public void onPathSelected(final String destination) {

                        ArrayList<String> errors = new ArrayList<>();

                        // The destination is joined directly to each name, so it is expected to
                        // end with "/". Any existing target blocks the whole move, and directories
                        // are listed with a trailing "/". Moving "a.txt" and "pics" into "/x/"
                        // when "/x/pics" exists reports "- pics/".
                        for (int i = 0; i < names.size(); i++) {

                            String localPath = destination + names.get(i);
                            File destinationFile = new File(localPath);
                            String itemName = names.get(i);

                            if (destinationFile.exists()) {
                                if (destinationFile.isDirectory()) {
                                    itemName = itemName + "/";
                                }
                                errors.add(itemName);


                            }

                        }

                        if (errors.size() > 0) {
                            SimpleDialog.showMessage(ActMain.this, ActMain.this.getString(R.string.error_destination_files_exists, destination, "- " + TextUtils.join("\n- ", errors)));
                        } else {
                            showMoveDialog(paths, destination, size);
                        }


                    }

                });
            }


            return true;
        }




        // Copying accepts plain files only. Folders are counted and rejected with a message.
        if (id == R.id.action_copy) {

            if (ActMain.fileAdapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, ActMain.this.getString(R.string.missing_file_selection));
            } else {


                final ArrayList<String> paths = new ArrayList<>();
                int dirCount = 0;
                long totalSize = 0;

                for (FileItem checkedItem : ActMain.fileAdapter.getCheckedItems()) {
                    if (checkedItem.isDirectory()) {
                        dirCount++;
                    }
                    paths.add(checkedItem.getPath());

                    totalSize += checkedItem.getSize();
                }



                if (dirCount > 0) {
                    SimpleDialog.showMessage(this, ActMain.this.getString(R.string.folders_not_allowed));
                } else {

                    final long size = totalSize;


                    FileManager.showFolderDialog("", "", ActMain.this, storageHelper, new FileManager.PathListener() {

                        @Override
                        public void onPathSelected(String destinationPath) {
                            ActMain.this.showCopyDialog(paths, destinationPath, size);
                        }

                    });

                }
            }

            return true;
        }

        if (id == R.id.action_rename) {


            // Renaming needs exactly one checked item. An empty selection and a multiple selection
            // both get the same message.
            if (ActMain.fileAdapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, ActMain.this.getString(R.string.alert_select_one_file));

            } else if (ActMain.fileAdapter.getCheckedItems().size() > 1) {
                SimpleDialog.showMessage(this, ActMain.this.getString(R.string.alert_select_one_file));

            } else {

                String path = "";

                // With exactly one checked item, this loop leaves `path` set to that item's path.
                for (FileItem checkedItem : ActMain.fileAdapter.getCheckedItems()) {
                    path = checkedItem.getPath();

                }

                showRenameDialog(path);
            }


            return true;
        }

        if (id == R.id.action_zip) {

            if (ActMain.fileAdapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, ActMain.this.getString(R.string.missing_file_selection));
            } else {



                ArrayList<String> filesList = new ArrayList<>();

                long totalSize = 0;
                int fileCount = 0;
                int folderCount = 0;

                String defaultName = "";

                // The default archive name comes from the first checked item, without its
                // extension. For "report.pdf" it is "report". Later items do not change it.
                for (FileItem checkedItem : ActMain.fileAdapter.getCheckedItems()) {

                    if (defaultName.equals("")) {
                        defaultName = (checkedItem.getExtension().equals("")) ? checkedItem.getName() : checkedItem.getName().replace("." + checkedItem.getExtension(), "");
                    }

                    filesList.add(checkedItem.getPath());
                    // Folder sizes are summed recursively with `AppUtils.getFolderSize`, and files
                    // use their item size. This total drives the part-count label and is passed to
                    // `ZipService`.
                    if (new File(checkedItem.getPath()).isDirectory()) {

                        totalSize += AppUtils.getFolderSize(new File(checkedItem.getPath()));
                        folderCount++;
                    } else {
                        totalSize += checkedItem.getSize();
                        fileCount++;
                    }

                }


                showZipDialog(defaultName, filesList, totalSize, folderCount, fileCount);
            }


            return true;
        }

        if (id == R.id.action_folder_new) {
            showNewFolderDialog();
            return true;
        }

        if (id == R.id.action_upload) {
            uploadFiles();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs the upload chain through nested callbacks: pick a server, log in, choose a remote
     * folder, queue the transfer, then start `FtpUploadService` with the saved transfer id. The
     * three lists must stay parallel, since `queueOperation` receives them as they are.
     */
    private void startUpload(final ArrayList<String> paths, final ArrayList<Long> sizes, final ArrayList<Boolean> isDirs) {

        // One `TransferManager` serves the whole chain. Its `cancelTasks` is what the progress
        // dialog's cancel button calls.
        TransferManager transferManager = new TransferManager(ActMain.this.currentActivity);
        transferManager.showServerPicker(new TransferManager.ServerChosenListener() {

            @Override
            public void onServerChosen(FtpConfig ftpConfig) {

                LoginTask loginTask = new LoginTask(ftpConfig, new LoginTask.LoginListener() {

                    @Override
                    public void onSuccess(final FtpConfig newFtpConfig) {


                        // The remote folder chooser starts at the path held in the config that
                        // login returned.
                        transferManager.showFolderChooser(newFtpConfig, newFtpConfig.path, new TransferManager.FolderPickedListener() {
                            @Override
                            public void onFolderPicked(final FtpConfig config, final String remotePath) {

                                new FtpDisconnectTask(config);

                                // The progress dialog starts indeterminate and cannot be dismissed
                                // by the user. Only its cancel button, or the operation callbacks,
                                // close it.
                                final MaterialDialog progress = new MaterialDialog.Builder(ActMain.this).title(R.string.preparing_transfer).content(ActMain.this.getString(R.string.preparing_upload) + "\n").progress(false, 1, true).progressIndeterminateStyle(true).cancelable(false).autoDismiss(false).neutralText(R.string.cancel).onNeutral(new MaterialDialog.SingleButtonCallback() {

                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        transferManager.cancelTasks();
                                        dialog.dismiss();

                                    }
                                }).show();


                                // The local base folder is `currentPath` and the target is the
                                // chosen remote path. The queued operation is tagged with the
                                // UPLOAD interruption code and the config's `ftpId`.
                                transferManager.queueOperation(config, config.ftpId, Constants.Interruptions.InterruptionCodes.UPLOAD, ActMain.currentPath, remotePath, paths, sizes, isDirs, new TransferManager.OperationListener() {

                                    @Override
                                    public void onCancelled() {
                                        progress.dismiss();

                                    }

                                    @Override
                                    public void onScanProgress(FtpScanTask.ScannedFile file) {
                                        //do nothing

                                    }

                                    @Override
                                    public void onOperationSaved(int transferId) {
                                        // Once the operation is saved, the service is started with
                                        // only the transfer id, and takes the rest of the transfer
                                        // from that id.
                                        progress.dismiss();

                                        Intent intent = new Intent(ActMain.this.currentActivity, FtpUploadService.class);
                                        intent.setAction("net.zalvodex.easyftp.action.ftp.start");
                                        intent.putExtra("id_transfer", transferId);
                                        ActMain.this.startService(intent);


                                    }


                                    @Override
                                    public void onCollectProgress(final FileCollectTask.Progress info) {
                                        // Collect progress is posted to the UI thread before the
                                        // dialog is touched.
                                        ActMain.this.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                String txt = info.parentPath;

                                                // Paths shorter than 36 characters get a trailing
                                                // newline, so the content text takes two lines like
                                                // a wrapped long path.
                                                if (info.parentPath.length() < 36) {
                                                    txt = txt + "\n";
                                                }


                                                // The index is zero-based, so item 0 of 5 is shown
                                                // as 1 of 5. Setting the max also sizes the bar.
                                                progress.setProgress(info.index + 1);
                                                progress.setMaxProgress(info.total);
                                                progress.setContent(txt);
                                            }


                                        });


                                    }


                                });

                            }

                        });



                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        //do nothing
                    }

                });

            }

        });

    }

    /**
     * Shows the archive options (name, password, split into parts) and starts `ZipService` with a
     * JSON description once the input passes validation. The folder and file counts decide both
     * the create type and whether splitting is allowed.
     */
    public void showZipDialog(final String fullName, final ArrayList<String> filesList, final long totalSize, final int folderCount, final int fileCount) {



        // The create type defaults to MIXED and becomes FOLDERS_ONLY or FILES_ONLY when only one
        // kind is present. For example, 2 folders and 0 files give FOLDERS_ONLY. Zero of both
        // keeps MIXED.
        int zipCreateType = Constants.Levels.LevelValues.MIXED;

        if (folderCount > 0 && fileCount == 0) {
            zipCreateType = Constants.Levels.LevelValues.FOLDERS_ONLY;
        }

        if (folderCount == 0 && fileCount > 0) {
            zipCreateType = Constants.Levels.LevelValues.FILES_ONLY;
        }


        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = li.inflate(R.layout.dlg_zip_create, null);


        // The two lines are left empty when their count is zero. For example, 0 folders and 3
        // files show an empty first line followed by "3  files (…)".
        String info = (folderCount > 0 ? folderCount + " folders" : "") + "\n" + (fileCount > 0 ? fileCount + "  files (" + AppUtils.formatFileSize(totalSize) + ")" : "");

        TextView txtInfo = (TextView) layout.findViewById(R.id.txt_info);
        txtInfo.setText(info);

        LinearLayout dialogParentView = (LinearLayout) layout.findViewById(R.id.dlg_parent_view);
        // Tapping the dialog background hides the soft keyboard.
        dialogParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) ActMain.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });

        // The part-size row is visible only while the split toggle is on. The toggle's text colour
        // follows its state.
        final LinearLayout partSizeLayout = (LinearLayout) layout.findViewById(R.id.linear_part_size);
        IcomoonButtonToggle splitCheckbox = (IcomoonButtonToggle) layout.findViewById(R.id.ckb_parts);
        splitCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    buttonView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.colorAccent));
                    partSizeLayout.setVisibility(View.VISIBLE);

                } else {

                    buttonView.setTextColor(ContextCompat.getColor(buttonView.getContext(), R.color.gray_medium));
                    partSizeLayout.setVisibility(View.GONE);


                }
            }
        });


        EditText editText = (EditText) layout.findViewById(R.id.edt_file_name);
        editText.setText(fullName);

        final SeekBar partSizeSeekbar = (SeekBar) layout.findViewById(R.id.seekbar_part_size);
        final TextView txtPartSize = (TextView) layout.findViewById(R.id.part_size_label);

        // The seekbar runs from 0 to 29, and position p means a part size of (p+1) MiB, so 1 to 30
        // MiB. `setProgress(29)` comes before `setMax(29)`; under the default max of 100, the
        // value 29 is kept, so the dialog opens at 30 MiB.
        partSizeSeekbar.incrementProgressBy(1);
        partSizeSeekbar.setProgress(29);
        partSizeSeekbar.setMax(29);

        // Parts = totalSize / partSize + 1, using integer division. For example, 100 MiB with 30
        // MiB parts gives 3 + 1 = 4 files.
        Long partSizeBytes = new Long((partSizeSeekbar.getProgress() + 1) * 1024 * 1024);
        int partCount = (int) (totalSize / partSizeBytes) + 1;
        String labelPartSize = AppUtils.formatFileSize(partSizeBytes) + " (" + partCount + " files)";

        txtPartSize.setText(getString(R.string.part_size, labelPartSize));

        partSizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // sync text label
                if (progress % 1 == 0) {
                    // Each change recomputes the part size and the part count and updates the
                    // label with the same formula used at dialog setup.
                    int partSizeSelected = progress / 1 * 1;
                    partSizeSeekbar.setProgress(partSizeSelected);

                    Long partSizeBytes = new Long((partSizeSelected + 1) * 1024 * 1024);
                    int partCount = (int) (totalSize / partSizeBytes) + 1;

                    String labelPartSize = AppUtils.formatFileSize(partSizeBytes) + " (" + partCount + " files)";
                    txtPartSize.setText(getString(R.string.part_size, labelPartSize));

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });



        final int fileCreateType = zipCreateType;


        // With `autoDismiss(false)`, a failed validation can `return` and leave the dialog open
        // for correction.
        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ActMain.this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(Integer.valueOf(R.drawable.document_zip_white_100))
                .setCustomView(layout, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .autoDismiss(Boolean.valueOf(false))
                .setCancelable(Boolean.valueOf(false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {


                        IcomoonButtonToggle splitCkb = (IcomoonButtonToggle) dialog.getCustomView().findViewById(R.id.ckb_parts);
                        EditText nameEdt = (EditText) dialog.getCustomView().findViewById(R.id.edt_file_name);
                        EditText password = (EditText) dialog.getCustomView().findViewById(R.id.edt_password);
                        EditText passwordConfirm = (EditText) dialog.getCustomView().findViewById(R.id.edt_password_confirm);
                        SeekBar partSizeSeekbar = (SeekBar) dialog.getCustomView().findViewById(R.id.seekbar_part_size);

                        // The name is trimmed, and a blank name stops here with a message.
                        String zipName = nameEdt.getText().toString().trim();
                        if (zipName.equals("")) {
                            SimpleDialog.showMessage(dialog.getContext(), ActMain.this.getString(R.string.missing_name));
                            return;
                        }

                        String passwordTxt = password.getText().toString();

                        // The password check is skipped only when both fields are empty. Otherwise
                        // the two must match exactly, so a password typed once with an empty
                        // confirmation is rejected.
                        if (!(passwordTxt.equals("") && passwordConfirm.getText().toString().equals(""))) {
                            if (!passwordTxt.equals(passwordConfirm.getText().toString())) {
                                SimpleDialog.showMessage(dialog.getContext(), ActMain.this.getString(R.string.password_not_match));
                                return;
                            }
                        }





                        if (!zipName.equals("")) {

                            // A part size of 0 tells `ZipService` not to split. When splitting is
                            // on, the size is taken from the seekbar with the same (p+1) MiB
                            // formula.
                            Long partSize = 0L;


                            if (splitCkb.isChecked()) {
                                partSize = new Long((partSizeSeekbar.getProgress() + 1) * 1024 * 1024);
                            }

                            // Splitting is allowed only for a single folder alone or for files
                            // only. One folder plus one file is rejected, and so are 2 folders. 1
                            // folder alone, or 3 files, are accepted.
                            if ((folderCount > 0 && fileCount > 0) || folderCount > 1) {
                                if(splitCkb.isChecked()) {
                                    SimpleDialog.showMessage(dialog.getContext(), ActMain.this.getString(R.string.zip_split_limitation));
                                    return;
                                }
                            }



                            // `currentPath` ends with "/", so the archive lands in the folder
                            // being shown as "<name>.zip".
                            String zipPath = ActMain.currentPath + zipName + ".zip";
                            File zipFile = new File(zipPath);
                            // An existing archive asks for confirmation first. The JSON built in
                            // both branches has the same keys and the same rules.
                            if (zipFile.exists()) {

                                LayoutInflater li2 = (LayoutInflater) dialog.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                final View layout2 = li2.inflate(R.layout.dlg_simple_text, null);


                                TextView msgTxt = (TextView) layout2.findViewById(R.id.text);
                                msgTxt.setText(ActMain.this.getString(R.string.confirm_file_exists, ActMain.currentPath + zipName + ".zip"));


                                // The part size is copied into a final local for use in the nested
                                // callback.
                                final Long finalPartSize = partSize;
                                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(dialog.getContext())
                                        .setHeaderColor(R.color.yellow_warning)
                                        .setIcon(Integer.valueOf(R.drawable.warning_white_100))
                                        .setCustomView(layout2, 20, 20, 20, 20)
                                        .setPositiveText(R.string.ok)
                                        .setNeutralText(R.string.cancel)
                                        .setCancelable(Boolean.valueOf(false))
                                        .autoDismiss(Boolean.valueOf(false))
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog confirmDialog, @NonNull DialogAction which) {



                                                // The job description holds `zip_folder`,
                                                // `sdcard_zip_folder`, `zip_name`, `zip_path`,
                                                // `total_size`, `password`, `part_size`,
                                                // `zip_create_type` and a `files` array of `{path}`
                                                // objects.
                                                JsonObject zipJson = new JsonObject();

                                                // When a split archive is built in a temp folder,
                                                // sdcard_zip_folder keeps the SD card destination. It
                                                // is empty when the archive is written in place.
                                                if(storageHelper.isOnSdCard(ActMain.currentPath) && finalPartSize > 0) { //we create in a temporary folder
                                                    // The temporary folder gets a trailing "/", so
                                                    // `zip_path` can be built by appending to it.
                                                    String zipFolder = FileManager.createTempDir().getAbsolutePath();
                                                    if (!zipFolder.endsWith("/")) {
                                                        zipFolder = zipFolder + "/";
                                                    }
                                                    zipJson.addProperty("zip_folder", zipFolder);
                                                    zipJson.addProperty("sdcard_zip_folder", ActMain.currentPath);
                                                } else {
                                                    zipJson.addProperty("zip_folder", ActMain.currentPath);
                                                    zipJson.addProperty("sdcard_zip_folder", "");
                                                }





                                                zipJson.addProperty("zip_name", zipName + ".zip");
                                                // `zip_path` is always `zip_folder` plus the name,
                                                // so it points into the temporary folder when one is
                                                // used.
                                                zipJson.addProperty("zip_path", zipJson.get("zip_folder").getAsString() + zipName + ".zip");
                                                zipJson.addProperty("total_size", totalSize);
                                                zipJson.addProperty("password", passwordTxt);
                                                zipJson.addProperty("part_size", finalPartSize);
                                                zipJson.addProperty("zip_create_type", fileCreateType);

                                                JsonArray files = new JsonArray();
                                                for (int i = 0; i < filesList.size(); i++) {
                                                    JsonObject file = new JsonObject();
                                                    file.addProperty("path", filesList.get(i));
                                                    files.add(file);
                                                }
                                                zipJson.add("files", files);


                                                Intent intent = new Intent(ActMain.this.currentActivity, ZipService.class);
                                                intent.setAction("net.zalvodex.easyftp.action.ftp.start");
                                                // The whole job is passed as one JSON string extra,
                                                // "zip_data".
                                                intent.putExtra("zip_data", zipJson.toString());
                                                ActMain.this.startService(intent);

                                                // Both the confirmation and the options dialog are
                                                // closed, because the options dialog does not
                                                // dismiss itself.
                                                confirmDialog.dismiss();
                                                dialog.dismiss();
                                            }
                                        })
                                        .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();

                                            }
                                        })
                                        .show();


                            } else {



                                JsonObject zipJson = new JsonObject();

                                // Same rule as in the overwrite branch: only a split archive for
                                // an SD card folder is built in a temporary folder.
                                if(storageHelper.isOnSdCard(ActMain.currentPath) && partSize > 0) { //we create in a temporary folder
                                    String zipFolder = FileManager.createTempDir().getAbsolutePath();
                                    if (!zipFolder.endsWith("/")) {
                                        zipFolder = zipFolder + "/";
                                    }
                                    zipJson.addProperty("zip_folder", zipFolder);
                                    zipJson.addProperty("sdcard_zip_folder", ActMain.currentPath);
                                } else {
                                    zipJson.addProperty("zip_folder", ActMain.currentPath);
                                    zipJson.addProperty("sdcard_zip_folder", "");
                                }





                                zipJson.addProperty("zip_name", zipName + ".zip");
                                zipJson.addProperty("zip_path", zipJson.get("zip_folder").getAsString() + zipName + ".zip");
                                zipJson.addProperty("total_size", totalSize);
                                zipJson.addProperty("password", passwordTxt);
                                zipJson.addProperty("part_size", partSize);
                                zipJson.addProperty("zip_create_type", fileCreateType);

                                JsonArray files = new JsonArray();
                                for (int i = 0; i < filesList.size(); i++) {
                                    JsonObject file = new JsonObject();
                                    file.addProperty("path", filesList.get(i));
                                    files.add(file);
                                }
                                zipJson.add("files", files);


                                Intent intent = new Intent(ActMain.this.currentActivity, ZipService.class);
                                intent.setAction("net.zalvodex.easyftp.action.ftp.start");
                                intent.putExtra("zip_data", zipJson.toString());
                                ActMain.this.startService(intent);


                                // With `autoDismiss` off, the options dialog is closed only here,
                                // once the service has been started.
                                dialog.dismiss();
                            }


                        }


                    }
                })

                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                    }
                })
                .show();


    }

    /**
     * Confirms the deletion, then runs `DeleteFilesTask` on the `{is_dir, path}` array behind a
     * progress dialog. Completion, error and cancel each save the scroll state and relist the
     * current folder, so the view reflects whatever was deleted.
     */
    public void showDeleteDialog(final JsonArray jsonArray, final long totalSize, final int folderCount, final int fileCount) {

        // For example, 2 folders and 3 files give "2 folders 3 files". With no folders the text
        // starts with a space, as in " 3 files".
        final String selectionInfo = (folderCount > 0 ? folderCount + " folders" : "") + " " + (fileCount > 0 ? fileCount + " files" : "");

        LayoutInflater li = (LayoutInflater) ActMain.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = li.inflate(R.layout.dlg_simple_text, null);


        TextView msgTxt = (TextView) layout.findViewById(R.id.text);
        msgTxt.setText(ActMain.this.getString(R.string.delete_confirm));

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ActMain.this)
                .setHeaderColor(R.color.red_upload)
                .setIcon(Integer.valueOf(R.drawable.bin2_white_100))
                .setTitle(ActMain.this.getString(R.string.delete) + " - " + selectionInfo)
                .setCustomView(layout, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(Boolean.valueOf(false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The confirmation closes before the task starts, and the progress dialog
                        // replaces it.
                        dialog.dismiss();

                        // The task is created before the progress dialog so that the dialog's
                        // cancel button can reach it through the final local.
                        final DeleteFilesTask pathTask = new DeleteFilesTask(jsonArray, ActMain.this);

                        final MaterialDialog progress = new MaterialDialog.Builder(ActMain.this).title(R.string.delete).content("\n").progress(false, 1, true).progressIndeterminateStyle(true).cancelable(false).autoDismiss(false).neutralText(R.string.cancel).onNeutral(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // After cancelling, the folder is relisted right away, so items
                                // already deleted disappear.
                                pathTask.cancelTask();
                                dialog.dismiss();

                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                Log.i("aaaaaa", "qui");


                                navigateTo(currentPath);

                            }
                        }).show();

                        // The listener must be set before `execute`, or early callbacks would have
                        // no receiver.
                        pathTask.setListener(new DeleteFilesTask.Listener() {
                            @Override
                            public void onComplete() {
                                progress.dismiss();
                                messenger.show(ActMain.this.getString(R.string.operation_completed_successfully));

                                // This uses the already dismissed confirmation's context only to
                                // read the view setting.
                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                navigateTo(currentPath);


                            }

                            @Override
                            public void onError(String error) {
                                progress.dismiss();
                                messenger.show(error);

                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                navigateTo(currentPath);

                            }

                            @Override
                            public void onProgress(final DeleteFilesTask.Progress info) {

                                // Task progress is posted to the UI thread before the dialog is
                                // touched. Short paths get the same newline padding as in the
                                // upload progress.
                                ActMain.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        String txt = info.path;

                                        if (info.path.length() < 36) {
                                            txt = txt + "\n";
                                        }


                                        progress.setProgress(info.index + 1);
                                        progress.setMaxProgress(info.total);
                                        progress.setContent(txt);
                                    }


                                });


                            }


                        });

                        // The work itself runs in the task. The empty array only satisfies
                        // `execute`'s signature.
                        pathTask.execute(new String[0]);

                    }
                })

                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                    }
                })
                .show();
    }

    /**
     * Same flow as deletion, but with `MoveFilesTask` over the paths and the destination. The
     * name-clash check has already run in the menu handler.
     */
    public void showMoveDialog(final ArrayList<String> paths, final String destination, final long totalSize) {


        LayoutInflater li = (LayoutInflater) ActMain.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = li.inflate(R.layout.dlg_simple_text, null);


        TextView msgTxt = (TextView) layout.findViewById(R.id.text);
        msgTxt.setText(ActMain.this.getString(R.string.move_confirm, destination));

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ActMain.this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(Integer.valueOf(R.drawable.arrow_right_white_100))
                .setCustomView(layout, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(Boolean.valueOf(false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // The destination is passed as chosen. The clash check joined names
                        // directly to it.
                        final MoveFilesTask moveFilesTask = new MoveFilesTask(paths, destination, ActMain.this);

                        final MaterialDialog progress = new MaterialDialog.Builder(ActMain.this).title(R.string.move).content("\n").progress(false, 1, true).progressIndeterminateStyle(true).cancelable(false).autoDismiss(false).neutralText(R.string.cancel).onNeutral(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Cancelling a move also relists the folder, so entries already
                                // moved out are no longer shown.
                                moveFilesTask.cancelTask();
                                dialog.dismiss();

                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                navigateTo(currentPath);

                            }

                        }).show();



                        moveFilesTask.setListener(new MoveFilesTask.Listener() {

                            @Override
                            public void onComplete() {
                                progress.dismiss();
                                messenger.show(ActMain.this.getString(R.string.operation_completed_successfully));

                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                navigateTo(currentPath);

                            }

                            @Override
                            public void onError(String error) {
                                progress.dismiss();
                                messenger.show(error);

                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                navigateTo(currentPath);

                            }

                            @Override
                            public void onProgress(final MoveFilesTask.Progress info) {

                                ActMain.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        String txt = info.path;

                                        if (info.path.length() < 36) {
                                            txt = txt + "\n";
                                        }

                                        progress.setProgress(info.index + 1);
                                        progress.setMaxProgress(info.total);
                                        progress.setContent(txt);
                                    }


                                });


                            }


                        });





                        // The task starts only after its listener is set.
                        moveFilesTask.execute(new String[0]);

                    }
                })

                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                    }
                })
                .show();
    }

    /**
     * Same flow as the move, using `CopyFilesTask`. The menu handler has already filtered out
     * folders. Cancelling here only stops the task and closes the dialog, without relisting.
     */
    public void showCopyDialog(final ArrayList<String> paths, final String destination, final long totalSize) {

        LayoutInflater li = (LayoutInflater) ActMain.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = li.inflate(R.layout.dlg_simple_text, null);


        TextView msgTxt = (TextView) layout.findViewById(R.id.text);
        msgTxt.setText(ActMain.this.getString(R.string.copy_confirm, destination));

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ActMain.this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(Integer.valueOf(R.drawable.documents_white_100))
                .setCustomView(layout, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(Boolean.valueOf(false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                        // The copy task receives the file paths and the destination folder picked
                        // in the folder dialog.
                        final CopyFilesTask copyFilesTask = new CopyFilesTask(paths, destination, ActMain.this);



                        final MaterialDialog progress = new MaterialDialog.Builder(ActMain.this).title(R.string.copy).content("\n").progress(false, 1, true).progressIndeterminateStyle(true).cancelable(false).autoDismiss(false).neutralText(R.string.cancel).onNeutral(new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                copyFilesTask.cancelTask();
                                dialog.dismiss();

                            }

                        }).show();




                        // Completion and error both relist the current folder, keeping the saved
                        // scroll position.
                        copyFilesTask.setListener(new CopyFilesTask.CopyListener() {

                            @Override
                            public void onComplete() {
                                progress.dismiss();
                                messenger.show(ActMain.this.getString(R.string.operation_completed_successfully));

                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                navigateTo(currentPath);

                            }

                            @Override
                            public void onError(String error) {
                                progress.dismiss();
                                messenger.show(error);

                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                navigateTo(currentPath);

                            }

                            @Override
                            public void onProgress(final CopyFilesTask.Progress info) {

                                ActMain.this.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        String txt = info.path;

                                        if (info.path.length() < 36) {
                                            txt = txt + "\n";
                                        }


                                        progress.setProgress(info.index + 1);
                                        progress.setMaxProgress(info.total);
                                        progress.setContent(txt);
                                    }


                                });


                            }


                        });





                        // Started after the listener is attached, like the other file tasks.
                        copyFilesTask.execute(new String[0]);

                    }
                })

                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                    }
                })
                .show();
    }

    /**
     * Renames a single local or SD card item. The extension is shown apart and cannot be edited; it
     * is appended back unchanged.
     */
    public void showRenameDialog(final String path) {

        // `file` is captured by the positive callback for the local rename and the media scans.
        File file = new File(path);
        final String ext = AppUtils.getFileExtension(file);

        // The last element of the split is the item's name, and `folderPath` keeps everything
        // before it. For "/sd/docs/notes.txt" the parent is "/sd/docs/".
        String[] pathParts = path.split("/");
        // cut the last path segment only, so the parent folder stays intact
        String folderPath = path.substring(0, path.lastIndexOf(pathParts[pathParts.length - 1]));
        if (!folderPath.endsWith("/")) {
            folderPath = folderPath + "/";
        }
        final String parentFolder = folderPath;

        // The editable name drops ".ext". With extension "txt", "notes.txt" is shown as "notes",
        // and ".txt" appears in a separate label.
        String fileName = (ext.equals("")) ? pathParts[pathParts.length - 1] : pathParts[pathParts.length - 1].replace("." + ext, "");

        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = li.inflate(R.layout.dlg_rename_file, null);
        EditText fileNameEdt = (EditText) layout.findViewById(R.id.edt_file_name);
        TextView fileExtensionTxt = (TextView) layout.findViewById(R.id.edt_file_extension);

        fileNameEdt.setText(fileName);

        if (!ext.trim().equals("")) {
            fileExtensionTxt.setText("." + ext);
        }


        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ActMain.this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(Integer.valueOf(R.drawable.type_white_100))
                .setCustomView(layout, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(Boolean.valueOf(false))
                .autoDismiss(Boolean.valueOf(false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        // The field is read back from the dialog rather than from the captured
                        // layout.
                        EditText fileNameEdt = (EditText) dialog.findViewById(R.id.edt_file_name);

                        if (fileNameEdt.getText().toString().trim().equals("")) {
                            SimpleDialog.showMessage(ActMain.currentActivity, ActMain.this.getString(R.string.enter_required_fields));
                        } else {



                            // The extension is appended back unchanged, so typing "memo" for
                            // "notes.txt" gives "memo.txt" in the same folder.
                            String newName = fileNameEdt.getText().toString() + ((ext.trim().equals("") ? "" : "." + ext));
                            String newPath = parentFolder + newName;
                            // SD card items are renamed by the provider with the bare new name;
                            // local ones are renamed on disk.
                            if (storageHelper.isOnSdCard(path)) {
                                    storageHelper.getDocumentHelper().renameFile(path, newName);
                            } else {
                                file.renameTo(new File(newPath));
                                // The old path and the new path are both passed to
                                // `scanMediaRecursive`.
                                FileManager.scanMediaRecursive(file, dialog.getContext());
                                FileManager.scanMediaRecursive(new File(newPath), dialog.getContext());
                            }


                            messenger.show(ActMain.this.getString(R.string.operation_completed_successfully));

                            if (SettingsStore.getLocalFilesView(ActMain.currentActivity) == Constants.Flags.FlagValues.LIST_VIEW) {
                                savedListState = listView.onSaveInstanceState();
                            } else {
                                savedListState = gridView.onSaveInstanceState();
                            }

                            // The listing is refreshed with the saved scroll position, so the
                            // renamed entry appears in place before the dialog closes.
                            navigateTo(currentPath);

                            dialog.dismiss();
                        }

                    }
                })

                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                    }
                })
                .show();


    }

    /**
     * Creates a folder with the entered name inside `currentPath`, then relists the folder. With
     * `autoDismiss(false)`, a blank name leaves the dialog open.
     */
    public void showNewFolderDialog() {

        LayoutInflater li = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = li.inflate(R.layout.dlg_new_folder, null);


        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(ActMain.this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(Integer.valueOf(R.drawable.folder_add_white_100))
                .setCustomView(layout, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(Boolean.valueOf(false))
                .autoDismiss(Boolean.valueOf(false))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        EditText foldername = (EditText) dialog.findViewById(R.id.edt_name);

                        if (foldername.getText().toString().trim().equals("")) {
                            SimpleDialog.showMessage(ActMain.currentActivity, ActMain.this.getString(R.string.enter_required_fields));
                        } else {


                            // The check above trims the name, but the raw text is used as the
                            // folder name, so leading and trailing spaces are kept.
                            String folder = foldername.getText().toString();


                            // SD card folders are created through StorageUtils, local ones with
                            // mkdir.
                            if (storageHelper.isOnSdCard(currentPath)) {
                                StorageUtils.createDirectory(currentPath, folder);
                            } else {
                                Log.i("aaaaa", currentPath + folder);
                                File newFolder = new File(currentPath + folder);
                                newFolder.mkdir();

                                // Read and write flags are set on the new local folder after
                                // `mkdir`.
                                newFolder.setReadable(true);
                                newFolder.setWritable(true);
                            }

                            // The success message and the relist follow in both branches. The
                            // result of creating the folder is not checked here.
                            messenger.show(ActMain.this.getString(R.string.operation_completed_successfully));

                            if (SettingsStore.getLocalFilesView(ActMain.currentActivity) == Constants.Flags.FlagValues.LIST_VIEW) {
                                savedListState = listView.onSaveInstanceState();
                            } else {
                                savedListState = gridView.onSaveInstanceState();
                            }

                            navigateTo(currentPath);

                            dialog.dismiss();
                        }

                    }
                })

                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();

                    }
                })
                .show();


    }

    /**
     * Wires the toolbar's reload, sort and view buttons. Each one ends by saving the scroll state
     * and relisting `currentPath`, so sort and view changes apply at once to the folder being
     * shown.
     */
    public void setupToolbarButtons(Toolbar toolbar) {


        IcomoonButton reloadBtn = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_reload);
        reloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reload keeps the position: the scroll state is taken from the visible widget
                // before relisting.
                if (SettingsStore.getLocalFilesView(view.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                    savedListState = listView.onSaveInstanceState();
                } else {
                    savedListState = gridView.onSaveInstanceState();
                }
                navigateTo(currentPath);
            }
        });


        IcomoonButton sortBtn = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_sort);
        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater li = (LayoutInflater) ActMain.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = li.inflate(R.layout.dlg_sort, null);

                // The dialog preselects the radio buttons from the stored sort and direction
                // values. Values that match no button leave the group unchecked.
                JsonObject sort = SettingsStore.getLocalFilesSort(layout.getContext());


                RadioGroup rgpSort = (RadioGroup) layout.findViewById(R.id.rgp_sort);
                RadioGroup rgpDir = (RadioGroup) layout.findViewById(R.id.rgp_dir);

                if (sort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.SORT_BY_TYPE) {
                    rgpSort.check(R.id.rad_type);
                }

                if (sort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.SORT_BY_NAME) {
                    rgpSort.check(R.id.rad_name);
                }

                if (sort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.SORT_BY_SIZE) {
                    rgpSort.check(R.id.rad_size);
                }

                if (sort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.SORT_BY_MODIFIED) {
                    rgpSort.check(R.id.rad_modified);
                }

                if (sort.get("direction").getAsInt() == Constants.ToggleCodes.ToggleStates.ASCENDING) {
                    rgpDir.check(R.id.rad_asc);
                }

                if (sort.get("direction").getAsInt() == Constants.ToggleCodes.ToggleStates.DESCENDING) {
                    rgpDir.check(R.id.rad_desc);
                }

                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(view.getContext())
                        .setHeaderColor(R.color.colorAccentLight)
                        .setIcon(Integer.valueOf(R.drawable.sort_desc_white_100))
                        .setCustomView(layout, 20, 20, 20, 20)
                        .setPositiveText(R.string.ok)
                        .autoDismiss(Boolean.valueOf(true))
                        .setNeutralText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                RadioGroup rgpSort = (RadioGroup) dialog.findViewById(R.id.rgp_sort);
                                RadioGroup rgpDir = (RadioGroup) dialog.findViewById(R.id.rgp_dir);

                                int checkedSort = rgpSort.getCheckedRadioButtonId();
                                int checkedDir = rgpDir.getCheckedRadioButtonId();

                                // Builds the same `{sort, direction}` shape that `navigateTo`
                                // reads. Each key is set only when its matching radio button is
                                // checked.
                                JsonObject sortObject = new JsonObject();

                                if (checkedSort == R.id.rad_type) {
                                    sortObject.addProperty("sort", Constants.ToggleCodes.ToggleModes.SORT_BY_TYPE);
                                }

                                if (checkedSort == R.id.rad_name) {
                                    sortObject.addProperty("sort", Constants.ToggleCodes.ToggleModes.SORT_BY_NAME);
                                }

                                if (checkedSort == R.id.rad_size) {
                                    sortObject.addProperty("sort", Constants.ToggleCodes.ToggleModes.SORT_BY_SIZE);
                                }

                                if (checkedSort == R.id.rad_modified) {
                                    sortObject.addProperty("sort", Constants.ToggleCodes.ToggleModes.SORT_BY_MODIFIED);
                                }


                                if (checkedDir == R.id.rad_asc) {
                                    sortObject.addProperty("direction", Constants.ToggleCodes.ToggleStates.ASCENDING);
                                }

                                if (checkedDir == R.id.rad_desc) {
                                    sortObject.addProperty("direction", Constants.ToggleCodes.ToggleStates.DESCENDING);
                                }

                                // The setting is saved before the relist, so `navigateTo` sorts
                                // with the new choice.
                                SettingsStore.saveLocalFilesSort(sortObject, dialog.getContext());

                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }

                                navigateTo(currentPath);


                            }
                        })

                        .show();



            }
        });


        IcomoonButton viewTypeBtn = (IcomoonButton) toolbar.findViewById(R.id.toolbar_button_view);
        viewTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater li = (LayoutInflater) ActMain.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = li.inflate(R.layout.dlg_view, null);

                // The stored view code selects the list or grid button. `navigateTo` reads the
                // same setting to decide which widget to show.
                int view_code = SettingsStore.getLocalFilesView(layout.getContext());

                RadioGroup rgpView = (RadioGroup) layout.findViewById(R.id.rgp_view);

                if (view_code == Constants.Flags.FlagValues.LIST_VIEW) {
                    rgpView.check(R.id.rad_list);
                }

                if (view_code == Constants.Flags.FlagValues.GRID_VIEW) {
                    rgpView.check(R.id.rad_grid);
                }



                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(view.getContext())
                        .setHeaderColor(R.color.colorAccentLight)
                        .setIcon(Integer.valueOf(R.drawable.list2_white_100))
                        .setCustomView(layout, 20, 20, 20, 20)
                        .setPositiveText(R.string.ok)
                        .autoDismiss(Boolean.valueOf(true))
                        .setNeutralText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                RadioGroup rgpView = (RadioGroup) dialog.findViewById(R.id.rgp_view);


                                int checkedView = rgpView.getCheckedRadioButtonId();


                                // Only a checked button changes the stored view. A dialog with no
                                // selection keeps the previous value.
                                if (checkedView == R.id.rad_list) {
                                    SettingsStore.saveLocalFilesView(Constants.Flags.FlagValues.LIST_VIEW, dialog.getContext());
                                }

                                if (checkedView == R.id.rad_grid) {
                                    SettingsStore.saveLocalFilesView(Constants.Flags.FlagValues.GRID_VIEW, dialog.getContext());
                                }

                                // The scroll state is taken after the new setting is saved, so it
                                // comes from the widget matching the new choice.
                                if (SettingsStore.getLocalFilesView(dialog.getContext()) == Constants.Flags.FlagValues.LIST_VIEW) {
                                    savedListState = listView.onSaveInstanceState();
                                } else {
                                    savedListState = gridView.onSaveInstanceState();
                                }


                                navigateTo(currentPath);


                            }
                        })

                        .show();



            }
        });


    }

    /**
     * Reports the app as backgrounded, stops network callbacks (`onResume` restarts them) and
     * cancels pending icon loads.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((App) ActMain.this.getApplication()).onBackgrounded();
        connectionMonitor.stopListening();
        iconLoader.cancel();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * A breadcrumb tap opens that path through the same normalization as any other navigation.
     */
    @Override
    public void onCrumbClick(String path) {
        navigateTo(path);
    }

    /**
     * Each time the internet becomes reachable, the user is synced. On success, the storage
     * snackbar is shown on the main content view, taken from the `Context` the listener passes
     * back, which is cast to `Activity`.
     */
    @Override
    public void onInternetReachable(int internetType) {


        UserSync userSync = new UserSync(this);
        userSync.syncUser(new UserSync.SyncListener() {

            @Override
            public void onComplete(Context context) {
                AppUtils.showStorageSnackbar(((Activity)context).findViewById(R.id.content_act_main), context);
            }

            // A failed sync shows nothing.
            @Override
            public void onError() {
            }

        });


    }

    @Override
    public void onNetworkConnected(int internetType) {
    }

    /**
     * Losing the network shows the same storage snackbar on this activity's content view.
     */
    @Override
    public void onNetworkLost() {
        AppUtils.showStorageSnackbar(findViewById(R.id.content_act_main), ActMain.this);
    }

    /**
     * The ad banner is loaded again when a configuration change reaches this activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adBanner.loadBanner();
    }

}
