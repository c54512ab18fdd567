/*
 * Runs one FTP upload as an Android foreground service and mirrors its state in a single
 * notification with id 101. Intents with start, pause, resume, stop, goto and restart actions
 * drive the service. Network monitor callbacks and the delayed retry runnable call startUpload,
 * which checks the stored transfer id, syncs the user, logs in and launches an FtpUpload kept in
 * the static ServiceState. Upload and stop callbacks only rewrite the notification.
 * buildNotification stores the last title, text, file info and progress in fields, which later
 * pause and retry notices reuse. The start action must store the "uid" pref before startUpload can
 * find a transfer.
 */
package net.zalvodex.easyftp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.ArrayList;

import net.zalvodex.easyftp.ActUncompletedTransfers;
import net.zalvodex.easyftp.Constants;
import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpDisconnectTask;
import net.zalvodex.easyftp.ftp.FtpUpload;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.ftp.TransferManager;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.NetworkMonitor;
import net.zalvodex.easyftp.utils.SettingsStore;

public class FtpUploadService extends Service implements NetworkMonitor.NetworkListener {
    public static String TAG = "ServiceU";
    /**
     * Hold the values last passed to buildNotification. Pause, abort and retry notices pass them
     * back in, so the shown file text and progress stay put while the state line changes.
     */
    public String title = "", contentText = "", fileInfo = "";
    public int progress = 0;
    /**
     * Returned from onBind. LocalBinder declares no members, so a bound client gets nothing beyond
     * the binding itself.
     */
    private IBinder binder = new LocalBinder();
    /**
     * Rebuilt on every startUpload attempt. resetServiceData hands the latest one to
     * FtpDisconnectTask.
     */
    private FtpConfig ftpServer = null;
    private NetworkMonitor networkMonitor;
    /**
     * restartAttempts counts retries scheduled after sync or upload errors and is set back to 0
     * only when it reaches maxRestarts. With 5, errors one to five queue retries shown as (1) to
     * (5), and the sixth error pauses the transfer and zeroes the count.
     */
    private int restartAttempts = 0, maxRestarts = 5;
    /**
     * True from just before syncUser until login succeeds, login fails or the sync reports an
     * error. While it is true, startUpload returns at once.
     */
    private boolean connecting = false;
    /**
     * Keeps the handler of the last queued retry so that a new retry or a pause can remove the
     * pending restartRunnable first.
     */
    private Handler restartHandler = null;

    /**
     * Called by the monitor with the reachable network type. The setting "cfg_transfer_on" of 0
     * accepts any network. Any other value must equal the type, or the transfer is shown as paused
     * with the wanted network: 1 names the cellular text and any other value names the wifi text.
     */
    @Override
    public void onInternetReachable(int type) {

        Log.i(TAG, "onInternetAvailable");
        int wantedInternetType = SettingsStore.getSettingsInt("cfg_transfer_on", getApplicationContext());
        if (wantedInternetType != 0 && wantedInternetType != type) {
            String text = getString(R.string.paused) + "..." + getString(wantedInternetType == 1 ? R.string.network_cell : R.string.network_wifi);
            showNotification(progress + "% - " + text,
                    contentText, new ArrayList<String>(),
                    progress, "0 kb/s", fileInfo, Constants.RequestCodes.RequestValues.PAUSED);
            return;
        }
        // A running task is left alone. A stopped or missing task goes through startUpload, which
        // returns early if a login is already under way.
        if (ServiceState.uploadTask != null) {
            if (!ServiceState.uploadTask.isRunning()) {
                Log.i(TAG, "onInternetAvailable is alive");
                startUpload();
            }


        } else {
            Log.i(TAG, "task null");

            startUpload();

        }


    }

    /**
     * The NO_INTERNET stop reason is among those onError ignores, so losing the network pauses the
     * upload without queuing a retry. The monitor keeps listening, so the next reachability report
     * restarts it.
     */
    @Override
    public void onNetworkLost() {
        if (ServiceState.uploadTask != null) {
            ServiceState.uploadTask.stopUpload(Constants.Transfer.InterruptionMessages.NO_INTERNET, new FtpUpload.StopListener() {
                @Override
                public void onStopping() {
                    showNotification(getString(R.string.aborting_stransfer), contentText, new ArrayList<String>(),
                            progress, "0 kb/s", fileInfo, Constants.RequestCodes.RequestValues.ABORTING);
                }

                @Override
                public void onStopped() {
                    showNotification(progress + "% - " + getString(R.string.paused_no_internet), contentText,
                            new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.PAUSED);
                }
            });

            Log.i(TAG, "stopped transfer from internet receiver");
        } else {
            showNotification(progress + "% - " + getString(R.string.paused_no_internet), contentText,
                    new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.PAUSED);
        }
    }

    /**
     * Only type 1 gets the "checking internet" notice, shown while reachability is still
     * unconfirmed. Other types leave the notification as it is.
     */
    @Override
    public void onNetworkConnected(int type) {

        if (type == 1) {
            showNotification(progress + "% - " + getString(R.string.checking_internet) + "...",
                    contentText, new ArrayList<String>(), progress, "0 kb/s",
                    fileInfo, Constants.RequestCodes.RequestValues.RUNNING);
        }
    }

    /**
     * Static fields shared by every instance in the process. uploadTask is replaced on each
     * successful login and cleared in resetServiceData. The upload callbacks read "folder_to" and
     * "files" from transferInfo.
     */
    public static class ServiceState {
        public static FtpUpload uploadTask;
        public static JsonObject transferInfo;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The monitor is only created here. It does not report anything until an action calls
        // startListening.
        this.networkMonitor = new NetworkMonitor(getApplicationContext(), this);
        Log.i(TAG, "onCreate");

    }

    /**
     * A null intent is handled as the OS-restart action. START_STICKY lets the system recreate the
     * service after a kill and deliver such a null intent, which leads into the restart branch
     * below.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        Log.i(TAG, "onStartCommand");
        String action = "net.zalvodex.easyftp.action.ftp.serviceRestartedByOs";
        if (intent != null) {

            action = intent.getAction();

        }
        Log.i(TAG, action);


        // Goes foreground first. It then stores "id_transfer" as "uid", which is 0 when the extra
        // is missing, so startUpload will stop the service. The upload itself begins only when the
        // monitor reports reachability.
        if (action.equals("net.zalvodex.easyftp.action.ftp.start")) {
            Log.i(TAG, "Received Start Foreground Intent ");

            Notification notification = buildNotification(
                    getString(R.string.initializing) + "...",
                    getString(R.string.preparing_upload),
                    new ArrayList<String>(),
                    0, "", "",  Constants.RequestCodes.RequestValues.STARTING);

            // The same id 101 is used by showNotification, so later updates replace this
            // foreground notification instead of adding new ones.
            startForeground(101, notification);
            SettingsStore.setIntPref("uid", intent.getIntExtra("id_transfer", 0), this);
            networkMonitor.startListening();

        } else if (action.equals("net.zalvodex.easyftp.action.ftp.pause")) {
            Log.i(TAG, "Clicked pause");
            // A queued automatic restart is dropped, so the pause holds until resume.
            if (restartHandler != null) {
                restartHandler.removeCallbacks(restartRunnable);
            }

            // BY_USER is ignored by onError, so a pause never triggers a retry. Listening stops
            // only once the task has stopped, and from then on reachability reports cannot restart
            // the upload.
            if (ServiceState.uploadTask != null) {
                ServiceState.uploadTask.stopUpload(Constants.Transfer.InterruptionMessages.BY_USER, new FtpUpload.StopListener() {
                    @Override
                    public void onStopping() {
                        showNotification(getString(R.string.aborting_stransfer), contentText, new ArrayList<String>(),
                                progress, "0 kb/s", fileInfo, Constants.RequestCodes.RequestValues.ABORTING);
                    }

                    @Override
                    public void onStopped() {
                        showNotification(progress + "% - " + getString(R.string.paused_by_user) + "...",
                                contentText, new ArrayList<String>(), progress, "0 kb/s", fileInfo, Constants.RequestCodes.RequestValues.PAUSED);

                        networkMonitor.stopListening();
                    }
                });
            } else {
                showNotification(progress + "% - " + getString(R.string.paused_by_user) + "...", contentText,
                        new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.PAUSED);
                networkMonitor.stopListening();
            }

        } else if (action.equals("net.zalvodex.easyftp.action.ftp.resume")) {
            // Resume does not call startUpload itself. Restarting the monitor makes its
            // reachability report do that.
            Log.i(TAG, "Clicked resume");
            showNotification(progress + "% - " + getString(R.string.resuming_wait),
                    contentText, new ArrayList<String>(), progress,
                    "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.RUNNING);
            networkMonitor.startListening();
        } else if (action.equals("net.zalvodex.easyftp.action.ftp.stop")) {
            // Stop clears "uid" to 0, removes the foreground notification and ends the service,
            // either after the task stops or at once if there is no task. onDestroy then runs
            // resetServiceData.
            if (ServiceState.uploadTask != null) {
                ServiceState.uploadTask.stopUpload(Constants.Transfer.InterruptionMessages.BY_USER, new FtpUpload.StopListener() {

                    @Override
                    public void onStopping() {
                        showNotification(getString(R.string.aborting_stransfer), contentText,
                                new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.ABORTING);
                    }

                    @Override
                    public void onStopped() {
                        networkMonitor.stopListening();
                        SettingsStore.setIntPref("uid", 0, getApplicationContext());
                        Log.i(TAG, "Received Stop Foreground Intent");

                        stopForeground(true);
                        stopSelf();
                    }
                });
            } else {
                networkMonitor.stopListening();
                SettingsStore.setIntPref("uid", 0, getApplicationContext());
                Log.i(TAG, "Received Stop Foreground Intent");

                stopForeground(true);
                stopSelf();
            }


        } else if (action.equals("net.zalvodex.easyftp.action.ftp.gtb")) {
            networkMonitor.stopListening();
            Intent intentMain = new Intent(this, ActUncompletedTransfers.class);
            intentMain.setAction("net.zalvodex.easyftp.action.activity.main");
            intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intentMain.putExtra("id_transfer", SettingsStore.getIntPref("uid", getApplicationContext()));
            startActivity(intentMain);
            SettingsStore.setIntPref("uid", 0, getApplicationContext());

            stopForeground(true);
            stopSelf();
        } else if (action.equals("net.zalvodex.easyftp.action.ftp.serviceRestartedByOs")) {
            // As on start: foreground, and the monitor's reachability report starts the upload.
            startForeground(101, buildNotification(getString(R.string.initializing) + "...", getString(R.string.preparing_upload), new ArrayList<String>(), 0, "", "", Constants.RequestCodes.RequestValues.STARTING));
            networkMonitor.startListening();
            // Also called directly. A reachability report arriving during the login is dropped by
            // the connecting flag. The stored "uid" survives the restart, so the same transfer
            // resumes, and a 0 stops the service.
            startUpload();

        }

        Log.i(TAG, "START_STICKY");
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        resetServiceData();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // The service itself keeps running after this reset. An upload the user has not paused
        // starts again with the next reachability report.
        boolean listening = networkMonitor.receiver != null;
        // The listening state is read before the reset, because resetServiceData calls
        // stopListening.
        resetServiceData();
        if (listening) {
            networkMonitor.startListening();
        }
    }

    /**
     * Starts the user sync, then the login, then an FtpUpload, each step asynchronous. The checks
     * run in this order: login in progress, no stored id (service stops), no internet or wrong
     * network type (paused notice), transfer record missing (id cleared, service stops).
     */
    public void startUpload() {

        // A start still syncing or logging in is not doubled by a reachability report or a
        // queued retry.
        if (connecting) {
            return;
        }
        int idTransfer = SettingsStore.getIntPref("uid", this);

        Log.i(TAG, "id transfer: " + idTransfer);

        if (idTransfer == 0) {
            stopSelf();
            return;
        }

        // The monitor's own state is checked, since a retry can fire while the network is down.
        if (!networkMonitor.hasInternet) {
            showNotification(progress + "% - " + getString(R.string.paused_no_internet), contentText,
                    new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.PAUSED);
            return;
        }
        int wantedInternetType = SettingsStore.getSettingsInt("cfg_transfer_on", getApplicationContext());
        if (wantedInternetType != 0 && wantedInternetType != networkMonitor.internetType) {
            String text = getString(R.string.paused) + "..." + getString(wantedInternetType == 1 ? R.string.network_cell : R.string.network_wifi);
            showNotification(progress + "% - " + text,
                    contentText, new ArrayList<String>(),
                    progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.PAUSED);
            return;
        }

        TransferManager transferManager = new TransferManager(this);
        // Loads the transfer record for the stored id. Null means the record no longer exists, and
        // the stored id is dropped.
        ServiceState.transferInfo = transferManager.getOperation(idTransfer);

        if (ServiceState.transferInfo == null) {
            SettingsStore.setIntPref("uid", 0, getApplicationContext());
            stopSelf();
            return;
        }

        // "id_ftp" in the transfer record selects the server configuration, which is rebuilt on
        // every attempt.
        ftpServer = new FtpConfig(ServiceState.transferInfo.get("id_ftp").getAsInt(), this);
        Log.i(TAG + "y", ftpServer.getFtpClient().toString());
        Log.i(TAG, ServiceState.transferInfo.toString());
        Context context = this;
        UserSync userSync = new UserSync(this);
        // Set before the asynchronous sync. onComplete leaves it set, and only the login callbacks
        // or the sync's onError clear it.
        connecting = true;
        userSync.syncUser(new UserSync.SyncListener() {
            @Override
            public void onComplete(Context syncContext) {

                Log.i(TAG, "Connecting to server...");

                new LoginTask(ftpServer, new LoginTask.LoginListener() {
                    @Override
                    public void onSuccess(final FtpConfig ftpConfig) {
                        connecting = false;
                        Log.i(TAG, "Connected...");

                        // The new task replaces whatever ServiceState held. Its callbacks below
                        // only update the notification, the monitor and the service lifecycle.
                        ServiceState.uploadTask = new FtpUpload(ftpConfig, ServiceState.transferInfo, new FtpUpload.UploadListener() {
                            @Override
                            public void onStart() {
                                Log.i(TAG, "upload onStart...");

                                showNotification(progress + "% - " + getString(R.string.preparing_transfer) + "...",
                                        contentText, new ArrayList<String>(), progress, "0 kb/s",
                                        fileInfo, Constants.RequestCodes.RequestValues.RUNNING);
                            }

                            @Override
                            public void onRetry(int retryCount) {
                                String retryText = "";
                                for (int i = -1; i <= retryCount % 3; i++) {
                                    if (i == -1) {
                                        retryText = retryText + " ";
                                    } else {
                                        retryText = retryText + ".";
                                    }
                                }
                                showNotification(progress + "% - " + getString(R.string.pending_resume) + retryText,
                                        contentText, new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.RUNNING);

                            }

                            @Override
                            public void onFolderProgress(int value, int total) {
                                showNotification(getString(R.string.creating_folders), value + "/" + total, new ArrayList<String>(),
                                        0, "", fileInfo, Constants.RequestCodes.RequestValues.RUNNING);
                            }

                            @Override
                            public void onProgressData(JsonObject data) {

                                int percentage = data.get("percentage").getAsInt();
                                long speed = data.get("bytes_speed").getAsLong();
                                long bytesTransferred = data.get("bytes_transferred").getAsLong();
                                long totalBytes = data.get("bytes_total").getAsLong();
                                String currentFileName = data.get("current_file_name").getAsString();
                                String fileProgressData = data.get("current_file_progress").getAsString();
                                int fileProgress = data.get("current_file_percentage").getAsInt();
                                int remainingTime = data.get("remaining_seconds").getAsInt();


                                // Names longer than 25 characters become the first 18, "...", and
                                // the last 4, which is 25 in total. A 30-character name loses its
                                // middle 8 characters.
                                if (currentFileName.length() > 25) {
                                    currentFileName = currentFileName.substring(0, 18)
                                            + "..." + currentFileName.substring(currentFileName.length() - 4);
                                }

                                // Splits the remaining seconds into parts. For example, 3725 gives
                                // 1 hour, a remainder of 125, 2 minutes and 5 seconds, shown as
                                // "01:02:05".
                                int hr = remainingTime / 3600;
                                int rem = remainingTime % 3600;
                                int mn = rem / 60;
                                int sec = rem % 60;
                                String remainingTimeFormatted = String.format("%02d:%02d:%02d", hr, mn, sec);
                                String text;

                                text = percentage + "% - " + AppUtils.formatFileSize(bytesTransferred) + " / " + AppUtils.formatFileSize(totalBytes);
                                // Through buildNotification, the field contentText ends up
                                // holding fileText, and the field fileInfo holds fileProgressData.
                                String fileText = currentFileName + " (" + fileProgress + "%)";

                                ArrayList <String> info = new ArrayList<>();
                                // Three extra inbox lines: server name and host, target folder,
                                // and remaining time.
                                info.add(ftpConfig.ftpName + " - " + ftpConfig.host);
                                info.add(getString(R.string.folder) + ": " + ServiceState.transferInfo.get("folder_to").getAsString());
                                info.add("Remaining time: " + remainingTimeFormatted);

                                // Passed as RUNNING, so buildNotification appends the speed to the
                                // first inbox line and offers Pause.
                                showNotification(text, fileText, info, percentage, AppUtils.formatFileSize(speed) + "/s",
                                        fileProgressData, Constants.RequestCodes.RequestValues.RUNNING);
                            }

                            @Override
                            public void onSpeed(final Long available) {

                                Log.i(TAG, "upload onAbE... " + AppUtils.formatFileSize(available));
                                networkMonitor.stopListening();
                                ServiceState.uploadTask.stopUpload(Constants.Transfer.InterruptionMessages.LIMIT_REACHED, new FtpUpload.StopListener() {

                                    @Override
                                    public void onStopping() {
                                        showNotification(getString(R.string.aborting_stransfer), contentText,
                                                new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.ABORTING);
                                    }

                                    @Override
                                    public void onStopped() {
                                        // The LIMIT_REACHED code makes the notification alert, not
                                        // be ongoing, and open the goto action when tapped.
                                        showNotification(progress + "% - " + getString(R.string.transfer_limit_reached) + "...",
                                                getString(R.string.available_bytes, AppUtils.formatFileSize(available)),
                                                new ArrayList<String>(), progress, "0 Kb/s", fileInfo,Constants.RequestCodes.RequestValues.LIMIT_REACHED);
                                    }
                                });

                            }

                            @Override
                            public void onError(FtpUpload.TransferError transferError, String errorMessage, FtpConfig config) {
                                Log.i(TAG, "upload onError... " + transferError.toString());
                                //only the errors that have not been caught
                                if ((errorMessage.equals(Constants.Transfer.InterruptionMessages.BY_USER) || errorMessage.equals(Constants.Transfer.InterruptionMessages.NO_INTERNET)
                                        || errorMessage.equals(Constants.Transfer.InterruptionMessages.SERVICE_RESET)
                                        || errorMessage.equals(Constants.Transfer.InterruptionMessages.LIMIT_REACHED))) {
                                    return;
                                }

                                // Any pending retry is removed before a new one is posted, so at
                                // most one restartRunnable is queued. It calls startUpload after
                                // 20 seconds. The shown number is restartAttempts + 1 before the
                                // increment.
                                if (restartAttempts < maxRestarts) {

                                    showNotification(progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (restartAttempts + 1) + ") ...",
                                            transferError.errorMessage,
                                            new ArrayList<String>(), progress, "0 Kb/s", fileInfo, Constants.RequestCodes.RequestValues.PAUSED);
                                    restartAttempts++;
                                    if (restartHandler != null) {
                                        restartHandler.removeCallbacks(restartRunnable);
                                    }
                                    restartHandler = new Handler();
                                    restartHandler.postDelayed(restartRunnable, 20000);

                                } else {
                                    restartAttempts = 0;
                                    showNotification(progress + "% - " + getString(R.string.paused) + "...",
                                            transferError.errorMessage,
                                            new ArrayList<String>(), progress, "0 Kb/s", fileInfo, Constants.RequestCodes.RequestValues.PAUSED);
                                }

                            }

                            @Override
                            public void onFinished(boolean success, FtpConfig config) {

                                SettingsStore.setIntPref("uid", 0, context);

                                networkMonitor.stopListening();
                                Log.i(TAG, "upload onComplete... " + success);
                                ArrayList<String> info = new ArrayList<>();
                                info.add(config.ftpName + " - " + config.host);
                                info.add(getString(R.string.folder) + ": " + ServiceState.transferInfo.get("folder_to").getAsString());
                                // stopForeground(true) removes the foreground notification before
                                // the completed one is posted with the same id 101. In the other
                                // order, the completed notice would be removed along with it.
                                stopForeground(true);
                                showNotification(getString(R.string.completed),
                                        ServiceState.transferInfo.get("files").getAsJsonArray().size() + " "+getString(R.string.files),
                                        info, 100, "", ServiceState.transferInfo.get("files").getAsJsonArray().size() + "/" + ServiceState.transferInfo.get("files").getAsJsonArray().size(),  Constants.RequestCodes.RequestValues.COMPLETED);

                                stopSelf();
                            }
                        });

                        ServiceState.uploadTask.start();

                    }

                    @Override
                    public void onFailure(final String errorMessage) {
                        connecting = false;

                        if (ServiceState.uploadTask != null) {
                            ServiceState.uploadTask.stopUpload(Constants.Transfer.InterruptionMessages.CONNECTION_FAILED, new FtpUpload.StopListener() {
                                @Override
                                public void onStopping() {
                                    showNotification(getString(R.string.aborting_stransfer), contentText,
                                            new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.ABORTING);
                                }

                                @Override
                                public void onStopped() {
                                    showNotification(progress + "% - " + getString(R.string.connection_failed) + "...",
                                            errorMessage, new ArrayList<String>(), progress, "0 Kb/s", fileInfo,Constants.RequestCodes.RequestValues.PAUSED);
                                }
                            });
                        } else {
                            showNotification(progress + "% - " + getString(R.string.connection_failed) + "...",
                                    errorMessage, new ArrayList<String>(), progress, "0 Kb/s", fileInfo,Constants.RequestCodes.RequestValues.PAUSED);
                        }


                    }
                });


            }

            @Override
            public void onError() {
                connecting = false;
                if (restartAttempts < maxRestarts) {

                    showNotification(progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (restartAttempts + 1) + ") ...",
                            contentText,
                            new ArrayList<String>(), progress, "0 Kb/s", fileInfo, Constants.RequestCodes.RequestValues.PAUSED);
                    restartAttempts++;
                    if (restartHandler != null) {
                        restartHandler.removeCallbacks(restartRunnable);
                    }
                    restartHandler = new Handler();
                    restartHandler.postDelayed(restartRunnable, 20000);
                } else {
                    restartAttempts = 0;
                    showNotification(progress + "% - " + getString(R.string.paused_no_internet), contentText,
                            new ArrayList<String>(), progress, "0 kb/s", fileInfo,Constants.RequestCodes.RequestValues.PAUSED);
                }
            }
        });

    }

    /**
     * One instance, so removeCallbacks in pause and in the retry paths can cancel the exact
     * runnable that was posted.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {

            startUpload();

        }
    };

    /**
     * Builds the notification and records the values shown. Stop is added for every code except
     * COMPLETED, Play only for PAUSED and Pause only for RUNNING. COMPLETED and LIMIT_REACHED
     * alert and can be dismissed, and every other code is ongoing with high priority.
     */
    public Notification buildNotification(String title, String message, ArrayList<String> info, int progress, String speed, String fileInfo, int requestCode) {
        Intent pauseIntent = new Intent(this, FtpUploadService.class);
        pauseIntent.setAction("net.zalvodex.easyftp.action.ftp.pause");
        // All three service intents use request code 0, but their actions differ, so Android keeps
        // them as separate pending intents.
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0,
                pauseIntent, 0);

        Intent resumeIntent = new Intent(this, FtpUploadService.class);
        resumeIntent.setAction("net.zalvodex.easyftp.action.ftp.resume");
        PendingIntent resumePendingIntent = PendingIntent.getService(this, 0,
                resumeIntent, 0);

        Intent stopIntent = new Intent(this, FtpUploadService.class);
        stopIntent.setAction("net.zalvodex.easyftp.action.ftp.stop");
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0,
                stopIntent, 0);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The channel id matches the one given to the builder
        // below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("net.zalvodex.easyftp.upload", "Ftp Upload Service",
                    NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.setDescription("Ftp Upload Service");
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "net.zalvodex.easyftp.upload");
        // Progress updates repost often, and this keeps the sound and vibration to the first post.
        notificationBuilder.setOnlyAlertOnce(true);
        if (requestCode !=Constants.RequestCodes.RequestValues.COMPLETED) {
            notificationBuilder.addAction(R.drawable.stop, "Stop", stopPendingIntent);
        }
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.upload));

        if (requestCode == Constants.RequestCodes.RequestValues.STARTING|| requestCode ==Constants.RequestCodes.RequestValues.COMPLETED) {
            notificationBuilder.setTicker(title);
            notificationBuilder.setWhen(System.currentTimeMillis());
        }


        if (requestCode ==Constants.RequestCodes.RequestValues.COMPLETED || requestCode ==Constants.RequestCodes.RequestValues.LIMIT_REACHED) {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setLights(Color.GREEN, 300, 3000);
            notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            if (requestCode ==Constants.RequestCodes.RequestValues.LIMIT_REACHED) {
                Intent gotoButtonIntent = new Intent(this, FtpUploadService.class);
                gotoButtonIntent.setAction("net.zalvodex.easyftp.action.ftp.gtb");
                PendingIntent gotoButtonPendingIntent = PendingIntent.getService(this, 0,
                        gotoButtonIntent, 0);
                notificationBuilder.setContentIntent(gotoButtonPendingIntent);
            }
            notificationBuilder.setOngoing(false);
        } else {
            if (requestCode == Constants.RequestCodes.RequestValues.PAUSED) {
                notificationBuilder.addAction(R.drawable.play, "Play", resumePendingIntent);
            }
            if (requestCode ==Constants.RequestCodes.RequestValues.RUNNING) {
                notificationBuilder.addAction(R.drawable.pause, "Pause", pausePendingIntent);
            }
            notificationBuilder.setOngoing(true);
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }


        notificationBuilder.setContentTitle(title);
        notificationBuilder.setProgress(100, progress, false);

        notificationBuilder.setContentText(message);

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        // A blank fileInfo is dropped. Otherwise the first inbox line is "F - M" for fileInfo F
        // and message M, and for RUNNING it becomes "F - M - S" with speed S.
        String fileInfoResult = fileInfo.trim().equals("") ? "" : fileInfo + " - ";

        String mainInfoText = fileInfoResult + message;
        inbox.addLine(requestCode ==Constants.RequestCodes.RequestValues.RUNNING ? mainInfoText + " - " + speed : mainInfoText);
        for (String line : info) {
            inbox.addLine(line);
        }
        notificationBuilder.setStyle(inbox);

        // These fields are updated on every build, including notifications that are only built for
        // startForeground.
        this.title = title;
        this.fileInfo = fileInfo;
        this.contentText = message;
        this.progress = progress;

        return notificationBuilder.build();
    }

    /**
     * Posting under id 101 replaces the current foreground notification in place.
     */
    public void showNotification(String title, String message, ArrayList<String> info, int progress, String speed, String fileInfo, int requestCode) {

        Notification notification = buildNotification(title, message, info, progress, speed, fileInfo, requestCode);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(101, notification);

    }

    /**
     * Stops the task with SERVICE_RESET and empty listeners, so no notice is shown, and clears
     * uploadTask without waiting for the stop. It then stops the monitor and passes the server to
     * FtpDisconnectTask. The stored "uid" is kept.
     */
    private void resetServiceData() {
        Log.i(TAG, "resetServiceData");

        if (ServiceState.uploadTask != null) {
            ServiceState.uploadTask.stopUpload(Constants.Transfer.InterruptionMessages.SERVICE_RESET, new FtpUpload.StopListener() {
                @Override
                public void onStopping() {

                }

                @Override
                public void onStopped() {

                }
            });
            ServiceState.uploadTask = null;
        }
        if (networkMonitor != null) {
            networkMonitor.stopListening();
        }

        if (ftpServer != null) {
            new FtpDisconnectTask(ftpServer);
        }
    }
    // Service client binder

    /**
     * Class used for the ClientBinder.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "in onBind");
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        // All clients have unbound with unbindService(), return true to
        // indicate that you would like to have onRebind() called when
        // clients rebind.
        return true;

    }


}
