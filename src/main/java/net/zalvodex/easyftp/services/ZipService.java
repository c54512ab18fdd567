/*
 * Runs one zip job in a foreground service and shows its state in notification 103. A start intent
 * carries the job as a JSON string in its "zip_data" extra. onStartCommand parses that string,
 * posts an initializing notification and calls startZipping. startZipping starts either a
 * ZipStreamer or a ZipCreator thread. Their callbacks go to showZipStart, updateProgress,
 * showFailure and showCompletion, which all build notifications through buildNotification.
 * buildNotification records the last* fields, which the failure notice reuses. The worker threads
 * sit in static fields, so the stop action, onDestroy and onLowMemory can interrupt them.
 */
package net.zalvodex.easyftp.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;

import net.zalvodex.storage.SdCardStorage;
import net.zalvodex.easyftp.Constants;
import net.zalvodex.easyftp.R;
import net.zalvodex.easyftp.upload.ZipStreamer;
import net.zalvodex.easyftp.upload.ZipCreator;
import net.zalvodex.easyftp.utils.AppUtils;

public class ZipService extends Service {

    /**
     * Replaced in onCreate by the runtime class string; it is static, so every instance shares it.
     */
    public static String logTag = "ZipService";
    /**
     * Static, so a later service instance still sees a worker started by an earlier one;
     * resetServiceData interrupts and clears both.
     */
    public static ZipCreator zipThread;
    public static ZipStreamer zipStreamThread;
    private SdCardStorage sdCardStorage;

    /**
     * Written by every buildNotification call; showFailure reads lastProgress and lastSubText back
     * so the failure notice keeps the last percentage and file counter.
     */
    public String lastTitle = "";
    public String lastSubText = "";
    public String lastText = "";
    public int lastProgress = 0;
    // Binder given to clients
    private final IBinder binder = new LocalBinder();

    /**
     * Has no members; onBind returns it as the handle given to clients.
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        logTag = this.getClass().toString();
        sdCardStorage = new SdCardStorage(this);

        Log.i(logTag, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(logTag, "onStartCommand");
        // A null intent is treated as the OS-restart action, which only stops the service, so a
        // sticky restart does not resume a job.
        String action = (intent != null) ? intent.getAction() : "net.zalvodex.easyftp.action.ftp.serviceRestartedByOs";

        if (action.equals("net.zalvodex.easyftp.action.ftp.start")) {
            String zipData = intent.getStringExtra("zip_data");
            Log.i(logTag, "zip_data: " + zipData.length() + " characters");

            // An empty payload stops the service before it enters the foreground.
            if (zipData.equals("")) {
                this.stopSelf();
                return START_STICKY;
            }

            Log.i(logTag, "Received Start Foreground Intent ");

            // Uses id 103, the same id showNotification posts to, so each later notice replaces
            // this one in place.
            startForeground(103, buildNotification("Initializing...",
                    "Preparing to zip files", new ArrayList<String>(), 0,
                    "", "", Constants.RequestCodes.RequestValues.STATE_INIT));


            //Generate JsonObject from Json string
            JsonParser parser = new JsonParser();
            // The payload must be a JSON object; the keys read later are zip_path, part_size,
            // zip_folder, sdcard_zip_folder, zip_name and files.
            JsonObject jsonObject = parser.parse(zipData).getAsJsonObject();

            Log.i(this.logTag, jsonObject.get("zip_path").getAsString());

            startZipping(jsonObject);
        } else if (action.equals("net.zalvodex.easyftp.action.ftp.stop")) {

            // Only live threads are interrupted; a finished or never-started worker is left as is.
            if (zipThread != null && zipThread.isAlive()) {
                zipThread.interrupt();
            }
            if (zipStreamThread != null && zipStreamThread.isAlive()) {
                zipStreamThread.interrupt();
            }


            Log.i(logTag, "Received Stop Foreground Intent");
            stopForeground(true);
            this.stopSelf();
        } else if (action.equals("net.zalvodex.easyftp.action.ftp.serviceRestartedByOs")) {
            stopForeground(true);
            this.stopSelf();
        }

        // If we get killed, after returning from here, restart
        Log.i(logTag, "START_STICKY");
        // Every branch, including the stop branches, ends here with START_STICKY.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts any running worker and clears the static references so the next start begins
        // fresh.
        resetServiceData();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Same cleanup as onDestroy, but the service itself keeps running.
        resetServiceData();
    }

    /**
     * An unsplit archive (part_size 0) written to an SD card folder goes through ZipStreamer.
     * Every other case, including any part_size above 0, uses ZipCreator.
     */
    public void startZipping(final JsonObject jsonObject) {
        // A value of 0 means one unsplit archive; any value above 0 is the size of each part.
        final long partSize = jsonObject.get("part_size").getAsLong();
        final String zipFolder = jsonObject.get("zip_folder").getAsString();

        // Example: zip_folder on the SD card with part_size 0 takes the ZipStreamer branch. The
        // same folder with part_size 10485760 takes the ZipCreator branch.
        if (sdCardStorage.isOnSdCard(zipFolder) && partSize == 0) {
            Log.i(logTag, "ZipCreateOutputStream");
            zipStreamThread = (new ZipStreamer(jsonObject, this, new ZipStreamer.StreamListener() {
                @Override
                public void onStart() {
                    showZipStart(jsonObject);
                }

                @Override
                public void onProgress(JsonObject progress) {
                    updateProgress(progress, zipFolder, jsonObject);
                }

                @Override
                public void onEnd(String failedZipPath) {
                    String zipName = jsonObject.get("zip_name").getAsString();
                    // The streamer ends every run here, with the zip path only when it failed.
                    if (failedZipPath != null) {
                        showFailure(zipName, failedZipPath);
                    } else {
                        showCompletion(zipName, zipFolder, partSize);
                    }
                }
            }));
            zipStreamThread.start();
        } else {
            Log.i(logTag, "ZipCreate");
            zipThread = (new ZipCreator(jsonObject, this, new ZipCreator.ZipListener() {

                @Override
                public void onStart() {
                    showZipStart(jsonObject);
                }

                @Override
                public void onProgress(JsonObject progress) {
                    String folder = zipFolder;
                    // For a split archive whose sdcard_zip_folder is on the SD card, the notice
                    // shows that folder instead of zip_folder.
                    if (sdCardStorage.isOnSdCard(jsonObject.get("sdcard_zip_folder").getAsString()) && partSize > 0) {
                        folder = jsonObject.get("sdcard_zip_folder").getAsString();
                    }
                    updateProgress(progress, folder, jsonObject);
                }

                @Override
                public void onError(final String message, String zipPath) {
                    // The message becomes the notice text, and the file at zipPath is deleted.
                    showFailure(message, zipPath);
                }

                @Override
                public void onFinished(final String zipPath) {
                    String folder = zipFolder;
                    // Same folder choice as in onProgress, so the completion notice names the
                    // folder the progress lines showed.
                    if (sdCardStorage.isOnSdCard(jsonObject.get("sdcard_zip_folder").getAsString()) && partSize > 0) {
                        folder = jsonObject.get("sdcard_zip_folder").getAsString();
                    }
                    String zipName = jsonObject.get("zip_name").getAsString();
                    showCompletion(zipName, folder, partSize);
                }
            }));
            zipThread.start();
        }
    }

    private void showZipStart(JsonObject jsonObject) {
        Log.i(logTag, "upload onStart...");
        JsonArray jsonFiles = jsonObject.get("files").getAsJsonArray();
        // The file counter starts at "1/N", where N is the size of the files array.
        showNotification("Preparing archive...", "", new ArrayList<String>(), 0, "0 kb/s", "1/" + jsonFiles.size(), Constants.RequestCodes.RequestValues.STATE_PROGRESS);
    }

    private void updateProgress(JsonObject progress, String zipFolder, JsonObject jsonObject) {
        final int percentage = progress.get("percentage").getAsInt();
        final long bytes_speed = progress.get("bytes_speed").getAsLong();
        final long bytes_transferred = progress.get("bytes_transferred").getAsLong();
        final long bytes_total = progress.get("bytes_total").getAsLong();
        String file_name = progress.get("current_file_name").getAsString();
        final String files_progress = progress.get("current_file_progress").getAsString();
        final int remaining_seconds = progress.get("remaining_seconds").getAsInt();

        // Names longer than 25 characters keep the first 18, then "...", then the last 4. For
        // example, "a_very_long_archive_entry_name.txt" becomes "a_very_long_archiv....txt", which
        // is 25 characters.
        if (file_name.length() > 25) {
            file_name = file_name.substring(0, 18) + "..." + file_name.substring(file_name.length() - 4);
        }

        // Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05"; more
        // than 99 hours prints more than two hour digits.
        final int hours = remaining_seconds / 3600;
        final int minutes = (remaining_seconds % 3600) / 60;
        final int seconds = remaining_seconds % 60;

        final String timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds);
        final String notificationText = percentage + "% - " + AppUtils.formatFileSize(bytes_transferred) + " / " + AppUtils.formatFileSize(bytes_total);
        ArrayList<String> lines = new ArrayList<>();

        // The part size line appears only for split archives, matching the line showCompletion
        // adds.
        if (jsonObject.get("part_size").getAsLong() > 0) {
            lines.add("Part Size: " + AppUtils.formatFileSize(jsonObject.get("part_size").getAsLong()));
        }

        lines.add(getString(R.string.folder) + ": " + zipFolder);
        lines.add("Remaining time: " + timeString);

        // files_progress is passed as subText, so buildNotification stores it in lastSubText for
        // the end notices.
        showNotification(notificationText, file_name, lines, percentage, AppUtils.formatFileSize(bytes_speed) + "/s", files_progress, Constants.RequestCodes.RequestValues.STATE_PROGRESS);
    }

    private void showFailure(final String text, final String zipPath) {
        // The failure notice reuses the progress and sub text recorded by the last built
        // notification. As in showCompletion, it replaces the ongoing notification and stays after
        // stopSelf.
        stopForeground(true);
        // The bar stays at the last percentage, and STATE_ENDED makes the notice dismissable and
        // audible.
        showNotification(lastProgress + "% - Failed...", text, new ArrayList<String>(), lastProgress, "0 kb/s", lastSubText, Constants.RequestCodes.RequestValues.STATE_ENDED);
        // The unfinished archive left at the zip path is deleted.
        File zipFile = new File(zipPath);
        zipFile.delete();
        this.stopSelf();
    }

    private void showCompletion(final String zipName, final String zipFolder, final long partSize) {
        ArrayList<String> lines = new ArrayList<>();
        // Completion always shows a full bar, and its lines mirror the progress lines without the
        // remaining time.
        if (partSize > 0) {
            lines.add("Part Size: " + AppUtils.formatFileSize(partSize));
        }

        lines.add(getString(R.string.folder) + ": " + zipFolder);

        stopForeground(true);
        // Reuses the file counter from the last progress notice as the sub text.
        showNotification("Completed", zipName, lines, 100, "", lastSubText, Constants.RequestCodes.RequestValues.STATE_ENDED);
        this.stopSelf();
    }

    public Notification buildNotification(String title, String text, ArrayList<String> lines, int progress, String speed, String subText, int notificationType) {
        // The channel is registered on every build on Android O and later; registering an id that
        // already exists leaves a single channel.
        String notificationChannelId = "net.zalvodex.easyftp.zip";
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        CharSequence name = "Ftp Zip Service";// The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
            mChannel.setDescription("Ftp Zip Service");
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.GREEN);
            mChannel.enableVibration(true);
            notificationManager.createNotificationChannel(mChannel);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, notificationChannelId);
        // Progress updates to id 103 would otherwise alert again each time; only the first post
        // alerts.
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.zip));

        // Only the initializing and ending notices get a ticker and a fresh timestamp.
        if (notificationType == Constants.RequestCodes.RequestValues.STATE_INIT || notificationType == Constants.RequestCodes.RequestValues.STATE_ENDED) {
            mBuilder.setTicker(title);
            mBuilder.setWhen(System.currentTimeMillis());
        }

        // End and alert notices get sound, lights and vibration and can be swiped away; every
        // other type is ongoing and high priority.
        if (notificationType == Constants.RequestCodes.RequestValues.STATE_ENDED || notificationType == Constants.RequestCodes.RequestValues.STATE_ALERT) {
            mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setLights(Color.GREEN, 300, 3000);
            mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            mBuilder.setOngoing(false);
        } else {
            mBuilder.setOngoing(true);
            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        mBuilder.setContentTitle(title);
        // A determinate bar, with progress expected in the range 0 to 100.
        mBuilder.setProgress(100, progress, false);
        mBuilder.setContentText(text);

        NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
        // Example: subText "2/5", text "file.txt" and speed "1.2 MB/s" give "2/5 - file.txt - 1.2
        // MB/s" for a progress notice, and "2/5 - file.txt" for any other type. A blank subText
        // drops the "2/5 - " prefix.
        String displayText = (!subText.trim().equals("")) ? subText + " - " : "";
        displayText += text;
        inbox.addLine((notificationType == Constants.RequestCodes.RequestValues.STATE_PROGRESS) ? displayText + " - " + speed : displayText);


        for (int i = 0; i < lines.size(); i++) {
            inbox.addLine(lines.get(i));
        }
        mBuilder.setStyle(inbox);
        // Recorded before building, so the fields always describe the most recently built notice,
        // whether or not it was posted.
        lastTitle = title;
        lastSubText = subText;
        lastText = text;
        lastProgress = progress;
        return mBuilder.build();
    }


    //show notification
    public void showNotification(String title, String text, ArrayList<String> lines, int progress, String speed, String subText, int notificationType) {
        Notification notification = buildNotification(title, text, lines, progress, speed, subText, notificationType);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under 103 replaces the foreground notice while the service is in the foreground,
        // and leaves a standalone notice after stopForeground.
        notificationManager.notify(103, notification);
    }

    private void resetServiceData() {
        Log.i(logTag, "resetServiceData");
        if (zipThread != null) {
            if (zipThread.isAlive()) {
                zipThread.interrupt();
            }
            zipThread = null;

        }

        if (zipStreamThread != null) {
            if (zipStreamThread.isAlive()) {
                zipStreamThread.interrupt();
            }
            zipStreamThread = null;
        }

    }


    @Override
    public IBinder onBind(Intent intent) {
        Log.v(logTag, "in onBind");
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
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
}
