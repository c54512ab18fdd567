/*
 * Browses one folder at a time on a remote FTP server and runs file operations on the items the
 * user checks. loadServer builds the server config and the image loader, then calls loadFolder,
 * which logs in, lists the folder and fills either the list or the grid through the static
 * adapter. Delete, move, rename and new folder run a task and then reload the same folder. Before
 * reloading they save the scroll position in the static listState, and the next successful listing
 * restores it once. Download and copy hand the checked items to TransferManager and then start a
 * service with the returned transfer id. Lifecycle order matters: onStart creates the network
 * monitor and reads the saved path, onResume builds the drawer and loads the server, onStop saves
 * the path and onDestroy clears it.
 */
package net.zalvodex.easyftp;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;

import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.adapter.FileItem;
import net.zalvodex.easyftp.adapter.FileListAdapter;
import net.zalvodex.easyftp.ads.AdBanner;
import net.zalvodex.easyftp.cache.DiskCache;
import net.zalvodex.easyftp.cache.ImageLoader;
import net.zalvodex.easyftp.ftp.CreateFolderTask;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpDisconnectTask;
import net.zalvodex.easyftp.ftp.FtpListTask;
import net.zalvodex.easyftp.ftp.FtpRenameTask;
import net.zalvodex.easyftp.ftp.FtpMoveTask;
import net.zalvodex.easyftp.ftp.FtpDeleteTask;
import net.zalvodex.easyftp.ftp.FtpTransfer;
import net.zalvodex.easyftp.ftp.FtpScanTask;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.ftp.TransferManager;
import net.zalvodex.easyftp.services.FtpCopyService;
import net.zalvodex.easyftp.services.FtpDownloadService;
import net.zalvodex.easyftp.services.FtpUploadService;
import net.zalvodex.easyftp.task.FileCollectTask;
import net.zalvodex.easyftp.task.FileManager;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.BreadcrumbView;
import net.zalvodex.easyftp.utils.DrawerMenu;
import net.zalvodex.easyftp.utils.MessageHelper;
import net.zalvodex.easyftp.utils.NetworkMonitor;
import net.zalvodex.easyftp.utils.SettingsStore;
import net.zalvodex.easyftp.utils.SimpleDialog;
import net.zalvodex.easyftp.utils.StatusBarActivity;
import net.zalvodex.icomoon.IcomoonButton;
import net.zalvodex.vaplayer.PlayerLauncher;
import net.zalvodex.vaplayer.ftp.FtpParams;

import org.apache.commons.net.ftp.FTPFile;

/**
 * The unchecked warning it suppresses comes from casting the serializable intent extras to
 * ArrayList<String> and ArrayList<Long> in onResume. Most view and connection fields are static,
 * so anonymous callbacks and later instances see whatever the last loadServer or loadFolder call
 * assigned. Breadcrumb taps go to loadFolder, and the network monitor's callbacks switch
 * thumbnails on or off in the adapter.
 */
@SuppressWarnings("unchecked")
public class ActServerView extends StatusBarActivity implements BreadcrumbView.CrumbClickListener, NetworkMonitor.NetworkListener {

    /**
     * Stays null until the first successful listing, which is why every selection action and the
     * search filter check it first. Each listing replaces it, so checked items do not survive a
     * reload.
     */
    public static FileListAdapter adapter;
    /**
     * Assigned in loadServer and used as the context for intents, dialogs and settings reads
     * inside callbacks that run after the activity reference would otherwise be out of reach.
     */
    public static AppCompatActivity activity;
    /**
     * Once loadFolder has run, this always ends with "/", because child paths are built by plain
     * concatenation. For example, loadFolder("/pub") stores "/pub/", and a listed file "a.txt"
     * becomes "/pub/a.txt". onCreate sets it to "".
     */
    public static String currentPath;
    public static BreadcrumbView breadcrumbs;
    public static GridView gridView;
    protected static Context appContext;
    /**
     * 0 means no server has been chosen yet. onResume prefers a nonzero value here over the
     * intent's "id_ftp" when it picks the server to load.
     */
    protected static int currentFtpId;
    /**
     * One loader per server id, created in loadServer. loadFolder, onPause and onNetworkLost
     * cancel its pending work so thumbnails from an old folder stop loading.
     */
    protected static ImageLoader loader;
    private static ListView listView;
    /**
     * One saved scroll position shared by the list and the grid. Code that reloads the folder sets
     * it just before calling loadFolder, and the next successful listing applies it and sets it
     * back to null, so it is used once.
     */
    private static Parcelable listState;
    private static ProgressBar progressBar;
    private static TextView messageView;
    private static MessageHelper notifier;
    private static NetworkMonitor connectionMonitor;
    /**
     * Kept so that a new loadFolder call can abort a listing that is still running before it
     * starts the next one.
     */
    private static FtpListTask folderLoader;
    /**
     * Held in a field because the delete progress dialog's cancel button is built before the task
     * exists and has to reach it when clicked.
     */
    private static FtpDeleteTask deleteTask;
    /**
     * Config of the server being browsed. loadServer replaces it, and so does a listing error that
     * follows an earlier successful listing.
     */
    private static FtpConfig ftpServer;
    /**
     * Filled only when the launching intent carries a "files" extra; the sizes come from
     * "files_size" in the same order.
     */
    protected ArrayList<String> sharedFilePaths;
    protected ArrayList<Long> sharedFileSizes;
    protected AdBanner adBanner;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerMenu drawerMenu;
    private SdCardStorage storageHelper;
    private SearchView searchView = null;
    /**
     * Holds the JSON with "path" and "id_ftp" that onStop writes; onStart reads it back so
     * onResume can decide whether to reopen that folder.
     */
    private JsonObject savedState = new JsonObject();
    /**
     * True after a listing has succeeded on this server. onError uses it to tell a dropped
     * connection, which triggers one reconnect and reload, from a first failure, which shows the
     * error message.
     */
    private boolean folderLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The drawer, the FAB and the server loading are left to onResume, so onCreate only resets
        // the shared static path and id, inflates the layout and wires the toolbar buttons.
        super.onCreate(savedInstanceState);

        // The static fields outlive an instance, so they are cleared here to keep a new activity
        // from reusing the path or server of a previous one.
        currentPath = "";
        currentFtpId = 0;
        savedState = new JsonObject();
        storageHelper = new SdCardStorage(this);

        adBanner = new AdBanner(this);

        setContentView(R.layout.act_server_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The button listeners only capture references here and use the list views when clicked,
        // so they can be wired before loadServer has bound those views.
        setupToolbarButtons(toolbar);

        setSupportActionBar(toolbar);

        adBanner.loadBanner();
    }

    @Override
    protected void onStart() {
        // onStart runs before onResume, so the monitor exists when onResume checks its receiver
        // and calls loadFolder, and savedState is ready for the id comparison.
        super.onStart();

        // A new monitor is made each time the activity starts, with this activity as the listener
        // for the connect, reachable and lost callbacks.
        connectionMonitor = new NetworkMonitor(getApplicationContext(), this);
        connectionMonitor.startListening();
        savedState = SettingsStore.getActivityState(this);
    }

    @Override
    protected void onStop() {
        // Saves the folder and server each time the activity stops. onDestroy clears the same
        // record, so it survives a stop and restart but not a destruction.
        super.onStop();

        JsonObject previousState = new JsonObject();
        previousState.addProperty("path", currentPath);
        previousState.addProperty("id_ftp", currentFtpId);
        SettingsStore.saveActivityState(previousState, this);
    }

    @Override
    public void onResume() {
        // The drawer toggle, the drawer menu, the notifier and the FAB listener are rebuilt on
        // every resume, and the server is loaded again. Coming back from another screen therefore
        // relists the folder.
        super.onResume();

        App application = (App) getApplication();
        // Paired with onBackgrounded in onPause.
        application.resumeLock(this);
        // onPause stops the monitor, so a resume without a stop starts it again.
        if (connectionMonitor.receiver == null) {
            connectionMonitor.startListening();
        }
        Log.i("arf", "resume");

        Toolbar toolbar = findViewById(R.id.toolbar);


        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.mipmap.drawer_shadow, GravityCompat.START);
        // The empty onDrawerOpened replaces the toggle's own opened handling. The
        // onOptionsItemSelected override only calls super, so the home button behaves as usual.
        drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {


            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                return super.onOptionsItemSelected(item);
            }

        };


        drawerLayout.addDrawerListener(drawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Called after the listener is registered so that the toolbar icon matches the drawer's
        // current open or closed state.
        drawerToggle.syncState();


        drawerMenu = new DrawerMenu(this);

        notifier = new MessageHelper(getApplicationContext());


        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadSelected();
            }
        });
        // The saved folder is reused only when its server id equals the intent's id. With intent
        // id 5 and a saved {"path":"/pub/docs/","id_ftp":5}, currentPath becomes "/pub/docs/" and
        // loadServer(5, true) opens that folder. With a saved id of 3, restorePath stays false and
        // the server opens at its root.
        boolean restorePath = false;
        Intent externalIntent = getIntent();
        int idFtpExternal = externalIntent.getIntExtra("id_ftp", 0);
        if (savedState.has("id_ftp") && savedState.get("id_ftp").getAsInt() == idFtpExternal) {
            restorePath = true;
            currentPath = savedState.get("path").getAsString();
            currentFtpId = savedState.get("id_ftp").getAsInt();

        }
        // A nonzero currentFtpId, such as one restored by onRestoreInstanceState or set by an
        // earlier loadServer, wins over the intent's id.
        int idFtpToLoad = (currentFtpId != 0) ? currentFtpId : idFtpExternal;
        // Both lists come from the same intent, so they are read together and stay index-aligned.
        if (externalIntent.hasExtra("files")) {
            sharedFilePaths = (ArrayList<String>) getIntent().getSerializableExtra("files");
            sharedFileSizes = (ArrayList<Long>) getIntent().getSerializableExtra("files_size");

        }


        // Called on every resume, so it also resets folderLoaded and rebinds the views.
        loadServer(idFtpToLoad, restorePath);
    }

    /**
     * Gathers the checked items into three parallel lists. For example, "/pub/a.txt" of 1200 bytes
     * and "/pub/b.txt" of 300 bytes give paths ["/pub/a.txt", "/pub/b.txt"], sizes [1200, 300] and
     * isDirectory [false, false]. If a download service is already running, the user must confirm
     * stopping it first. Otherwise the download starts right away through startTransfer.
     */
    public void downloadSelected() {
        final ArrayList<String> selectedPaths = new ArrayList<String>();
        final ArrayList<Long> selectedSizes = new ArrayList<Long>();
        final ArrayList<Boolean> isDirectory = new ArrayList<Boolean>();
        // The adapter is null before the first listing, so nothing can be checked yet; the same
        // message covers both this case and an empty selection.
        if (adapter == null) {
            SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
            return;
        }
        if (adapter.getCheckedItems().size() == 0) {
            SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
            return;
        }

        for (FileItem item : adapter.getCheckedItems()) {
            selectedPaths.add(item.getPath());
            selectedSizes.add(item.getSize());
            isDirectory.add(item.isDirectory());
        }
        // The running service is looked up by the name "FtpDownload". Only one download runs at a
        // time, because confirming stops the old service before the new one is queued.
        if (AppUtils.isServiceRunning("FtpDownload", this)) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            final View dialogMessageView = layoutInflater.inflate(R.layout.dlg_simple_text, null);
            TextView inflatedMessageView = dialogMessageView.findViewById(R.id.text);

            inflatedMessageView.setText(getString(R.string.transfer_in_progress));

            // The dialog does not close itself. The OK callback stops the running service, starts
            // the new transfer and then dismisses the dialog.
            new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                    .setHeaderColor(R.color.yellow_warning)
                    .setIcon(R.drawable.warning_white_100)
                    .setCustomView(dialogMessageView, 20, 20, 20, 20)
                    .setPositiveText(R.string.ok)
                    .setNeutralText(R.string.cancel)
                    .setCancelable(false)
                    .autoDismiss(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            // search for download service and stop it
                            AppUtils.stopServiceByName("FtpDownload", activity);
                            startTransfer(selectedPaths, selectedSizes, isDirectory, Constants.Interruptions.InterruptionCodes.download);
                            dialog.dismiss();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        } else {

            startTransfer(selectedPaths, selectedSizes, isDirectory, Constants.Interruptions.InterruptionCodes.download);
        }

    }

    // start copy or download transfer service
    private void startTransfer(final ArrayList<String> selectedPaths, final ArrayList<Long> selectedSizes, final ArrayList<Boolean> isDirectory, final int transferMode) {

        if (transferMode == Constants.Interruptions.InterruptionCodes.download) {

            // FileManager shows a chooser over local storage through storageHelper, and the chosen
            // path becomes the download target.
            FileManager.showFolderDialog("", "", this, storageHelper, new FileManager.PathListener() {
                @Override
                public void onPathSelected(String targetPath) {
                    // Created inside the callback so the dialog's cancel button and
                    // queueOperation use the same manager.
                    final TransferManager transferManager = new TransferManager(activity);

                    // Starts indeterminate with a maximum of 1; onScanProgress sets the real count
                    // and maximum once the scan reports items. The dialog cannot be dismissed by
                    // touch, so only the cancel button or a listener callback closes it.
                    final MaterialDialog progressDialog = new MaterialDialog.Builder(ActServerView.this)
                            .title(R.string.preparing_transfer)
                            .content(getString(R.string.preparing_download) + "\n")
                            .progress(false, 1, true)
                            .progressIndeterminateStyle(true)
                            .cancelable(false)
                            .autoDismiss(false)
                            .neutralText(R.string.cancel)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    transferManager.cancelTasks();
                                    dialog.dismiss();
                                }
                            }).show();
                    // The three selection lists must stay index-aligned, because entry i in each
                    // describes the same item. The transfer id from onOperationSaved is the only thing
                    // handed to the service.
                    transferManager.queueOperation(ftpServer, currentFtpId, Constants.Interruptions.InterruptionCodes.download, currentPath, targetPath, selectedPaths, selectedSizes, isDirectory, new TransferManager.OperationListener() {
                        @Override
                        public void onOperationSaved(int idTransfer) {
                            progressDialog.dismiss();
                            // start download service
                            Intent intent = new Intent(activity, FtpDownloadService.class);
                            intent.setAction("net.zalvodex.easyftp.action.ftp.start");
                            intent.putExtra("id_transfer", idTransfer);
                            startService(intent);
                        }

                        @Override
                        public void onCancelled() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onCollectProgress(FileCollectTask.Progress progress) {

                        }

                        // Updates are posted with runOnUiThread because the dialog can only be
                        // changed on the UI thread. The index is zero-based, so index 0 of total
                        // 10 shows 1 of 10. A parent path shorter than 36 characters gets a
                        // trailing newline, so "/pub/" is shown as "/pub/\n".
                        @Override
                        public void onScanProgress(final FtpScanTask.ScannedFile progress) {
                            Log.i("timtum", progress.name);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String path = progress.parentPath;
                                    if (progress.parentPath.length() < 36) {
                                        path += "\n";
                                    }
                                    progressDialog.setProgress(progress.index + 1);
                                    progressDialog.setMaxProgress(progress.total);
                                    progressDialog.setContent(path);
                                }
                            });

                        }
                    });
                }
            });


        }
        // The chooser starts at the server's root path. Its callback parameter ftpServer hides the
        // field of the same name, so the progress dialog uses the context of the config returned
        // by the chooser.
        if (transferMode == Constants.Interruptions.InterruptionCodes.copy) {

            final TransferManager transferManager = new TransferManager(this);
            transferManager.showFolderChooser(ftpServer, ftpServer.path, new TransferManager.FolderPickedListener() {
                @Override
                public void onFolderPicked(FtpConfig ftpServer, String targetPath) {
                    final MaterialDialog progressDialog = new MaterialDialog.Builder(ftpServer.getContext())
                            .title(R.string.preparing_transfer)
                            .content(getString(R.string.copy) + "\n")
                            .progress(false, 1, true)
                            .progressIndeterminateStyle(true)
                            .cancelable(false)
                            .autoDismiss(false)
                            .neutralText(R.string.cancel)
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    transferManager.cancelTasks();
                                    dialog.dismiss();
                                }
                            }).show();
                    // Copies go from currentPath to a folder on the same server, so this call
                    // differs from the download one only in its mode code and target.
                    transferManager.queueOperation(ftpServer, currentFtpId, Constants.Interruptions.InterruptionCodes.copy, currentPath, targetPath, selectedPaths, selectedSizes, isDirectory, new TransferManager.OperationListener() {
                        @Override
                        public void onOperationSaved(int idTransfer) {
                            progressDialog.dismiss();

                            Intent intent = new Intent(activity, FtpCopyService.class);
                            intent.setAction("net.zalvodex.easyftp.action.ftp.start");
                            intent.putExtra("id_transfer", idTransfer);
                            startService(intent);
                        }

                        @Override
                        public void onScanProgress(final FtpScanTask.ScannedFile progress) {
                            Log.i("timtum", progress.name);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String path = progress.parentPath;
                                    if (progress.parentPath.length() < 36) {
                                        path += "\n";
                                    }
                                    progressDialog.setProgress(progress.index + 1);
                                    progressDialog.setMaxProgress(progress.total);
                                    progressDialog.setContent(path);
                                }
                            });

                        }

                        @Override
                        public void onCancelled() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onCollectProgress(FileCollectTask.Progress progress) {

                        }
                    });
                }
            });

        }

    }

    /**
     * Binds the static views, records the server id and resets folderLoaded, so the first listing
     * error on the new server shows a message instead of reconnecting. It then colors the action
     * bar, drawer header and status bar with the server's color, creates the image loader for this
     * server and loads the first folder.
     */
    public void loadServer(final int idServer, boolean restorePath) {
        activity = this;
        listView = findViewById(R.id.list);
        gridView = findViewById(R.id.grid);
        progressBar = findViewById(R.id.prg_loading);
        messageView = findViewById(R.id.txt_message);
        appContext = getApplicationContext();
        currentFtpId = idServer;
        folderLoaded = false;


        // A fresh config is read for the id on each call; the title, the colors, the root path and
        // the login details all come from it.
        ftpServer = new FtpConfig(idServer, this);
        this.setTitle(ftpServer.ftpName);
        // Color.parseColor throws IllegalArgumentException when the stored color string cannot be
        // parsed, so the server record must hold a valid color such as "#1E88E5".
        int ftpServerColor = Color.parseColor(ftpServer.color);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ftpServerColor));
        drawerMenu.setHeaderColor(ftpServerColor);

        // Status bar coloring needs API 21 or later; older versions keep their default bar. The
        // bar color is the server color passed through scaleColor with a factor of 0.75.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // let the window draw the system bar backgrounds
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(AppUtils.scaleColor(ftpServerColor, 0.75f));
        }
        // init image loader
        loader = new ImageLoader(ftpServer.ftpId, this);
        // Starts at the root unless a restore was requested and the restored path is non-empty.
        // Both a fresh open and an empty saved path land on the server path.
        String startPath = (!restorePath || currentPath.equals("")) ? ftpServer.path : currentPath;

        // load folder
        loadFolder(startPath);

    }

    /**
     * Puts the UI into loading state, logs in, lists the folder and then shows either the list or
     * the grid, depending on the view setting read when the listing arrives. Path, breadcrumbs and
     * the list tag are updated before the network work, so the UI already reflects the target
     * folder while the spinner is shown.
     */
    public void loadFolder(final String folderPath) {
        // cancel previous image loading operations if there are any

        loader.cancel();
        // searchView is null until onCreateOptionsMenu has run. An expanded search is collapsed
        // and the toolbar icons hidden by the search click are shown again, so the old query does
        // not carry over to the new folder.
        if (searchView != null) {

            if (!searchView.isIconified()) {
                searchView.onActionViewCollapsed();
                AppUtils.showIconButtons((Toolbar) findViewById(R.id.toolbar));
            }
        }


        // if a previous folder listing is still busy, reset it
        if (folderLoader != null) {
            if (folderLoader.isBusy()) {
                folderLoader.abort();
            }
        }

        // save current path
        String newPath = (folderPath.endsWith("/")) ? folderPath : folderPath + "/";
        // With folderPath "/pub/docs", currentPath becomes "/pub/docs/"; a path that already ends
        // in "/" is kept as it is.
        currentPath = newPath;

        // generate new breadcrumb
        breadcrumbs = new BreadcrumbView(activity, AppUtils.splitPath(newPath, "/"), ftpServer.path);

        // clean the slate
        listView.setVisibility(View.GONE);
        // Both views and the message are hidden and the spinner shown; whichever branch runs later
        // makes the right view visible.
        gridView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        messageView.setVisibility(View.GONE);

        // make sure that this list view is the current one
        listView.setTag(currentPath);
        Log.i(FtpUploadService.TAG + "y", ftpServer.ftpId + "");
        // log in FTP server
        new LoginTask(ftpServer, new LoginTask.LoginListener() {

            @Override
            public void onSuccess(final FtpConfig config) {

                // load folder
                folderLoader = new FtpListTask(config, currentPath, false, new FtpListTask.ListListener() {
                    @Override
                    public void onListed(final ArrayList<FTPFile> files) {

                        folderLoaded = true;
                        final ArrayList<FileItem> adapterItems = new ArrayList<>();
                        // if we're in server root, there's no need to list the parent folder
                        if (!currentPath.equals(config.path)) {
                            FileItem folderUp = new FileItem((FTPFile) null, AppUtils.getParentPath(currentPath, "/"), true);
                            adapterItems.add(folderUp);
                        }
                        for (int i = 0; i < files.size(); i++) {
                            // Child paths are currentPath plus the entry name; for example "/pub/"
                            // and "img" give "/pub/img", which loadFolder later turns into
                            // "/pub/img/".
                            FileItem remoteItem = new FileItem(files.get(i), currentPath + files.get(i).getName(), false);
                            adapterItems.add(remoteItem);
                        }
                        boolean generateThumbnails = false;
                        // Thumbnail setting 1 allows thumbnails only when internetType is 1, and
                        // setting 2 only when it is 2. Setting 3 always allows them, and any other
                        // value, including an unset one, never does. onInternetReachable applies
                        // the same mapping.
                        switch (SettingsStore.getSettingsInt("cfg_cache_thumbnails", activity)) {
                            case 1:
                                if (connectionMonitor.internetType == 1) {
                                    generateThumbnails = true;
                                }
                                break;
                            case 2:
                                if (connectionMonitor.internetType == 2) {
                                    generateThumbnails = true;
                                }
                                break;
                            case 3:
                                generateThumbnails = true;
                                break;
                        }

                        // setup list view
                        if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                            gridView.setVisibility(View.GONE);
                            adapter = new FileListAdapter(appContext, R.layout.list_row_files, adapterItems, loader, generateThumbnails);
                            listView.setAdapter(adapter);
                            // A position saved from one view type can be applied to the other when
                            // the view setting changed between saving and reloading.
                            if (listState != null) {
                                listView.onRestoreInstanceState(listState);
                            }
                            listState = null;
                            listView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            messageView.setVisibility(View.GONE);
                            // folder opening event
                            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    FileItem clickedItem = (FileItem) parent.getAdapter().getItem(position);
                                    onFileClicked(clickedItem);


                                }

                            });

                        } // setup grid view
                        else {
                            listView.setVisibility(View.GONE);
                            adapter = new FileListAdapter(appContext, R.layout.grid_row_files, adapterItems, loader, generateThumbnails);
                            gridView.setAdapter(adapter);
                            if (listState != null) {
                                gridView.onRestoreInstanceState(listState);
                            }
                            listState = null;
                            gridView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            messageView.setVisibility(View.GONE);

                            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    FileItem clickedItem = (FileItem) parent.getAdapter().getItem(position);
                                    onFileClicked(clickedItem);

                                }

                            });
                        }
                    }


                    @Override
                    public void onError(Integer code, String message) {
                        if (folderLoaded) {

                            folderLoaded = false;
                            Log.i("eccolo", folderLoaded + " " + message);
                            ftpServer = new FtpConfig(currentFtpId, ActServerView.this);
                            loadFolder(currentPath);
                        } else {
                            // Resetting to the root means the back button, which compares
                            // currentPath with the root, closes the activity, and the reload
                            // button lists the root again.
                            currentPath = config.path;

                            if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                                listView.setVisibility(View.GONE);
                            } else {
                                gridView.setVisibility(View.GONE);
                            }
                            progressBar.setVisibility(View.GONE);
                            messageView.setVisibility(View.VISIBLE);
                            messageView.setText(message);
                        }

                    }
                });
                // end folder loading code
            }

            @Override
            public void onFailure(String message) {
                // update UI
                if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                    listView.setVisibility(View.GONE);
                } else {
                    gridView.setVisibility(View.GONE);
                }
                progressBar.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);

            }
        });
    }

    /**
     * The type checks are separate if statements, not else-if, so every check is tested for each
     * item. A directory goes to loadFolder, an image opens the gallery over the adapter's image
     * paths, video and audio launch the player with the server credentials, and text or web files
     * are downloaded for editing. The download needs internet and a size within the storage limit.
     */
    public void onFileClicked(FileItem clickedItem) {
        // if clicked item is a directory, open it
        if (clickedItem.isDirectory()) {
            loadFolder(clickedItem.getPath());
        }
        // if clicked item is an image, show the gallery view
        if (clickedItem.isImage()) {
            // launch gallery activity
            Intent i = new Intent(activity, ActGallery.class);
            // The gallery receives the image list from the current adapter, so it can step through
            // the images in this folder starting at the tapped one.
            i.putExtra("activity", activity.getClass().toString());
            i.putExtra("id_ftp", currentFtpId);
            i.putExtra("current_image_path", clickedItem.getPath());
            i.putExtra("images", adapter.getImagePaths());
            activity.startActivity(i);
        }
        if (clickedItem.isVideo()) {

            // The player gets the host, port and credentials so it can read the file from the
            // server itself; the disk cache folder and the configured cache size are passed as
            // well.
            FtpParams ftpParams = new FtpParams();
            ftpParams.name = ftpServer.ftpName;
            ftpParams.host = ftpServer.host;
            ftpParams.port = ftpServer.port;
            ftpParams.user = ftpServer.username;
            ftpParams.password = ftpServer.password;
            DiskCache diskCache = new DiskCache(this);
            PlayerLauncher vaPlayer = new PlayerLauncher(this);
            vaPlayer.setTitle(ftpServer.ftpName);
            vaPlayer.setSubtitle(AppUtils.getParentPath(clickedItem.getPath(), "/"));
            vaPlayer.setCacheFolder(diskCache.getCacheFolder().getAbsolutePath());
            vaPlayer.setCacheSize(SettingsStore.getSettingsInt("cfg_cache_size", this));
            vaPlayer.setFtpParams(ftpParams);
            // A video is opened on its own with source mode 1 and titled with the server name;
            // audio below uses mode 0 and a catalog of the folder's media items.
            vaPlayer.setSource(clickedItem.getPath(), 1);
            vaPlayer.launch();
        }
        if (clickedItem.isAudio()) {

            FtpParams ftpParams = new FtpParams();
            ftpParams.name = ftpServer.ftpName;
            ftpParams.host = ftpServer.host;
            ftpParams.port = ftpServer.port;
            ftpParams.user = ftpServer.username;
            ftpParams.password = ftpServer.password;
            DiskCache diskCache = new DiskCache(this);
            PlayerLauncher vaPlayer = new PlayerLauncher(this);
            // The title is the file name with ".ext" removed, so "song.mp3" becomes "song".
            // replace removes every occurrence, so "a.mp3.mp3" becomes "a".
            vaPlayer.setTitle(clickedItem.getName().replace("." + clickedItem.getExtension(), ""));
            vaPlayer.setSubtitle(AppUtils.getParentPath(clickedItem.getPath(), "/"));
            vaPlayer.setCacheFolder(diskCache.getCacheFolder().getAbsolutePath());
            vaPlayer.setCacheSize(SettingsStore.getSettingsInt("cfg_cache_size", this));
            vaPlayer.setFtpParams(ftpParams);
            vaPlayer.setCatalog(adapter.getMediaItems(clickedItem.getPath()));
            vaPlayer.setSource(clickedItem.getPath(), 0);


            vaPlayer.launch();
        }
        // A file counts as editable when FileManager reports a text extension or the extension is
        // in either the text list or the web list.
        if (FileManager.isTextExtension(clickedItem.getExtension()) || Constants.ExtensionLists.textExtensions.contains(clickedItem.getExtension()) || Constants.ExtensionLists.webExtensions.contains(clickedItem.getExtension())) {


            if (!connectionMonitor.hasInternet) {
                SimpleDialog.showMessage(activity, activity.getString(R.string.intenet_connection_required));
            } else {
                // Files larger than the storage limit are refused unless unlock is enabled. With a
                // limit of 1,048,576 bytes and a file of 2,000,000 bytes, the dialog shows both
                // sizes formatted and offers the upgrade page instead of downloading.
                if ((SettingsStore.getStorageLimit(activity) < clickedItem.getSize()) && !SettingsStore.isUnlockEnabled(activity)) {
                    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(LAYOUT_INFLATER_SERVICE);
                    final View dialogMessageView = layoutInflater.inflate(R.layout.dlg_simple_text, null);
                    TextView inflatedMessageView = dialogMessageView.findViewById(R.id.text);

                    inflatedMessageView.setText(activity.getString(R.string.neab, AppUtils.formatFileSize(clickedItem.getSize()), AppUtils.formatFileSize(SettingsStore.getStorageLimit(activity))));

                    new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(activity)
                            .setHeaderColor(R.color.yellow_warning)
                            .setIcon(R.drawable.warning_white_100)
                            .setCustomView(dialogMessageView, 20, 20, 20, 20)
                            .setPositiveText(R.string.upgrade)
                            .setNeutralText(R.string.cancel)
                            .setCancelable(false)
                            .autoDismiss(false)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                    AppUtils.openUpgradePage(dialog.getContext());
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
                    openFileForEdit(clickedItem);
                }

            }
        }
    }

    /**
     * Downloads the file into the app cache directory with FtpTransfer and, on completion, opens
     * the editor with the local copy. The editor also receives the server id and the remote parent
     * folder. The options JSON carries the target folder, the remote path, the size and the
     * extension.
     */
    private void openFileForEdit(final FileItem clickedItem) {
        final String folderTo = appContext.getCacheDir().getAbsolutePath();
        // getAbsolutePath normally has no trailing slash, so one is added before the folder is
        // passed as "folder_to".
        String folder = (folderTo.endsWith("/")) ? folderTo : folderTo + "/";
        JsonObject options = new JsonObject();
        options.addProperty("folder_to", folder);
        options.addProperty("file_path", clickedItem.getPath());
        options.addProperty("file_size", clickedItem.getSize());
        options.addProperty("file_extension", clickedItem.getExtension());

        final MaterialDialog progressDialog = new MaterialDialog.Builder(ftpServer.getContext())
                .title(R.string.preparing_transfer)
                .content(getString(R.string.preparing_download))
                .progress(false, 1, true)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .autoDismiss(false)
                .show();

        // download file
        FtpTransfer downloader = new FtpTransfer(ftpServer, options, Constants.Interruptions.InterruptionCodes.download, new FtpTransfer.TransferListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(final JsonObject operationInfo) {
                // Each progress report sets the dialog to its "percentage" value.
                progressDialog.setProgress(operationInfo.get("percentage").getAsInt());
            }

            @Override
            public void onSpaceChanged(Long progress) {
                progressDialog.dismiss();
            }

            @Override
            public void onError(final FtpTransfer.TransferResult errorOutput, String errorPath, final FtpConfig config) {
                progressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SimpleDialog.showMessage(config.getContext(), errorOutput.errorMessage);
                    }
                });
            }

            @Override
            public void onComplete(JsonObject operationOutput, FtpConfig config) {
                progressDialog.dismiss();
                Log.i("ftpgetput", operationOutput.toString());

                Intent i = new Intent(activity, ActEditor.class);
                i.putExtra("name", operationOutput.get("name").getAsString());
                i.putExtra("type", 1);
                i.putExtra("ab_path", operationOutput.get("ab_path").getAsString());
                i.putExtra("extension", operationOutput.get("extension").getAsString());
                i.putExtra("id_ftp", currentFtpId);
                i.putExtra("ftp_folder_to", AppUtils.getParentPath(clickedItem.getPath(), "/"));


                activity.startActivity(i);
            }
        });

        downloader.start();


    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // save current folder
        savedInstanceState.putInt("current_id_ftp", currentFtpId);
        savedInstanceState.putString("current_path", currentPath);

        // retrieve current list view scroll state
        if (SettingsStore.getRemoteFilesView(this) == Constants.Flags.FlagValues.list) {
            listState = listView.onSaveInstanceState();
        } else {
            listState = gridView.onSaveInstanceState();
        }
        savedInstanceState.putParcelable("listState", listState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        currentPath = savedInstanceState.getString("current_path");
        currentFtpId = savedInstanceState.getInt("current_id_ftp");
        listState = savedInstanceState.getParcelable("listState");
    }


    /**
     * Asks for confirmation, then runs FtpDeleteTask with a progress dialog that follows each item
     * found. On success it saves the scroll position and relists the folder. The title counts
     * folders and files: 2 folders and 0 files give "2 folders ", and 0 folders and 3 files give "
     * 3 files".
     */
    public void confirmDelete(final JsonArray filesToDelete, long totalSize, int folderCount, int fileCount) {

        String deleteInfo = ((folderCount > 0) ? folderCount + " folders" : "") + " " + ((fileCount > 0) ? fileCount + " files" : "");
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogMessageView = layoutInflater.inflate(R.layout.dlg_simple_text, null);
        TextView inflatedMessageView = dialogMessageView.findViewById(R.id.text);

        inflatedMessageView.setText(getString(R.string.delete_confirm));

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.red_upload)
                .setIcon(R.drawable.bin2_white_100)
                .setTitle(getString(R.string.delete) + " - " + deleteInfo)
                .setCustomView(dialogMessageView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {

                        // create preparing dialog
                        final MaterialDialog progressDialog = new MaterialDialog.Builder(ftpServer.getContext())
                                .title(R.string.delete)
                                .content("\n")
                                .progress(false, 1, true)
                                .progressIndeterminateStyle(true)
                                .cancelable(false)
                                .autoDismiss(false)
                                .neutralText(R.string.cancel)
                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        deleteTask.cancelScan();
                                        dialog.dismiss();
                                    }
                                }).show();

                        deleteTask = new FtpDeleteTask(ftpServer, filesToDelete, new FtpDeleteTask.DeleteListener() {
                            @Override
                            public void onItemFound(final FtpDeleteTask.ScanItem remoteFile) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The item's folder and name are joined, and a result
                                        // shorter than 36 characters gets a newline; index is
                                        // zero-based, so item 0 of 4 shows 1 of 4.
                                        String path = remoteFile.folder + remoteFile.name;
                                        if (path.length() < 36) {
                                            path += "\n";
                                        }
                                        progressDialog.setProgress(remoteFile.index + 1);
                                        progressDialog.setMaxProgress(remoteFile.total);
                                        progressDialog.setContent(path);
                                    }
                                });
                            }

                            // Dismisses the progress dialog and the confirmation dialog. The
                            // scroll position is saved before loadFolder, so the relisted folder
                            // opens where the user was.
                            @Override
                            public void onScanDone(JsonArray remoteFiles) {
                                progressDialog.dismiss();
                                notifier.show(getString(R.string.operation_completed_successfully));
                                // save current list view scroll state
                                if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }
                                loadFolder(currentPath);
                                dialog.dismiss();
                            }

                            @Override
                            public void onScanError(String errorMessage) {
                                SimpleDialog.showMessage(activity, errorMessage);
                                dialog.dismiss();
                            }

                            @Override
                            public void onCancelled() {
                                progressDialog.dismiss();
                            }
                        });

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
     * After confirmation it hides the active view, shows the spinner and runs FtpMoveTask for the
     * given paths into targetPath. On success it saves the scroll position and relists the folder.
     * On error it shows the message and brings the view back without reloading.
     */
    public void confirmMove(final ArrayList<String> filesToMove, final String targetPath, final long totalSize) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogMessageView = layoutInflater.inflate(R.layout.dlg_simple_text, null);
        TextView inflatedMessageView = dialogMessageView.findViewById(R.id.text);

        inflatedMessageView.setText(getString(R.string.move_confirm, targetPath));

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.arrow_right_white_100)
                .setCustomView(dialogMessageView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {
                        // clear list  and show spinner
                        if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                            listView.setVisibility(View.GONE);
                        } else {
                            gridView.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.VISIBLE);

                        // files move code
                        new FtpMoveTask(ftpServer, filesToMove, targetPath, new FtpMoveTask.MoveListener() {
                            @Override
                            public void onSuccess() {
                                notifier.show(getString(R.string.operation_completed_successfully));

                                // save current list view scroll state
                                if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }

                                loadFolder(currentPath);
                                dialog.dismiss();

                            }

                            // The listing is not reloaded here, so the rows and checked items stay
                            // as they were before the attempt.
                            @Override
                            public void onError(String errorMessage) {
                                SimpleDialog.showMessage(activity, errorMessage);

                                // show list view
                                if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                                    listView.setVisibility(View.VISIBLE);
                                } else {
                                    gridView.setVisibility(View.VISIBLE);
                                }
                                progressBar.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        });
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
     * Splits the path into parent folder, base name and extension, and shows the name for editing
     * with the extension as a fixed label. For "/pub/docs/report.pdf" the parent is "/pub/docs/",
     * the name is "report" and the extension is "pdf"; typing "summary" renames it to
     * "/pub/docs/summary.pdf". For a directory "/pub/docs/", split drops the trailing empty part,
     * so the name is "docs" and the parent is "/pub/".
     */
    public void showRenameDialog(final String path, final boolean isDir) {
        // Directories get no extension, so a folder name containing a dot is edited whole.
        final String extension = (isDir) ? "" : AppUtils.getFileExtension(new File(path));
        String[] pathParts = path.split("/");
        // lastIndexOf finds the last occurrence of the final segment, so a path like "/a/a" still
        // gives "/a/" as the parent.
        String folder = path.substring(0, path.lastIndexOf(pathParts[pathParts.length - 1]));
        final String parentFolder = (folder.endsWith("/")) ? folder : folder + "/";
        // replace removes every ".ext" occurrence from the last segment, not only the one at the
        // end.
        final String name = (extension.equals("")) ? pathParts[pathParts.length - 1] : pathParts[pathParts.length - 1].replace("." + extension, "");
        // get rename dialog view
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogRenameView = layoutInflater.inflate(R.layout.dlg_rename_file, null);
        EditText nameField = dialogRenameView.findViewById(R.id.edt_file_name);
        TextView extensionField = dialogRenameView.findViewById(R.id.edt_file_extension);
        nameField.setText(name);
        if (!extension.trim().equals("")) extensionField.setText("." + extension);


        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.type_white_100)
                .setCustomView(dialogRenameView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    // autoDismiss(false) keeps the dialog open, so returning after the empty-name
                    // message lets the user correct the field.
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {

                        // get new name field
                        EditText nameInput = (EditText) dialog.findViewById(R.id.edt_file_name);

                        // make sure required field isn't empty
                        if (nameInput.getText().toString().trim().equals("")) {
                            SimpleDialog.showMessage(activity, getString(R.string.enter_required_fields));
                            return;
                        }

                        // new item name
                        String newName = nameInput.getText().toString() + ((extension.trim().equals("")) ? "" : "." + extension);

                        // new path
                        String newPath = parentFolder + newName;

                        // clear list  and show spinner
                        if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                            listView.setVisibility(View.GONE);
                        } else {
                            gridView.setVisibility(View.GONE);
                        }
                        progressBar.setVisibility(View.VISIBLE);

                        // rename item
                        new FtpRenameTask(ftpServer, path, newPath, new FtpRenameTask.RenameListener() {
                            @Override
                            public void onSuccess() {
                                notifier.show(getString(R.string.operation_completed_successfully));

                                // save current list view scroll state
                                if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }

                                loadFolder(currentPath);
                                dialog.dismiss();

                            }

                            @Override
                            public void onError(String errorMessage) {
                                SimpleDialog.showMessage(activity, errorMessage);

                                // show list view
                                if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                                    listView.setVisibility(View.VISIBLE);
                                } else {
                                    gridView.setVisibility(View.VISIBLE);
                                }
                                progressBar.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        });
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

    // show new folder creation dialog
    public void showNewFolderDialog() {
        // get new folder name dialog view
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        final View dialogNewFolderView = layoutInflater.inflate(R.layout.dlg_new_folder, null);

        new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                .setHeaderColor(R.color.colorAccentLight)
                .setIcon(R.drawable.folder_add_white_100)
                .setCustomView(dialogNewFolderView, 20, 20, 20, 20)
                .setPositiveText(R.string.ok)
                .setNeutralText(R.string.cancel)
                .setCancelable(false)
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {

                        // get new folder name field
                        EditText nameInput = (EditText) dialog.findViewById(R.id.edt_name);

                        // make sure required field isn't empty
                        if (nameInput.getText().toString().trim().equals("")) {
                            SimpleDialog.showMessage(activity, getString(R.string.enter_required_fields));
                            return;
                        }

                        final String name = nameInput.getText().toString();
                        // create new folder

                        CreateFolderTask folderCreator = new CreateFolderTask(ftpServer, name, new CreateFolderTask.CreateFolderListener() {
                            @Override
                            public void onSuccess() {

                                notifier.show(getString(R.string.operation_completed_successfully));

                                // save current list view scroll state
                                if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }


                                loadFolder(currentPath);
                                dialog.dismiss();

                            }

                            // Shows the error and makes the active view visible again before
                            // closing the name dialog.
                            @Override
                            public void onFailure(String errorMessage) {
                                SimpleDialog.showMessage(activity, errorMessage);

                                // show list view
                                if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                                    listView.setVisibility(View.VISIBLE);
                                } else {
                                    gridView.setVisibility(View.VISIBLE);
                                }
                                progressBar.setVisibility(View.GONE);
                                dialog.dismiss();
                            }
                        });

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
     * Wires the reload, sort and view buttons in the toolbar. Their listeners use the static
     * listView, gridView and currentPath, which loadServer assigns, so they rely on a server
     * having been loaded before they are tapped. Each listener saves the scroll position and then
     * calls loadFolder.
     */
    public void setupToolbarButtons(final Toolbar toolbar) {
        // reload button
        IcomoonButton reloadButton = toolbar.findViewById(R.id.toolbar_button_reload);

        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // save current list view scroll state
                if (SettingsStore.getRemoteFilesView(v.getContext()) == Constants.Flags.FlagValues.list) {
                    listState = listView.onSaveInstanceState();
                } else {
                    listState = gridView.onSaveInstanceState();
                }
                loadFolder(currentPath);
            }
        });


        // sort button
        IcomoonButton sortButton = toolbar.findViewById(R.id.toolbar_button_sort);

        // Reads the stored sort JSON, whose "sort" and "direction" hold mode and state codes, and
        // checks the matching radio buttons. The dialog's OK callback saves the new choice and
        // relists the folder.
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View dialogSortView = layoutInflater.inflate(R.layout.dlg_sort, null);

                // get current sort preferences
                JsonObject currentSort = SettingsStore.getRemoteFilesSort(dialogSortView.getContext());

                // select correct button

                RadioGroup sortRadioGroup = dialogSortView.findViewById(R.id.rgp_sort);
                RadioGroup dirRadioGroup = dialogSortView.findViewById(R.id.rgp_dir);

                // Each code is compared with a separate if, so a stored value that matches no
                // constant leaves the group with nothing checked.
                if (currentSort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.type) {
                    sortRadioGroup.check(R.id.rad_type);
                }
                if (currentSort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.name) {
                    sortRadioGroup.check(R.id.rad_name);
                }
                if (currentSort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.size) {
                    sortRadioGroup.check(R.id.rad_size);
                }
                if (currentSort.get("sort").getAsInt() == Constants.ToggleCodes.ToggleModes.modified) {
                    sortRadioGroup.check(R.id.rad_modified);
                }
                if (currentSort.get("direction").getAsInt() == Constants.ToggleCodes.ToggleStates.asc) {
                    dirRadioGroup.check(R.id.rad_asc);
                }
                if (currentSort.get("direction").getAsInt() == Constants.ToggleCodes.ToggleStates.desc) {
                    dirRadioGroup.check(R.id.rad_desc);
                }
                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(v.getContext())
                        .setHeaderColor(R.color.colorAccentLight)
                        .setIcon(R.drawable.sort_desc_white_100)
                        .setCustomView(dialogSortView, 20, 20, 20, 20)
                        .setPositiveText(R.string.ok)
                        .autoDismiss(true)
                        .setNeutralText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {

                                // get checked ids
                                RadioGroup sortRadioGroup = (RadioGroup) dialog.findViewById(R.id.rgp_sort);
                                int sortId = sortRadioGroup.getCheckedRadioButtonId();
                                RadioGroup dirRadioGroup = (RadioGroup) dialog.findViewById(R.id.rgp_dir);
                                int dirId = dirRadioGroup.getCheckedRadioButtonId();

                                // create sort preference JSON
                                JsonObject updatedSort = new JsonObject();
                                if (sortId == R.id.rad_type) {
                                    updatedSort.addProperty("sort", Constants.ToggleCodes.ToggleModes.type);
                                }
                                if (sortId == R.id.rad_name) {
                                    updatedSort.addProperty("sort", Constants.ToggleCodes.ToggleModes.name);
                                }
                                if (sortId == R.id.rad_size) {
                                    updatedSort.addProperty("sort", Constants.ToggleCodes.ToggleModes.size);
                                }
                                if (sortId == R.id.rad_modified) {
                                    updatedSort.addProperty("sort", Constants.ToggleCodes.ToggleModes.modified);
                                }
                                if (dirId == R.id.rad_asc) {
                                    updatedSort.addProperty("direction", Constants.ToggleCodes.ToggleStates.asc);
                                }
                                if (dirId == R.id.rad_desc) {
                                    updatedSort.addProperty("direction", Constants.ToggleCodes.ToggleStates.desc);
                                }

                                // save updated sort order
                                SettingsStore.saveRemoteFilesSort(updatedSort, dialog.getContext());
                                // reload folder to update sort order
                                // save current list view scroll state
                                if (SettingsStore.getRemoteFilesView(dialog.getContext()) == Constants.Flags.FlagValues.list) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }
                                loadFolder(currentPath);

                            }
                        })
                        .show();


            }
        });

        // view button
        IcomoonButton viewButton = toolbar.findViewById(R.id.toolbar_button_view);

        // Offers list or grid, saves the choice and relists the folder so that the listing
        // callback builds the adapter with the matching row layout.
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View dialogViewTypeView = layoutInflater.inflate(R.layout.dlg_view, null);

                // get current view preference
                int currentView = SettingsStore.getRemoteFilesView(dialogViewTypeView.getContext());

                // select correct button

                RadioGroup viewRadioGroup = dialogViewTypeView.findViewById(R.id.rgp_view);


                if (currentView == Constants.Flags.FlagValues.list) {
                    viewRadioGroup.check(R.id.rad_list);
                }
                if (currentView == Constants.Flags.FlagValues.grid) {
                    viewRadioGroup.check(R.id.rad_grid);
                }

                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(v.getContext())
                        .setHeaderColor(R.color.colorAccentLight)
                        .setIcon(R.drawable.list2_white_100)
                        .setCustomView(dialogViewTypeView, 20, 20, 20, 20)
                        .setPositiveText(R.string.ok)
                        .autoDismiss(true)
                        .setNeutralText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which) {

                                // get checked ids
                                RadioGroup viewRadioGroup = (RadioGroup) dialog.findViewById(R.id.rgp_view);
                                int viewId = viewRadioGroup.getCheckedRadioButtonId();


                                // save view preference

                                if (viewId == R.id.rad_list) {
                                    SettingsStore.saveRemoteFilesView(Constants.Flags.FlagValues.list, dialog.getContext());
                                }
                                if (viewId == R.id.rad_grid) {
                                    SettingsStore.saveRemoteFilesView(Constants.Flags.FlagValues.grid, dialog.getContext());
                                }

                                // save current list view scroll state
                                if (SettingsStore.getRemoteFilesView(dialog.getContext()) == Constants.Flags.FlagValues.list) {
                                    listState = listView.onSaveInstanceState();
                                } else {
                                    listState = gridView.onSaveInstanceState();
                                }
                                // reload folder to update the view
                                loadFolder(currentPath);

                            }
                        })
                        .show();


            }
        });

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);
        } else {
            // check if current folder is server root, in that case , back pressed closes the activity
            if (currentPath.equals(ftpServer.path)) {

                super.onBackPressed();
            } else
                // back button goes to parent path
                loadFolder(AppUtils.getParentPath(currentPath, "/"));
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.act_server_view, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnSearchClickListener(new View.OnClickListener() {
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

        // Returning false from the submit handler leaves the SearchView's default submit handling
        // in place. Text changes filter the adapter and return true.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                // User pressed the search button
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Before the first listing there is no adapter, and there is nothing to filter.
                if (adapter == null) {
                    return true;
                }
                // An empty query resets the adapter filter and clears the text filter on whichever
                // view is active.
                if (TextUtils.isEmpty(newText)) {
                    // Clear the text filter.
                    adapter.filter("");
                    if (SettingsStore.getRemoteFilesView(activity) == Constants.Flags.FlagValues.list) {
                        listView.clearTextFilter();
                    } else {
                        gridView.clearTextFilter();
                    }
                } else {
                    // Sets the initial value for the text filter.
                    adapter.filter(newText);
                }
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // select all
        if (id == R.id.action_select_all) {
            if (adapter != null)
                adapter.selectAll();
            return true;
        }

        // clear all
        if (id == R.id.action_clear_all) {
            if (adapter != null)
                adapter.deselectAll();
            return true;
        }
        // delete selection
        if (id == R.id.action_delete) {

            if (adapter == null) {
                SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
                return true;
            }

            if (adapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
                return true;
            }

            // Each checked item becomes an entry {"is_dir": bool, "path": string} while folders
            // and files are counted. Two folders and one file give folderCount 2, fileCount 1 and
            // a title ending "2 folders 1 files".
            JsonArray filesToDelete = new JsonArray();
            int folderCount = 0;
            int fileCount = 0;
            long selectionSize = 0;
            for (FileItem checkedItem : adapter.getCheckedItems()) {
                if (checkedItem.isDirectory()) {
                    folderCount++;
                } else {
                    fileCount++;
                }
                JsonObject entry = new JsonObject();
                entry.addProperty("is_dir", checkedItem.isDirectory());
                entry.addProperty("path", checkedItem.getPath());
                filesToDelete.add(entry);
                selectionSize += checkedItem.getSize();
            }

            // confirm delete
            confirmDelete(filesToDelete, selectionSize, folderCount, fileCount);

            return true;
        }
        // move selection
        if (id == R.id.action_move) {

            if (adapter == null) {
                SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
                return true;
            }

            if (adapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
                return true;
            }

            final ArrayList<String> filesToMove = new ArrayList<>();
            long selectionSize = 0;

            for (FileItem checkedItem : adapter.getCheckedItems()) {
                filesToMove.add(checkedItem.getPath());
                selectionSize += checkedItem.getSize();
            }

            // Copied into a final local so the anonymous listener below can capture it.
            final long finalSelectionSize = selectionSize;

            // move files

            TransferManager transferManager = new TransferManager(activity);
            // The chooser starts at the server root. The picked folder goes to confirmMove
            // together with the paths gathered above.
            transferManager.showFolderChooser(ftpServer, ftpServer.path, new TransferManager.FolderPickedListener() {
                @Override
                public void onFolderPicked(final FtpConfig ftpServer, final String targetPath) {
                    confirmMove(filesToMove, targetPath, finalSelectionSize);
                }
            });

            return true;
        }
        // copy
        if (id == R.id.action_copy) {

            // Builds the same three index-aligned lists as downloadSelected, then goes through the
            // same confirm-or-start steps for a copy.
            final ArrayList<String> selectedPaths = new ArrayList<String>();
            final ArrayList<Long> selectedSizes = new ArrayList<Long>();
            final ArrayList<Boolean> isDirectory = new ArrayList<Boolean>();
            if (adapter == null) {
                SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
                return true;
            }
            if (adapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
                return true;
            }

            for (FileItem checkedItem : adapter.getCheckedItems()) {
                selectedPaths.add(checkedItem.getPath());
                selectedSizes.add(checkedItem.getSize());
                isDirectory.add(checkedItem.isDirectory());
            }
            // The running copy service is looked up by the name "SmbCopy"; confirming stops it
            // before the new copy is queued.
            if (AppUtils.isServiceRunning("SmbCopy", this)) {
                LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                final View dialogMessageView = layoutInflater.inflate(R.layout.dlg_simple_text, null);
                TextView inflatedMessageView = dialogMessageView.findViewById(R.id.text);

                inflatedMessageView.setText(getString(R.string.transfer_in_progress));

                new com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog.Builder(this)
                        .setHeaderColor(R.color.yellow_warning)
                        .setIcon(R.drawable.warning_white_100)
                        .setCustomView(dialogMessageView, 20, 20, 20, 20)
                        .setPositiveText(R.string.ok)
                        .setNeutralText(R.string.cancel)
                        .setCancelable(false)
                        .autoDismiss(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                // search for copy service and stop
                                AppUtils.stopServiceByName("SmbCopy", activity);
                                startTransfer(selectedPaths, selectedSizes, isDirectory, Constants.Interruptions.InterruptionCodes.copy);
                                dialog.dismiss();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                startTransfer(selectedPaths, selectedSizes, isDirectory, Constants.Interruptions.InterruptionCodes.copy);
            }

            return true;
        }
        // rename
        if (id == R.id.action_rename) {

            if (adapter == null) {
                SimpleDialog.showMessage(this, getString(R.string.missing_file_selection));
                return true;
            }
            // Rename needs exactly one checked item; both zero and more than one show the same
            // message.
            if (adapter.getCheckedItems().size() == 0) {
                SimpleDialog.showMessage(this, getString(R.string.alert_select_one_file));
                return true;
            }
            if (adapter.getCheckedItems().size() > 1) {
                SimpleDialog.showMessage(this, getString(R.string.alert_select_one_file));
                return true;
            }
            String path = "";
            boolean isDirectory = false;
            // After the size check this loop runs once and takes the single item's path and
            // directory flag.
            for (FileItem checkedItem : adapter.getCheckedItems()) {

                path = checkedItem.getPath();

                if (checkedItem.isDirectory()) isDirectory = true;

            }

            showRenameDialog(path, isDirectory);

            return true;
        }

        // create new folder
        if (id == R.id.action_folder_new) {

            // show dialog
            showNewFolderDialog();

            return true;
        }

        // download selection
        if (id == R.id.action_download) {
            downloadSelected();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing for the server already shown. For another id it builds a disconnect task, and
     * only its success callback loads the new server, at its root because restorePath is false.
     * The error callback is empty, so the current server stays shown.
     */
    public void switchServer(final int idFtp) {
        // disconnect and reload only if switching to a different server
        if (idFtp == currentFtpId) {
            return;
        }
        FtpDisconnectTask ftpDisconnectTask = new FtpDisconnectTask(ftpServer, new FtpDisconnectTask.DisconnectListener() {
            @Override
            public void onSuccess() {
                loadServer(idFtp, false);
            }

            @Override
            public void onError(String message) {
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        App application = (App) getApplication();
        application.onBackgrounded();

        connectionMonitor.stopListening();

        loader.cancel();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SettingsStore.clearActivityState(this);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        storageHelper.onActivityResult(this, request, result, data);
    }

    @Override
    public void onCrumbClick(final String path) {
        loadFolder(path);
    }

    @Override
    public void onNetworkConnected(int type) {

    }

    @Override
    public void onInternetReachable(int type) {
        Log.i("fbaaa", "onInternetAvailable");
        UserSync sync = new UserSync(this);
        sync.syncUser(new UserSync.SyncListener() {
            @Override
            public void onComplete(Context context) {
                Log.i("fbaaa", "onDone");
                AppUtils.showStorageSnackbar(((Activity) context).findViewById(R.id.content_act_server_view), context);
            }

            @Override
            public void onError() {
            }
        });
        boolean generateThumbnails = false;
        if (adapter != null) {
            switch (SettingsStore.getSettingsInt("cfg_cache_thumbnails", activity)) {
                case 1:
                    if (type == 1) {
                        generateThumbnails = true;
                    }
                    break;
                case 2:
                    if (type == 2) {
                        generateThumbnails = true;
                    }
                    break;
                case 3:
                    generateThumbnails = true;
                    break;
            }
            adapter.setUseThumbnails(generateThumbnails);
        }
    }

    @Override
    public void onNetworkLost() {
        AppUtils.showStorageSnackbar(findViewById(R.id.content_act_server_view), this);
        // Cancel thumbnails generation
        boolean generateThumbnails = false;
        if (adapter != null) {

            adapter.setUseThumbnails(generateThumbnails);
        }
        if (loader != null) {
            loader.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adBanner.loadBanner();
    }
}
