/*
 * Runs an audio player screen that lists a playlist in a RecyclerView, drives the bound
 * AudioService with intents and direct calls, and offers per-track context actions: set as
 * ringtone, notification or alarm sound, share, show track info, download, and cache control. A
 * playlist built only from resource arrays is created on the spot in onCreate. An expandable one
 * is loaded or expanded by Audio282759_PlaylistManager, which reports back through broadcasts that
 * PlaylistManagerReceiver handles. The playlist field and the audioService reference are the
 * shared state: each path that replaces the playlist also reconciles it with the service's own
 * copy, and UI refreshes check isPlayingThisPlaylist first. Receivers and the service binding are
 * set up in onStart and torn down in onStop. Shuffle and repeat modes persist in
 * SharedPreferences, which getShuffleMode and getRepeatMode read back.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivatra.sdfawertasdafasd.CacheItem.CacheState;
import com.mivatra.sdfawertasdafasd.Playlist.AdvanceReason;
import com.mivatra.sdfawertasdafasd.Playlist.PlaylistSource;
import com.mivatra.sdfawertasdafasd.Playlist.ShuffleMode;
import com.mivatra.sdfawertasdafasd.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so every user action on the list or the control bar ends up in a method
 * of this activity.
 */
public class Audio282759 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    // Navigation helper
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    private static boolean firstLaunch = true;

    // Toolbar color
    private int toolbarColor;

    // App label resource
    int appLabelRes = -1;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers it only when the field is null, and onStop unregisters it and nulls it, so
     * repeated start/stop cycles never register twice or unregister something that was never
     * registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Data sources
    private Playlist playlist;
    /**
     * Together these carry a ringtone-type request across the system write-settings screen and the
     * storage permission prompt; -1 in both means nothing is pending. The second one holds the
     * track index, not a sound type: setRingtoneWithPermission and requestWriteSettings store the
     * track index there, and onRequestPermissionsResult passes it to setAsSound as the index.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    // Status text
    private String statusText;

    // Audio service
    private AudioService audioService;
    private PlayerType playerMode = PlayerType.STREAM;

    // Audio caching
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSession pendingDownload;
    /**
     * Cancelled and cleared in onStop. Its background loop checks isCancelled between playlist
     * items, so a cancelled pass stops early and its onPostExecute skips the list redraw.
     */
    private CacheStateTask cacheUpdateTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState captures it only while that
     * dialog is showing, and every fresh fetch result resets it to 0, so only a recreated dialog
     * scrolls back to where the user was.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. setTrackInfo and the fetch callbacks fill these fields,
     * onPrepareDialog reads them, and onSaveInstanceState stores them, so a dialog rebuilt after
     * recreation shows the same values without fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
           trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while a track-info fetch is pending. It is saved as a parcelable, so a recreated
     * activity treats itself as resuming track info and loads the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch currently running for the track-info progress dialog. The success and failure
     * paths null it out, which is how the dialog's cancel listener tells a finished fetch from one
     * it still has to cancel.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch reported an error. isDifferentFromLastBad
     * compares against it, so asking again for the same stream shows the info dialog straight away
     * with empty metadata instead of repeating a failing request. volatile makes a write from one
     * thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // Playlist storage
    private boolean playlistExpandable;
    /**
     * When set, the next successful service connection or refreshList call starts track 0 and then
     * clears the flag. onCreate resets it to false each time.
     */
    private boolean autoStartPending;
    private boolean configChanging;

    // Action bar
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu checks it once the refresh item has been found, and showRefreshAction or
     * hideRefreshAction clear it.
     */
    private boolean startProgressWhenReady;

    // Sharing
    private boolean shareMenuEnabled = true;
    private boolean shareInMenu = true;

    // Ringtone setting
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    // State
    boolean showingTrackInfo;

    // Timer
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the thread that constructs
     * activities. showTrackInfo and the error paths use it to run dialog and toast work there.
     */
    private final Handler handler = new Handler();

    // Display rotation at creation
    private int displayRotation = -1;

    // Music service connection
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when binding completes. It first refreshes the seek bar, and the paused-time blink,
        // from the live service. Then it reconciles playlists: a service holding no playlist or an
        // empty one adopts this activity's playlist without autoplay. A service already holding an
        // equivalent playlist (isSameAs) keeps its own instance, and the activity and adapter
        // switch to that instance. A different playlist in the service is left untouched. Finally
        // a pending auto-start plays track 0, and the shuffle and repeat indicators are redrawn
        // from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder keeps the service behind serviceReference. The activity reaches the service
            // instance through it rather than through IPC.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // updateSeekBar and isPlayingThisPlaylist read audioService, so this call has to come
            // after the assignment above.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts as none, so the first screen to bind hands its
                // list over. setAutoPlay(false) keeps the hand-over from starting playback by
                // itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Sharing the service's object means later changes the service makes to
                        // the current index or shuffle order appear directly in this list, instead
                        // of in a separate copy that would drift.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The pending auto-start runs only after the playlist hand-over above, so
                // playTrack(0) plays from the playlist the service now holds.
                if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) { serviceBound = false; }
    };

    // Flag to keep track of whether the music service is bound or not.
    private boolean serviceBound = false;
    /**
     * Set when bindService is issued and reset in onStop. onStart checks it together with
     * serviceBound, so a second bind is not requested while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;

    // Music caching service connection
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // When the cache service connects, it is asked to queue loading of this screen's own cache
        // state file, which keeps the cache records of different audio screens apart.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio282759_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // A download remembered for the cache service is dropped when the connection goes,
            // since there is no longer a service to hand it to.
            cacheBound = false;
            pendingDownload = null;
        }
    };

    // Timer state
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick applies the current blinkVisible value and then flips it, so the current-time
        // label alternates between visible and invisible on successive ticks while the player is
        // paused.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Colors
    private int primaryColor = -536870913;
    /**
     * Tint colors for the control bar. applyColors overwrites primaryColor from its argument or
     * the toolbar theme; these starting values stay in use only when it is given -1 and finds no
     * toolbar theme.
     */
    private int accentColor = -536870913;

    // General views
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * A single Toast is reused by showToast, so quickly repeated shuffle or repeat messages
     * replace each other instead of queuing up.
     */
    private Toast toast = null;

    // Seek bar progress updater
    private Runnable progressUpdater = new Runnable()
    {
        // Keeps the seek bar in step with playback. Each run reads the service position and
        // reposts itself 1000 ms later only while the service reports playing, so pausing or
        // stopping ends the loop and updateSeekBar restarts it. A position of -1 is passed to the
        // bar as is while the label shows 0:00.
        @Override
        public final void run()
        {
            if (audioService == null)
                return;
            else if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Playlist recycler and its layout manager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /*
     * Activity lifecycle code
     */

    @Override
    protected void onRestart()
    {
        // Coming back from the stopped state, an expandable playlist is refreshed according to the
        // manager's stored status: EXPANDED triggers a fresh expansion, and SAVED reloads the
        // saved file with a max age of 86400000 ms (24 hours). Any other status leaves the
        // playlist as it is.
        super.onRestart();

        // Make sure the playlist contents are still current
        if (playlistExpandable)
        {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Audio282759_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio282759_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup runs in a fixed order: inflate the control bar, wire the buttons, prepare the
        // recycler, restore saved state, then pick the playlist route. The route is a synchronous
        // build from resources, an asynchronous load through the manager service, or waiting on a
        // manager that is already busy. Colors are applied last because applyColors looks up the
        // controls the stub inflated.
        super.onCreate(savedInstanceState);

        // Set toolbar title
        setToolbarTitle(R.string.Audio282759_activity_title);

        // Inflate view stubs
        ViewStub inflator = (ViewStub)findViewById(R.id.music_controls);
        // With View.NO_ID as the inflated id, the inflated root keeps the id from its own layout
        // instead of taking one from the stub. If inflation returns null, the stub is hidden so it
        // takes no space.
        if (inflator != null)
        {
            inflator.setLayoutResource(R.layout.music_controls);
            inflator.setInflatedId(View.NO_ID);
            View v = inflator.inflate();
            if (v == null)
                inflator.setVisibility(View.GONE);
        }

        // Wire up the play button
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Wire up the pause button
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Wire up the prev button
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        // Wire up the next button
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Wire up the shuffle button
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        // Wire up the repeat button
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Set up RecyclerView
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Every row has the same layout, so a fixed size spares the recycler from measuring itself
        // again when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app label resource
        if (appLabelRes == -1)
            appLabelRes = ColorUtils.getAppNameResId(this);

        // Restore instance state
        boolean resumingTrackInfo;
        // Each key read here has to match the one written in onSaveInstanceState; a mismatched key
        // reads back as null, false or 0 without any error.
        if (savedInstanceState != null)
        {
            // Check if resuming track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a fetch that was still pending or a dialog that was open counts as resuming.
            // Both make the load below use a max age of 0 so the list is not reloaded under the
            // dialog on the usual schedule.
            resumingTrackInfo = (trackInfoItem != null) || showingTrackInfo;

            // Get track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get status
            statusText = savedInstanceState.getString("StatusText");
            // Restored status text is shown straight away, before the service binds and refreshes
            // it.
            if (statusText != null)
                setTrackTitle(statusText);

            // Get action bar info
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist expandable info
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            resumingTrackInfo = false;

        autoStartPending = false;

        // Load playlist if not already loading or expanding
        if (!Audio282759_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Get the expand settings
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282759_track_types, R.array.Audio282759_track_files);

            // If expandable, handle the playlist asynchronously
            if (playlistExpandable)
            {
                // Load the playlist service, if necessary
                needRefreshAction = true;
                // A fresh start loads the saved playlist file with a max age of 86400000 ms. A
                // recreation that is showing or fetching track info passes 0 instead.
                loadPlaylist(!showingTrackInfo && !resumingTrackInfo ? 86400000L : 0L);
            }

            // Otherwise, just handle the resources directly
            else
            {
                // Create current playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist, and onPrepareDialog falls back to it as
                // the asset folder, so the directly built and the expanded playlists identify the
                // same list.
                expander.key = "Audio282759/playlist_768762_703316_282759";
                // fromResources returns the expander to keep using, so its result replaces the
                // local variable before the remaining fields are set.
                expander = expander.fromResources(this, R.array.Audio282759_track_files, R.array.Audio282759_track_titles, R.array.Audio282759_track_descriptions, R.array.Audio282759_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences, so a new playlist starts
                // with the modes the user last chose.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Refresh the list
                refreshList();
            }
        }

        // Refresh the playlist if already expanding
        else
        {
            // With no saved state (a fresh launch joining a busy manager), expandability is worked
            // out again from the resources. A recreation keeps the values restored from the
            // bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282759_track_types, R.array.Audio282759_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested now; showRefreshAction defers
            // it until the menu exists.
            if (Audio282759_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Let the volume buttons adjust the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        // Rotation at creation time is recorded.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Initialize colors
        applyColors(-1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Mirrors the keys that onCreate reads back; a new saved value needs both sides changed.
        super.onSaveInstanceState(bundle);

        // Save track info, if resuming
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is showing.
        // Otherwise the last stored value is not written, and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Save action bar state and status text
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart()
    {
        // The player mode is read again on every start, then the service is bound and the three
        // receivers are registered. Binding also returns the service instance to playerConnection.
        // Each step is guarded, so a start that follows a start without a stop does not bind or
        // register twice.
        super.onStart();

        // Get app settings
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the music service
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The bind intent names the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // Register the set ringtone broadcast receiver
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        // Register the playlist manager broadcast receiver
        if (playlistManagerReceiver == null)
        {
            IntentFilter managerFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, managerFilter);
        }

        // Refreshes the seek bar from any service reference still held. When nothing is bound yet,
        // it disables the bar until onServiceConnected calls it again.
        updateSeekBar();
    }

    @Override
    protected void onPause()
    {
        // Saving the list position here means a return to this screen, even after the process was
        // killed, scrolls back to the same row through refreshList.
        super.onPause();

        // Save position
        savePosition();

        // configChanging is true only between onRetainCustomNonConfigurationInstance and the next
        // pause.
        configChanging = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist state
        if (playlistExpandable && !Audio282759_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();

        // Cancel cache state task
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind the music service
        if (serviceBound) {
            // Detach our existing connection.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregister the broadcast receivers
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes the next updateSeekBar find the seek bar again and, because
        // trackTitleView is null, rewrite the title from the service's now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Any spinner shown for an expansion is collapsed; a later EXPANDED broadcast would hide
        // it anyway, but this receiver is no longer registered to get it.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The blink timer and any pending track-info fetch are stopped so neither calls back into
        // a destroyed activity.
        blinkTimer.stop();

        // Cancel track info task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
    }

    /*
     * Event handling methods
     */

    @Override
    public void onTrackSelected(int index)
    {
        // A negative index from the adapter means no row, so nothing is played.
        if (index >= 0)
        {
            playTrack(index);

            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // Each menu item puts the track index in its item id and the action in its group id, and
        // onContextItemSelected reads them back that way. Track info is offered only when the row
        // has an item, and the ringtone option only on devices with a phone radio, per isCellular.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            // Get the item
            AudioItem item = playlist.getItem(index);

            // Create the menu
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add the track info option
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Add the other options
            if (ringtoneMenuEnabled && isCellular())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Play hands the whole playlist to the service and starts it at the playlist's current
        // index, or 0 with no playlist. Pause and stop go to the service as intents. Previous and
        // next go through the service only when it is playing this playlist; otherwise they only
        // move this list's own selection and redraw it, and nothing plays.
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is handed over before the intent is sent, so the service starts
                    // from this screen's list even if it last played another one.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
                    serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Only the local selection moves here. The redraw shows the new current
                        // row, which the play button will start from.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Each tap toggles between sequential and shuffle. The new mode is applied to both
                // playlists, saved, and announced in a toast.
                ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap steps the repeat mode through OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, saving it and announcing the new mode.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id holds the track index set in onCreateTrackContextMenu, and -1 means the item
        // did not come from a track menu, so it goes to the superclass. Each recognised group is
        // reported handled even when its guard blocks the action, and unknown groups go to the
        // superclass.
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            AudioItem audioItem;
            switch (item.getGroupId())
            {
            // Ringtone
            case 1:
                // Changing a system sound needs the write-settings permission first. If the app
                // lacks it, the user is sent to the system screen with the action and track
                // remembered; otherwise the storage permission step follows in
                // setRingtoneWithPermission.
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                    else
                        requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                }
                break;

            // Notification
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    else
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
                }
                break;

            // Alarm
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setRingtoneWithPermission(REQUEST_SET_ALARM, trackIndex);
                    else
                        requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
                }
                break;

            // Share
            case 4:
                if (shareMenuEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // The share text is built from the chosen track's title, tags and
                            // shareable URI, with a fallback naming the app.
                            String text = nowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelRes));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            // Track info
            case 6:
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Storing the item and showing the progress dialog is all this step does;
                        // onPrepareDialog, which runs on each show, starts the fetch for
                        // trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download and play
            case 11:
                // Download and play. Live streams and items that are not downloadable are skipped.
                // With the cache service bound, the call goes to it directly; otherwise an intent
                // starts the service with the URI and autoplay set to true.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, true);
                        else
                        {
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download only
            case 12:
                // Same as download and play, but with autoplay false in both the direct call and
                // the intent, so the track is only stored.
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri, false, false);
                        else
                        {
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound service. Without it, the request is
                // dropped silently.
                if ((playlist != null) && (audioCacheService != null))
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Both groups play the chosen track from this list and hand the list to the service.
            case 14: {
                playTrack(trackIndex);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case 15: {
                playTrack(trackIndex);

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                // Pause applies only when the service holds this same playlist and the chosen row
                // is its current track; a pause chosen on any other row does nothing.
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intentPause);
                    }
                }
                break;
            }

            case 17: {
                // Stop follows the same rule as pause: it applies only to the current track of the
                // playlist the service is playing.
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intentStop);
                    }
                }
                break;
            }

            case 18: {
                // Restart from the beginning. The current playing track is sought to 0, and the
                // cache's saved progress for the URI is reset when the cache service is bound. For
                // a track that is not current, only the cache progress is reset. The list is
                // redrawn only when something changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean refresh;
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isPlaying)
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    else
                        refresh = false;
                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Delete
            case 19: {
                // Deleting the cached file goes to the bound cache service, or else through a
                // DELETE intent carrying the URI; the playlist entry itself stays.
                if (playlist != null)
                {
                    final AudioItem delItem = playlist.getItem(trackIndex);
                    if (delItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(delItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", delItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
            handled = super.onContextItemSelected(item);
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Each dialog is created once per id and then reused. onPrepareDialog fills it on every
        // show until removeDialog discards it.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the item.
                // When trackInfoTask is already null, the fetch's own callback has done that
                // cleanup and removed the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // If the task has already finished, its callback has cleared it and
                        // removed the dialog itself.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_SHOW_TRACK_INFO:
                // The content view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog, by OK or by cancelling, clears showingTrackInfo,
                            // so a recreation no longer reopens it.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The show-info dialog is filled from the trackInfo fields on every show, so a reused
        // dialog never shows an older track. The progress dialog's show starts the fetch that will
        // later fill those fields.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Set title
                TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (v != null)
                {
                    // An empty or missing title is replaced with a placeholder string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        v.setText(trackInfoTitle);
                    else
                        v.setText(getString(R.string.track_has_no_title));
                }

                // Set artist
                View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
                // Each optional field comes as a heading, a divider line and a text view. All
                // three are shown for a non-empty value and all three are gone otherwise, so an
                // empty field leaves no gap in the dialog.
                View line = (View)trackInfoView.findViewById(R.id.artist_line);
                v = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                // Set album
                heading = (View)trackInfoView.findViewById(R.id.album_heading);
                line = (View)trackInfoView.findViewById(R.id.album_line);
                v = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                // Set year
                heading = (View)trackInfoView.findViewById(R.id.year_heading);
                line = (View)trackInfoView.findViewById(R.id.year_line);
                v = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                // Set shoutcast info
                heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                // Set description and restore scroll position
                heading = (View)trackInfoView.findViewById(R.id.description_heading);
                line = (View)trackInfoView.findViewById(R.id.description_line);
                v = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        // Scroll restore is tied to the description because that is the long
                        // field; posting it waits until the text has been laid out, since
                        // scrolling before layout would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Live streams get server metadata through MetadataFetchTask, unless this URI failed
            // last time. Other items get their tags read, from an asset file descriptor for
            // bundled files or from the URI otherwise. Each path ends in showTrackInfo or the
            // onTrackInfo callback, which drop the progress dialog and open the info dialog.
            final AudioItem item = trackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isDifferentFromLastBad(item.uri))
                    {
                        trackInfoItem = item;
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onResult(ShoutcastInfo result) {
                                showTrackInfo(item, (ShoutcastInfo)result);
                            }

                            @Override
                            public final void onError(String text, int code) {
                                // Remember the stream that returned no metadata
                                lastBadHtml = item.uri;
                                // A failing stream is remembered and the dialog still opens, with
                                // empty metadata, so the user always gets a result.
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[] { item.uri });
                    }
                    else
                        showTrackInfo(item, ShoutcastInfo.empty());
                }
                else
                {
                    trackInfoItem = item;
                    // For non-live items the tags the task read fill artist, album and year. A
                    // failed read leaves them blank.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        // setTrackInfo blanks artist, album and year, so it has to run before
                        // those fields are filled from the tag result. A null result leaves them
                        // as empty strings. The scroll offset is reset because this is new
                        // content.
                        @Override
                        public final void onTrackInfo(TrackInfo result) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            setTrackInfo(item, null);
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String fileName = item.uri;
                            // Assets sit under the playlist's folder, or this screen's playlist
                            // key when there is no playlist. For example, folder f and URI t.mp3
                            // open f/t.mp3, while a null or empty folder opens the URI unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio282759/playlist_768762_703316_282759";
                            if ((folder != null) && !"".equals(folder))
                                fileName = folder + "/" + fileName;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the pending state at once,
                            // while removing the dialog and showing the error are posted to the
                            // handler, since this runs inside the dialog's own preparation.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio282759.this, getString(R.string.error_track_info, item.title), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else if (handler != null)
            {
                // Post failure message
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio282759.this, R.string.erroring_getting_current_track_info,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them, and any other id goes to the superclass.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The menu is rebuilt from the XML each time. Share is forced into the action bar or
        // removed, and refresh is kept only for expandable playlists, in which case its item is
        // kept for showRefreshAction.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set icons
        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // Handle the refresh action
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner request made before the menu existed is carried out here, now that the
            // refresh item can be expanded.
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes through the activity base class's own overload, which takes the
        // inflater and an extra flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat items count as handled only when a playlist exists. Shuffle items apply the mode
        // but leave handled false, so the superclass still sees them. Refresh saves the list
        // position before expanding, so the rebuilt list can scroll back to it.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                // The share text prefers the service: its now-playing text wrapped in the
                // listening-to string, unless it is empty or the no-track text, with the current
                // item's shareable URI appended. For example, text S and URI U give
                // listening_to(S) followed by a space and U. Without a service track, the local
                // current item's text is used, and an empty result falls back to naming the app.
                String text = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && !text.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, text);
                    else
                        text = "";
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    text = nowPlayingText(playlist.getCurrentItem());
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ColorUtils.getAppName(this, appLabelRes));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Choosing go-to-current-track only shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the checkable state of shuffle mode menu
        MenuItem item1 = menu.findItem(R.id.shuffle_mode);
        if (item1 != null)
        {
            SubMenu submenu = item1.getSubMenu();
            if (submenu != null)
            {
                ShuffleMode playlistMode = getShuffleMode();
                int id;
                if (playlistMode == ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                item1 = submenu.findItem(id);
                if (item1 != null)
                    item1.setChecked(true);
            }
        }

        // Set the checkable state of repeat mode menu
        item1 = menu.findItem(R.id.repeat_mode);
        if (item1 != null) { SubMenu submenu = item1.getSubMenu();
            if (submenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int id;
                // Any repeat mode not listed checks the OFF item.
                switch (repeatMode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item1 = submenu.findItem(id);
                if (item1 != null)
                    item1.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The permission request code is the sound type chosen earlier, and pendingRequestType
        // carries the track index. Only a grant in the first result slot goes ahead. The pending
        // pair is cleared in every case, including requests passed to the superclass.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * -1 means the swatch gave no primary color, so the control bar keeps its background. The
     * accent color is passed on, and applyColors treats -1 as "use the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int toolbarAccentColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            // Change control colors
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null)
                ll.setBackgroundColor(toolbarColor);
        }

        applyColors(toolbarAccentColor);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /*
     * Activity utility methods
     */

    private void applyColors(int color)
    {
        // Use the toolbar theme's color when no color is given
        if (color == -1)
        {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeRes));
        }
        else
            primaryColor = color;

        accentColor = primaryColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    private void updateSeekBar()
    {
        // The seek bar is looked up again on each call, because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The bar is live only while the service is playing this screen's playlist; for any
            // other playlist it is disabled, so dragging cannot seek someone else's track.
            if ((audioService != null) && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // Max and progress are both in the units of the service's getDuration and
                    // getPosition, and TimeFormatter turns them into labels. -1 for either means
                    // unknown and is shown as 0:00.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTime(TimeFormatter.format(totalTime));
                    else
                        setTotalTime("0:00");

                    // The updater is started only while playing; it then keeps itself going every
                    // 1000 ms.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // The listener is installed again on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Change the progress position of the streaming track
                        if (fromUser && (audioService != null))
                        {
                            // The label follows a user drag even when the service has moved to
                            // another playlist, but a seek is sent only while it still plays this
                            // one.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Update play/pause button states
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
                seekBar.setEnabled(false);
        }
    }

    private void resetSeekBar()
    {
        // Resets the bar and the time label to zero, finding the bar first if onStop cleared it.
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking()
    {
        // Stopping can leave the label hidden mid-blink, so it is forced visible afterwards. With
        // no label view yet, the timer keeps running.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleButton(ShuffleMode playlistMode)
    {
        // Shuffle on tints the icon with the primary color. Sequential and any other mode restore
        // the plain icon and the accent tint.
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (playlistMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(ShuffleMode playlistMode, String message)
    {
        // The mode goes to both this screen's playlist and the service's copy. When both exist and
        // already share the same order, the service's copy is not shuffled again, so the list on
        // screen matches what plays next. The mode name is committed synchronously to preferences,
        // where getShuffleMode reads it back.
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                }
                else
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleButton(playlistMode);
        SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            // The toast is made once with empty text and then re-texted, so a new message replaces
            // the one showing.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateRepeatButton(RepeatMode repeatMode)
    {
        // The single-track mode gets its own icon. Single and all-tracks modes are tinted with the
        // primary color to show they are on, and off uses the accent.
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        // The mode goes to the service, the local playlist and preferences, in that order. Each
        // step is skipped when its target is absent, so the stored mode is still saved when
        // nothing is bound.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatButton(repeatMode);
        SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    private static String getEventKey()
    {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Lifecycle utility methods
     */

    private void loadPlaylist(long maxAge)
    {
        // Asks the manager service to load this screen's saved playlist JSON, no older than
        // maxAge. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
        // second one starts an expansion.
        Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.action.LOAD", null, this, Audio282759_PlaylistManager.class);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282759_playlist.json");
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    private void expandPlaylist()
    {
        // Create playlist service intent
        Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282759_PlaylistManager.class);

        // Create the expander object
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio282759/playlist_768762_703316_282759";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Store the expanded playlist in the playlist service
        Audio282759_PlaylistManager.setCurrentPlaylist(expander.build());

        // Load the resource parameters
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282759_track_files);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282759_track_titles);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282759_track_descriptions);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282759_track_types);

        // Set the filename and whether to save after expanding
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282759_playlist.json");
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Fire off the service
        startService(serviceIntent);

        // Start the refresh action
        showRefreshAction();
    }

    private void savePlaylistState()
    {
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent, so the service saves this exact object.
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.action.SAVE", null, this, Audio282759_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282759_playlist.json");
        Audio282759_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showRefreshAction()
    {
        // Before the menu exists, the request is only recorded, and onCreateOptionsMenu carries it
        // out later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    void hideRefreshAction()
    {
        // Also clears any deferred request, so a menu built later does not start a spinner for a
        // finished expansion.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when both the service and a playlist exist and the service's playlist is
        // isSameAs this one; every UI update from the service checks this first.
        return ((audioService != null) && (playlist != null)) ? playlist.isSameAs(audioService.getPlaylist()) : false;
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist loaded)
    {
        // When the service's playlist does not match this screen's, the hand-over goes ahead only
        // if it isSameAs the loaded list. In that case the loaded list's current index is aimed at
        // the track the service really plays: its own index is kept when its item matches the
        // service's current item, and otherwise the item is searched in the loaded list by item
        // and then by URI. The playback state is copied over too, then the service takes the
        // loaded list.
        if ((audioService != null) && (loaded != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object)playlist))
                {
                    if (!servicePlaylist.isSameAs(loaded))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is 3 but its current item is now at 5 in
                    // the loaded list, the search finds 5. A track absent from both searches
                    // leaves index -1, and the loaded list keeps its own current index.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /*
     * Utility methods
     */

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private boolean canWriteSettings()
    {
        // Write-settings needs explicit user approval only from Android M on; older versions
        // always report true here.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellular()
    {
        // A device with no TelephonyManager is counted as cellular; otherwise any phone type
        // except NONE counts.
        boolean isMobile = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
            isMobile = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            isMobile = true;
        return isMobile;
    }

    private boolean isDifferentFromLastBad(String html)
    {
        // A null URI counts as not different, so a null item URI never triggers a metadata fetch.
        return ((html != null) && !html.equals(lastBadHtml));
    }

    private boolean cachedFileExists(String fromUri)
    {
        // True only when the cache service is bound, the URI is non-empty and the file at the
        // service's path for it exists.
        return (audioCacheService != null) && (fromUri != null) && (fromUri.length() > 0)
                && new File(audioCacheService.getFilePath(fromUri)).exists();
    }

    /**
     * These codes serve three purposes: they select the sound type in setRingtoneWithPermission,
     * they are the permission request codes, and onRequestPermissionsResult switches on them.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    private void requestWriteSettings(int requestCode, int requestType)
    {
        // The pending pair is stored before the dialog so the choice survives the trip to the
        // system settings screen. OK opens write-settings for this package with request code 50
        // and keeps the pair for onActivityResult; Cancel, back or any other button clears it.
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean done = true;
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                                startActivityForResult(intent, 50);
                                done = false;
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                break;

                            default:
                                break;
                        }

                        if (done)
                        {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by its which argument; the
        // separate cancel listener covers back and outside taps.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the write-settings screen the permission is checked again. Without it the
        // request is dropped; with it the stored action and track continue into the storage
        // permission step.
        if (requestCode == 50)
        {
            if (!canWriteSettings())
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
            else if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        // The request is stored first so the permission callbacks can resume it. Without storage
        // permission, a rationale dialog is shown when the platform asks for one, and otherwise
        // the permission is requested at once with the sound's request code. With the permission
        // granted, the sound is set immediately and the pending pair cleared.
        pendingRequestCode = requestCode;
        pendingRequestType = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                boolean done = true;
                                switch (which)
                                {
                                    case Dialog.BUTTON_POSITIVE:
                                        done = false;

                                        // Fire off a request to grant permission
                                        ActivityCompat.requestPermissions(Audio282759.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        break;

                                    default:
                                        break;
                                }

                                if (done)
                                {
                                    pendingRequestCode = -1;
                                    pendingRequestType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
            }
            else
            {
                // Fire off a request to grant permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void setAsSound(int index, int type)
    {
        // Setting a sound requires mounted external storage and a valid index. A live stream is
        // refused, and so is a ringtone on a device that isCellular says has no phone radio.
        // Otherwise SetRingtoneService gets the item, the playlist folder and the sound type; its
        // outcome comes back as a RINGTONE_SET or ERROR broadcast.
        String state = Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? (AudioItem)playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!isCellular() && (type == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String nowPlayingText(AudioItem audioItem)
    {
        // Tags are added in parentheses after the title, skipping empty ones. For example, title T
        // with artist A, no album and year Y gives T (A, Y), and album B alone gives T (B). A
        // shareable URI is appended after a space. With no title, the URI alone is used. The
        // result is always wrapped in the listening-to string.
        String text = "";

        // Show track and artist
        if (audioItem != null)
        {
            // Show track title and artist
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean showArtist = (artist != null) && (artist.length() > 0);
                boolean showAlbum = (album != null) && (album.length() > 0);
                boolean showYear = (year != null) && (year.length() > 0);
                if (showArtist || showAlbum || showYear)
                {
                    title += " (";
                    if (showArtist)
                    {
                        title += artist;
                        if (showAlbum)
                            title += ", " + album;
                        if (showYear)
                            title += ", " + year;
                    }
                    else if (showAlbum)
                    {
                        title += album;
                        if (showYear)
                            title += ", " + year;
                    }
                    else if (showYear)
                        title += year;
                    title += ")";
                }

                // Show track URL
                if (audioItem.hasShareableUri())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }

                text = title;
            }

            // Show track URL only, if no track title
            else
            {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0))
                    text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    private void setTrackTitle(String title)
    {
        // statusText mirrors what the title shows, so onSaveInstanceState can restore it and the
        // receivers can compare it with the no-track text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTime(String s)
    {
        // Looked up on first use; the field is not cleared on stop, unlike the title view.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void setCurrentTime(String s)
    {
        // currentTimeView is also the view the blink timer toggles, so this lookup also lets
        // blinking start working.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Shows the pause button only when the caller reports playing and the service is playing
        // this screen's playlist. For example, while the service plays another screen's list this
        // screen keeps showing play.
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Initialize play button and set visibility
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Initialize pause button and set visibility
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void playTrack(int trackIndex)
    {
        // Set the track index of the playlist
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // Get the track
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem currentItem = recyclerAdapter != null ? (AudioItem)recyclerAdapter.getItem(trackIndex) : null;
        if ((currentItem != null) && (audioService != null))
        {
            // Send the playlist to the audio service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Set the current index and start the music service
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    private void refreshList()
    {
        // Set up playlist
        if (recyclerView != null)
        {
            // The first call creates the adapter with this activity as its click and context-menu
            // listeners; later calls only swap in the new playlist, so scroll position and
            // listeners are kept.
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282759));
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore position
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                // Scrolls back to the row savePosition stored, or the first row when none is
                // stored.
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Start playing early if requested
            if (autoStartPending && (playlist != null) && (audioService != null))
            {
                boolean isCurrentPlayer = playlist.isSameAs(audioService.getPlaylist());
                // The pending auto-start fires only if the service is stopped, or paused on a
                // different playlist; a paused track from this playlist is not restarted from
                // track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlayer))
                    playTrack(0);
                autoStartPending = false;
            }
        }
    }

    private RepeatMode getRepeatMode()
    {
        // Get the repeat mode
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        // Get the playlist mode
        ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (settings != null)
            shuffleMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is fully visible (the layout
            // manager reports -1). It also stores the playlist's playback state name and current
            // index when a playlist exists, committing synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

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

    void showTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // The pending state is cleared at once, and the dialog switch is posted to the handler, so
        // the callback can be delivered from any thread while dialogs are still handled on the
        // handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            final AudioItem finalItem = item;
            final ShoutcastInfo finalInfo = info;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(finalItem, finalInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBad(finalItem.uri);
                }
            });
        }
    }

    // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
    // trackInfo fields.
    void updateTrackInfoView()
    {
    }

    void prepareTrackInfoDialog()
    {
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        // Server info is used only when present and not the very ShoutcastInfo.empty() object (a
        // reference comparison). The title then gets two line breaks and the current song, for
        // example Radio, a blank line, then Tune. The server block lists online or offline status,
        // current and unique listeners, peak, maximum and bitrate on separate lines.
        if ((info != null) && (info != ShoutcastInfo.empty()))
        {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // Any non-zero status counts as online.
            trackInfoShoutcast = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += separator;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here; only the tag lookup's callback fills
        // them in afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Inner classes
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored unless the service is playing this screen's playlist, so a player
         * screen for a different list does not show another list's progress or title.
         * STATE_CHANGED maps each playback state to button, blink and seek bar updates and then
         * redraws the list rows; POSITION_CHANGED moves the bar; text changes update the title;
         * errors replace it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingThisPlaylist())
            {
                // Handle service state change
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action))
                {
                    String playbackState = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");

                    // Get the player type
                    int playerType = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

                    // valueOf throws for a missing or unknown state string; only the four states
                    // below change the UI.
                    switch (AudioService.PlaybackState.valueOf(playbackState))
                    {
                        // Preparing already shows the pause button and a zero position, so the
                        // controls respond before audio starts.
                        case Preparing:
                            // Set the track title
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            // Set play/pause button states
                            updatePlayPauseButtons(true);

                            // Make current time indicator visible
                            stopBlinking();

                            // Set progress bar position and label
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            break;

                        case Stopped:
                            resetSeekBar();

                            // Set play/pause button states
                            updatePlayPauseButtons(false);

                            // Make current time indicator visible
                            stopBlinking();

                            // Clear the status
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        case Playing:
                            // Playing refreshes the whole bar, which sets the new duration and
                            // restarts the 1000 ms progress loop.
                            updateSeekBar();

                            // Set play/pause button states
                            updatePlayPauseButtons(true);

                            // Make current time indicator visible
                            stopBlinking();

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            // Make current time indicator blink
                            startBlinking();

                            break;

                        default:
                            break;
                    }

                    // Refresh the track list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                // Handle position change
                else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }

                // Handle metadata change
                else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text shows the no-track string. Text that arrives while the service is
                    // stopped blanks the title instead, unless the title already shows no-track.
                    String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                        nowPlayingText = getString(R.string.no_track);
                    else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                             (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                    setTrackTitle(nowPlayingText);
                }

                // Handle error
                else if (!"com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    final class CacheStateTask extends AsyncTask
    {
        /**
         * The activity whose playlist and services are reconciled. It is read both from
         * doInBackground and from onPostExecute.
         */
        Audio282759 audio;

        @Override
        protected final Object doInBackground(Object[] arg0)
        {
            boolean refresh;
            if ((audio.playlist != null) && (audio.audioCacheService != null))
            {
                boolean keepFiles = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null)
                {
                    boolean isPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service is playing another list, an empty item is compared instead.
                    // isPlayingItem then has no effect, since the stale-state check already passes
                    // on !isPlaylist and the marking block requires isPlaylist.
                    AudioItem savedAudioItem = isPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    // Update the cache state of every item
                    int n = audio.playlist.size();
                    refresh = false;
                    for (int i = 0; (i < n) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameTrack(savedAudioItem);

                            if (audio.audioCacheService.hasItem(fromUri))
                            {
                                // Forget downloads whose files are gone or not to be kept
                                CacheItem cacheItem = audio.audioCacheService.getItem(fromUri);
                                // A downloaded record survives only if storage is available and
                                // the file still exists; otherwise it is marked not downloaded so
                                // the row stops offering the cached copy.
                                if (cacheItem.downloaded && !(keepFiles && audio.cachedFileExists(fromUri)))
                                {
                                    audio.audioCacheService.setDownloaded(fromUri, false);
                                    refresh = true;
                                }

                                // Download queued items
                                CacheState status = cacheItem.state;
                                if (autoDownload && (status == CacheState.QUEUED))
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        audio.audioCacheService.download(audioItem.uri, false, false);
                                }

                                // Mark incorrectly playing item as stopped
                                else if (((status == CacheState.PLAYING) || (status == CacheState.STREAMING)) &&
                                        (!isPlaylist || !isPlayingItem))
                                {
                                    audio.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // If item is playing, set the state appropriately
                            if (isPlaylist && isPlayingItem)
                            {
                                if (audio.audioService.isPlaying())
                                {
                                    if (audio.audioService.isStreaming())
                                    {
                                        audio.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                                        refresh = true;
                                    }
                                    else
                                    {
                                        audio.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                        refresh = true;
                                    }
                                }
                                else if (audio.audioService.isPaused())
                                {
                                    audio.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Forget downloads whose files are gone or not to be kept
                    int n = audio.playlist.size();
                    refresh = false;
                    for (int i = 0; (i < n) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            if (audio.audioCacheService.hasItem(fromUri)
                                    && audio.audioCacheService.getItem(fromUri).downloaded
                                    && !(keepFiles && audio.cachedFileExists(fromUri)))
                            {
                                audio.audioCacheService.setDownloaded(fromUri, false);
                                refresh = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (audio.playlist != null)
                {
                    AudioCacheService service = audio.audioCacheService;
                }
                refresh = false;
            }

            return new Boolean(refresh);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object output)
        {
            Boolean refresh = (Boolean)output;
            // Redraws the rows only for a pass that was not cancelled and changed something, and
            // only while the recycler exists.
            if (!isCancelled() && refresh && (audio.recyclerView != null))
            {
                // Update the recycler view
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Handle playlist loaded
            if ("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Determine if the service player is using the playlist
                boolean isCurrentPlayer = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Save the repeat mode and shuffle mode
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();

                // Try to get the loaded playlist from the service
                Playlist p = Audio282759_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Get the playlist
                    playlist = p;

                    // Set the playlist state
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Sync the service player playlist, if necessary
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Set shuffle and repeat button states
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Save the playlist state
                    savePlaylistState();

                    // Prepare the service playlist
                    if (isCurrentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Set appropriate player state
                    updateSeekBar();
                    // A paused service on this playlist starts the blinking time label, as
                    // onServiceConnected does.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // Make current time indicator blink
                        startBlinking();
                    }
                }
            }

            // Handle playlist not loaded.
            else if ("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            }

            // Handle playlist expanded
            else if ("com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Determine if the service player is using the playlist
                boolean isCurrentPlayer = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Save the shuffle mode and repeat mode
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode playlistMode = getShuffleMode();

                // Replace the playlist
                Playlist p = Audio282759_PlaylistManager.getCurrentPlaylist();
                if (p != null) {

                    // Get the playlist and set playlist mode and repeat mode
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Sync the service player playlist, if necessary
                    syncServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Set shuffle and repeat button states
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    // Prepare the service playlist
                    if (isCurrentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop the refresh action
                hideRefreshAction();
            }

            // Handle error
            else if (!"com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivatra.sdfawertasdafasd.Audio282759.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local statusText is the manager's status name and does not touch the
                // activity field. PlaylistStatus.valueOf throws for a name that is not a constant.
                String statusText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
        }
    }
}
