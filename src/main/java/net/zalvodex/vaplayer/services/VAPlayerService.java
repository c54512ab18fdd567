/*
 * Plays a playlist of local or FTP-streamed media through a VideoPlayer and mirrors its state in a
 * custom notification. Intents carrying action strings drive it. The poweron action builds the
 * player, reads the catalog and options from the extras, reads durations and starts the selected
 * item. The play, pause, prev, next, rewind, forward and poweroff actions come from the
 * notification buttons built by actionIntent, and they assume poweron has already set player and
 * playlistAdapter. Player callbacks write playerState and bufferedPosition, which
 * buildNotification reads, and a one-thread scheduler redraws the notification each second while
 * in foreground mode. Bound clients reach the same instance through LocalBinder and the getters.
 */
package net.zalvodex.vaplayer.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.zalvodex.vaplayer.AppResources;
import net.zalvodex.vaplayer.PlayerStates;
import net.zalvodex.vaplayer.VAActPlayer;
import net.zalvodex.vaplayer.VaSerializableItem;
import net.zalvodex.vaplayer.VideoPlayer;
import net.zalvodex.vaplayer.catalog.CatalogAdapter;
import net.zalvodex.vaplayer.catalog.CatalogItem;
import net.zalvodex.vaplayer.ftp.FtpParams;
import net.zalvodex.vaplayer.ftp.FtpStreamer;
import net.zalvodex.vaplayer.utils.PlayerUtils;

public class VAPlayerService extends Service implements VaSerializableItem{
    // player
    public static String TAG = "VAPlayerService";
    /**
     * Created by each poweron intent and set to null only by resetServiceData in onDestroy; every
     * control and the notification read it.
     */
    private VideoPlayer player = null;
    /**
     * From the "player_type" extra. Type 0 releases the player before each item, reads durations
     * and derives buffering state. Type 1 records the video size and rewinds to the start on
     * completion.
     */
    private int playerType = 0;
    // 0: local file, 1: ftp file
    private int fileType = 0;
    /**
     * One of the PlayerStates values, written by the controls and the player callbacks;
     * buildNotification uses it to choose between the play button, the pause button and the
     * buffering indicator.
     */
    private int playerState = PlayerStates.StateHolder.State.PAUSED;
    /**
     * A new streamer is made for each FTP item; releasePlayers and onDestroy stop the current one.
     */
    private FtpStreamer ftpLoader = null;
    /**
     * Milliseconds of media buffered so far, derived from the buffering percentage; shown as the
     * secondary progress bar.
     */
    private int bufferedPosition = 0;
    /**
     * Handle of the repeating notification refresh; replaced on each schedule and cancelled by the
     * task itself when it should stop.
     */
    private ScheduledFuture updateTask;
    /**
     * A single thread, so refreshes run one at a time off the main thread; onDestroy shuts it
     * down.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    // service
    private IBinder binder = new LocalBinder();
    /**
     * Extras of the last intent that carried "player_type"; copied into the notification's tap
     * intent so the activity opens with the same setup.
     */
    private Bundle extras;

    /**
     * Holds the catalog and the selected item; prev, next, the notification title and the
     * "index/count" text all come from it.
     */
    private CatalogAdapter playlistAdapter;
    private ArrayList<CatalogItem> catalog;

    /**
     * The service's own flag returned by isPlaying, separate from player.isPlaying. play and
     * playItem set it, pause clears it, startForegroundMode sets it false, stopForegroundMode sets
     * it true, and the refresh task clears it when the player stops.
     */
    private boolean playing = false;
    /**
     * Host, port, user and password for initFtpFile; null unless the poweron intent had
     * "ftp_params".
     */
    private FtpParams ftpParams;
    private String cacheFolder;
    /**
     * Passed unchanged to FtpStreamer.start; defaults to 700 when the extra is missing.
     */
    private int cacheSize;
    /**
     * Filled only for player type 1, once the media is prepared.
     */
    private int videoWidth = 0, videoHeight = 0;
    /**
     * Set by onTransferLimitReached and never cleared in this class.
     */
    public boolean transferLimitReached = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }


    /**
     * True between startForegroundMode and stopForegroundMode; progress updates run only while it
     * is set.
     */
    private boolean foreground = false;

    @Override

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        // Get request info from intent

        String action = "net.zalvodex.vaplayer.action.player.serviceRestartedByOs";
        // A null intent means the system restarted this sticky service. action then keeps the
        // restart string, and that branch only logs.
        if(intent != null){
            action = intent.getAction();
            // Only intents that carry "player_type" replace extras. Button intents carry just an
            // action, so the poweron extras survive for the notification.
            if(intent.hasExtra("player_type")) {
                extras = intent.getExtras();
            }
            Log.i(TAG, "got extras");
        }
        Log.i(TAG, action);
        // Each poweron builds a new VideoPlayer and a new playlist. Any earlier player object is
        // left in place, not released here.
        if (action.equals("net.zalvodex.vaplayer.action.player.poweron")) {
            Log.i(TAG, "Received Start Foreground Intent ");

                // init player
                player = new VideoPlayer(this);
                // Listeners are registered before playItem opens the first item, so the prepared
                // callback that starts playback is already in place.
                setupPlayerListeners();

                // Without extras the defaults are the PlayerUtils cache folder, a size of 700, and
                // 0 for both player type and file type.
                cacheFolder = intent.getExtras().getString("cache_folder", PlayerUtils.getCacheFolder(this));
                cacheSize = intent.getExtras().getInt("cache_size", 700);
                playerType  = intent.getExtras().getInt("player_type", 0);

                fileType = intent.getExtras().getInt("player_file_type", 0);

                // get the file and create a playlist

                String file = intent.getExtras().getString("file_ab_path", "");

                // With no "catalog" extra, or an empty one, the playlist becomes the single file
                // from "file_ab_path".
                catalog = new ArrayList<CatalogItem>();
                if(intent.hasExtra("catalog")){
                    this.catalog = (ArrayList<CatalogItem>)intent.getSerializableExtra("catalog");
                }
                if(catalog.size() == 0){
                    catalog.add(new CatalogItem(file,true, 0L, new Date()));
                }

                // load durations

                if(playerType == 0){
                    // Durations are read only for player type 0. FTP items are probed by name in
                    // the cache folder, missing files are skipped, and a failed read leaves the
                    // item's duration unchanged.
                    for(int i=0; i<catalog.size(); i++){
                        CatalogItem item = catalog.get(i);
                        String path = item.getPath();
                        if(fileType == 1) {
                            path = cacheFolder+"/"+item.getName();
                            Log.i(TAG, path);
                        }
                        if(new File(path).exists()){
                            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                            try{
                                // extractMetadata returns the duration as a string of
                                // milliseconds. A missing value makes parseInt throw, and the
                                // catch skips that item.
                                Uri uri = Uri.parse(path);
                                mmr.setDataSource(this, uri);
                                int duration = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                                item.setDuration(duration);
                            }catch(Exception e){
                            }
                            // Release sits in its own try so it still runs when reading the
                            // duration failed.
                            try{
                                mmr.release();
                            }catch(Exception e){
                            }
                        }
                    }
                }

                // The adapter must exist before selectByPath and playItem, which both go through
                // it.
                playlistAdapter = new CatalogAdapter(this, android.R.layout.simple_list_item_1, catalog);
                ftpParams = null;


                // Read before playItem, because initFtpFile builds the address from these
                // parameters.
                if(intent.hasExtra("ftp_params"))
                    ftpParams = (FtpParams) intent.getSerializableExtra("ftp_params");

                // Marks the item whose path equals the requested file, and that item is then
                // played first.
                playlistAdapter.selectByPath(file);

                playItem(playlistAdapter.getSelectedItem());

        }else if (action.equals("net.zalvodex.vaplayer.action.player.play")) {
            Log.i(TAG, "Clicked play");
            this.play();
        }else if (action.equals("net.zalvodex.vaplayer.action.player.pause")) {
            Log.i(TAG, "Clicked pause");
            this.pause();
        }else if (action.equals("net.zalvodex.vaplayer.action.player.prev")) {
            Log.i(TAG, "Clicked prev");
            this.prev();
        }else if (action.equals("net.zalvodex.vaplayer.action.player.next")) {
            Log.i(TAG, "Clicked next");
            this.next();
        }else if (action.equals("net.zalvodex.vaplayer.action.player.rewind")) {
            Log.i(TAG, "Clicked rewind");
            this.rewind();
        }else if (action.equals("net.zalvodex.vaplayer.action.player.forward")) {
            Log.i(TAG, "Clicked forward");
            this.forward();
        }else if (action.equals("net.zalvodex.vaplayer.action.player.poweroff")) {
            this.powerOff();
        }else if (action.equals("net.zalvodex.vaplayer.action.player.serviceRestartedByOs")) {
            Log.i(TAG, "Received Stop Foreground Intent");
        }
        Log.i(TAG, "START_STICKY");
        return START_STICKY;
    }

    /**
     * startProgressUpdates does nothing outside foreground mode, so in that case only this one
     * notification refresh happens.
     */
    public void play(){
        playing = true;
        player.start();
        playerState = PlayerStates.StateHolder.State.PLAYING;
        updateNotification();
        startProgressUpdates();
    }

    /**
     * No rescheduling is needed. The running refresh task sees the player stopped, draws once more
     * and cancels itself.
     */
    public void pause(){
        playing = false;
        player.pause();
        playerState = PlayerStates.StateHolder.State.PAUSED;
        updateNotification();
    }

    /**
     * Steps back 20 seconds: a position of 65000 ms seeks to 45000.
     */
    public void rewind(){
        int millis = 20*1000;
        player.seekTo(player.getCurrentPosition()-millis);
        updateNotification();
    }

    /**
     * Steps ahead 20 seconds: a position of 65000 ms seeks to 85000.
     */
    public void forward(){
        int millis = 20*1000;
        player.seekTo(player.getCurrentPosition()+millis);
        updateNotification();
    }

    /**
     * playItem already restarts the updates; this call draws the new title at once instead of a
     * second later.
     */
    public void prev(){
        this.playItem(playlistAdapter.previousItem());
        updateNotification();
    }

    public void next(){
        this.playItem(playlistAdapter.nextItem());
        updateNotification();
    }

    /**
     * Foreground mode and the notification are removed first. stopSelf then leads to onDestroy,
     * which releases the player.
     */
    public void powerOff(){
        stopForegroundMode();
        stopSelf();
    }

    /**
     * Notification id 561 is shared by every notification this service posts. buildNotification
     * reads player, playlistAdapter and extras, so this needs a prior poweron.
     */
    public void startForegroundMode(){
        foreground = true;
        playing = false;
        startForeground(561, buildNotification());
        startProgressUpdates();
    }

    /**
     * The explicit cancel also clears a notification posted by updateNotification outside
     * foreground mode. The refresh task sees foreground false on its next tick and cancels itself.
     */
    public void stopForegroundMode(){
        stopForeground(true);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(561);
        foreground = false;
        playing = true;
    }

    /**
     * Type 0 releases the old player and loader before opening; type 1 reuses them. State stays
     * BUFFERING until onPrepared sets PLAYING. The item is marked selected only after opening
     * starts.
     */
    public void playItem(CatalogItem item){
        // create the file - if ftp
        // set selectedItem
        if(playerType == 0) releasePlayers();
        playing = true;
        playerState = PlayerStates.StateHolder.State.BUFFERING;
        switch(fileType){
            case 0:
                this.initLocalFile(item.getPath());
                break;
            case 1:
                this.initFtpFile(item.getPath());
                break;
        }
        startProgressUpdates();
        playlistAdapter.setSelectedItem(item);
    }

    /**
     * Neither reference is cleared, so playItem can open the next item on the same VideoPlayer
     * object.
     */
    public void releasePlayers(){

        if(ftpLoader != null){
            ftpLoader.stop();
        }
        if(player != null){

            player.release();

        }
    }

    /**
     * Refreshes the notification once per second, and only in foreground mode. Each call cancels
     * the task scheduled before, so only one task runs.
     */
    public void startProgressUpdates(){
        // Outside foreground mode no task is scheduled; any earlier task stops itself on its next
        // tick.
        if(!foreground){
            return;
        }
        Runnable task = new Runnable(){
            @Override
            public void run() {
                if(!foreground){
                    if(updateTask != null)
                        updateTask.cancel(false);
                    return;
                }
                if(player == null){
                    playing = false;
                    if(updateTask != null)
                        updateTask.cancel(false);
                    return;
                }
                // When playback has stopped the task cancels itself but still falls through to one
                // last redraw, so the notification shows the paused state.
                if(!player.isPlaying()){
                    playing = false;
                    if(updateTask != null)
                        updateTask.cancel(false);
                }
                updateNotification();
            }
        };
        if(updateTask != null)
            updateTask.cancel(false);
        // The first refresh runs one second after scheduling, then once each second.
        updateTask = scheduler.scheduleAtFixedRate(task, 1, 1, TimeUnit.SECONDS);
    }

    public void setupPlayerListeners(){

        // player callbacks
        player.setSeekListener(new VideoPlayer.SeekListener() {
            @Override
            public void onSeekComplete(MediaPlayer m) {
            }
            @Override
            public void onSeek(int time) {
            }
        });

        // Buffering start and end map to BUFFERING and PLAYING; returning true marks those events
        // as handled.
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {

            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {

                switch (what) {
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        Log.i(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        playerState = PlayerStates.StateHolder.State.BUFFERING;
                        return true;

                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        playerState = PlayerStates.StateHolder.State.PLAYING;
                        return true;
                    default:
                        return false;
                }
            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener(){
            @Override
            public void onBufferingUpdate(MediaPlayer p, int percent) {
                // Converts percent to milliseconds: 40% of a 300000 ms item gives 120000.
                bufferedPosition = percent * p.getDuration() / 100;

                // For type 0 any non-paused state first becomes PLAYING. It turns to BUFFERING
                // when the playhead is within 5 s of the buffered end and the buffer is not
                // complete. With 120000 buffered, position 116000 gives BUFFERING and 100000 gives
                // PLAYING.
                if(playerType == 0){
                    if(playerState != PlayerStates.StateHolder.State.PAUSED){
                        playerState = PlayerStates.StateHolder.State.PLAYING;
                    }
                    if(playerState == PlayerStates.StateHolder.State.PLAYING &&
                            p.getCurrentPosition() >= (bufferedPosition - 5000) && bufferedPosition < p.getDuration())
                    {
                        playerState = PlayerStates.StateHolder.State.BUFFERING;
                    }
                }
            }
        });

        // Playback starts as soon as the item is prepared; nothing needs to call play. Only player
        // type 1 records the video size returned by getVideoWidth and getVideoHeight.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.i(TAG, "ready, lets play");
                // player type 1 keeps the video dimensions
                if(playerType == 1){
                    videoWidth = player.getMediaPlayer().getVideoWidth();
                    videoHeight = player.getMediaPlayer().getVideoHeight();
                }
                player.start();
                playerState = PlayerStates.StateHolder.State.PLAYING;
            }
        });

        // Completion fired more than 6 s before the end is ignored. For a 300000 ms item, position
        // 290000 is below 294000, so nothing happens. Otherwise type 1 rewinds to 0 and type 0
        // moves to the next item.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.i(TAG, "onCOmpletition " + mediaPlayer.getCurrentPosition() + " - " + mediaPlayer.getDuration());
                if(mediaPlayer.getCurrentPosition() < (mediaPlayer.getDuration() - 6000))
                {
                    return;
                }
                playerState = PlayerStates.StateHolder.State.COMPLETED;
                if(playerType == 1){
                    player.seekTo(0);
                }else{
                    CatalogItem nextItem = playlistAdapter.nextItem();
                    playItem(nextItem);
                    updateNotification();
                }
            }
        });
    }

    /**
     * open only prepares the media; the prepared listener starts playback.
     */
    public void initLocalFile(String filename){
        Log.i(TAG, "init local file " + filename);
        player.open(filename);
    }

    /**
     * The item path is appended straight after the port, so it must begin with "/". The player
     * then opens the local file that the streamer fills in the cache folder.
     */
    public void initFtpFile(String file){
        String ftpAddress = "ftp://"+ftpParams.host+":"+ftpParams.port+file;

        Log.i(TAG, ftpAddress + " ftp_file_url");
        ftpLoader = new FtpStreamer(this);
        ftpLoader.init();
        ftpLoader.start(cacheFolder, cacheSize, ftpAddress, ftpParams.user, ftpParams.password);
        String localFile = ftpLoader.getLocalFile();
        // start playing
        player.open(localFile);
    }

    /**
     * The scheduler stops first so no refresh runs against the player that resetServiceData
     * releases and clears.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        scheduler.shutdown();
        if(ftpLoader != null){
            ftpLoader.stop();
        }
        resetServiceData();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The player object stays, so the notification and the commands keep working; the next
        // item opens a new media player.
        if(player != null){
            player.release();
        }
    }

    /**
     * Builds two views: a compact one with play or pause and stop, and a big one that adds prev,
     * next, rewind and forward. When the player is running, the button shows pause and the spinner
     * replaces the note while BUFFERING. When it is stopped but BUFFERING, it still shows pause
     * and the spinner. Otherwise it shows play and the icon.
     */
    public Notification buildNotification() {
        Intent notificationIntent = new Intent(this, VAActPlayer.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.putExtras(extras);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendingIntent);

        RemoteViews mExpandedView = new RemoteViews(getPackageName(),
                AppResources.Layout.va_notification);
        mExpandedView.setTextViewText(AppResources.Id.title, playlistAdapter.getSelectedItem().getName());
        if(player.isPlaying()){ // pause
            mExpandedView.setOnClickPendingIntent(AppResources.Id.btn_play_pause, actionIntent("net.zalvodex.vaplayer.action.player.pause"));
            mExpandedView.setImageViewResource(AppResources.Id.btn_play_pause, AppResources.Drawable.ic_pause_32dp);
            mExpandedView.setViewVisibility(AppResources.Id.icon, View.GONE);
            if(getPlayerState() == PlayerStates.StateHolder.State.BUFFERING) {
                mExpandedView.setViewVisibility(AppResources.Id.prg_note, View.GONE);
                mExpandedView.setViewVisibility(AppResources.Id.prg_buffering, View.VISIBLE);
            }else{
                mExpandedView.setViewVisibility(AppResources.Id.prg_note, View.VISIBLE);
                mExpandedView.setViewVisibility(AppResources.Id.prg_buffering, View.GONE);
            }
        }else{
            if(playerState == PlayerStates.StateHolder.State.BUFFERING) {
                mExpandedView.setOnClickPendingIntent(AppResources.Id.btn_play_pause, actionIntent("net.zalvodex.vaplayer.action.player.pause"));
                mExpandedView.setImageViewResource(AppResources.Id.btn_play_pause, AppResources.Drawable.ic_pause_32dp);
                mExpandedView.setViewVisibility(AppResources.Id.icon, View.GONE);
                mExpandedView.setViewVisibility(AppResources.Id.prg_note, View.GONE);
                mExpandedView.setViewVisibility(AppResources.Id.prg_buffering, View.VISIBLE);
            }else{
                mExpandedView.setOnClickPendingIntent(AppResources.Id.btn_play_pause, actionIntent("net.zalvodex.vaplayer.action.player.play"));
                mExpandedView.setImageViewResource(AppResources.Id.btn_play_pause, AppResources.Drawable.ic_play_arrow_32dp);
                mExpandedView.setViewVisibility(AppResources.Id.icon, View.VISIBLE);
                mExpandedView.setViewVisibility(AppResources.Id.prg_note, View.GONE);
                mExpandedView.setViewVisibility(AppResources.Id.prg_buffering, View.GONE);
            }
        }
        // Both bars are scaled to the item's duration; the secondary one shows the buffered
        // milliseconds.
        mExpandedView.setProgressBar(AppResources.Id.progress_secondary, player.getDuration(), getBufferedPosition(), false);
        mExpandedView.setProgressBar(AppResources.Id.progress, player.getDuration(), player.getCurrentPosition(), false);
        mExpandedView.setTextViewText(AppResources.Id.elapsed_time, formatTime(player.getCurrentPosition()));

        // Shows the adapter's selected index and item count joined by a slash.
        mExpandedView.setTextViewText(AppResources.Id.catalog_info, playlistAdapter.getSelectedIndex()+"/"+playlistAdapter.getCount());
        mExpandedView.setTextViewText(AppResources.Id.total_time, formatTime(player.getDuration()));
        mExpandedView.setOnClickPendingIntent(AppResources.Id.btn_stop, actionIntent("net.zalvodex.vaplayer.action.player.poweroff"));

        builder.setCustomContentView(mExpandedView);

        RemoteViews mcustomBigContentView = new RemoteViews(getPackageName(),
                AppResources.Layout.va_notification_big);
        mcustomBigContentView.setTextViewText(AppResources.Id.title, playlistAdapter.getSelectedItem().getName());

        if(player.isPlaying()){ // pause
            mcustomBigContentView.setOnClickPendingIntent(AppResources.Id.btn_play_pause, actionIntent("net.zalvodex.vaplayer.action.player.pause"));
            mcustomBigContentView.setImageViewResource(AppResources.Id.btn_play_pause, AppResources.Drawable.ic_pause_32dp);
            mcustomBigContentView.setViewVisibility(AppResources.Id.icon, View.GONE);
            if(getPlayerState() == PlayerStates.StateHolder.State.BUFFERING) {
                mcustomBigContentView.setViewVisibility(AppResources.Id.prg_note, View.GONE);
                mcustomBigContentView.setViewVisibility(AppResources.Id.prg_buffering, View.VISIBLE);
            }else{
                mcustomBigContentView.setViewVisibility(AppResources.Id.prg_note, View.VISIBLE);
                mcustomBigContentView.setViewVisibility(AppResources.Id.prg_buffering, View.GONE);
            }
        }else{
            if(playerState == PlayerStates.StateHolder.State.BUFFERING) {
                mcustomBigContentView.setOnClickPendingIntent(AppResources.Id.btn_play_pause, actionIntent("net.zalvodex.vaplayer.action.player.pause"));
                mcustomBigContentView.setImageViewResource(AppResources.Id.btn_play_pause, AppResources.Drawable.ic_pause_32dp);
                mcustomBigContentView.setViewVisibility(AppResources.Id.icon, View.GONE);
                mcustomBigContentView.setViewVisibility(AppResources.Id.prg_note, View.GONE);
                mcustomBigContentView.setViewVisibility(AppResources.Id.prg_buffering, View.VISIBLE);
            }else{
                mcustomBigContentView.setOnClickPendingIntent(AppResources.Id.btn_play_pause, actionIntent("net.zalvodex.vaplayer.action.player.play"));
                mcustomBigContentView.setImageViewResource(AppResources.Id.btn_play_pause, AppResources.Drawable.ic_play_arrow_32dp);
                mcustomBigContentView.setViewVisibility(AppResources.Id.icon, View.VISIBLE);
                mcustomBigContentView.setViewVisibility(AppResources.Id.prg_note, View.GONE);
                mcustomBigContentView.setViewVisibility(AppResources.Id.prg_buffering, View.GONE);
            }
        }
        mcustomBigContentView.setProgressBar(AppResources.Id.progress_secondary, player.getDuration(), getBufferedPosition(), false);
        mcustomBigContentView.setProgressBar(AppResources.Id.progress, player.getDuration(), player.getCurrentPosition(), false);
        mcustomBigContentView.setTextViewText(AppResources.Id.elapsed_time, formatTime(player.getCurrentPosition()));

        mcustomBigContentView.setTextViewText(AppResources.Id.catalog_info, playlistAdapter.getSelectedIndex()+"/"+playlistAdapter.getCount());
        mcustomBigContentView.setTextViewText(AppResources.Id.total_time, formatTime(player.getDuration()));

        mcustomBigContentView.setOnClickPendingIntent(AppResources.Id.btn_stop, actionIntent("net.zalvodex.vaplayer.action.player.poweroff"));
        mcustomBigContentView.setOnClickPendingIntent(AppResources.Id.btn_prev, actionIntent("net.zalvodex.vaplayer.action.player.prev"));
        mcustomBigContentView.setOnClickPendingIntent(AppResources.Id.btn_next, actionIntent("net.zalvodex.vaplayer.action.player.next"));
        mcustomBigContentView.setOnClickPendingIntent(AppResources.Id.btn_rewind, actionIntent("net.zalvodex.vaplayer.action.player.rewind"));
        mcustomBigContentView.setOnClickPendingIntent(AppResources.Id.btn_forward, actionIntent("net.zalvodex.vaplayer.action.player.forward"));
        builder.setCustomBigContentView(mcustomBigContentView);

        builder.setSmallIcon(AppResources.Drawable.ic_music_note_32dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), AppResources.Drawable.ic_music_note_32dp));

        return builder.build();
    }

    public void updateNotification(){
        Notification not = buildNotification();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(561, not);
    }

    /**
     * Hours appear only when the current item lasts at least an hour, so elapsed and total time
     * share one format. 3725000 ms gives "01:02:05" for a long item, and 125000 ms gives "02:05"
     * for a short one.
     */
    public String formatTime(long millis) {
        int durhours = player.getDuration() / (1000*60*60);
        StringBuffer buf = new StringBuffer();
        int hours = (int) (millis / (1000*60*60));
        int minutes = (int) ((millis % (1000*60*60)) / (1000*60));
        int seconds = (int) (((millis % (1000*60*60)) % (1000*60)) / 1000);
        if(durhours > 0){
            buf .append(String.format("%02d", hours))
                .append(":");
        }
        buf.append(String.format("%02d", minutes))
            .append(":")
            .append(String.format("%02d", seconds));
        return buf.toString();
    }

    /**
     * Every button uses request code 0. The PendingIntents still differ because their intents
     * carry different actions.
     */
    public PendingIntent actionIntent(String action){
        Intent intent = new Intent(this, VAPlayerService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, 0,
                intent, 0);
    }

    /**
     * Clearing the reference lets the refresh task see no player and stop itself.
     */
    private void resetServiceData(){
        Log.i(TAG, "resetServiceData");
        if(player != null){
            player.release();
            player = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "in onBind");
        return binder;
    }

    /**
     * Returns this service instance, so clients in the same process call its methods directly.
     */
    public class LocalBinder extends Binder {
        public VAPlayerService getService() {
            return VAPlayerService.this;
        }
    }

    /**
     * Relies on playlistAdapter, which exists only after a poweron intent.
     */
    public CatalogItem getCurrentItem(){
        return playlistAdapter.getSelectedItem();
    }

    public CatalogAdapter getAdapter(){
        return playlistAdapter;
    }

    public VideoPlayer getPlayer(){
        return player;
    }

    public int getBufferedPosition(){
        return bufferedPosition;
    }

    public int getPlayerType(){
        return playerType;
    }

    public int getVideoWidth(){
        return videoWidth;
    }

    public int getVideoHeight(){
        return videoHeight;
    }

    public int getPlayerState(){
        return this.playerState;
    }

    /**
     * Returns the service flag, which can differ from player.isPlaying, for example right after
     * startForegroundMode.
     */
    public boolean isPlaying(){
        return playing;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "in onRebind");
        super.onRebind(intent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "in onUnbind");
        return true;
    }

    /**
     * Leaves foreground mode and releases the players, then posts a message on the same id 561 in
     * place of the player controls. The message gives the limit formatted by PlayerUtils.
     */
    public void onTransferLimitReached(Long limit){
        this.stopForegroundMode();
        releasePlayers();
        Log.i(TAG, "onabe "+PlayerUtils.formatSize(limit));
        this.transferLimitReached = true;

        Notification notification = buildMessageNotification(getString(AppResources.Strings.transfer_limit_reached)+"...\n"+getString(AppResources.Strings.available_bytes, PlayerUtils.formatSize(limit)));
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(561, notification);
    }

    /**
     * Reuses the compact layout with the buttons, progress bars and times hidden, so only the
     * message text and the icon show. No tap intent is set.
     */
    public Notification buildMessageNotification(String message){
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);


        RemoteViews mExpandedView = new RemoteViews(getPackageName(),
                AppResources.Layout.va_notification);


        mExpandedView.setTextViewText(AppResources.Id.title, message);
        mExpandedView.setViewVisibility(AppResources.Id.btn_play_pause, View.GONE);
        mExpandedView.setViewVisibility(AppResources.Id.btn_stop, View.GONE);

        mExpandedView.setViewVisibility(AppResources.Id.icon, View.VISIBLE);
        mExpandedView.setViewVisibility(AppResources.Id.prg_note, View.GONE);
        mExpandedView.setViewVisibility(AppResources.Id.prg_buffering, View.GONE);
        mExpandedView.setViewVisibility(AppResources.Id.progress_secondary, View.GONE);
        mExpandedView.setViewVisibility(AppResources.Id.progress, View.GONE);
        mExpandedView.setViewVisibility(AppResources.Id.elapsed_time, View.GONE);
        mExpandedView.setViewVisibility(AppResources.Id.catalog_info, View.GONE);
        mExpandedView.setViewVisibility(AppResources.Id.total_time, View.GONE);

        builder.setCustomContentView(mExpandedView);

        builder.setSmallIcon(AppResources.Drawable.ic_music_note_32dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), AppResources.Drawable.ic_music_note_32dp));

        return builder.build();
    }

}
