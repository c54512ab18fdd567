/*
 * Shows playback that a bound background player service performs, either as a scrolling audio list
 * or as a full-screen video surface. onCreate powers the service on with the launching intent's
 * extras if needed, onResume binds to it, and each connection runs initPage, which builds the
 * chosen layout, wires the controls and starts a polling chain. Each poll calls refreshUi, which
 * reads the service's state, player and list adapter to update the buttons, seek bar, texts, list
 * row flags and loading overlay. It also shows a closing dialog once the transfer limit is
 * reached. On leaving, onPause puts audio in foreground mode or powers the service off, and onStop
 * ends polling and unbinds. Most methods dereference service without a check, so they may run only
 * after onServiceConnected.
 */
package net.zalvodex.vaplayer;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import net.zalvodex.vaplayer.catalog.CatalogItem;
import net.zalvodex.vaplayer.utils.PlayerUtils;
import net.zalvodex.vaplayer.utils.StorageUtils;
import net.zalvodex.vaplayer.services.VAPlayerService;

public class VAActPlayer extends AppCompatActivity {
    private static String LOG_TAG = "player3";
    /**
     * Assigned only in onServiceConnected, so it is null before the first bind.
     */
    VAPlayerService service;
    /**
     * True from onServiceConnected until onStop or a disconnect; it guards unbindService and
     * onPause.
     */
    boolean serviceBound = false;
    private LinearLayout topBar;
    private LinearLayout bottomBar;
    private TextView titleView;
    private TextView subtitleView;
    private ImageButton closeButton;
    private LinearLayout loadingLayout;
    private ListView audioList;
    private SurfaceView videoSurface;
    private TextView mediaTitleView;
    private SeekBar seekBar;
    private TextView elapsedTimeView;
    private TextView catalogInfoView;
    private TextView totalTimeView;
    private ImageButton playPauseButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    /**
     * Read by onBackPressed; only toggleControls and hideRunnable change it, and showControls
     * leaves it as it is.
     */
    private boolean controlsVisible = false;
    /**
     * The adapter's selected item as last seen by refreshUi, compared by reference to spot a
     * change of track.
     */
    private CatalogItem currentItem = null;
    /**
     * refreshUi touches the selected row's updated flag only when the service state differs from
     * this value.
     */
    private int lastState = PlayerStates.StateHolder.State.STOPPED;
    /**
     * Set by a row tap so that the next track change seen by refreshUi does not scroll the list
     * away from where the user tapped; it is cleared after one such change.
     */
    private boolean userSelectedItem = false;
    /**
     * Makes refreshUi resize the surface only once, after the video's size is known; orientation
     * changes call adjustVideoSize directly.
     */
    private boolean videoSizeAdjusted = false;
    /**
     * Replaced on each start, with the old callbacks removed first, so at most one polling chain
     * runs through it.
     */
    private Handler progressHandler = null;
    /**
     * Polls once a second while playing; the loop ends on its own once playback stops or the
     * transfer limit is hit, and onStop ends it. startProgressUpdates restarts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // refreshUi reads the player without a null check, so the tick is skipped while the
            // service has none.
            if (service.getPlayer() != null)
                refreshUi();
            if (!service.transferLimitReached && service.isPlaying())
                progressHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Non-null while a hide is pending or has run; scheduleHide cancels through it before posting
     * again.
     */
    private Handler hideHandler = null;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            controlsVisible = false;
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
            hideHandler = null;
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            Log.i(LOG_TAG, "onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast throws ClassCastException if the binder returned is of any other type.
            VAPlayerService.LocalBinder binder = (VAPlayerService.LocalBinder) service;
            VAActPlayer.this.service = binder.getService();
            serviceBound = true;
            Log.i(LOG_TAG, "onServiceConnected");
            // Runs on every connection, so each onResume rebind rebuilds the listeners and
            // restarts polling.
            initPage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.va_activity_act_player);
        // Without extras there is nothing to hand the service, so the screen closes before any
        // view is looked up.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // The service is started with the poweron action and the launching extras only when it is
        // not already powered on.
        if (!PlayerUtils.isPoweredOn(this)) {
            Intent serviceIntent = new Intent(this,
                    VAPlayerService.class);
            serviceIntent
                    .setAction("net.zalvodex.vaplayer.action.player.poweron");
            serviceIntent.putExtras(getIntent().getExtras());
            startService(serviceIntent);
        }
        topBar = ((LinearLayout) findViewById(AppResources.Id.top_bar));
        bottomBar = ((LinearLayout) findViewById(AppResources.Id.bottom_bar));
        titleView = ((TextView) findViewById(AppResources.Id.txt_title));
        subtitleView = ((TextView) findViewById(AppResources.Id.txt_subtitle));
        closeButton = ((ImageButton) findViewById(AppResources.Id.btn_close));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The button can be pressed before the service has bound, when service is still
                // null.
                if (service != null) {
                    service.powerOff();
                }
            }
        });
        loadingLayout = (LinearLayout)findViewById(AppResources.Id.linear_loading);
        audioList = ((ListView) findViewById(AppResources.Id.list_audio));
        videoSurface = ((SurfaceView) findViewById(AppResources.Id.surface_video));
        mediaTitleView = ((TextView) findViewById(AppResources.Id.media_title));
        seekBar = ((SeekBar) findViewById(AppResources.Id.media_seek));
        elapsedTimeView = ((TextView) findViewById(AppResources.Id.media_elapsed_time));
        catalogInfoView = ((TextView) findViewById(AppResources.Id.media_catalog_info));
        totalTimeView = ((TextView) findViewById(AppResources.Id.media_total_time));
        playPauseButton = ((ImageButton) findViewById(AppResources.Id.btn_play_pause));
        prevButton = ((ImageButton) findViewById(AppResources.Id.btn_prev));
        nextButton = ((ImageButton) findViewById(AppResources.Id.btn_next));
        rewindButton = ((ImageButton) findViewById(AppResources.Id.btn_rewind));
        forwardButton = ((ImageButton) findViewById(AppResources.Id.btn_forward));
        Log.i(LOG_TAG, "onCreate");
    }

    @Override
    public void onResume() {
        super.onResume();
        // A screen whose service is no longer powered on closes instead of binding.
        if (!PlayerUtils.isPoweredOn(this)) {
            finish();
            return;
        }
        Log.i(LOG_TAG, "onResume");
        Intent intent = new Intent(this, VAPlayerService.class);
        // The connection result arrives later in onServiceConnected, which then calls initPage.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Leaves foreground mode while the screen is visible; onPause may enter it again for audio.
     * Type 0 gets the audio list and every other type gets the video surface, then both share the
     * seek and button wiring.
     */
    public void initPage() {
        service.stopForegroundMode();
        RelativeLayout root = ((RelativeLayout) findViewById(AppResources.Id.activity_act_video));
        if (service.getPlayerType() == 0) {
            root.setBackgroundColor(ContextCompat.getColor(this, AppResources.Colors.va_white_light));
        } else {
            root.setBackgroundColor(ContextCompat.getColor(this, AppResources.Colors.va_black));
        }
        Log.i(LOG_TAG, "initPage");
        CatalogItem item = service.getCurrentItem();
        if (service.getPlayerType() == 0) {
            audioList.setVisibility(View.VISIBLE);
            videoSurface.setVisibility(View.GONE);
            // Clearing every row state and then marking the current item leaves only that row
            // shown as loading.
            service.getAdapter().clearStates();
            item.setLoading(true);
            service.getAdapter().notifyDataSetChanged();
            titleView.setText(item.getName());
            subtitleView.setText(item.getFolder());
            audioList.setAdapter(service.getAdapter());
            // A tap plays the tapped item, marks only its row as loading and sets userSelectedItem
            // so refreshUi does not auto-scroll.
            audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CatalogItem item = (CatalogItem) parent.getAdapter().getItem(position);
                    Log.i(LOG_TAG, item.getPath() + " clicked");
                    titleView.setText(item.getName());
                    subtitleView.setText(item.getFolder());
                    service.playItem(item);
                    service.getAdapter().clearStates();
                    item.setLoading(true);
                    service.getAdapter().notifyDataSetChanged();
                    userSelectedItem = true;
                }
            });
            scrollToCurrentItem();
            // In audio mode the bars are shown without a hide being scheduled, so they stay
            // visible.
            showControls();
        } else {
            closeButton.setVisibility(View.GONE);
            audioList.setVisibility(View.GONE);
            videoSurface.setVisibility(View.VISIBLE);
            SurfaceHolder holder = videoSurface.getHolder();
            // The buffer takes the surface's current view size; adjustVideoSize later changes only
            // the layout params.
            holder.setFixedSize(videoSurface.getWidth(), videoSurface.getHeight());
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            // No player is left when the transfer limit released it before the screen bound.
            if (service.getPlayer().getMediaPlayer() != null)
            service.getPlayer().getMediaPlayer().setDisplay(holder);
            // Flips the bars from their current visibility; if this shows them, they hide again
            // after 3.5 seconds.
            toggleControls();
            videoSurface.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    toggleControls();
                    return false;
                }
            });
            mediaTitleView.setVisibility(View.GONE);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            catalogInfoView.setVisibility(View.INVISIBLE);
            // Keeps the display awake while video plays in this window.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        startProgressUpdates();
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // refreshUi's own setProgress calls also reach this listener, and without the
                // check every poll would seek to the current position.
                if (fromUser) {
                    // Progress uses the player's units, because refreshUi sets the max and
                    // progress from getDuration and getCurrentPosition.
                    service.getPlayer().seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After switching track, the selected row is marked loading and polling restarts,
                // since the chain stops whenever playback is not running.
                service.prev();
                refreshUi();
                service.getAdapter().clearStates();
                // Requires the adapter to have a selected item, or this throws
                // NullPointerException.
                service.getAdapter().getSelectedItem().setLoading(true);
                service.getAdapter().notifyDataSetChanged();
                scrollToCurrentItem();
                startProgressUpdates();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.next();
                refreshUi();
                service.getAdapter().clearStates();
                service.getAdapter().getSelectedItem().setLoading(true);
                service.getAdapter().notifyDataSetChanged();
                scrollToCurrentItem();
                startProgressUpdates();
            }
        });
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.rewind();
                refreshUi();
                // In video mode a seek re-arms the auto-hide, so the bars stay 3.5 seconds after
                // the last tap.
                if (service.getPlayerType() == 1) {
                    scheduleHide();
                }
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                service.forward();
                refreshUi();
                if (service.getPlayerType() == 1) {
                    scheduleHide();
                }
            }
        });
    }

    /**
     * Decides by the top bar's visibility alone, and keeps controlsVisible in step for
     * onBackPressed.
     */
    public void toggleControls() {
        if (topBar.getVisibility() == View.GONE) {
            topBar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
            controlsVisible = true;
            scheduleHide();
        } else {
            controlsVisible = false;
            topBar.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * A new Handler is made on each call after the pending hide is cancelled, so only the latest
     * request fires, 3500 ms after it.
     */
    public void scheduleHide() {
        if (hideHandler != null) {
            hideHandler.removeCallbacks(hideRunnable);
        }
        hideHandler = new Handler();
        hideHandler.postDelayed(hideRunnable, 3500);
    }

    /**
     * Shows both bars without scheduling a hide or setting controlsVisible.
     */
    public void showControls() {
        topBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Polling ends while the screen is away; initPage starts it again once onResume rebinds.
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        // Unbinding a connection that is not bound throws IllegalArgumentException, hence the flag
        // check and reset.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onBackPressed() {
        // When the bars are visible, Back hides them first and only a second press leaves the
        // screen.
        if (controlsVisible) {
            toggleControls();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without a binding, service may still be null.
        if (!serviceBound)
            return;
        // Audio keeps playing in foreground mode unless the transfer limit was reached; video
        // always powers the service off.
        if (service.getPlayerType() == 0) {
            if (service.transferLimitReached) {
                service.powerOff();
            } else {
                service.startForegroundMode();
            }
        } else {
            service.powerOff();
        }
        Log.i(LOG_TAG, "onPause");
    }

    /**
     * Removing the old callbacks first keeps a single polling chain; the first tick comes 50 ms
     * later.
     */
    public void startProgressUpdates() {
        if (progressHandler != null) {
            progressHandler.removeCallbacks(progressRunnable);
        }
        progressHandler = new Handler();
        progressHandler.postDelayed(progressRunnable, 50);
    }

    /**
     * Steps run in this order: transfer limit check, state change, duration or video size,
     * selection change, play or pause button, then the seek bar and texts.
     */
    public void refreshUi() {
        // Stops polling and shows a dialog that cannot be cancelled and whose OK closes the
        // screen, then returns before the player is read.
        if (service.transferLimitReached) {
            if (progressHandler != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }
            progressHandler = new Handler();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(AppResources.Strings.transfer_limit_reached) + "...");
            builder.setMessage(getString(AppResources.Strings.available_bytes, PlayerUtils.formatBytes(StorageUtils.getAvailableBytes(this))));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.show();
            return;
        }
        // Rows are marked updated while buffering and unmarked otherwise, but only when the state
        // has changed since the last refresh.
        if (lastState != service.getPlayerState()) {
            if (service.getPlayerState() == PlayerStates.StateHolder.State.BUFFERING) {
                service.getAdapter().getSelectedItem().setUpdated(true);
            } else {
                service.getAdapter().getSelectedItem().setUpdated(false);
            }
            service.getAdapter().notifyDataSetChanged();
            lastState = service.getPlayerState();
        }
        if (service.getPlayerType() == 0) {
            // Fills in an item duration the catalog lacks; for example, an item duration of 0 with
            // a player duration of 183000 stores 183000 on the item.
            int duration = service.getCurrentItem().getDuration();
            if (duration <= 0 && service.getPlayer().getDuration() > 0) {
                service.getCurrentItem().setDuration(service.getPlayer().getDuration());
                service.getAdapter().notifyDataSetChanged();
            }
        } else {
            // Waits until both video dimensions are positive, so adjustVideoSize never divides by
            // a zero height from here.
            if (service.getVideoWidth() > 0 && service.getVideoHeight() > 0 && !videoSizeAdjusted) {
                adjustVideoSize();
                videoSizeAdjusted = true;
            }
        }
        // Catches track changes the service made by itself as well as taps, and marks the new row
        // as loading.
        if (currentItem != service.getAdapter().getSelectedItem()) {
            service.getAdapter().clearStates();
            service.getAdapter().getSelectedItem().setLoading(true);
            service.getAdapter().notifyDataSetChanged();
            if (!userSelectedItem) {
                scrollToCurrentItem();
            }
            userSelectedItem = false;
            currentItem = service.getAdapter().getSelectedItem();
        }
        Log.i(LOG_TAG, service.getPlayer().state + " ");
        // PLAYING and BUFFERING both show the pause button, and any other state shows play; the
        // listener is rebuilt on each refresh so the click matches the state just read.
        if (service.getPlayerState() == PlayerStates.StateHolder.State.PLAYING) {
            playPauseButton.setImageResource(AppResources.Drawable.ic_pause_32dp);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    service.pause();
                    service.getAdapter().clearStates();
                    service.getAdapter().notifyDataSetChanged();
                    // Refreshing at once flips the button to play, because polling stops when
                    // playback does.
                    refreshUi();
                }
            });
            if (service.getPlayerType() == 1)
                hideLoading();
        } else if (service.getPlayerState() == PlayerStates.StateHolder.State.BUFFERING) {
            playPauseButton.setImageResource(AppResources.Drawable.ic_pause_32dp);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    service.pause();
                    service.getAdapter().clearStates();
                    service.getAdapter().notifyDataSetChanged();
                    refreshUi();
                }
            });
            service.getAdapter().getSelectedItem().setUpdated(true);
            // In video mode the loading overlay covers the surface while the player buffers.
            if (service.getPlayerType() == 1 && !(service.getPlayerState() == PlayerStates.StateHolder.State.PAUSED || service.getPlayerState() == PlayerStates.StateHolder.State.STOPPED))
                showLoading();
        } else {
            playPauseButton.setImageResource(AppResources.Drawable.ic_play_arrow_32dp);
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Polling restarts here because the chain ended when playback stopped.
                    service.play();
                    service.getAdapter().getSelectedItem().setLoading(true);
                    service.getAdapter().notifyDataSetChanged();
                    startProgressUpdates();
                }
            });
            if (service.getPlayerType() == 1)
                hideLoading();
        }
        playPauseButton.setColorFilter(ContextCompat.getColor(this, AppResources.Colors.va_white_light));
        mediaTitleView.setText(service.getCurrentItem().getName());
        // The secondary progress shows how far the service has buffered, on the same scale as the
        // duration.
        seekBar.setMax(service.getPlayer().getDuration());
        seekBar.setProgress(service.getPlayer().getCurrentPosition());
        seekBar.setSecondaryProgress(service.getBufferedPosition());
        seekBar.getProgressDrawable().setColorFilter(ContextCompat.getColor(this, AppResources.Colors.va_white_light_transparent_60), PorterDuff.Mode.MULTIPLY);
        elapsedTimeView.setText(service.formatTime(service.getPlayer().getCurrentPosition()));
        // Shows the 1-based selected index over the row count, for example 3/12.
        catalogInfoView.setText((service.getAdapter().getSelectedIndex() + "/" + service.getAdapter().getCount()));
        totalTimeView.setText(service.formatTime(service.getPlayer().getDuration()));
        titleView.setText(service.getCurrentItem().getName());
        subtitleView.setText(service.getCurrentItem().getFolder());
    }

    private void scrollToCurrentItem() {
        int position = service.getAdapter().getSelectedIndex();
        // The index is 1-based and 0 means no selection, where position - 1 would be -1.
        if (position == 0) {
            return;
        }
        // position - 1 is the current item's row, scrolled to the top.
        VAActPlayer.scrollListTo(audioList, position - 1);
    }

    // Scrolls smoothly to the position, then snaps to it once scrolling has stopped.
    public static void scrollListTo(AbsListView listView, final int indexToScrollTo) {
        // No scroll is needed if the target row is already at the top, or if it is below the top
        // but the list cannot scroll further down.
        View child = getVisibleChild(listView, indexToScrollTo);
        if (child != null) {
            if (child.getTop() == 0) {
                return;
            } else if (child.getTop() > 0 && !(listView.canScrollVertically(1))) {
                return;
            }
        }
        // Replaces any scroll listener already set on the list.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, int scrollState) {
                // Once scrolling is idle the listener removes itself, so the snap happens
                // once per call.
                if (scrollState == SCROLL_STATE_IDLE) {
                    view.setOnScrollListener(null);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setSelection(indexToScrollTo);
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Posting lets pending layout finish before the smooth scroll starts.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPositionFromTop(indexToScrollTo, 0);
            }
        });
    }

    /**
     * Maps an adapter position to a child index; for example, with the first visible position at
     * 10, index 13 gives child 3, and rows off screen give null.
     */
    public static View getVisibleChild(AdapterView view, int indexToGet) {
        int childIndex = indexToGet - view.getFirstVisiblePosition();
        if (childIndex >= 0 && childIndex < view.getChildCount()) {
            return view.getChildAt(childIndex);
        } else {
            return null;
        }
    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The audio layout ignores orientation changes.
        if (service.getPlayerType() == 0)
            return;
        Log.i(LOG_TAG, "orientation changed");
        adjustVideoSize();
    }

    // Fits the video surface to the screen while keeping the video's aspect ratio.
    private void adjustVideoSize() {
        int videoWidth = service.getVideoWidth();
        int videoHeight = service.getVideoHeight();
        float videoProportion = (float) videoWidth / (float) videoHeight;
        Log.i(LOG_TAG, videoWidth + " - " + videoHeight);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        float screenProportion = (float) width / (float) height;
        android.view.ViewGroup.LayoutParams lp = videoSurface.getLayoutParams();
        // For 1920x1080 video (ratio 1.78) on a 1080x1920 screen (ratio 0.56), the width is 1080
        // and the height is 607. For 640x480 video (ratio 1.33) on a 1920x1080 screen, the width
        // is 1440 and the height is 1080.
        if (videoProportion > screenProportion) {
            lp.width = width;
            lp.height = (int) ((float) width / videoProportion);
        } else {
            lp.width = (int) (videoProportion * (float) height);
            lp.height = height;
        }
        videoSurface.setLayoutParams(lp);
    }
}
