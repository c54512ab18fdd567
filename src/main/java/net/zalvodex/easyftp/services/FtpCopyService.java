/*
 * Runs one stored FTP transfer as a foreground service and drives it from notification actions and
 * network events. The intent actions in onStartCommand set or clear the transfer id kept under the
 * "cid" preference and start or stop the NetworkMonitor. The listener callbacks and a 20-second
 * retry timer call startCopy, which checks the network rules, loads the pending operation, syncs
 * the user, logs in and creates a FileCopyTask. The task's callbacks feed buildNotification, which
 * rebuilds the single notification with id 104 and records its last content, sub text and progress
 * so that later status updates can repeat them. The running task and its data live in static
 * TransferHolder fields, which every method here shares.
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
import net.zalvodex.easyftp.ftp.FileCopyTask;
import net.zalvodex.easyftp.ftp.FtpConfig;
import net.zalvodex.easyftp.ftp.LoginTask;
import net.zalvodex.easyftp.task.FileManager;
import net.zalvodex.easyftp.utils.AppUtils;
import net.zalvodex.easyftp.utils.NetworkMonitor;
import net.zalvodex.easyftp.utils.SettingsStore;

public class FtpCopyService extends Service implements NetworkMonitor.NetworkListener {
    /**
     * LocalBinder declares no members, so a client that binds gets no methods beyond those of
     * Binder itself.
     */
    private IBinder binder = new LocalBinder();
    /**
     * Rebuilt on each startCopy from the transfer's id_ftp value and handed to LoginTask for the
     * login.
     */
    private FtpConfig ftpSession = null;
    /**
     * retryCount counts the automatic restarts queued after sync errors or unrequested copy
     * failures, and maxRetries caps them at 5. When the cap is reached, the notification shows
     * paused and the count goes back to zero.
     */
    private int retryCount = 0, maxRetries = 5;
    /**
     * Set just before the user sync starts, and cleared on a sync error, a login failure or a
     * login success. While it is set, startCopy returns early.
     */
    private boolean connecting = false;
    public static  String logTag = "ServiceC";
    /**
     * Written by every buildNotification call. Status updates such as pause, network loss or retry
     * pass these values back, so the progress bar, text and sub text stay as the copy last left
     * them.
     */
    public String lastTitle = "", lastContent = "", lastSubText="";
    public int lastProgress = 0;

    private NetworkMonitor networkMonitor;
    private Handler restartHandler = null;
    /**
     * One shared instance, so that removeCallbacks can cancel the restart that the retry paths
     * queue with a 20000 ms delay.
     */
    private Runnable restartRunnable = new Runnable() {
        @Override public void run() {
            startCopy();
        }
    };

    @Override
    public void onInternetReachable(int tType) {
        Log.i(logTag, "onInternetAvailable");

        // A transfer-on setting of 0 allows any network. Any other value must equal the reported
        // type, or else the copy stays paused under a label: 1 shows the network_cell string and
        // any other value shows network_wifi.
        int transferOnType = SettingsStore.getSettingsInt("cfg_transfer_on", getApplicationContext());
        if(transferOnType!=0 && transferOnType!=tType) {
            String nType = transferOnType == 1 ? getString(R.string.network_cell) : getString(R.string.network_wifi);
            String msg = getString(R.string.paused)+"..."+nType;
            showNotification(lastProgress+"% - " + msg , lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
            return;
        }
        // Only a missing task or a task that is not running leads to startCopy, so a report that
        // arrives during an active copy changes nothing.
        if(TransferHolder.copyTask!=null) {
            if(!TransferHolder.copyTask.isRunning()) {
                Log.i(logTag, "onInternetAvailable is alive");
                startCopy();
            }
        } else {
            Log.i(logTag, "task null");
            startCopy();
        }
    }

    @Override
    public void onNetworkLost() {
        if(TransferHolder.copyTask!=null) {
            // Stopping with NO_INTERNET keeps onCopyFailed from queuing a retry. The notification
            // shows aborting first, then paused once the task confirms the stop.
            TransferHolder.copyTask.stopCopy(Constants.Interruptions.InterruptionMessages.NO_INTERNET, new FileCopyTask.StopListener() {
                @Override
                public void onStopping() {
                    //paused when there is no network
                    showNotification(getString(R.string.aborting_stransfer), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.ABORTING);
                }

                @Override
                public void onStopped() {
                    showNotification(lastProgress+"% - " + getString(R.string.paused_no_internet), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
                }
            });
        } else {
            // With no task there is nothing to stop, so the paused state is shown at once with the
            // last progress.
            showNotification(lastProgress+"% - " + getString(R.string.paused_no_internet), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
        }
    }

    @Override
    public void onNetworkConnected(int tType) {
        // paused when there is no network but now reconnected
        if(tType==1) {
            // Only a type of 1 updates the notification here. For other types, the text stays as
            // it was until a reachability report arrives.
            showNotification(lastProgress+"% - " + getString(R.string.checking_internet)+"...", lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.RUNNING);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The monitor is created once per service instance, with this service as its listener.
        // Listening begins only on the start, resume and OS-restart actions, and in onLowMemory.
        networkMonitor = new NetworkMonitor(getApplicationContext(), FtpCopyService.this);
        Log.i(logTag, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(logTag, "onStartCommand");
        // A null intent is routed to the OS-restart branch. Android delivers a null intent when it
        // recreates a START_STICKY service after killing it.
        String action = intent!=null?  intent.getAction(): "net.zalvodex.easyftp.action.ftp.serviceRestartedByOs";
        Log.i(logTag, action);

        if (action.equals("net.zalvodex.easyftp.action.ftp.start")) {
            Log.i(logTag, "Received Start Foreground Intent ");

            Notification notification = buildNotification(
                    getString(R.string.initializing) + "...",
                    getString(R.string.preparing_copy),
                    new ArrayList<String>(),
                    0,
                    "",
                    "",
                    Constants.RequestCodes.RequestValues.STARTING);

            // The id 104 is the same one showNotification uses, so every later status update
            // replaces this foreground notification.
            startForeground(104,
                    notification);

            // If the extra is missing, 0 is stored, and startCopy then stops the service.
            int transferId = intent.getIntExtra("id_transfer", 0);
            SettingsStore.setIntPref("cid", transferId, FtpCopyService.this);

            networkMonitor.startListening();

        } else if (action.equals("net.zalvodex.easyftp.action.ftp.pause")) {
            Log.i(logTag, "Clicked pause");
            // A queued automatic restart is dropped, so the pause holds until resume.
            if(restartHandler!=null) {
                restartHandler.removeCallbacks(restartRunnable);
            }

            // With a live task, the paused notice and the end of listening wait for onStopped.
            // This keeps the notification from claiming a pause while the task is still stopping.
            if(TransferHolder.copyTask!=null) {
                Log.i(logTag, TransferHolder.copyTask.toString());
                TransferHolder.copyTask.stopCopy(Constants.Interruptions.InterruptionMessages.BY_USER, new FileCopyTask.StopListener() {
                    @Override
                    public void onStopping() {
                        showNotification(getString(R.string.aborting_stransfer), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.ABORTING);
                    }

                    @Override
                    public void onStopped() {
                        showNotification(lastProgress+"% - " + getString(R.string.paused_by_user)+"...", lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
                        networkMonitor.stopListening();
                    }
                });
            } else {
                showNotification(lastProgress+"% - " + getString(R.string.paused_by_user)+"...", lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
                networkMonitor.stopListening();
            }

        } else if (action.equals("net.zalvodex.easyftp.action.ftp.resume")) {
            Log.i(logTag, "Clicked resume");
            // Resume does not call startCopy here. It restarts the monitor, and the copy continues
            // from onInternetReachable.
            showNotification(lastProgress+"% - " + getString(R.string.resuming_wait), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.RUNNING);
            networkMonitor.startListening();

        } else if (action.equals("net.zalvodex.easyftp.action.ftp.stop")) {

            // The id is cleared and the service stopped only after onStopped. Otherwise
            // stopForeground and stopSelf would run while the task is still stopping.
            if(TransferHolder.copyTask!=null) {
                TransferHolder.copyTask.stopCopy(Constants.Interruptions.InterruptionMessages.BY_USER, new FileCopyTask.StopListener() {
                    @Override
                    public void onStopping() {
                        showNotification(getString(R.string.aborting_stransfer), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.ABORTING);
                    }

                    @Override
                    public void onStopped() {

                        networkMonitor.stopListening();
                        SettingsStore.setIntPref("cid", 0, getApplicationContext());
                        Log.i(logTag, "Received Stop Foreground Intent");
                        stopForeground(true);
                        stopSelf();

                    }
                });
            } else {
                networkMonitor.stopListening();
                SettingsStore.setIntPref("cid", 0, getApplicationContext());
                Log.i(logTag, "Received Stop Foreground Intent");
                stopForeground(true);
                stopSelf();
            }

        } else if(action.equals("net.zalvodex.easyftp.action.ftp.gtb")) {
            networkMonitor.stopListening();
            // The stored id is read into the activity's extra before the line below clears it.
            // Swapping the two steps would pass 0 to the activity.
            Intent acs = new Intent(this, ActUncompletedTransfers.class);
            acs.setAction("net.zalvodex.easyftp.action.activity.main");
            acs.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            acs.putExtra("id_transfer", SettingsStore.getIntPref("cid", getApplicationContext()));
            startActivity(acs);

            SettingsStore.setIntPref("cid", 0, getApplicationContext());
            stopForeground(true);
            stopSelf();
        }

        else if (action.equals("net.zalvodex.easyftp.action.ftp.serviceRestartedByOs")) {
            // Unlike the start action, this branch stores no id. It resumes whatever id the
            // preference still holds, and startCopy ends the service if that id is 0.
            Log.i(logTag, "Received Stop Foreground Intent");
            // As on start: foreground, and the monitor's reachability report starts the copy.
            startForeground(104, buildNotification(getString(R.string.initializing) + "...", getString(R.string.preparing_copy), new ArrayList<String>(), 0, "", "", Constants.RequestCodes.RequestValues.STARTING));
            networkMonitor.startListening();
            startCopy();
        }
        Log.i(logTag, "START_STICKY");
        // START_STICKY asks Android to recreate the service after it is killed. That restart
        // arrives as the null intent handled at the top. Unknown actions also end up here and
        // change nothing.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops any task with SERVICE_STOPPED, a reason for which onCopyFailed queues no retry,
        // then drops the network listener.
        resetServiceData();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Captured before resetServiceData stops the monitor. A copy the user paused, with the
        // monitor stopped, stays paused.
        boolean listening = networkMonitor.receiver != null;
        resetServiceData();
        // A copy the user has not paused starts again with the next reachability report.
        if(listening) {
            networkMonitor.startListening();
        }
    }

    public void startCopy() {

        // A start still syncing or logging in is not doubled by a reachability report or a
        // queued retry.
        if(connecting) {
            return;
        }
        // The id is kept in preferences, so a service recreated by the OS can pick up the same
        // transfer.
        int transferId = SettingsStore.getIntPref("cid", FtpCopyService.this);
        Log.i(logTag, "id transfer: "+transferId);

        // The id is 0 when no transfer is set: after a start without an id, a stop, or a
        // completion. In that case the service ends.
        if(transferId==0) {
            stopSelf();
            return;
        }

        // No retry is counted here. The copy waits for the next call to startCopy, for example
        // from onInternetReachable.
        if(!networkMonitor.hasInternet) {
            showNotification(lastProgress+"% - " + getString(R.string.paused_no_internet), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
            return;
        }

        int transferOnType = SettingsStore.getSettingsInt("cfg_transfer_on", getApplicationContext());
        // The same network rule as in onInternetReachable, checked against the monitor's current
        // type instead of a reported one.
        if(transferOnType!=0 && transferOnType!=networkMonitor.internetType) {
            String nType = transferOnType == 1 ? getString(R.string.network_cell) : getString(R.string.network_wifi);
            String msg = getString(R.string.paused)+"..."+nType;
            showNotification(lastProgress+"% - " + msg , lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
            return;
        }

        // A null result means the pending operation no longer exists. The id is then cleared so
        // that later restarts stop at once instead of looking it up again.
        TransferHolder.transferData = new FileManager(this).getPendingOperation(transferId);
        if(TransferHolder.transferData==null) {
            SettingsStore.setIntPref("cid", 0, getApplicationContext());
            stopSelf();
            return;
        }

        ftpSession = new FtpConfig(TransferHolder.transferData.get("id_ftp").getAsInt(), this);
        Log.i(logTag+"y", ftpSession.getFtpClient().toString());
        Log.i(logTag, TransferHolder.transferData.toString());

        Log.i(logTag, "Connecting to server...");

        final FtpCopyService service = this;
        UserSync sync = new UserSync(this);
        connecting = true;
        sync.syncUser(new UserSync.SyncListener() {
            @Override
            public void onComplete(Context context) {

                // Login runs only after a successful user sync, and it uses the ftpSession built
                // above.
                new LoginTask(ftpSession, new LoginTask.LoginListener() {
                    @Override
                    public void onFailure(final String ftpError) {
                        connecting = false;

                        // A task left over from an earlier run is stopped first. The failure
                        // notice then shows the server's error as its content, and that error
                        // becomes lastContent for later updates.
                        if(TransferHolder.copyTask!=null) {
                            TransferHolder.copyTask.stopCopy(Constants.Interruptions.InterruptionMessages.CONNECTION_FAILED, new FileCopyTask.StopListener() {
                                @Override
                                public void onStopping() {
                                    showNotification(getString(R.string.aborting_stransfer), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.ABORTING);
                                }

                                @Override
                                public void onStopped() {
                                    showNotification(lastProgress+"% - " + getString(R.string.connection_failed)+"...", ftpError, new ArrayList<String>(), lastProgress, "0 Kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
                                }
                            });
                        } else {
                            showNotification(lastProgress+"% - " + getString(R.string.connection_failed)+"...", ftpError, new ArrayList<String>(), lastProgress, "0 Kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
                        }
                    }

                    @Override
                    public void onSuccess(final FtpConfig ftpClient) {
                        connecting = false;
                        Log.i(logTag, "Connected...");
                        // Each successful login replaces the shared task. The callbacks below turn
                        // its progress and results into notifications.
                        TransferHolder.copyTask = new FileCopyTask(ftpClient, TransferHolder.transferData, new FileCopyTask.CopyListener() {
                            @Override
                            public void onConnected() {
                                Log.i(logTag, "copy onStart...");
                                showNotification(lastProgress+"% - " + getString(R.string.preparing_transfer)+"...", lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.RUNNING);
                            }

                            @Override
                            public void onStallTick(int tick) {
                                String dots = "";

                                // Builds a space followed by 1 to 3 dots. Tick 0 gives " .", tick
                                // 2 gives " ...", and tick 3 wraps back to " .", so the text
                                // cycles while the copy is stalled.
                                for(int k = -1; k <= tick%3; k++) {
                                    if(k==-1) dots+=" ";
                                    else dots+=".";
                                }

                                showNotification(lastProgress+"% - " + getString(R.string.pending_resume)+dots, lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.RUNNING);
                            }

                            @Override
                            public void onFolderProgress(int i, int total) {
                                // Progress is 0 and the speed is blank while folders are created.
                                // The content shows the count, such as "3/12".
                                showNotification(getString(R.string.creating_folders),
                                        i+"/"+total,
                                        new ArrayList<String>(),
                                        0,
                                        "",
                                        lastSubText,
                                        Constants.RequestCodes.RequestValues.RUNNING);
                            }

                            @Override
                            public void onProgress(JsonObject p) {

                                // Every key read here must be present. JsonObject.get returns null
                                // for a missing key, and the getAs call on that null throws.
                                int percentage = p.get("percentage").getAsInt();
                                long bytes_speed = p.get("bytes_speed").getAsLong();
                                long bytes_transferred = p.get("bytes_transferred").getAsLong();
                                long bytes_total = p.get("bytes_total").getAsLong();
                                String currentFileName = p.get("current_file_name").getAsString();
                                String currentFileProgress = p.get("current_file_progress").getAsString();
                                int currentFilePercentage = p.get("current_file_percentage").getAsInt();
                                int remainingSeconds = p.get("remaining_seconds").getAsInt();

                                if(currentFileName.length()>25) {
                                    // Names longer than 25 characters are cut to 25: the first 18,
                                    // then "...", then the last 4. A 30-character name such as
                                    // "abcdefghijklmnopqrstuvwxyz.txt" becomes
                                    // "abcdefghijklmnopqr....txt".
                                    currentFileName = currentFileName.substring(0, 18)+"..."+currentFileName.substring(currentFileName.length()-4);
                                }

                                // Splits the seconds into clock parts. For example, 3725 gives 1
                                // h, 125 % 3600 / 60 = 2 min and 5 s, shown as "01:02:05". Hours
                                // above 99 print with more digits.
                                int hours = remainingSeconds / 3600,
                                        minutes = (remainingSeconds % 3600) / 60,
                                        seconds = remainingSeconds % 60;

                                String realtimeSeconds = String.format("%02d:%02d:%02d", hours, minutes, seconds);

                                String mTitle = percentage+"% - "+AppUtils.formatFileSize(bytes_transferred)+" / "+AppUtils.formatFileSize(bytes_total);
                                String cattr = currentFileName + " ("+currentFilePercentage+"%)";
                                ArrayList<String> dList = new ArrayList<String>();
                                dList.add(ftpClient.ftpName + " - "+ftpClient.host);
                                dList.add(getString(R.string.folder) + ": " + TransferHolder.transferData.get("folder_to").getAsString());
                                // These three lines, the server, the target folder and the time
                                // left, appear below the main line in the inbox-style
                                // notification.
                                dList.add("Remaining time: "+realtimeSeconds);

                                showNotification(mTitle,
                                        cattr,
                                        dList,
                                        percentage,
                                        AppUtils.formatFileSize(bytes_speed) + "/s",
                                        currentFileProgress,
                                        Constants.RequestCodes.RequestValues.RUNNING);
                            }

                            @Override
                            public void onCopyFailed(FileCopyTask.CopyResult r, String interruption, FtpConfig ftp) {
                                Log.i(logTag, "copy onError... "+r.errorMessage);

                                // These reasons mark a stop that was asked for, so no retry is
                                // queued and the notification set by whoever stopped the task
                                // stays.
                                if( interruption.equals(Constants.Interruptions.InterruptionMessages.BY_USER)
                                        || interruption.equals(Constants.Interruptions.InterruptionMessages.NO_INTERNET)
                                        || interruption.equals(Constants.Interruptions.InterruptionMessages.SERVICE_STOPPED)
                                        || interruption.equals(Constants.Interruptions.InterruptionMessages.CANCELLED)) {

                                } else {
                                    // With maxRetries at 5, failures show attempts (1) through
                                    // (5), and each queues startCopy 20000 ms later. The next
                                    // failure shows paused and resets the count to 0.
                                    if( retryCount < maxRetries) {
                                        showNotification(lastProgress+"% - " + getString(R.string.attempt_to_restart) + " ("+(retryCount+1)+") ...", r.errorMessage, new ArrayList<String>(), lastProgress, "0 Kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
                                        retryCount++;

                                        // Any restart already queued is removed first, so only one
                                        // retry is ever pending.
                                        if(restartHandler!=null) {
                                            restartHandler.removeCallbacks(restartRunnable);
                                        }
                                        restartHandler = new Handler();
                                        restartHandler.postDelayed(restartRunnable, 20000);
                                    } else {
                                        retryCount = 0;
                                        showNotification(lastProgress+"% - " + getString(R.string.paused)+"...", r.errorMessage, new ArrayList<String>(), lastProgress, "0 Kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);

                                    }
                                }

                            }

                            @Override
                            public void onCopyDone(boolean success, FtpConfig ftp) {
                                // The id is cleared first, so a later startCopy or OS restart
                                // finds 0 and stops instead of running the finished transfer
                                // again.
                                SettingsStore.setIntPref("cid", 0, service);
                                networkMonitor.stopListening();

                                Log.i(logTag, "copy onComplete... "+success);

                                ArrayList<String> dList = new ArrayList<String>();
                                dList.add(ftp.ftpName + " - "+ftp.host);
                                dList.add(getString(R.string.folder) + ": " + TransferHolder.transferData.get("folder_to").getAsString());
                                // The foreground notification is removed before the completed
                                // notice is posted under the same id 104. The completed notice
                                // therefore carries no ongoing flag and no Stop action.
                                stopForeground(true);
                                // The file count comes from the size of the transfer's "files"
                                // array. It is shown as the content and as "n/n" in the sub text.
                                showNotification(getString(R.string.completed),
                                        TransferHolder.transferData.get("files").getAsJsonArray().size()+ " " +getString(R.string.files),
                                        dList,
                                        100,
                                        "",
                                        TransferHolder.transferData.get("files").getAsJsonArray().size()+ "/"+TransferHolder.transferData.get("files").getAsJsonArray().size(),
                                        Constants.RequestCodes.RequestValues.COMPLETED);
                                stopSelf();
                            }
                        });


                    }
                });
            }

            @Override
            public void onError() {
                // Reached when the user sync fails. The retry rule is the same as for copy
                // failures, but after the limit the notice reads paused for no internet.
                connecting = false;
                if( retryCount < maxRetries) {
                    showNotification(lastProgress+"% - " + getString(R.string.attempt_to_restart) + " ("+(retryCount+1)+") ...", lastContent, new ArrayList<String>(), lastProgress, "0 Kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
                    retryCount++;

                    if(restartHandler!=null) {
                        restartHandler.removeCallbacks(restartRunnable);
                    }
                    restartHandler = new Handler();
                    restartHandler.postDelayed(restartRunnable, 20000);
                } else {
                    retryCount = 0;
                    showNotification(lastProgress+"% - " + getString(R.string.paused_no_internet), lastContent, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.PAUSED);
                }
            }
        });
    }

    /**
     * Build Notification with NotificationCompat.Builder
     */
    public Notification buildNotification(String title, String content, ArrayList<String> bottomContent, int progress, String bytesSpeed, String currentFileProgress, int type) {

        // The three intents differ only by action. That is enough for PendingIntent to keep them
        // apart even though all of them use request code 0.
        Intent stopIntent = new Intent(this, FtpCopyService.class);
        stopIntent.setAction("net.zalvodex.easyftp.action.ftp.pause");
        PendingIntent pStopIntent = PendingIntent.getService(this, 0,
                stopIntent, 0);

        Intent resumeIntent = new Intent(this, FtpCopyService.class);
        resumeIntent.setAction("net.zalvodex.easyftp.action.ftp.resume");
        PendingIntent pResumeIntent = PendingIntent.getService(this, 0,
                resumeIntent, 0);

        Intent stopServerIntent = new Intent(this, FtpCopyService.class);
        stopServerIntent.setAction("net.zalvodex.easyftp.action.ftp.stop");
        PendingIntent pStopServerIntent = PendingIntent.getService(this, 0,
                stopServerIntent, 0);


        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        String NOTIFICATION_CHANNEL_ID = "net.zalvodex.easyftp.copy";

        // Notification channels exist from Android 8.0 on. Creating a channel with an id that
        // already exists, on every build, does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Ftp Copy Service";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Ftp Copy Service");
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        builder.setOnlyAlertOnce(true); // don't make sound and alert again when the notification is updated

        // Every state except COMPLETED offers Stop, including the upgrade notice.
        if(type!=Constants.RequestCodes.RequestValues.COMPLETED) {
            builder.addAction(R.drawable.stop, "Stop", pStopServerIntent);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.documents));
        if(type==Constants.RequestCodes.RequestValues.STARTING || type==Constants.RequestCodes.RequestValues.COMPLETED) {
            builder.setTicker(title);
            builder.setWhen(System.currentTimeMillis());
        }
        // Only the completion and upgrade notices make a sound, flash and vibrate, and they can be
        // dismissed. Every other type stays ongoing below.
        if(type==Constants.RequestCodes.RequestValues.COMPLETED || type==Constants.RequestCodes.RequestValues.UPGRADE_REQUIRED) {

            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            builder.setLights(Color.GREEN, 300, 3000);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);

            // The upgrade notice sends both its tap and its button to the gtb action. That action
            // opens the uncompleted-transfers screen and ends the service.
            if(type==Constants.RequestCodes.RequestValues.UPGRADE_REQUIRED) {
                Intent gotoBiIntent = new Intent(this, FtpCopyService.class);
                gotoBiIntent.setAction("net.zalvodex.easyftp.action.ftp.gtb");
                PendingIntent pGotoBuyIntent = PendingIntent.getService(this, 0,
                        gotoBiIntent, 0);
                builder.setContentIntent(pGotoBuyIntent);

                builder.addAction(R.drawable.cart, getString(R.string.upgrade), pGotoBuyIntent);
            }

            builder.setOngoing(false);
        } else {
            // STARTING and ABORTING also land in this branch but get neither Play nor Pause, which
            // leaves Stop as their only action.
            if(type==Constants.RequestCodes.RequestValues.PAUSED) {
                builder.addAction(R.drawable.play, "Play", pResumeIntent);
            }

            if(type==Constants.RequestCodes.RequestValues.RUNNING) {
                builder.addAction(R.drawable.pause, "Pause", pStopIntent);
            }

            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MAX);
        }

        builder.setContentTitle(title);
        // The maximum is fixed at 100, so progress is a percentage. The completed notice passes
        // 100 for a full bar.
        builder.setProgress(100, progress, false);
        builder.setContentText(content);

        String lcontent = "";
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // The sub text is put in front only when it is not blank, and RUNNING adds the speed. For
        // example, "3/10", "a.txt (40%)" and "2 KB/s" give "3/10 - a.txt (40%) - 2 KB/s".
        lcontent += (currentFileProgress.trim().equals("") ? "" : currentFileProgress+" - ") + content;
        if(type==Constants.RequestCodes.RequestValues.RUNNING) {
            lcontent += " - " + bytesSpeed;
        }

        inboxStyle.addLine(lcontent);
        for(int i = 0 ; i< bottomContent.size();i++) {
            inboxStyle.addLine(bottomContent.get(i));
        }

        builder.setStyle(inboxStyle);

        // Recorded on every build, including the STARTING one. Later calls that pass lastContent,
        // lastSubText and lastProgress repeat these values.
        lastTitle = title;
        lastSubText = currentFileProgress;
        lastContent = content;
        lastProgress = progress;

        return builder.build();
    }

    /**
     * Show a notification while this service is running.
     */
    public void showNotification(String title, String content, ArrayList<String> bottomContent, int progress, String bytesSpeed, String currentFileProgress, int type) {

        Notification notification =  buildNotification(title, content, bottomContent, progress, bytesSpeed, currentFileProgress, type);

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The id 104 matches startForeground, so while the service is in the foreground this
        // replaces its notification instead of adding a new one.
        notificationManager.notify(104, notification);

    }

    private void resetServiceData() {
        Log.i(logTag, "resetServiceData");
        if(TransferHolder.copyTask!=null) {
            // The empty listener leaves the notification as it is, and the holder is cleared at
            // once, without waiting for onStopped.
            TransferHolder.copyTask.stopCopy(Constants.Interruptions.InterruptionMessages.SERVICE_STOPPED, new FileCopyTask.StopListener() {
                @Override public void onStopping() {

                }

                @Override public void onStopped() {

                }
            });
            TransferHolder.copyTask = null;
        }

        if(networkMonitor!=null) {
            networkMonitor.stopListening();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        Log.v(logTag, "in onBind");
        // Every bind returns the same LocalBinder instance, created with the service.
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(logTag, "in onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(logTag, "in onUnbind");
        // Returning true makes Android call onRebind, instead of onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    public class LocalBinder extends Binder {
    }

    /**
     * These fields are static, so the task and its data are shared by every callback here and
     * outlive a single service instance. startCopy sets transferData, a successful login sets
     * copyTask, and resetServiceData clears copyTask.
     */
    public static class TransferHolder {
        public static FileCopyTask copyTask;
        public static JsonObject transferData;
    }
}
