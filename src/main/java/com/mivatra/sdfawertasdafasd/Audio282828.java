/*
 * Shows a playlist of audio tracks in a list above a player control bar, and drives a bound
 * AudioService by sending it play, pause, stop, next and previous intents. AudioServiceReceiver
 * carries the service's state, position and now-playing broadcasts back into the seek bar, time
 * labels, title and buttons. The shared `playlist` field is either built straight from resource
 * arrays or loaded, expanded and saved by Audio282828_PlaylistManager, whose broadcasts replace
 * it; resolveServicePlaylist then carries the service's current track over to each new instance.
 * Shuffle and repeat modes live in shared preferences and are pushed to both the playlist and the
 * service. onStart binds the service and registers three receivers, and onStop saves the playlist,
 * unbinds and unregisters them. Long-press menus set tones after a write-settings check and a
 * storage-permission request, show track details through a progress dialog and background lookups,
 * and control cache downloads.
 */
package com.mivatra.sdfawertasdafasd;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class plays three listener roles. onClick handles the control-bar buttons that onCreate
 * wires to this activity. onTrackSelected handles a row tap from the PlaylistAdapter.
 * onCreateTrackContextMenu builds the long-press menu, and the item the user picks comes back
 * through onContextItemSelected.
 */
public class Audio282828 extends AndromoActivity implements
    View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * In every context menu item the group id selects the action and the item id carries the
     * playlist position, which is how onContextItemSelected recovers the track.
     * onCreateTrackContextMenu in this class adds only the ringtone, notification, alarm, share
     * and track-info groups. The download groups from 11 upward appear only in the
     * onContextItemSelected switch.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_RESUME = 14;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_START = 15;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_DELETE = 19;

    /**
     * Track info takes two dialogs. DIALOG_PROGRESS is shown first, and its onPrepareDialog starts
     * the lookup. When the lookup reports back, the progress dialog is removed and
     * DIALOG_TRACK_INFO is shown with the collected fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Request code for coming back from the system write-settings screen, matched in
     * onActivityResult. It has to stay apart from the permission request codes 1, 2 and 3, which
     * stand for ringtone, notification and alarm in ensureStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_SYSTEM_SETTINGS = 50;

    /**
     * isHtmlChanged compares this value with a stream item's URI, and onPrepareDialog skips the
     * metadata fetch while the two are equal. In this class it is only written to and read from
     * the instance state bundle, under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Display rotation read at the end of onCreate; it stays -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view cannot be found, and
     * it is saved in the instance state. The stop handling compares it with the no_track string so
     * that this message is not blanked.
     */
    private String statusText;
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Pending tone request. The code is 1, 2 or 3 for ringtone, notification or alarm, and the
     * target is the playlist position. Both are -1 when nothing is pending. They go back to -1
     * after a permission result, a declined or cancelled dialog, or a refused settings change.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTarget = -1;
    /**
     * serviceBound is true from onServiceConnected until onStop unbinds or the connection drops.
     * serviceStarted is set as soon as a bind is requested, so onStart does not issue a second
     * bind while the first connection is still pending. onStop clears serviceStarted only when it
     * actually unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * When true, the next service connection or refreshAdapter call starts track 0 and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean reloadPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean pausedForRetain;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * playlistExpandable means the track arrays must be expanded by the playlist manager. It also
     * decides whether onStop saves the playlist and whether onRestart reloads it. needRefresh
     * keeps the refresh item in the options menu. Both survive recreation through the instance
     * state.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    /**
     * refreshItem exists only after onCreateOptionsMenu has run. A progress request made before
     * that sets progressPending, and the request is replayed when the menu is built.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private static boolean enabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSession cacheSession;
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags gate the long-press menu entries and their handlers. shareMenuEnabled instead
     * decides whether the toolbar share action is kept or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private int toolbarColor;
    /**
     * Holds -1 until onCreate fills it from ColorUtils.getAppNameResId. It is then passed to
     * ColorUtils.getAppName to build the fallback share text.
     */
    int themeSwatch = -1;

    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.NavigationChecker parentChecker =
            new AndromoActivity.NavigationChecker();

    private Playlist playlist;
    /**
     * onStart replaces this with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the connection arrives and nulled only in onDestroy. The reference therefore
     * outlives onStop, and onStart's updateSeekBar can use it before the new binding connects.
     */
    private AudioService audioService;
    /**
     * These views are looked up lazily and cached. onStop drops seekBar and trackTitleText so that
     * they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Cache service.
    private AudioCacheService cacheService;
    /**
     * showToast reuses this single Toast, so a new message replaces the text of the current toast
     * instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Blink phase for the current-time label. The next tick shows the label when this is true and
     * hides it when it is false.
     */
    private boolean blinkVisible = false;
    /**
     * True between the cache service's connect and disconnect callbacks.
     */
    private boolean cacheBound;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A selectedSwatch of -1 means no swatch, and then only the colors are reapplied. Otherwise
     * the control bar background takes the swatch. textStyle goes to applyThemeColors, where -1
     * means the accent is taken from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedSwatch, int textStyle)
    {
        if (selectedSwatch != -1)
        {
            toolbarColor = selectedSwatch;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textStyle);
    }

    /**
     * The parent activity class names come from the activity_000_classes string array and are
     * returned to the base activity.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio282828_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    // =========================
    // Cache
    // =========================

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // The binder carries a reference to the cache service. Once it is taken, the service is
        // asked to queue a load of the "Audio282828_cache.dat" file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio282828_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Losing the cache service also drops the cache session.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // =========================
    // Audio info
    // =========================

    String infoTitle;
    /**
     * Text fields for the track-info dialog. handlePendingTrackInfo and the tag-lookup callback
     * fill them, and onPrepareDialog displays them. onSaveInstanceState and onCreate carry them
     * across recreation, so the dialog can be refilled without a new lookup.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll offset of the info dialog, restored when its description section is shown.
     */
    int infoScrollY;
    /**
     * True while the info dialog is meant to be visible. The OK button and cancel both clear it,
     * and onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * The lookup currently running. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and it is nulled when the lookup reports back.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, and a non-null value on
     * recreation makes onCreate treat a lookup as still pending.
     */
    AudioItem pendingItem;

    // =========================
    // Audio service user interface
    // =========================

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service object is taken from the binder's reference, the same way as for the
            // cache connection.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

            serviceBound = true;
            // With the service now available, the seek bar, times, title and play/pause buttons
            // are brought up to date.
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // Blink the current time while paused.
                if (blinker != null)
                    blinker.start();
            }

            // If a playlist instance has been assigned...
            if (playlist != null && audioService != null)
            {
                // ...get the media service playlist instance.
                Playlist serviceList = audioService.getPlaylist();
                // There are three cases. If the service holds no playlist, it is handed this one
                // with autoplay off. If it holds an equal playlist, this activity adopts the
                // service's instance and gives it to the adapter, so both share one current index
                // and state. If it holds a different playlist, that playlist is left alone.
                if (serviceList == null || serviceList.size() == 0)
                {
                    // If no playlist is assigned to the media service yet...
                    // ...assign the playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(serviceList))
                {
                    // If the media service and local playlists are the same...
                    // ...replace the local references with the media service reference.
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // A reload requested earlier starts track 0 now that the service is available.
                if(reloadPending)
                {
                    playTrack(0);
                    reloadPending = false;
                }
            }

            // The icons follow the modes stored in preferences, and they are updated only after
            // the playlist has been settled.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Moves the playlist's current index first. Playback starts only when the adapter has an item
     * at that position and the service is known. Example: position 3 sets index 3, hands the
     * playlist to the service and starts it with TRACK_INDEX 3. Without a service, only the index
     * moves.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem)adapter.getItem(position);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // When no binding exists yet, this play intent is also used as the bind intent below.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // reload the title from the service's now-playing text.
            trackTitleText = null;
            // When not bound, the code binds and lets the connection callback update the controls.
            // When already bound, it refreshes them at once.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * The playing state counts only when the service is playing this playlist. Example: if the
     * service is playing another list and isPlaying is true, the play button still shows and the
     * pause button stays hidden.
     */
    private void updatePlayControls(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String trackTitle)
    {
        // Recorded before the view lookup, so the text is saved in the instance state even when
        // the title view is missing.
        statusText = trackTitle;
        if (trackTitleText == null)
            trackTitleText = (TextView)findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(trackTitle);
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(currentTime);
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(totalTime);
    }

    /**
     * Each tick flips the current-time label. Because blinkVisible starts false, the first tick
     * hides it. Every path in this class that stops the timer sets the label visible again
     * afterwards, so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeText != null)
            {
                if (blinkVisible)
                    currentTimeText.setVisibility(View.VISIBLE);
                else
                    currentTimeText.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * False without a service or a playlist. True when the service's playlist matches this one by
     * Playlist.isSameAs, which need not be the same instance.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Finds the seek bar again on each call, because onStop drops the cached one. With no service,
     * or while the service plays another playlist, the bar is only disabled. Otherwise the range
     * and position come from the service, and a value of -1 from getPosition or getDuration shows
     * as 0:00. While playing, the progress updater is scheduled one second ahead.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                // ...enable the seek bar...
                seekBar.setEnabled(true);

                // ...if the audio service has an audio track to play...
                if (audioService.hasTrack())
                {
                    // ...set up the seek bar.
                    seekBar.setMax(audioService.getDuration());
                    // The title is set here only when the title view is not cached. playTrack and
                    // onStop force this refresh by clearing that cache.
                    if (trackTitleText == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Initialize current position.
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Initialize total time.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // Make sure the seek bar is being updated.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // ...otherwise reset the seek bar.
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call. User drags always update the time
                // label, but they seek the service only while it is playing this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });

                // The buttons are refreshed last, from the service's current playing flag.
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A color of -1 takes the accent from the primary text color of the toolbar theme; the old
     * accent stays when the theme has no toolbar style (id 0). The inactive color is the toolbar
     * theme's secondary text color, derived from the accent, or the accent itself when there is no
     * toolbar style. Shuffle and repeat start in the inactive color. updateShuffleIcon and
     * updateRepeatIcon must run after this method for an active mode to show in the accent.
     */
    private void applyThemeColors(int color)
    {
        // -1 takes the accent color from the toolbar theme.
        if (color == -1)
        {
            int lastToolbarStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (lastToolbarStyle != 0)
            {
                Context toolbarStyle = ThemeUtils.getThemedContext(this, lastToolbarStyle);
                accentColor = ThemeUtils.getPrimaryTextColor(toolbarStyle);
            }
        }
        else
        {
            accentColor = color;
        }

        inactiveColor = accentColor;
        int lastToolbarStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (lastToolbarStyle != 0)
        {
            Context toolbarStyle = ThemeUtils.getThemedContext(this, lastToolbarStyle);
            inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarStyle, accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Main-thread handler. Lookup callbacks and onPrepareDialog use it to post dialog changes so
     * they run later on the UI thread.
     */
    final private Handler handler = new Handler();
    /**
     * Reposts itself every second while the service reports that it is playing. It stops
     * rescheduling once playback ends, the service reference is gone or the seek bar is dropped. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop. Every broadcast is ignored unless the
     * service is currently playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // If we are playing the playlist...
            if (isPlayingPlaylist() == false)
                return;

            if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action))
            {
                // PlaybackState.valueOf needs the STATE extra to hold the exact name of a
                // constant. Any other string throws IllegalArgumentException, and a missing extra
                // throws NullPointerException.
                String state = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the service's title and the pause button, stops the blinking
                    // and resets the bar and time to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        if (blinker != null && currentTimeText != null)
                        {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    // The seek bar may have been dropped by onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayControls(false);
                        if (blinker != null && currentTimeText != null)
                        {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing goes through updateSeekBar, which rescales the bar and reschedules
                    // the progress updater.
                    case Playing:
                    {
                        updateSeekBar();

                        updatePlayControls(true);
                        if (blinker != null && currentTimeText != null)
                        {
                            blinker.stop();
                            currentTimeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                    {
                        updatePlayControls(false);
                        // Blink the current time while paused.
                        if (blinker != null)
                            blinker.start();
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws all rows of the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position broadcast updates the bar and label only while a seek bar is
                // cached.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Example: an empty or missing text becomes no_track. A non-empty text that
                // arrives while the service is stopped is blanked if the title currently shows
                // something other than no_track, and is kept otherwise.
                String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message changes nothing.
                String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // =========================
    // Cache service
    // =========================

    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, cache service and audio service this task reads from its
         * background thread.
         */
        Audio282828 activity;

        /**
         * Returns Boolean.TRUE when any cache entry changed, so onPostExecute redraws the list.
         * With a service, it checks the downloaded flags, starts queued downloads, resets stale
         * PLAYING and STREAMING entries to STOPPED and marks the current track. Without one, only
         * the downloaded flags are checked. isCancelled is tested before each item, so a cancel in
         * onStop ends the loop at the next track.
         */
        @Override
        protected Object doInBackground(Object[] objects)
        {
            boolean updateList = false;

            if (activity.playlist == null || activity.cacheService == null)
                return Boolean.valueOf(updateList);

            // Storage availability decides whether downloaded flags can stand, and the
            // auto-download setting decides whether queued entries are started.
            boolean isAutoCache = CacheSettings.isStorageAvailable();
            boolean isQueueDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another playlist, no item is treated as current, because
                // every branch below that acts on the current item also requires
                // isPlayingPlaylist.
                AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                for (int trackIndex = 0, count = activity.playlist.size();
                     trackIndex < count && !isCancelled(); ++trackIndex)
                {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        String fileUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);

                        // If the file exists in cache...
                        if (activity.cacheService.hasItem(fileUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(fileUri);

                            // ...if the file was downloaded...
                            if (cacheItem.downloaded)
                            {
                                // ...if autocache is not enabled or the file does not exist...
                                if (!(isAutoCache && activity.cacheService != null &&
                                        fileUri != null && fileUri.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(fileUri))).exists()))
                                {
                                    // ...mark the file as not downloaded.
                                    activity.cacheService.setDownloaded(fileUri, false);
                                    // The downloaded flag survives only when storage is available,
                                    // the URI is non-empty and the file at getFilePath exists.
                                    // Example: with storage unavailable, the flag is cleared even
                                    // if the file is still there.
                                    updateList = true;
                                }
                            }

                            // ...resolve the status of all items.
                            CacheItem.CacheState prevState = cacheItem.state;
                            // Queued entries are started only when auto-download is on, and only
                            // for downloadable items that are not live streams. The call is the
                            // same one the menu's Download action makes, whose intent fallback
                            // pairs it with AUTOPLAY false.
                            if (isQueueDownload && prevState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    // Add to cache.
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }
                            else if (prevState == CacheItem.CacheState.PLAYING || prevState == CacheItem.CacheState.STREAMING)
                            {
                                // A stale playing mark is reset when the item is not the service's
                                // current track in this playlist. Example: item 2 is left PLAYING
                                // after the service moves to item 5, so item 2 becomes STOPPED.
                                if (!isPlayingPlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                        }

                        // Runs whether or not the cache holds the item, and runs after the reset
                        // above. The current item therefore ends with its live state: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged while stopped.
                        if (isPlayingPlaylist && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                                    updateList = true;
                                }
                                else
                                {
                                    activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                                    updateList = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                updateList = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Without a service, nothing is known about playback, so only the downloaded flags
                // are checked.
                for (int trackIndex = 0, count = activity.playlist.size();
                     trackIndex < count && !isCancelled(); ++trackIndex)
                {
                    AudioItem item = activity.playlist.getItem(trackIndex);
                    if (item != null)
                    {
                        String fileUri = item.uri;
                        if (activity.cacheService.hasItem(fileUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(fileUri);
                            if (cacheItem.downloaded)
                            {
                                if (!(isAutoCache && activity.cacheService != null &&
                                        fileUri != null && fileUri.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(fileUri))).exists()))
                                {
                                    // ...mark the file as not downloaded.
                                    activity.cacheService.setDownloaded(fileUri, false);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updateList);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            boolean updateList = ((Boolean)result).booleanValue();

            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            if (!isCancelled() && updateList && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here.
        }
    }

    // =========================
    // Ringtone
    // =========================

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions registered in onStart arrive here, and neither one changes the screen.
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Success is not reported.
            }
            else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not reported.
            }
        }
    }

    // =========================
    // Playlist manager
    // =========================

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Does the audio service hold no playlist or the same playlist?
            boolean playlistInUse = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));

            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Save settings before we replace the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the result over through its static current-playlist slot. A
                // null result leaves everything unchanged.
                Playlist loadedPlaylist = Audio282828_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Restore settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The field is assigned first, so resolveServicePlaylist sees the same object
                    // both as `playlist` and as its argument while it carries the service's
                    // current track over.
                    resolveServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load, the playlist with its restored modes is saved back through the
                    // manager.
                    savePlaylistToFile();

                    // If an instance was playing or loaded into the service and it was replaced...
                    if (playlistInUse)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the seek bar and main title because playlist instance has been replaced.
                    updateSeekBar();

                    // If there is a service instance and the music player has a playlist loaded...
                    if (audioService != null && isPlayingPlaylist())
                    {
                        // If the player is paused on the track...
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            // ...start blinking the timer.
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager reported no loaded playlist, so the track arrays are expanded
                // instead. That result arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Save settings before we replace the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist.
                Playlist loadedPlaylist = Audio282828_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Restore settings.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The same replacement steps as for a load. There is no save here, because the
                    // expansion request already asked the manager to save when it finished.
                    resolveServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If an instance was playing or loaded into the service and it was replaced...
                    if (playlistInUse)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden whether or not an expanded playlist was
                // available.
                hideRefreshAction();
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING acts, and it ends the refresh progress.
                    PlaylistStatus statusType = PlaylistStatus.valueOf(status);
                    switch (statusType)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the service's current track over to the given playlist and hands it to the service.
    private void resolveServicePlaylist(Playlist resolvedPlaylist)
    {
        // Nothing happens without a service or a playlist. When the service holds no playlist yet,
        // the resolved one is handed over directly.
        if (audioService != null && resolvedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // If the playlist instance does not match...
                if (servicePlaylist.matches(playlist) == false)
                {
                    // ...the service keeps its own playlist unless both have the same items.
                    if (servicePlaylist.isSameAs(resolvedPlaylist) == false)
                        return;

                    // Example: the service's index is -1, or it points at an item other than the
                    // service's current track X. X is then looked up in the new playlist, first as
                    // an item and then by URI. If X is found at 7, index 7 is set. If neither
                    // lookup finds it, the index is -1 and the new playlist's current index stays
                    // as it was.
                    int resolvedCurrentIndex = servicePlaylist.getCurrentIndex();

                    // If the index is not a valid item...
                    if (resolvedCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(resolvedCurrentIndex), audioService.getCurrentItem()))
                    {
                        // ...get the media service's current track...
                        AudioItem serviceCurrentItem = audioService.getCurrentItem();

                        // If we got the current track...
                        if (serviceCurrentItem != null)
                        {
                            // ...and the loaded playlist has the same item...
                            resolvedCurrentIndex = resolvedPlaylist.indexOf(serviceCurrentItem);
                            if (resolvedCurrentIndex == -1)
                            {
                                resolvedCurrentIndex = resolvedPlaylist.indexOfUri(serviceCurrentItem.uri);
                            }
                        }
                        else
                        {
                            resolvedCurrentIndex = -1;
                        }
                    }

                    // If we have a valid index...
                    if (resolvedPlaylist.isValidIndex(resolvedCurrentIndex))
                    {
                        // ...set the loaded playlist index to the new index.
                        resolvedPlaylist.setCurrentIndex(resolvedCurrentIndex);
                    }
                }

                // Update play status.
                resolvedPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Send the resolved playlist to the media service.
            audioService.setPlaylist(resolvedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter the first time, with this activity as context, click listener and
     * context-menu listener; later calls only swap the playlist. It then scrolls to the saved row
     * and handles a pending reload.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio282828));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restores the first fully visible row that savePlaylistState stored under
            // "listIndex", defaulting to 0.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            // A pending reload plays track 0 when the service is stopped, or when it is paused on
            // a different playlist; otherwise current playback is kept. The flag is cleared either
            // way, but only when both the playlist and the service exist.
            if (reloadPending && playlist != null && audioService != null)
            {
                boolean matchesServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matchesServicePlaylist))
                    playTrack(0);

                reloadPending = false;
            }
        }
    }

    /**
     * timeoutMillis is sent as the maximum age the manager may accept. Example: onRestart passes
     * 24*60*60*1000 = 86,400,000 ms, one day. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long timeoutMillis)
    {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.action.LOAD", null, this, Audio282828_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282828_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(intent);
    }

    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.action.SAVE", null, this, Audio282828_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282828_playlist.json");
        // The intent carries only the file name, so the playlist to save is placed in the
        // manager's static slot before the service is started.
        Audio282828_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Asks the manager to rebuild the playlist from the track resource arrays and then save
        // it. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282828_PlaylistManager.class);

        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        // The same key string is the folder fallback that onPrepareDialog uses for asset paths.
        builder.key = "Audio282828/playlist_768762_703316_282828";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Fills the manager's slot with a playlist built only from the key, the modes and the
        // owner class. The track arrays are sent as resource ids in the intent below.
        Audio282828_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282828_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282828_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282828_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282828_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282828_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows at once if the menu exists, and otherwise once it is built.
        showRefreshAction();
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        // Preferences stored under this name are shared with setShuffleMode. With nothing stored,
        // the mode is SEQUENTIAL. Enum valueOf either returns a constant or throws, so the
        // fallback chain below runs only when no preferences object comes back. A stored name that
        // is not a constant throws IllegalArgumentException.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        // Same lookup as getShuffleMode, for the REPEAT_MODE key, with OFF as the default.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private static String getEventName()
    {
        // The result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The expanded refresh action view serves as the progress indicator. Without a menu, the
     * request is remembered until onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        // If the menu item exists yet...
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        // Also drops any deferred request, so a later menu build does not show progress.
        progressPending = false;
    }

    // The track-info helpers call these around filling the fields; onPrepareDialog shows them.
    void updateTrackInfoViews()
    {
    }

    void prepareTrackInfoDialog()
    {
    }

    // =========================
    // Information dialog
    // =========================

    View infoView;

    /**
     * True only for a non-null value that differs from lastBadHtml; null always gives false.
     * Example: with lastBadHtml null and a URI "x", the result is true.
     */
    private boolean isHtmlChanged(String pageHtml)
    {
        if (pageHtml != null && !pageHtml.equals(lastBadHtml))
        {
            return true;
        }
        return false;
    }

    // =========================
    // Shuffle/repeat
    // =========================

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Updates the service, the local playlist, the icon and the stored preference.
        // getRepeatMode reads that preference first, so onClick's cycling and the menu check marks
        // follow it. A toast appears only for a non-empty message; the menu actions pass null.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // OFF uses the repeat drawable in the inactive color. ONE_TRACK uses the repeat-one
            // drawable in the accent, and ALL_TRACKS the repeat drawable in the accent. A null
            // mode makes the switch throw NullPointerException.
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Set it on the current playlist because this will transfer over to a new service.
        if (playlist != null)
        {
            // The local playlist is shuffled first. The service's playlist gets the same mode and,
            // in shuffle mode, is shuffled too unless hasSameOrder says it already matches the
            // local one. Turning shuffle off changes only the mode field; no order is restored
            // here.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Change it on the current service if one is available.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            // Set the service playlist's mode.
            servicePlaylist.shuffleMode = shuffleMode;

            // If we are in shuffle mode...
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // ...shuffle the service playlist unless it has the items of the playlist shuffled above.
                if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false)
                    servicePlaylist.shuffle();
            }
        }

        // Next come the icon, the stored PLAYLIST_MODE value read by getShuffleMode, and an
        // optional toast.
        updateShuffleIcon(shuffleMode);

        SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            // SHUFFLE only recolors the indicator to the accent and keeps its current drawable.
            // SEQUENTIAL and any other mode reset the drawable and use the inactive color.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    // =========================
    // Context menu
    // =========================

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position gives an empty menu with no header. In each item the group names the
        // action and the id is the position. Track info is offered only for a non-null item, and
        // the ringtone entry only on a device with telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // If ringtone settings is enabled and device has a phone...
            if (ringtoneEnabled && hasTelephony())
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toast text, and throws
     * IllegalArgumentException for any other type. Callers in this class pass only those three.
     */
    String getRingtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeText;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                ringtoneTypeText = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                ringtoneTypeText = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                ringtoneTypeText = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return ringtoneTypeText;
    }

    void setAsRingtone(int index, int ringtoneType)
    {
        // If external storage is available...
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the position, and -1 is passed to super. For the tone groups, a missing
        // write-settings access is requested first and the request continues in onActivityResult;
        // with access, the flow goes on to the storage permission. Codes 1, 2 and 3 pick ringtone,
        // notification and alarm in both later steps.
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        boolean handled = true;
        switch (item.getGroupId())
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(1, position);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(2, position);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        ensureStoragePermission(3, position);
                    }
                    else
                    {
                        ensureWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_SHARE:
            {
                // The share text comes from buildNowPlayingText for the long-pressed item, with
                // the app name as fallback. It is sent as an ACTION_SEND plain-text intent.
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(position);
                        if (currentItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(currentItem);

                            if (nowPlayingText.length() == 0)
                                nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeSwatch));

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog, because showDialog runs
                        // onPrepareDialog, which reads pendingItem to start the lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams qualify. A bound cache
                    // service is called directly; otherwise AudioCacheService is started with the
                    // DOWNLOAD action, the URI and AUTOPLAY true.
                    if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same as the play download above, but without autoplay in either path.
                    if (audioItem != null && audioItem.isDownloadable() && (!audioItem.type.isLiveStream()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_CANCEL:
            {
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_RESUME:
            {
                // Resume and start both replay the track through playTrack.
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_START:
            {
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_PAUSE:
            {
                // Pause, and stop below, act only when the service is playing this playlist and
                // the row is its current index; other rows do nothing.
                if (audioService != null && playlist != null)
                {
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_RESTART:
            {
                // For the current track, the service seeks to 0 and the cached progress is
                // cleared. For any other track, only the cached progress is cleared, and only with
                // a bound cache service. The rows are redrawn when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean matches = playlist.isSameAs(audioService.getPlaylist());
                    if (matches && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case CONTEXT_MENU_GROUP_DOWNLOAD_CLICK_DELETE:
            {
                // The cached file is deleted through the bound service, or through a DELETE intent
                // when the service is not bound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                // Groups this switch does not know are passed to super.
                handled = false;
        }
        if (!handled)
            handled = super.onContextItemSelected(item);
        return handled;
    }

    // =========================
    // Player controls
    // =========================

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist, it moves to the previous track. Otherwise only
            // the local index moves and the list is redrawn, and nothing plays. Without a
            // playlist, a toast is shown.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            // Same rule as previous: the service advances when it plays this playlist, otherwise
            // the local index advances as a manual step.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads the stored mode, so it flips whatever setShuffleMode last saved.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // =========================
    // User interface toolbar
    // =========================

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with the share icon when enabled, and removed
        // otherwise.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only while needRefresh is set. Progress requested before the
        // menu existed is shown now.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                // The shuffle submenu items switch the mode silently by passing a null message.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                // The repeat submenu items act only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.refresh:
            {
                // The scroll position and state are saved before expanding, so refreshAdapter can
                // return to the same row after the playlist is replaced.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share:
            {
                // With a track in the service, the text is its now-playing text wrapped in
                // listening_to, unless that text is empty or no_track, followed by a space and the
                // URI when it is shareable. Otherwise the playlist's current item goes through
                // buildNowPlayingText when its index is not -1. An empty result falls back to the
                // app name.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String statusText = audioService.getNowPlayingText();

                    if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, statusText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int currentIndex = playlist.getCurrentIndex();
                        if (currentIndex != -1)
                        {
                            AudioItem currentItem = playlist.getCurrentItem();
                            nowPlayingText = buildNowPlayingText(currentItem);
                        }
                    }
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeSwatch));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The check marks in the submenus follow the stored modes each time the menu opens. An
        // unknown repeat mode checks the off item.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                int menuItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                MenuItem subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 match those passed to ensureStoragePermission, and pendingRequestTarget is
        // the position saved there. The pending pair is cleared afterwards for every code, whether
        // granted or not.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTarget, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTarget, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingRequestTarget, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = pendingRequestTarget = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from the write-settings screen: with access now granted, the remembered code
        // and position continue to the storage step; without it, they are dropped.
        if (requestCode == REQUEST_SYSTEM_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestTarget != -1)
                    ensureStoragePermission(pendingRequestCode, pendingRequestTarget);
            }
            else
            {
                pendingRequestCode = pendingRequestTarget = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // =========================
    // I/O
    // =========================

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // =========================
    // Position saving
    // =========================

    private boolean isPlaylistSaving()
    {
        // While the manager is saving, onStop does not start another save.
        return Audio282828_PlaylistManager.isSaving(this);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playback state name and current index, in this activity's private preferences.
     * refreshAdapter reads "listIndex" back. Without a layout manager, nothing is written.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visibleIndex == RecyclerView.NO_POSITION)
                visibleIndex = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", visibleIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // =========================
    // Toast
    // =========================

    private void showToast(String message)
    {
        // A null or empty message shows nothing.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // =========================
    // Dialog
    // =========================

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons. The callers' listeners tell the buttons
        // apart by whichButton and treat anything but BUTTON_POSITIVE as a refusal; the cancel
        // listener covers dismissal by back or an outside tap.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).create().
                show();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is built once per id and reused until removeDialog discards it.
        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup, clears the pending item and removes the
                // dialog, so the next showDialog builds a new one. It acts only while a lookup
                // task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            }

            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in infoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(infoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // This runs on every showDialog, so both dialogs are refilled or restarted each time they
        // are shown.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The info dialog is filled only while showingTrackInfo is set and its view
                // exists.
                if (showingTrackInfo && infoView != null)
                {
                    TextView textView = (TextView)infoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or missing title shows track_has_no_title.
                        if (infoTitle != null && infoTitle.length() > 0)
                            textView.setText(infoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistView = infoView.findViewById(R.id.artist_heading);
                    View artistLineView = infoView.findViewById(R.id.artist_line);
                    textView = (TextView)infoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description each show their heading,
                    // divider and text when the value is non-empty, and hide all three otherwise.
                    // Example: an empty album sets the album heading, line and text to GONE.
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (artistView != null)
                            artistView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumView = infoView.findViewById(R.id.album_heading);
                    View albumLineView = infoView.findViewById(R.id.album_line);
                    textView = (TextView)infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (albumView != null)
                            albumView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearView = infoView.findViewById(R.id.year_heading);
                    View yearLineView = infoView.findViewById(R.id.year_line);
                    textView = (TextView)infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (yearView != null)
                            yearView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastView = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }


                    View descriptionView = infoView.findViewById(R.id.description_heading);
                    View descriptionLineView = infoView.findViewById(R.id.description_line);
                    textView = (TextView)infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(infoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after the view has been laid out with the new text.
                            final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionView != null)
                            descriptionView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_PROGRESS:
            {
                // Copied to a final local, so the callbacks below keep the item after pendingItem
                // is cleared.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // For a live stream, metadata is fetched only when the URI differs from
                        // lastBadHtml. Success and error both end in showTrackInfo, with empty
                        // info on error. An unchanged URI shows empty info at once.
                        if (isHtmlChanged(item.uri))
                        {
                            pendingItem = item;
                            MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback()
                            {
                                @Override
                                public void onResult(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String text, int code)
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        // The callback clears the lookup state, removes the progress dialog, fills
                        // the defaults and then shows the info dialog.
                        TrackInfoCallback listener = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                                // handlePendingTrackInfo blanks artist, album and year, so the tag
                                // values must be assigned after it. Reversing these steps would
                                // always show those sections hidden.
                                handlePendingTrackInfo(item, ShoutcastInfo.empty());
                                if (trackInfo != null)
                                {
                                    infoArtist = trackInfo.artist;
                                    infoAlbum = trackInfo.album;
                                    infoYear = trackInfo.year;
                                }
                                infoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Asset tracks are read through a file descriptor, with the playlist
                        // folder as a prefix. Example: folder "music" and URI "a.mp3" open
                        // "music/a.mp3". A null or empty folder leaves the URI as it is.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try
                            {
                                String fullPath = item.uri;
                                String folder = (playlist != null) ? playlist.folder : "Audio282828/playlist_768762_703316_282828";
                                if ((folder != null) && (!"".equals(folder)))
                                    fullPath = folder + "/" + fullPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // If the asset cannot be opened, the dialog is still shown, with
                                // empty info, through a posted showTrackInfo.
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any other item is read remotely by its URI.
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // which runs after showDialog returns.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
                break;
            }
        }
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Lookup callbacks call this. It clears the lookup state at once and posts the dialog
        // switch to the main thread: remove the progress dialog, fill the fields, reset the scroll
        // and show the info dialog.
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    handlePendingTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    private void handlePendingTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Null, or the very object that ShoutcastInfo.empty() returns (compared by reference),
        // gives the plain track title and an empty stream status. Any other info adds the song
        // title and the stream status lines.
        if (info == null || info == ShoutcastInfo.empty())
        {
            infoTitle = item.title;
            infoShoutcast = "";
        }
        else
        {
            // Example: item title "Morning Show" with song title "Tune" gives "Morning Show", a
            // blank line, then "Tune". An empty song title leaves just the item title.
            String separator = System.getProperty("line.separator");

            // Add the song title below the track title if there is one.
            if (info.getSongTitle().length() > 0)
                infoTitle = item.title + separator + separator + info.getSongTitle();
            else
                infoTitle = item.title;
            // Any non-zero status reads as online. The five status parts are joined with the
            // platform line separator.
            infoShoutcast = (info.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }

        // Artist, album and year are always cleared here; only the tag lookup's callback fills
        // them in afterwards.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description always comes from the item itself.
        infoDescription = item.description;
    }

    // =========================
    // Lifecycle
    // =========================

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282828_activity_title);

        // The control bar is inflated from its view stub. If inflation returns nothing, the stub
        // is hidden.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        // Play, pause, previous, next, shuffle and repeat all route their clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton;
        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // The layout must provide the recycler, because it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeSwatch == -1)
            themeSwatch = ColorUtils.getAppNameResId(this);

        boolean isTrackInfoPending = false;

        // A recreation restores the dialog text, the title, the refresh flags and any pending
        // lookup saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                isTrackInfoPending = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        reloadPending = false;
        // When the manager is not already loading, this decides where the playlist comes from:
        // expandable tracks go through the manager, and all others are built here directly.
        if (Audio282828_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282828_track_types, R.array.Audio282828_track_files);
            if (playlistExpandable)
            {
                // Load the playlist; a playlist older than a day is only allowed while no track info is shown.
                needRefresh = true;
                // 0 is sent while track info is showing or pending, and 86400 * 1000 = 86,400,000
                // ms otherwise.
                long expiredMillis = 0;
                if (showingTrackInfo || isTrackInfoPending)
                    expiredMillis = 0;
                else
                    expiredMillis = 86400 * 1000;
                loadPlaylist(expiredMillis);
            }
            else
            {
                // Instantiate static playlist instance as is.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // A fixed playlist is built from the four track arrays with the stored modes, and
                // is shown at once.
                builder.key = "Audio282828/playlist_768762_703316_282828";
                builder = builder.fromResources(this, R.array.Audio282828_track_files, R.array.Audio282828_track_titles,
                        R.array.Audio282828_track_descriptions, R.array.Audio282828_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Send playlist instance to recycler view.
                refreshAdapter();
            }
        }
        else
        {
            // The manager is already loading, so its broadcast will deliver the playlist. Restored
            // flags are kept after a recreation; a fresh start computes them again.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio282828_track_types, R.array.Audio282828_track_files);
            }

            // If the playlist is expanding...
            if (Audio282828_PlaylistManager.isExpanding(this))
            {
                // ...show the activity as expanding.
                showRefreshAction();
            }
        }

        // Change the volume control to only deal with music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A content ad is loaded into the contentAdLayout container.
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, bannerLayout);

        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The display rotation is recorded once the window is available.
        if (display != null)
            lastRotation = display.getRotation();

        // The colors are applied last, after the control bar has been inflated, so its views
        // exist.
        applyThemeColors(-1);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The play mode is read again on each start.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds with the START action only when it is neither bound nor waiting on an earlier
        // bind.
        if (!serviceBound && serviceStarted == false)
        {
            serviceStarted = true;
            final Intent bindIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters and nulls
        // all three, so registrations stay paired.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282828.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }

        // Can use the audioService kept from an earlier binding before the new connection arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable && isPlaylistSaving() == false)
        {
            savePlaylistToFile();
        }

        // Cancelling here makes the sync loop stop at its next item check.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags are cleared together, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so they are looked up again, and the title refreshes on the next
        // updateSeekBar.
        trackTitleText = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The blink timer and any lookup are stopped, and the service reference is released.
        blinker.stop();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed on return. EXPANDED status expands again, and
        // SAVED status loads with a one-day limit; any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio282828_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day limit that onCreate uses.
                long expiredMillis = 24 * 60 * 60 * 1000;
                loadPlaylist(expiredMillis);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only when it is non-null, and onCreate treats a restored one
        // as a lookup still pending.
        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. Otherwise nothing is
        // saved, and onCreate defaults it to 0.
        if (showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", infoYear);
        savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", infoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playback state each time the activity pauses.
        savePlaylistState();
        pausedForRetain = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        pausedForRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // =========================
    // Permissions
    // =========================

    private boolean canWriteSettings()
    {
        // Below Android M the answer is always true; from M on it comes from
        // Settings.System.canWrite.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    // Ensure ringtone permission for Android M.
    private void ensureWriteSettingsPermission(final int requestCode, final int position)
    {
        // The code and position are remembered across the settings screen. OK opens the system
        // write-settings screen for this app with REQUEST_SYSTEM_SETTINGS, and onActivityResult
        // continues from there. Cancel or any other button clears the pending pair.
        pendingRequestCode = requestCode;
        pendingRequestTarget = position;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        startActivityForResult(intent, REQUEST_SYSTEM_SETTINGS);
                        break;
                    }

                    default:
                    {
                        pendingRequestCode = pendingRequestTarget = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = pendingRequestTarget = -1;
            }
        };

        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    private void ensureStoragePermission(final int requestCode, final int position)
    {
        // Stores the pair first, because the rationale dialog and onRequestPermissionsResult read
        // it later.
        pendingRequestCode = requestCode;
        pendingRequestTarget = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform suggests a rationale, a confirm dialog comes first. Its OK button
            // requests the permission with the stored code, and refusing clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio282828.this, new String[]
                                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                pendingRequestCode = pendingRequestTarget = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = pendingRequestTarget = -1;
                    }
                };
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
            }
            else
            {
                // Without a rationale, the permission is requested directly. The code 1, 2 or 3
                // tells onRequestPermissionsResult which tone type to set.
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // With the permission already held, the tone is set at once and the pending pair is
            // cleared.
            switch (requestCode)
            {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = pendingRequestTarget = -1;
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives
        // false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", followed
     * by a space and the URI when it is shareable. With no title, the URI alone is used, or an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean hasArtist, hasAlbum, hasYear;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText = title + " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                            nowPlayingText += ", " + album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                            nowPlayingText += ", " + year;
                    }
                    else if (hasYear)
                        nowPlayingText += year;

                    nowPlayingText += ")";
                }
                else
                    nowPlayingText = title;

                if (item.hasShareableUri())
                {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                title = item.uri;
                if (!(title != null && title.length() > 0))
                    title = "";
                nowPlayingText = title;
            }
        }

        // The result is always wrapped in listening_to, even for a null item, in which case it
        // wraps an empty string.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }
}
