/*
 * Wraps one Android MediaPlayer behind the MediaController.MediaPlayerControl interface and draws
 * its video onto a TextureView's SurfaceTexture. The player, its state code, the surface and the
 * pending seek position are static, so every VideoPlayer instance drives the same player, and a
 * later instance's open() reroutes that player's events to its own callbacks. open() stores the
 * url and calls prepare(), which builds the player and starts asynchronous preparation. The
 * internal callbacks then update the state code and pass each event to the listener set on the
 * instance. Most controls check isReady() first, and release() must run before another url can be
 * loaded.
 */
package net.zalvodex.vaplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.IOException;

public class VideoPlayer implements MediaController.MediaPlayerControl  {
    /**
     * When preparation ends the state becomes 2, which isReady() accepts, so the seekTo here
     * reaches the player. A seekTo(5000) made while preparing was stored in pendingSeekPosition
     * and is applied now; otherwise playback is placed at 0. The controls are enabled before the
     * caller's listener runs.
     */
    MediaPlayer.OnPreparedListener preparedCallback = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            state = 2;

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            pausable = seekBackwardable = seekForwardable = true;

            int seekToPosition = pendingSeekPosition;
            if (seekToPosition != 0) {
                seekTo(seekToPosition);
            } else {
                seekTo(0);
            }
            if (mediaController != null) {
                mediaController.setEnabled(true);
            }

            if (preparedListener != null) {
                preparedListener.onPrepared(mp);
            }
        }
    };

    TextureView.SurfaceTextureListener surfaceCallback = new TextureView.SurfaceTextureListener() {
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A new texture needs a new Surface; the one kept for the old texture draws nowhere.
            if (surfaceTexture != surface) VideoPlayer.surface = null;
            surfaceTexture = surface;

            if (mediaPlayer != null) {
                // The Surface is built once per texture and kept in a static field, so later
                // players reuse it. If no player exists yet, prepare() attaches the stored texture.
                if (VideoPlayer.surface == null) {
                    VideoPlayer.surface = new Surface(surface);
                }
                mediaPlayer.setSurface(VideoPlayer.surface);
            }
        }

        // Returning false keeps the TextureView from releasing the SurfaceTexture itself, so the
        // texture and the Surface built on it stay with this class.
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}

        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    };

    private MediaPlayer.OnCompletionListener completionCallback = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            // A second completion report while already in state 5 is ignored, so the controller is
            // hidden and the listener told once until the state changes again.
            if (state == 5) return;
            state = 5;

            if (mediaController != null) mediaController.hide();
            if (completionListener != null) completionListener.onCompletion(mediaPlayer);
        }
    };

    private MediaPlayer.OnErrorListener errorCallback = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // State -1 makes isReady() false, so start, seekTo and getDuration do nothing or
            // return defaults until the player is released and opened again. Returning true marks
            // the error as handled, which keeps MediaPlayer from also calling the completion
            // listener.
            state = -1;
            if (errorListener != null) if (errorListener.onError(mediaPlayer, what, extra)) return true;

            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener bufferingCallback = new MediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercentage = percent;
            if (bufferingListener != null) bufferingListener.onBufferingUpdate(mp, percent);
        }
    };

    private MediaPlayer.OnInfoListener infoCallback = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (infoListener != null) {
                infoListener.onInfo(mp, what, extra);
            }
            // True reports the info event as handled whether or not a listener is set.
            return true;
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteCallback = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Without setSeekListener a completed seek reports to no one, as in seekTo.
            if (seekListener != null) seekListener.onSeekComplete(mp);
        }
    };

    private Context context;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private static MediaController mediaController;
    private SeekListener seekListener;
    private int timeout = 2000;
    interface PlaybackListener {
        void onStart();
        void onPause();
    }

    /**
     * Static, so all instances share one player; getMediaPlayer() returns it, or null after
     * release().
     */
    private static MediaPlayer mediaPlayer;
    private static int videoWidth;
    private static int videoHeight;
    private static int bufferPercentage;
    private static String url;
    private static SurfaceTexture surfaceTexture;
    private static Surface surface;
    private static int pendingSeekPosition;
    // -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused or stopped, 5 completed
    public static int state;
    /**
     * Set to true on the first preparation and not cleared by release(), so they stay true
     * afterwards.
     */
    private static boolean pausable;
    private static boolean seekBackwardable;
    private static boolean seekForwardable;

    private PlaybackListener playbackListener;

    public VideoPlayer(Context context){
        this.context = context;
    }

    public void open(String url) {
        // url is static, so assigning it here changes it for every instance.
        this.url = url;
        // Clearing the stored position stops a seek requested for an earlier source from being
        // applied to this one.
        pendingSeekPosition = 0;

        prepare();
    }

    private void attachListeners() {
        mediaPlayer.setOnPreparedListener(preparedCallback);
        mediaPlayer.setOnCompletionListener(completionCallback);
        mediaPlayer.setOnSeekCompleteListener(seekCompleteCallback);
        mediaPlayer.setOnErrorListener(errorCallback);
        mediaPlayer.setOnBufferingUpdateListener(bufferingCallback);
        mediaPlayer.setOnInfoListener(infoCallback);
    }

    public MediaPlayer getMediaPlayer(){
        return mediaPlayer;
    }

    private void prepare() {
        if (url == null) {
            return;
        }
        // Only the first open() after construction or release() creates a player. With one already
        // present, the listeners are attached again so events reach this instance, and the data
        // source is left unchanged.
        if (mediaPlayer == null) {
            try {
                bufferPercentage = 0;
                mediaPlayer = new MediaPlayer();
                attachListeners();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                if (surfaceTexture != null) {
                    if (surface == null) surface = new Surface(surfaceTexture);
                    mediaPlayer.setSurface(surface);
                }

                // The partial wake lock keeps the CPU running during playback even if the screen
                // turns off.
                mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setDataSource(url);
                // prepareAsync returns at once. State 1 keeps isReady() false until
                // preparedCallback sets 2.
                mediaPlayer.prepareAsync();

                state = 1;
            } catch (IOException ex) {
                // A failing setDataSource goes through errorCallback like a player error, giving
                // state -1 and MEDIA_ERROR_UNKNOWN with extra 0.
                state = -1;
                errorCallback.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                return;
            }
        } else {
            attachListeners();
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        bufferingListener = l;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
        infoListener = l;
    }

    @Override
    public void start() {
        if (isReady()) {
            mediaPlayer.start();
            state = 3;
        }
        // The playback listener hears onStart even when the player was not ready and nothing
        // started.
        if(playbackListener != null)
        {
            playbackListener.onStart();
        }
    }

    @Override
    public void pause() {
        if (isReady() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            state = 4;
        }
        // onPause is sent even when the player was not playing and nothing paused.
        if(playbackListener != null)
        {
            playbackListener.onPause();
        }
    }

    /**
     * stop() and then release() free the native player, and the null reference lets the next
     * open() build a new one. The state becomes 4, but isReady() is false anyway without a player.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            state = 4;
            mediaPlayer = null;
        }
    }

    @Override
    public int getDuration() {
        if (isReady()) {
            return mediaPlayer.getDuration();
        }

        // Returns -1 while the player is missing or not yet prepared; getCurrentPosition returns 0
        // in the same case.
        return -1;
    }

    @Override
    public int getCurrentPosition() {
        if (isReady()) {
            return mediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    public interface SeekListener {
        void onSeek(int msec);
        void onSeekComplete(MediaPlayer mp);
    }

    public void setSeekListener(SeekListener l) {
        seekListener = l;
    }

    @Override
    public void seekTo(int pos) {
        if (isReady()) {
            if (seekListener != null) seekListener.onSeek(pos);
            mediaPlayer.seekTo(pos);
            pendingSeekPosition = 0;
        } else {
            pendingSeekPosition = pos;
        }
    }

    @Override
    public boolean isPlaying() {
        return isReady() && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    /**
     * States 2 to 5 count as ready. Error, idle, preparing and a missing player do not.
     */
    protected boolean isReady() {
        return mediaPlayer != null
                && state != -1
                && state != 0
                && state != 1;
    }

    @Override
    public boolean canPause() {
        return pausable;
    }

    @Override
    public boolean canSeekBackward() {
        return seekBackwardable;
    }

    @Override
    public boolean canSeekForward() {
        return seekForwardable;
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : -1;
    }
}
