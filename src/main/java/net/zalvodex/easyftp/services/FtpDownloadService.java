/*
 * Runs a foreground Android service that drives one pending FTP download and mirrors its state in
 * a single notification. The download is identified by the transfer id stored in the "did"
 * preference. Start, pause, resume, stop and gtb actions arrive as intents through onStartCommand,
 * and the network monitor's callbacks decide when startDownload may run. startDownload syncs the
 * user, logs in and hands the pending operation to an FtpDownloadThread whose listener updates the
 * notification. The thread lives in the static TransferState, and each stop passes an interruption
 * message that onError uses to tell a deliberate stop from a failure to retry.
 */
package net.zalvodex.easyftp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import net.zalvodex.easyftp.Constants.RequestCodes;
import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.account.UserSync;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.FtpDownloadThread;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.task.FileManager;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.NetworkMonitor;
import net.zalvodex.easyftp.utils.SettingsStore;

/**
 * Implements NetworkMonitor.NetworkListener so the monitor created in onCreate reports
 * connectivity changes directly to this service, which is both started through intents and
 * bindable through onBind.
 */
public class FtpDownloadService extends Service implements NetworkMonitor.NetworkListener
{
    public static String TAG = "ServiceD";
    /**
     * Last title, text, subtext and progress given to buildNotification. Pause, abort and error
     * notices pass text, subtext and progress back in, so the notification keeps the download's
     * last figures while only its title changes.
     */
    public String title = "";
    public String text = "";
    public String subtext = "";
    public int progress = 0;
    private IBinder binder = new LocalBinder();
    private FtpConfig ftpClient = null;
    /**
     * Counts automatic retries scheduled by the download and sync error handlers. It is checked
     * against maxRestarts before each retry and reset to zero once the limit is hit, so the next
     * failure begins a fresh series.
     */
    private int restartAttempts = 0;
    private int maxRestarts = 5;
    /**
     * True from just before user sync until sync fails, login succeeds or login fails;
     * startDownload returns early while it is set.
     */
    private boolean connecting = false;
    /**
     * Replaced on every scheduled retry and kept so that pause, and the next retry, can remove a
     * restart that is still queued.
     */
    private Handler restartHandler = null;
    /**
     * One shared instance, so removeCallbacks on restartHandler can find and cancel the queued
     * retry.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            startDownload();
        }
    };
    private NetworkMonitor networkMonitor;
    /**
     * When cfg_transfer_on is nonzero and differs from internetType, the download stays paused
     * with a message built from network_cell for value 1 and network_wifi otherwise. If the value
     * matches, or is 0, a download starts only when no thread exists or the existing one is not
     * running. A report during a live transfer therefore does not start a second thread.
     */
    @Override
    public void onInternetReachable(int internetType)
    {
        Log.i(TAG, "onInternetAvailable");
        int transferon = SettingsStore.getSettingsInt("cfg_transfer_on", getApplicationContext());
        boolean canStart = true;
        if(transferon != 0 && transferon != internetType)
        {
            canStart = false;
            String msg = getString(R.string.paused) + "..." + getString(transferon == 1 ? R.string.network_cell : R.string.network_wifi);
            showNotification((progress + "% - " + msg), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.paused);
        }
        if(canStart)
        {
            if(TransferState.transfer != null)
            {
                if(!TransferState.transfer.isRunning())
                {
                    Log.i(TAG,"onInternetAvailable is alive");
                    startDownload();
                }
            }
            else
            {
                Log.i(TAG, "task null");
                startDownload();
            }
        }
    }
    /**
     * The noInternet message is ignored by the download's onError, so no timed retry competes with
     * the later reachability report that calls startDownload. With no thread, only the paused
     * notice is shown.
     */
    @Override
    public void onNetworkLost()
    {
        if(TransferState.transfer != null)
        {
            // Calling stopDownload with an interruption message and a StopListener aborts the running
            // thread. onReady shows the aborting state and onAbort shows the paused state.
            TransferState.transfer.stopDownload(Constants.Interruptions.InterruptionMessages.noInternet, new FtpDownloadThread.StopListener() {
                @Override
                public void onReady() {
                    showNotification(getString(R.string.aborting_stransfer), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.aborting);
                }
                @Override
                public void onAbort() {
                    showNotification((progress + "% - " + getString(R.string.paused_no_internet)), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.paused);
                }
            });
        }
        else
        {
            showNotification((progress + "% - " + getString(R.string.paused_no_internet)), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.paused);
        }
    }
    /**
     * Only connection type 1 changes the notification here, to say the internet is being checked;
     * other types leave it as it is.
     */
    @Override
    public void onNetworkConnected(int internetType)
    {
        if(internetType == 1)
        {
           showNotification((progress + "% - " + getString(R.string.checking_internet) + "..."), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.running);
        }
    }
    /**
     * Static holder for the running download thread and its pending-operation JSON. Being static,
     * both outlive any one service instance in the process. They are read by the download
     * listeners and by the network callbacks, and resetServiceData clears transfer.
     */
    public static class TransferState
    {
        public static FtpDownloadThread transfer;
        public static JsonObject transferInfo;
    }
    /**
     * Returned from onBind; it declares no members, so a bound client receives only the binder
     * object itself.
     */
    public class LocalBinder extends Binder
    {
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The monitor is only created here; it listens after a start, resume or OS-restart action,
        // or after onLowMemory if it was already listening.
        networkMonitor = new NetworkMonitor(getApplicationContext(),this);
        Log.i(TAG, "onCreate");
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "onStartCommand");
        // START_STICKY makes the system restart a killed service with a null intent, and this
        // default maps that case onto the OS-restart branch below.
        String intentState = "net.zalvodex.easyftp.action.ftp.serviceRestartedByOs";
        if(intent != null)
        {
            intentState = intent.getAction();
        }
        Log.i(TAG, intentState);
        if (intentState.equals("net.zalvodex.easyftp.action.ftp.start"))
        {
            Log.i(TAG, "Received Start Foreground Intent ");
            // The service enters the foreground before anything else happens, under id 102, the
            // same id showNotification posts to, so later updates replace this notification.
            startForeground(102, buildNotification(getString(R.string.initializing) + "...", getString(R.string.preparing_download), new ArrayList<String>(), 0, "", "", RequestCodes.RequestValues.starting));
            // The id_transfer extra becomes the did preference that startDownload reads; a missing
            // extra stores 0, which makes startDownload stop the service.
            SettingsStore.setIntPref("did",intent.getIntExtra("id_transfer",0),this);
            // The download is not started here directly; it waits for the monitor's report, which
            // applies the network-type check in onInternetReachable first.
            networkMonitor.startListening();
        }
        else if (intentState.equals("net.zalvodex.easyftp.action.ftp.pause"))
        {
            Log.i(TAG, "Clicked pause");
            // A queued automatic restart is dropped, so the pause holds until resume.
            if(restartHandler != null)
            {
                restartHandler.removeCallbacks(restartRunnable);
            }
            if (TransferState.transfer != null)
            {
                Log.i(TAG,TransferState.transfer.toString());
                // The byUser message keeps onError from scheduling a retry. Listening stops only
                // after the thread reports abort, so no reachability report restarts the paused
                // download; resume turns listening back on.
                TransferState.transfer.stopDownload(Constants.Interruptions.InterruptionMessages.byUser, new FtpDownloadThread.StopListener() {
                    @Override
                    public void onReady() {
                        showNotification(getString(R.string.aborting_stransfer), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.aborting);
                    }
                    @Override
                    public void onAbort() {
                        showNotification(progress + "% - "+ getString(R.string.paused_by_user)+"...", text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.paused);
                        networkMonitor.stopListening();
                    }
                });
            } else {
                // With no thread there is nothing to abort, so the paused state is shown and
                // listening stops at once.
                showNotification(progress + "% - "+ getString(R.string.paused_by_user)+"...", text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.paused);
                networkMonitor.stopListening();
            }
        }
        else if(intentState.equals("net.zalvodex.easyftp.action.ftp.resume"))
        {
            Log.i(TAG,"Clicked resume");
            // Only the notification and listening change here; the download restarts through the
            // monitor's reachability report and onInternetReachable.
            showNotification(progress + "% - "+getString(R.string.resuming_wait), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.running);
            networkMonitor.startListening();
        }
        else if(intentState.equals("net.zalvodex.easyftp.action.ftp.stop"))
        {
            if(TransferState.transfer != null)
            {
                // Listening stops, did is cleared to 0 and the service leaves the foreground only
                // after the thread reports abort. With did at 0, any later startDownload stops the
                // service instead of resuming the transfer.
                TransferState.transfer.stopDownload(Constants.Interruptions.InterruptionMessages.byUser, new FtpDownloadThread.StopListener() {
                    @Override
                    public void onReady() {
                        showNotification(getString(R.string.aborting_stransfer), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.aborting);
                    }
                    @Override
                    public void onAbort() {
                        networkMonitor.stopListening();
                        SettingsStore.setIntPref("did", 0, getApplicationContext());
                        Log.i(TAG, "Received Stop Foreground Intent");
                        stopForeground(true);
                        stopSelf();
                    }
                });
            } else {
                // Same teardown at once, since there is no thread to wait for.
                networkMonitor.stopListening();
                SettingsStore.setIntPref("did", 0, getApplicationContext());
                Log.i(TAG, "Received Stop Foreground Intent");
                stopForeground(true);
                stopSelf();
            }
        }
        else if(intentState.equals("net.zalvodex.easyftp.action.ftp.gtb"))
        {
            // Reached from the limit-reached notification's content intent and action. did is read
            // into the activity intent before it is cleared, so the order of these lines matters.
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TASK
            // replaces that task's existing activities.
            networkMonitor.stopListening();
            Intent resultIntent = new Intent(this, ActUncompletedTransfers.class);
            resultIntent.setAction("net.zalvodex.easyftp.action.activity.main");
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            resultIntent.putExtra("id_transfer", SettingsStore.getIntPref("did", getApplicationContext()));
            startActivity(resultIntent);
            SettingsStore.setIntPref("did", 0, getApplicationContext());
            stopForeground(true);
            stopSelf();
        }
        else if(intentState.equals("net.zalvodex.easyftp.action.ftp.serviceRestartedByOs"))
        {
            Log.i(TAG, "Received Stop Foreground Intent");
            // As on start: foreground, and the monitor's reachability report starts the download.
            startForeground(102, buildNotification(getString(R.string.initializing) + "...", getString(R.string.preparing_download), new ArrayList<String>(), 0, "", "", RequestCodes.RequestValues.starting));
            networkMonitor.startListening();
            // Also called directly. While its sync or login is under way, the connecting flag
            // makes the reachability report's call return early.
            startDownload();
        }
        Log.i(TAG, "START_STICKY");
        // Every action, including an unrecognized one, returns START_STICKY, so the system
        // restarts the service after killing it.
        return START_STICKY;
    }
    @Override public void onDestroy()
    {
        super.onDestroy();
        // resetServiceData stops any thread with serviceReset, which onError ignores, so
        // destroying the service schedules no retry from that stop.
        resetServiceData();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // A non-null receiver on the monitor is taken to mean it was listening; this is read
        // before resetServiceData stops the monitor.
        boolean listening = networkMonitor.receiver != null;
        resetServiceData();
        // A download the user has not paused starts again with the next reachability report.
        if(listening)
        {
            networkMonitor.startListening();
        }
    }
    /**
     * Checks run in order: a start already connecting, a did of 0, no internet, then the
     * cfg_transfer_on network rule. Each of these ends the call with only a notice or stopSelf.
     * Otherwise the method loads the pending operation, syncs the user and logs in. On success it
     * creates and starts an FtpDownloadThread whose listener drives the notification.
     */
    public void startDownload()
    {
        // A start still syncing or logging in is not doubled by a reachability report or a
        // queued retry.
        if(connecting)
        {
            return;
        }
        int idTransfer = SettingsStore.getIntPref("did", this);
        Log.i(TAG,"id transfer: "+idTransfer);
        // A did of 0 means no transfer is assigned, so the service stops.
        if(idTransfer == 0)
        {
            stopSelf();
        }
        else
        {
            // Shows paused and ends the call; the next reachability report calls this method
            // again.
            if(!networkMonitor.hasInternet)
            {
                showNotification((progress + "% - "+ getString(R.string.paused_no_internet)), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.paused);
            }
            else
            {
                boolean canStart = true;
                int transferon = SettingsStore.getSettingsInt("cfg_transfer_on", getApplicationContext());
                // Same rule as in onInternetReachable, checked again because this method is also
                // reached from timed retries and the OS-restart path.
                if(transferon != 0 && transferon != networkMonitor.internetType)
                {
                    canStart = false;
                    String msg = getString(R.string.paused) + "..." + getString(transferon == 1 ? R.string.network_cell : R.string.network_wifi);
                    showNotification((progress + "% - " + msg), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.paused);
                }
                if(canStart)
                {
                    FileManager manager = new FileManager(FtpDownloadService.this);
                    // A null result clears did, so the id is not tried again, then stops the
                    // service.
                    TransferState.transferInfo = manager.getPendingOperation(idTransfer);
                    if(TransferState.transferInfo == null)
                    {
                        SettingsStore.setIntPref("did",0,getApplicationContext());
                        stopSelf();
                    }
                    else
                    {
                        // The client is built from the numeric id_ftp field of the pending
                        // operation.
                        ftpClient = new FtpConfig(TransferState.transferInfo.get("id_ftp").getAsInt(), FtpDownloadService.this);
                        Log.i(TAG, TransferState.transferInfo.toString());
                        Log.i(TAG,"Connecting to server...");
                        // Kept because inside the anonymous listeners this refers to the listener,
                        // and onFinished passes the service to setIntPref.
                        FtpDownloadService service = this;
                        UserSync userSync = new UserSync(this);
                        // Set before syncUser is called, so a second startDownload arriving during
                        // sync or login returns at once. A sync error, login success and login
                        // failure each clear it.
                        connecting = true;
                        userSync.syncUser(new UserSync.SyncListener() {
                            @Override
                            public void onComplete(Context context)
                            {
                                // The LoginTask is created only after user sync completes, with
                                // the client built above.
                                new LoginTask(ftpClient, new LoginTask.LoginListener()
                                {
                                    @Override
                                    public void onSuccess(final FtpConfig config)
                                    {
                                        connecting = false;
                                        Log.i(TAG, "Connected...");
                                        // The new thread replaces any earlier one in
                                        // TransferState, and each listener event below becomes a
                                        // notification update.
                                        TransferState.transfer = new FtpDownloadThread(config, TransferState.transferInfo, new FtpDownloadThread.DownloadListener() {
                                            @Override
                                            public void onStart() {
                                                Log.i(TAG, "download onStart...");
                                                showNotification((progress + "% - " + getString(R.string.preparing_transfer)+"..."), text, new ArrayList<String>(),progress, "0 kb/s", subtext, RequestCodes.RequestValues.running);
                                            }

                                            @Override
                                            public void onWaiting(int frame) {
                                                // animated " .", " ..", " ..." suffix
                                                String dots = "";
                                                // frame % 3 picks one to three dots after a space:
                                                // frame 0 gives " .", 1 gives " ..", 2 gives " ...",
                                                // and 3 starts the cycle again.
                                                for (int a = -1; a <= (frame % 3); a++)
                                                {
                                                    if (a == -1)
                                                    {
                                                        dots += " ";
                                                    } else
                                                    {
                                                        dots += ".";
                                                    }
                                                }
                                                showNotification((progress + "% - " + getString(R.string.pending_resume) + dots), text, new ArrayList<String>(),progress, "0 kb/s", subtext, RequestCodes.RequestValues.running);
                                            }

                                            @Override
                                            public void onFolderProgress(int index, int total) {
                                                showNotification(getString(R.string.creating_folders), index + "/" + total, new ArrayList<String>(),0, "", subtext,RequestCodes.RequestValues.running);
                                            }

                                            @Override
                                            public void onProgress(JsonObject progressObject) {
                                                // Every key read below must be present in
                                                // progressObject, since get returns null for a
                                                // missing key and the getAs call then fails.
                                                int percentage = progressObject.get("percentage").getAsInt();
                                                long speed = progressObject.get("bytes_speed").getAsLong();
                                                long done = progressObject.get("bytes_transferred").getAsLong();
                                                long total = progressObject.get("bytes_total").getAsLong();
                                                String currentFileName = progressObject.get("current_file_name").getAsString();
                                                String currentFileStatus = progressObject.get("current_file_progress").getAsString();
                                                int currentFilePercentage = progressObject.get("current_file_percentage").getAsInt();
                                                int secondsRemaining = progressObject.get("remaining_seconds").getAsInt();
                                                String nameFormated = currentFileName;
                                                // Names over 25 characters keep the first 18 and
                                                // last 4 around an ellipsis, exactly 25 characters.
                                                // A 30-character name loses its middle 8.
                                                if (currentFileName.length() > 25)
                                                {
                                                    nameFormated = currentFileName.substring(0, 18) + "..." + currentFileName.substring(currentFileName.length() - 4);
                                                }
                                                // For secondsRemaining 3725 this gives 1 hour, (3725
                                                // % 3600) / 60 = 2 minutes and 5 seconds, shown as
                                                // 01:02:05.
                                                int hours = secondsRemaining / 3600;
                                                int minutes = ((secondsRemaining % 3600) / 60);
                                                int seconds = secondsRemaining % 60;
                                                String timeLeft = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                                                String mainText = percentage + "% - " + AppUtils.formatFileSize(done) + " / " + AppUtils.formatFileSize(total);
                                                String subText = nameFormated + " (" + currentFilePercentage + "%)";
                                                ArrayList<String> rest = new ArrayList<>();
                                                rest.add(config.ftpName + " - " + config.host);
                                                rest.add(getString(R.string.folder) +": "+ TransferState.transferInfo.get("folder_to").getAsString());
                                                rest.add("Remaining time: " + timeLeft);
                                                // percentage is passed as progress, so
                                                // buildNotification stores it in the field that
                                                // later pause and error notices show.
                                                showNotification(mainText, subText, rest, percentage, (AppUtils.formatFileSize(speed) + "/s"), currentFileStatus, RequestCodes.RequestValues.running);
                                            }

                                            // Listening stops first so a reachability report
                                            // cannot restart the download, and the limitReached
                                            // message keeps onError from retrying. The abort
                                            // notice uses the limitReached code, which adds the
                                            // upgrade action and the gtb content intent.
                                            @Override
                                            public void onSpaceShortage(Long availableSpace) {
                                                Log.i(TAG, "upload onAbE... " + AppUtils.formatFileSize(availableSpace));
                                                networkMonitor.stopListening();
                                                TransferState.transfer.stopDownload(Constants.Interruptions.InterruptionMessages.limitReached, new FtpDownloadThread.StopListener() {
                                                    @Override
                                                    public void onReady() {
                                                        showNotification(getString(R.string.aborting_stransfer), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.aborting);
                                                    }
                                                    @Override
                                                    public void onAbort() {
                                                        showNotification((progress + "% - " + getString(R.string.transfer_limit_reached) + "..."), getString(R.string.available_bytes, AppUtils.formatFileSize(availableSpace)), new ArrayList<String>(), progress, "0 Kb/s", subtext, RequestCodes.RequestValues.limitReached);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onError(FtpDownloadThread.DownloadState state, String message, FtpConfig config) {
                                                Log.i(TAG, "download onError... " + state.error);
                                                // Only messages other than byUser, noInternet,
                                                // serviceReset and limitReached count as failures to
                                                // retry; connectionFailed is not excluded. Retries
                                                // run 20 seconds apart, each replacing any queued
                                                // one. With restartAttempts at 4 the notice reads
                                                // (5) and the count becomes 5. The next failure
                                                // resets the count to 0 and shows paused with the
                                                // error text.
                                                if(!message.equals(Constants.Interruptions.InterruptionMessages.byUser) && !message.equals(Constants.Interruptions.InterruptionMessages.noInternet) && !message.equals(Constants.Interruptions.InterruptionMessages.serviceReset) && !message.equals(Constants.Interruptions.InterruptionMessages.limitReached))
                                                {
                                                    if(restartAttempts < maxRestarts)
                                                    {
                                                        showNotification(progress + "% - " + getString(R.string.attempt_to_restart) + " (" + (restartAttempts + 1) + ") ...", state.error, new ArrayList<String>(), progress, "0 Kb/s", subtext, RequestCodes.RequestValues.paused);
                                                        restartAttempts++;
                                                        if(restartHandler != null)
                                                        {
                                                            restartHandler.removeCallbacks(restartRunnable);
                                                        }
                                                        // new Handler() binds to the Looper of the thread
                                                        // running this callback, which must have one; the
                                                        // retry runs startDownload on that thread.
                                                        restartHandler = new Handler();
                                                        restartHandler.postDelayed(restartRunnable, 20000);
                                                    } else {
                                                        restartAttempts = 0;
                                                        showNotification(progress + "% - " + getString(R.string.paused) + "...", state.error, new ArrayList<String>(), progress, "0 Kb/s", subtext, RequestCodes.RequestValues.paused);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFinished(boolean success, FtpConfig config) {
                                                // did is cleared first so nothing restarts this
                                                // transfer. stopForeground(true) removes the ongoing
                                                // notification, and the completed notice is then
                                                // posted under the same id as a dismissible one that
                                                // remains after stopSelf.
                                                SettingsStore.setIntPref("did",0,service);
                                                networkMonitor.stopListening();
                                                Log.i(TAG, "download onComplete... " + success);
                                                ArrayList<String> list = new ArrayList<>();
                                                list.add(config.ftpName + " - " + config.host);
                                                list.add(getString(R.string.folder) +": "+ TransferState.transferInfo.get("folder_to").getAsString());
                                                stopForeground(true);
                                                // Both sides of the x/y line come from the size of
                                                // the files array.
                                                showNotification((getString(R.string.completed)), TransferState.transferInfo.get("files").getAsJsonArray().size()+" "+getString(R.string.files), list, 100, "", (TransferState.transferInfo.get("files").getAsJsonArray().size() + "/" + TransferState.transferInfo.get("files").getAsJsonArray().size()), RequestCodes.RequestValues.completed);
                                                stopSelf();
                                            }
                                        });
                                        TransferState.transfer.start();
                                    }

                                    @Override
                                    public void onFailure(final String message)
                                    {
                                        // Clears connecting so a later start can try again. A
                                        // thread left from an earlier run is stopped with
                                        // connectionFailed, which onError does not exclude from
                                        // retries.
                                        connecting = false;
                                        if(TransferState.transfer != null)
                                        {
                                            TransferState.transfer.stopDownload(Constants.Interruptions.InterruptionMessages.connectionFailed, new FtpDownloadThread.StopListener() {
                                                @Override
                                                public void onReady() {
                                                    showNotification(getString(R.string.aborting_stransfer), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.aborting);
                                                }
                                                @Override
                                                public void onAbort() {
                                                    showNotification((progress + "% - " + getString(R.string.connection_failed) + "..."), message, new ArrayList<String>(), progress, "0 Kb/s", subtext, RequestCodes.RequestValues.paused);
                                                }
                                            });
                                        } else {
                                            showNotification((progress + "% - " + getString(R.string.connection_failed) + "..."), message, new ArrayList<String>(), progress, "0 Kb/s", subtext, RequestCodes.RequestValues.paused);
                                        }
                                    }
                                });
                            }
                            @Override
                            public void onError()
                            {
                                // Sync failure follows the same rule as download errors: up to
                                // maxRestarts retries 20 seconds apart, then a reset count and a
                                // paused no-internet notice.
                                connecting = false;
                                if(restartAttempts < maxRestarts)
                                {
                                    showNotification(progress + "% - " + getString(R.string.attempt_to_restart)+" ("+(restartAttempts+1)+") ...", text, new ArrayList<String>(), progress, "0 Kb/s", subtext, RequestCodes.RequestValues.paused);
                                    restartAttempts++;
                                    if(restartHandler != null)
                                    {
                                        restartHandler.removeCallbacks(restartRunnable);
                                    }
                                    restartHandler = new Handler();
                                    restartHandler.postDelayed(restartRunnable, 20000);
                                } else {
                                    restartAttempts = 0;
                                    showNotification(progress + "% - " + getString(R.string.paused_no_internet), text, new ArrayList<String>(), progress, "0 kb/s", subtext, RequestCodes.RequestValues.paused);
                                }

                            }
                        });
                    }
                }
            }
        }
    }
    /**
     * Builds but does not post the notification; code selects which actions, alerts and ongoing
     * state apply. It also stores title, text, subtext and progress in the service fields. subtext
     * must not be null, since trim is called on it.
     */
    public Notification buildNotification(String title, String text, ArrayList<String> subtexts,int progress,String speed,String subtext,int code)
    {
        Intent pause = new Intent(this, FtpDownloadService.class);
        pause.setAction("net.zalvodex.easyftp.action.ftp.pause");
        // The three service PendingIntents share request code 0 but differ in action, so they stay
        // distinct, and each tap comes back through onStartCommand.
        PendingIntent pausePending = PendingIntent.getService(this, 0, pause, 0);
        Intent resume = new Intent(this, FtpDownloadService.class);
        resume.setAction("net.zalvodex.easyftp.action.ftp.resume");
        PendingIntent resumePending = PendingIntent.getService(this, 0, resume, 0);
        Intent stop = new Intent(this, FtpDownloadService.class);
        stop.setAction("net.zalvodex.easyftp.action.ftp.stop");
        PendingIntent stopPending = PendingIntent.getService(this, 0, stop, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O; this runs on every build, under the same channel id
        // the builder uses below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel mChannel = new NotificationChannel("net.zalvodex.easyftp.download", "Ftp Download Service", NotificationManager.IMPORTANCE_HIGH);
            mChannel.setDescription("Ftp Download Service");
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "net.zalvodex.easyftp.download");
        // Progress updates repost the same notification, and this keeps only the first post
        // alerting.
        builder.setOnlyAlertOnce(true);
        // Every state except completed offers Stop.
        if(code != RequestCodes.RequestValues.completed)
        {
            builder.addAction(R.drawable.stop, "Stop", stopPending);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher);
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.download);
        builder.setLargeIcon(icon);
        if(code == RequestCodes.RequestValues.starting || code == RequestCodes.RequestValues.completed)
        {
            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());
        }
        // limitReached and completed are end states: they alert with sound, lights and vibration
        // and can be dismissed. Other codes stay ongoing at max priority, with Play only when
        // paused and Pause only when running, so starting and aborting show just Stop.
        if(code == RequestCodes.RequestValues.limitReached || code == RequestCodes.RequestValues.completed)
        {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setLights(Color.GREEN, 300, 3000);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
            if(code == RequestCodes.RequestValues.limitReached)
            {
                Intent goTakeBase = new Intent(this, FtpDownloadService.class);
                goTakeBase.setAction("net.zalvodex.easyftp.action.ftp.gtb");
                PendingIntent goTakeBasePending = PendingIntent.getService(this, 0, goTakeBase, 0);
                builder.setContentIntent(goTakeBasePending);
                builder.addAction(R.drawable.cart, getString(R.string.upgrade), goTakeBasePending);
            }
            builder.setOngoing(false);
        }
        else
        {
            if(code == RequestCodes.RequestValues.paused)
            {
                builder.addAction(R.drawable.play, "Play", resumePending);
            }
            if(code == RequestCodes.RequestValues.running)
            {
                builder.addAction(R.drawable.pause, "Pause", pausePending);
            }
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MAX);
        }
        builder.setContentTitle(title);
        builder.setProgress(100,progress,false);
        builder.setContentText(text);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // With subtext "s", text "t" and speed "v" on a running code, the first line reads "s - t
        // - v". A blank subtext drops its part and separator, and codes other than running drop
        // the speed.
        String rest = (subtext.trim().equals("") ? "" : (subtext+" - ")) +text;
        inboxStyle.addLine(code == RequestCodes.RequestValues.running ? (rest+" - "+speed) : rest);
        // The subtexts follow as further lines, in list order.
        for (int i=0;i < subtexts.size();i++) {
            inboxStyle.addLine(subtexts.get(i));
        }
        builder.setStyle(inboxStyle);
        this.title = title;
        this.subtext = subtext;
        this.text = text;
        this.progress = progress;
        return builder.build();
    }
    /**
     * Posts under id 102, the id given to startForeground, so each call replaces the foreground
     * notification rather than adding another.
     */
    public void showNotification(String title, String text, ArrayList<String> subtexts,int progress,String speed,String subtext,int code)
    {
        Notification notification = buildNotification(title, text, subtexts, progress, speed, subtext, code);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(102, notification);
    }
    /**
     * Stops any thread with serviceReset and empty listeners, so no notice follows, and clears
     * TransferState.transfer while leaving transferInfo as it is.
     */
    private void resetServiceData()
    {
        Log.i(TAG, "resetServiceData");
        if(TransferState.transfer != null)
        {
            TransferState.transfer.stopDownload(Constants.Interruptions.InterruptionMessages.serviceReset, new FtpDownloadThread.StopListener() {
                @Override
                public void onReady() {
                }
                @Override
                public void onAbort() {
                }
            });
            // Cleared right after stopDownload returns, without waiting for onAbort, so the
            // network callbacks see no thread afterwards.
            TransferState.transfer = null;
        }
        // networkMonitor is null only if onCreate has not run.
        if(networkMonitor != null)
        {
            networkMonitor.stopListening();
        }
    }
    @Override
    public IBinder onBind(Intent arg0)
    {
        Log.v(TAG, "in onBind");
        return binder;
    }
    @Override
    public void onRebind(Intent intent)
    {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.v(TAG, "in onUnbind");
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }
}
