/*
 * Audio player screen that shows one playlist, drives a bound playback service and offers
 * per-track actions: track info, sharing, saving as ringtone, notification or alarm, and cache
 * control. The list is either built at once from resource arrays or loaded, expanded and saved by
 * a manager service, whose broadcasts PlaylistManagerReceiver turns into the playlist field. The
 * list is handed to the service through syncServicePlaylist, playTrackAt and the play button.
 * Playback state returns through AudioServiceReceiver and the service connection and updates the
 * seek bar, title, play and pause buttons and the paused blink, all gated by isPlayingPlaylist.
 * Track info is fetched by background tasks that fill the trackInfo fields and swap the progress
 * dialog for the info dialog, and those fields survive recreation through the instance-state
 * bundle.
 */
package com.mivatra.sdfawertasdafasd;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and is handed to the playlist
 * adapter twice in refreshList, once as item-click listener and once as context-menu listener.
 * That is how onTrackSelected and onCreateTrackContextMenu receive row events.
 */
public class Audio282820 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key whether a parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    /**
     * These codes double as permission request codes in saveWithPermission; REQUEST_WRITE_SETTINGS
     * is used only with startActivityForResult.
     */
    private static final int REQUEST_CHOOSE_RINGTONE = 1;
    private static final int REQUEST_CHOOSE_NOTIFICATION = 2;
    private static final int REQUEST_CHOOSE_ALARM = 3;
    /**
     * Kept apart from the three choose codes so onActivityResult can tell a return from the
     * write-settings screen from any other result the superclass handles.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shuffle and repeat modes are stored in this file as enum names.
     */
    private static final String AUDIO_PREFERENCES = "com.mivatra.sdfawertasdafasd.AudioActivity";
    /**
     * Both keys live in the AUDIO_PREFERENCES file and hold Enum.name() strings that getRepeatMode
     * and getShuffleMode turn back with valueOf, so renaming a RepeatMode or ShuffleMode constant
     * makes an already stored value throw on the next read.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * Set only by onToolbarSwatchReady when it receives a real colour, and used as the control bar
     * background.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved as "StatusText", pushed back to the title
     * view in onCreate, and compared with no_track by the receiver to decide whether a stop may
     * blank the title.
     */
    private String statusText;
    /**
     * Null before the first connection and again after onDestroy; a disconnect leaves it set. Most
     * callers test it or go through isPlayingPlaylist, which does.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Filled by cacheConnection. While it is null, the cache actions in onContextItemSelected send
     * DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Null exactly while unregistered: onStart creates and registers each receiver, onStop
     * unregisters it and sets the field back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop; a cancelled run skips the row redraw in onPostExecute.
     */
    private MetadataRefreshTask cacheTask;

    /**
     * Inflated once per created info dialog in onCreateDialog. onPrepareDialog fills its child
     * views and onSaveInstanceState reads the scroll offset of its scrollview.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scrollview. It is captured only while the dialog is
     * showing, saved under "TrackInfoScrollY", and applied again by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, written by showTrackInfo or the tag callbacks and read in
     * onPrepareDialog. A null or empty value hides that section, except the title, which falls
     * back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set by the track-info context entry, cleared when
     * the fetch ends or is cancelled, and saved as "GettingTrackInfo", so a recreated screen
     * reopens the progress dialog and fetches again.
     */
    AudioItem pendingTrackItem;
    /**
     * Held so the progress dialog's cancel listener and onDestroy can cancel the running fetch
     * with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from any thread is seen by the main thread. A live-stream URI
     * equal to it skips the stream status fetch in onPrepareDialog, and the value is saved and
     * restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list the manager service must expand. It decides
     * whether onStop saves the list, whether onRestart reloads or expands it, and whether the
     * refresh action exists.
     */
    private boolean playlistExpandable;

    // When set, playback starts from the first track once the list and the service are ready.
    private boolean pendingRefresh;

    // Set while the activity is being retained across a configuration change.
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the item, and kept null when needRefreshAction is
     * false. While it is null, startRefreshSpinner only records a pending start.
     */
    private MenuItem refreshMenuItem;
    /**
     * Survives recreation under "StartProgressWhenActionReady", so an expansion started before a
     * rotation gets its spinner back once the new menu exists.
     */
    private boolean startProgressPending;
    /**
     * Whether the menu keeps the refresh item. It is restored from the bundle because onCreate
     * recomputes it only on a fresh start or when no load is running.
     */
    private boolean needRefreshAction;

    // Flag that indicates track info dialog is showing.
    boolean showingTrackInfo;

    /**
     * -1 until onCreate resolves it through ColorUtils.
     */
    int sourceId = -1;

    // Request code and track index of a pending ringtone, notification or alarm request.
    private int pendingRequestCode = -1;
    /**
     * Both go back to -1 whenever a request finishes or is dropped. onActivityResult resumes a
     * request only when both differ from -1.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * This screen's list. It is replaced when the manager loads or expands one, and compared with
     * the service's list through isSameAs to decide whether the controls speak for this screen.
     */
    private Playlist playlist;
    private CacheSession cacheLoader;

    // Player UI elements.
    private SeekBar seekBar;
    /**
     * Looked up on first use by setCurrentTime, setTotalTime and setTrackTitle and then cached.
     * onStop drops only trackTitleView and seekBar, so those two are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Also looked up lazily; updatePlayPauseButtons gives them opposite visibility so only one of
     * them is on screen.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private Toast toast = null;

    /**
     * Both tints are replaced by applyThemeColors once the theme is known.
     */
    private int defaultTint = 0xdfffffff;
    private int activeTint = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * onStart binds only when both flags are false. serviceBinding is set as soon as bindService
     * is called, and onStop resets both flags only when the connection had completed.
     */
    private boolean serviceBinding = false;

    /**
     * These private flags are never reassigned in this class, so the context menu always offers
     * notification, alarm and share, and offers the ringtone whenever telephony is present.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareItemVisible = true;

    /**
     * Phase of the paused blink, flipped on each tick of blinker.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * runnables posted from fetch callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Connection to the playback service. On connect it refreshes the seek bar, restores the
     * paused blink and reconciles playlists. On disconnect only the bound flag is cleared;
     * audioService keeps its last value.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder ibinder) {
            // The service is reached through the binder's serviceReference and cast to
            // AudioService. A binder of any other type, or a reference to another service class,
            // throws ClassCastException here.
            audioService = (AudioService)((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // Reflects a pause already in effect when the connection is made; the receiver only
            // reacts to later state changes.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                BlinkTimer blinkTimer = blinker;
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Hand our playlist to the service when it has none; adopt the service's playlist when it matches ours.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list is replaced with this screen's. Auto-resume is
                // switched off each time the service receives a list here.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // refreshList consumes pendingRefresh only when audioService is set, so a list
                // built before the connection leaves the flag for this point. Clearing it right
                // after the call makes the first track start only once.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators follow the stored preferences, which getShuffleMode and getRepeatMode
            // read first, rather than the modes held by the service's list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is asked to load this screen's cache file; on disconnect the
     * cache session is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;

            // The cache file name is fixed for this screen, so every connection asks the service
            // to load the same file.
            final String filename = "Audio282820_cache.dat";
            cacheService.queueLoad(filename);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            if (cacheLoader != null) cacheLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. Every place that stops
     * the blink also forces the view back to VISIBLE, so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time view exists do nothing and leave the phase as it
            // was.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The chain ends itself as soon as isPlaying()
     * is false; updateSeekBar and the Playing broadcast start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int seekPosition = audioService.getPosition();
                    // -1 means the service has no position; the label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // postDelayed on the seek bar runs the next tick on the UI thread one
                        // second later. The reference to the seek bar is taken at posting time, so
                        // a tick that fires after onStop finds the field null and ends the chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so it updates the controls only while the
     * screen is started. It handles the five playback actions named in the filter that onStart
     * builds.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while the service holds a playlist that does not match this
            // screen's, so the controls never show the state of another list.
            if (isPlayingPlaylist()) {
                final String action = intent.getAction();
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must be the exact name of a PlaybackState constant;
                    // Enum.valueOf throws on a null or unknown name.
                    final String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Paused:
                            // Paused is the only state that starts the blink; Playing, Preparing
                            // and Stopped all stop it.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            // updateSeekBar restarts the once-a-second progress chain, which ended
                            // itself when the service stopped playing.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // Preparing already shows the pause button and resets the position
                                // to 0:00, so the controls react before any audio is heard.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // onStop drops seekBar, so it is looked up again before being reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop unless it already shows the no_track
                            // text, which then stays visible.
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                            break;
                    }
                    // Rows are redrawn after every state change so the list reflects the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A broadcast without the extra reads as position 0, and nothing is read
                        // while the seek bar is missing.
                        final int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // An empty or null now-playing text shows no_track. A non-empty text received
                    // while the service is stopped is blanked, unless the current title is the
                    // no_track text or null.
                    if (nowPlaying == null || nowPlaying.length() == 0) nowPlaying = getString(R.string.no_track);
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    // A broadcast without a message leaves the current title as it was.
                    if (errorMessage != null ) setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager service's outcome broadcasts. The manager passes the list through its
     * static current-playlist slot, which getCurrentPlaylist reads, and not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Computed before the playlist field is replaced below, so it compares the service's
            // list with the list this screen showed before the broadcast. The loaded list is
            // handed to the service only when the service had no list or was already playing that
            // earlier list.
            boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
            if ("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The stored repeat and shuffle modes are read before the list is replaced and
                // then forced onto the loaded list, so the saved choice wins over whatever modes
                // the playlist file carried.
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio282820_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist runs before refreshList, so the new list already carries
                    // the service's current index and playback state when its rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back through the manager. Expanded lists
                    // are not saved here because expandPlaylist already sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    // replaceServicePlaylist was computed against the old list, so this second
                    // hand-over happens only when that earlier test passed; syncServicePlaylist
                    // above may already have handed the list over.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar and the blink are refreshed because the list they compare
                    // against has just been replaced. A service that is paused on the new list
                    // starts blinking at once.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            BlinkTimer blinkTimer = blinker;
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built from the bundled resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist.RepeatMode repeat = getRepeatMode();
                final Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio282820_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when getCurrentPlaylist returns null, so a finished
                // expansion never leaves it running.
                stopRefreshSpinner();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; valueOf throws on an unknown name. Only
                // ERROR_EXPANDING is acted on: it ends the spinner started by expandPlaylist.
                final String statusStr = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track selected when the lists match.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens when the service or the new list is missing, so the method is safe to
        // call before the first connection.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Track re-selection runs only when matches reports that the service's list
                // differs from the playlist field; when it does not differ, only the player state
                // is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that does not match the new one is left untouched: nothing is
                    // handed over and the method returns early.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Start from the service's own current index. If that slot is -1 or holds a
                    // different item than the one the service is playing, the playing item is
                    // looked up in the new list, first by item and then by URI. Example: the
                    // service plays X at index 3, X now sits at index 5 in the new list, so 5 is
                    // selected.
                    int selectTrack = servicePlaylist.getCurrentIndex();
                    if (selectTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectTrack = newPlaylist.indexOf(currentItem);
                            if (selectTrack == -1) selectTrack = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            selectTrack = -1;
                        }
                    }
                    // An index of -1 or one outside the list leaves the new list's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(selectTrack)) {
                        newPlaylist.setCurrentIndex(selectTrack);
                    }
                }
                // The new list takes on the service's playback state, which savePlaybackState
                // later stores as "playerState".
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all, so the service always ends up with
            // the new list unless the early return was taken. startIndex is reset with every
            // hand-over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the share text "title (album, artist, year)" followed by the URI for shareable items,
     * wrapped in the listening_to string. Null or empty parts are skipped together with their
     * separators.
     */
    private String buildTitleText(AudioItem audioItem) {
        // A null item still yields the listening_to text, with an empty title.
        String title = "";
        if (audioItem != null) {
            title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "Y" gives "Song (Band, Y)".
                // With no album, artist or year the parentheses are left out altogether.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Example: title "Song", only year "Y" set and a shareable URI give "Song (Y)", a
                // space and the URI, all inside the listening_to text.
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
            } else {
                // Without a title the URI stands in, and a null or empty URI becomes "", so the
                // text never contains "null".
                title = audioItem.uri;
                if (title == null || title.length() <= 0) title = "";
                else title = audioItem.uri;
            }
        }
        // listening_to takes the built text as its single format argument.
        return getString(R.string.listening_to, title);
    }

    /**
     * Runs a ringtone, notification or alarm save once WRITE_EXTERNAL_STORAGE is held. The request
     * is remembered in pendingRequestCode and pendingTrackIndex so onRequestPermissionsResult can
     * finish it after the system prompt.
     */
    private void saveWithPermission(final int requestCode, final int trackIndex) {
        // Stored before the permission check because the rationale dialog and the system prompt
        // finish later, in callbacks that read these fields back.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // 0 is PERMISSION_GRANTED: the save runs at once and the pending request is cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            // Request codes map to the type codes that saveToDevice and getTypeName accept:
            // ringtone 1 to 1, notification 2 to 2, alarm 3 to 4.
            switch (requestCode) {
                case REQUEST_CHOOSE_ALARM:
                    saveToDevice(trackIndex, 4);
                    break;
                case REQUEST_CHOOSE_NOTIFICATION:
                    saveToDevice(trackIndex, 2);
                    break;
                case REQUEST_CHOOSE_RINGTONE:
                    saveToDevice(trackIndex, 1);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int n) {
                    // -1 is the positive and -2 the negative dialog button. Anything other than
                    // positive drops the pending request.
                    switch (n) {
                        case -2:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case -1:
                            // The pending request code doubles as the permission request code, so
                            // the result comes back to onRequestPermissionsResult under
                            // REQUEST_CHOOSE_RINGTONE, REQUEST_CHOOSE_NOTIFICATION or
                            // REQUEST_CHOOSE_ALARM.
                            ActivityCompat.requestPermissions(Audio282820.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
        } else {
            // With no rationale to show, the system prompt appears at once; its outcome and the
            // clearing of the pending request happen in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. The age limit is in
     * milliseconds.
     */
    private void loadPlaylist(final long max_age_millisecs) {
        // The manager answers only by broadcast, and the answer reaches this screen only while
        // playlistReceiver is registered, between onStart and onStop.
        final Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.action.LOAD", null, this, (Class)Audio282820_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME","Audio282820_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_millisecs);
        startService(intent);
    }

    /**
     * Completion path for live-stream info. It may run from the fetch task's callback, so the
     * dialog work is posted to the handler created with the activity. The task and pending item
     * are cleared first, so a later state save no longer stores the pending item.
     */
    /**
     * Called by the stream metadata callback, Audio282820_StreamInfoCallback.
     */
    static void showTrackInfo(Audio282820 activity, AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(audioItem, shoutcastInfo);
    }

    /**
     * The tag callbacks (Audio282820_TrackInfoCallback, Audio282820_ShowTrackInfoRunnable) call
     * this when the fetch is over: no task is left to cancel and no item to fetch again after a
     * restart.
     */
    static void resetTrackInfoFields(Audio282820 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
    }

    /**
     * Called once the fields are filled: the new track info starts at the top of its box.
     */
    static void prepareTrackInfo(Audio282820 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The track info dialog reads the fields when it is prepared, so no view is left to clear.
     */
    static void clearTrackInfoView(Audio282820 activity) {
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The platform line separator builds the blank line that parts the item title
                    // from the stream's current song.
                    final String nl = System.getProperty("line.separator");
                    // The stream's current song title is added below the item title, after a blank
                    // line, only when the info is present and the song title is non-empty.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty() && shoutcastInfo.getSongTitle().length() > 0) {
                        // Example: item title "Radio" and song title "Tune" give "Radio", an empty
                        // line, then "Tune".
                        trackInfoTitle = audioItem.title + nl + nl + shoutcastInfo.getSongTitle();
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    // The Shoutcast section lists online or offline, current and unique listeners,
                    // peak, maximum and bitrate, one per line. Without info the section is "" and
                    // onPrepareDialog hides it.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String shoutcastStatus;
                        // Any non-zero status counts as online and 0 as offline.
                        if (shoutcastInfo.status != 0) {
                            shoutcastStatus = getString(R.string.metadata_status_online);
                        } else {
                            shoutcastStatus = getString(R.string.metadata_status_offline);
                        }
                        // current_listeners takes two format arguments, current then unique
                        // listeners; the peak, max and bitrate strings take one each.
                        trackInfoShoutcast = shoutcastStatus + nl + getString (R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + nl +
                                getString (R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + nl +
                                getString (R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + nl +
                                getString (R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    } else {
                        trackInfoShoutcast = "";
                    }
                    // Live streams show no artist, album or year; the empty strings hide those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    // Reset so a new dialog starts at the top instead of reusing an old scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode use activeTint with the shuffle icon; SHUFFLE only switches to
     * defaultTint and keeps the current drawable.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, stores it and optionally
     * shows a toast. Switching to SHUFFLE reshuffles at once; switching back does not reorder
     * anything here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        boolean isSameList = false;
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports it is not this
                // screen's list, which was already shuffled above.
                isSameList = (playlist != null) ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!isSameList) servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // commit() writes synchronously. getShuffleMode reads this preference first, so the stored
        // value is what every later read sees.
        SharedPreferences settings = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and any other mode show the repeat icon in activeTint; ALL_TRACKS shows the same icon in
     * defaultTint; ONE_TRACK shows the repeat-one icon in defaultTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the repeat mode directly, while shuffle is set on the service's list.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        // The service receives the repeat mode even when it holds another screen's list, so the
        // change applies to whatever it plays.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so callers tell them apart by the which value, -1
     * for OK and -2 for cancel. Back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service holds this screen's list; otherwise
     * play shows. The two buttons always get opposite visibility.
     */
    private void updatePlayPauseButtons(final boolean b) {
        // Example: b is true but the service plays another screen's list, so playing is false and
        // the play button stays visible.
        final boolean playing = b && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path the service gives for it.
     */
    private boolean isCachedFileAvailable(final String uri) {
        // Example: an empty URI returns false without asking the cache service for a path.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * True for any non-null string that differs from lastBadHtml. A null string is never new, and
     * while lastBadHtml is null every non-null string is.
     */
    private boolean isNewHtml(final String s) {
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * WRITE_SETTINGS is granted on a system settings screen, not through a runtime prompt. On
     * confirm the user is sent there for this package, and onActivityResult picks the request up
     * again.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        // Stored before the dialog, so onActivityResult, the negative button and the cancel
        // listener all see the same request.
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int n) {
                switch (n) {
                    case -2:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case -1:
                        // The result returns under REQUEST_WRITE_SETTINGS; the pending code and
                        // index stay set until then.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the write-settings page for this app alone.
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so repeated messages update it instead of creating a new one each time.
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * n is a colour, or -1 to take the foreground colour of the toolbar theme; with -1 and no
     * toolbar theme, defaultTint keeps its value. Buttons, title and times use defaultTint; the
     * shuffle and repeat indicators use activeTint.
     */
    private void applyThemeColors(final int n) {
        if (n == -1) {
            final int value = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (value != 0) {
                defaultTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, value));
            }
        } else {
            defaultTint = n;
        }
        // activeTint starts equal to defaultTint and is replaced with the theme's getSecondaryTextColor
        // result only when a toolbar theme exists.
        activeTint = defaultTint;
        final int value2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (value2 != 0) {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, value2), defaultTint);
        }
        // Each control is tinted only if the inflated layout contains it; a missing view is
        // skipped without error.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(defaultTint);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(defaultTint);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(defaultTint);
        }
    }

    /**
     * n is the playlist index and n2 the type code (1 ringtone, 2 notification, 4 alarm). A bad
     * index, a missing list or unmounted storage is reported with a long toast; getTypeName throws
     * for any other type code.
     */
    private void saveToDevice(final int n, final int n2) {
        // "mounted" is Environment.MEDIA_MOUNTED; any other storage state refuses the save.
        final boolean external = "mounted".equals(Environment.getExternalStorageState());
        if (external) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(n)) audioItem = playlist.getItem(n);
                if (audioItem != null) {
                    // Live streams cannot be saved; the toast names the target type through
                    // getTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getTypeName(n2)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The write happens in SetRingtoneService; its outcome returns as
                        // RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The item travels as a parcelable extra together with the list's folder
                        // and the type code.
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", n2);
                        startService(intent);
                    }
                } else {
                    // Reached for an index outside the list or for a null entry at a valid index.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Storage is checked first, so an unmounted storage is reported even when the index or
            // list is also bad.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getTypeName(n2)}), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        // The view is looked up once and cached; without it the call does nothing.
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Makes index current, hands the list to the service and starts playback there. Nothing is
     * sent when the adapter has no item at index or audioService is null.
     */
    private void playTrackAt(int index) {
        // The current index moves even when nothing is sent below, so the list's selection changes
        // anyway.
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so index must be an adapter position.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play action string comes from the service; TRACK_INDEX tells it which entry of
            // the list just handed over to start.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, (Class) audioService.getClass());
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar set the title again from the
            // service's now-playing text.
            trackTitleView = null;
            if (serviceBound) {
                updateSeekBar();
            } else {
                // When not yet bound, the play intent is also used to bind, and onServiceConnected
                // then refreshes the seek bar.
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private static String getEventPrefix() {
        // "Audio".toLowerCase() is "audio", so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the codes 1, 2 and 4 are valid; any other code throws IllegalArgumentException.
     */
    private String getTypeName(final int n) {
        String s = null;
        switch (n) {
            case 1:
                s = getString(R.string.ringtone);
                break;
            case 2:
                s = getString(R.string.notification_sound);
                break;
            case 4:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + n);
        }
        return s;
    }

    /**
     * statusText keeps the shown title for the instance-state save and for the no_track
     * comparisons in the receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays in the manager service. The manager
     * first receives a list built from the id, source, current modes and owner class;
     * SAVE_AFTER_EXPANDING makes it save the result to the playlist file.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), (Class)Audio282820_PlaylistManager.class);
        // Same playlist id that onCreate uses for the non-expandable list and that onPrepareDialog
        // falls back to as the asset folder.
        final String playlistId = "Audio282820/playlist_768762_703316_282820";
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        // The skeleton list goes into the manager's static slot before the intent is sent, so the
        // manager finds it when the EXPAND action arrives.
        Audio282820_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282820_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282820_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282820_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282820_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282820_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives; before the menu
        // exists the start is deferred.
        this.startRefreshSpinner();
    }

    /**
     * The first call creates the adapter, later calls swap its playlist. The list then scrolls to
     * the row savePlaybackState stored under "listIndex", 0 when absent.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed as context, item-click listener and context-menu
                // listener, together with this screen's row layout.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282820));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            // getPreferences(0) opens this activity's own private preferences, the same file that
            // savePlaybackState writes.
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // Example: a stored listIndex of 7 scrolls row 7 into view; with nothing stored
                // the list starts at row 0.
                final int int1 = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(int1);
                }
            }
            // The first track is started only when the service is stopped, or paused on a list
            // that does not match this one; a paused matching list is left alone. The flag is
            // cleared only when the service is present, otherwise onServiceConnected consumes it.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean b3 = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !b3)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The preference comes first, defaulting to OFF; valueOf throws if the stored name is not a
     * RepeatMode constant. The playlist and service fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
        if (settings != null) repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = (SharedPreferences) getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
        if (settings != null) shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, storing -1 (no row fully visible) as 0, plus the list's
     * player state and current index in the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int n = layoutManager.findFirstCompletelyVisibleItemPosition();
            // Example: when row 4 is cut off at the top and row 5 is the first fully visible row,
            // 5 is stored; when no row is fully visible, 0 is stored.
            final int n2 = (n == -1) ? 0 : n;
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", n2);
                    if (playlist != null) {
                        // name() is called directly, so a list reaching this point must carry a
                        // playback state.
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The single test for the service playing this screen's list; the controls, seek bar and
     * broadcasts all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 writing system settings needs no separate grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A phone type of 0 (PHONE_TYPE_NONE) means no telephony; a missing TelephonyManager is
     * treated as having it.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * If the refresh menu item does not exist yet, startProgressPending records the request and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending start, so a stop that arrives before the menu exists cancels it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. It is enabled only while
     * the service plays this screen's list; its range is the track duration, and the total time
     * shows 0:00 when the duration is -1.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek range and the progress values share the service's units, since both
                    // come from getDuration and getPosition.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        // The title is taken from the service only when the cached view was
                        // dropped, as after onStop or playTrackAt.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // The once-a-second progress chain starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on every call. Only user drags seek, and only while
                // this screen's list is the service's; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                        if (b && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons are set last from the service's own isPlaying;
                // updatePlayPauseButtons applies the list match once more.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager reads the list from a static slot, so it is set before the SAVE intent goes out.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.action.SAVE", null, this, (Class)Audio282820_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME","Audio282820_playlist.json");
        Audio282820_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onTrackSelected(final int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
            getEventPrefix();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id names the action and the item id carries the track index; onContextItemSelected
     * reads both back. Track info (group 6) is offered only for a present item, the ringtone
     * (group 1) only with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null entry at a valid index still gets the other actions, under a generic
                // header and without track info.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio282820_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * The parent screens are the classes named in the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Returning from the write-settings screen: when the grant is now in place, the remembered
     * request continues into the storage-permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still receives every result, REQUEST_WRITE_SETTINGS included.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Views with an id that matches no case are ignored.
            switch (view.getId()) {
                case R.id.next:
                    // When the service plays this screen's list, next and previous go to the
                    // service. Otherwise only the list's current index moves and the rows are
                    // redrawn; playback is not started.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        // Pause and stop go to the service whatever list it holds, unlike next and
                        // previous, which first check isPlayingPlaylist.
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this screen's list to the service and starts at its
                        // current index, or 0 without a list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, (Class) audioService.getClass());
                        intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        // PLAYER_TYPE 0 is the same value onStart sends when it binds to the
                        // service.
                        intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode;
                    repeatMode = getRepeatMode();
                    // The cycle starts from the stored mode. A repeat mode outside the three cases
                    // matches nothing, and the click then changes nothing.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode;
                    shuffleMode = getShuffleMode();
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than
                    // SEQUENTIAL turns it off.
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. Items with id -1 and unknown
     * groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean b = false;
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            b = true;
            switch (item.getGroupId()) {
                // Group 13 cancels the track's download; it needs the bound cache service and does
                // nothing otherwise.
                case 13:
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem5 = playlist.getItem(trackIndex);
                        if (audioItem5 != null) {
                            cacheService.cancelDownload(audioItem5.uri);
                            break;
                        }
                        break;
                    }
                    break;
                // Group 19 deletes the cached file, through the bound service or else a DELETE
                // intent to it.
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem6 = playlist.getItem(trackIndex);
                        if (audioItem6 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem6.uri);
                                break;
                            } else {
                                final Intent intent5 = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, this.getApplicationContext(), (Class) AudioCacheService.class);
                                intent5.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem6.uri);
                                startService(intent5);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                // Groups 17 and 16 stop or pause only when the chosen track is the service's
                // current one in this screen's list; startIndex and auto-resume are reset first.
                case 17:
                    if (audioService != null && playlist != null) {
                        final boolean b2 = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (b2) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                // Groups 15 and 14 both play the chosen track.
                case 15:
                    playTrackAt(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        final boolean b3 = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (b3) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            break;
                        }
                        break;
                    }
                    break;
                case 14:
                    playTrackAt(trackIndex);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 12 and 11 queue a download for cacheable, non-live items; 11 also asks
                // for autoplay. Without a bound cache service the request goes out as a DOWNLOAD
                // intent.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem2 = playlist.getItem(trackIndex);
                        if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Both flags are false here; group 11 passes true as the third
                                // argument, the same choice it sends as the AUTOPLAY extra on the
                                // intent path.
                                cacheService.download(audioItem2.uri, false, false);
                                break;
                            } else {
                                final Intent intent2 = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class) AudioCacheService.class);
                                intent2.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem2.uri);
                                intent2.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(intent2);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem3 = playlist.getItem(trackIndex);
                        if (audioItem3 != null && audioItem3.isDownloadable() && !audioItem3.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem3.uri, false, true);
                            } else {
                                final Intent intent3 = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), (Class) AudioCacheService.class);
                                intent3.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem3.uri);
                                intent3.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(intent3);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        break;
                    }
                    break;
                // Group 18 resets the stored resume position to 0, and for the service's current
                // track also seeks to 0. Rows are redrawn only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        final boolean b4 = playlist.isSameAs(audioService.getPlaylist());
                        boolean b5 = false;
                        if (b4) {
                            b5 = playlist.isCurrentIndex(trackIndex);
                        }
                        if (b5) {
                            b5 = true;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // The stored resume position is reset through the cache service only
                            // when it is bound; without it only the seek to 0 happens.
                            if (cacheService != null) cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        } else if (cacheService != null) {
                            b5 = true;
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        if (b5) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    break;
                // Group 6 only records the item and opens the progress dialog; the fetch itself
                // starts in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem4 = playlist.getItem(trackIndex);
                        if (audioItem4 != null) {
                            audioItem4.type.isLiveStream();
                            pendingTrackItem = audioItem4;
                            // showDialog leads to onPrepareDialog for this id, which reads
                            // pendingTrackItem, so the field must be set first.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String smsText = buildTitleText(audioItem);
                                // buildTitleText always returns the listening_to text, so this
                                // fallback is reached only when that text comes out empty.
                                if (smsText.length() == 0) {
                                    smsText = getString(R.string.listening_to,
                                            new Object[]{ColorUtils.getAppName(this, sourceId)});
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, smsText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                        break;
                    }
                    break;
                // Groups 3, 2 and 1 need two grants in turn: the write-settings grant first, then
                // external storage inside saveWithPermission.
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // The 3 passed here is REQUEST_CHOOSE_ALARM; saveWithPermission maps
                            // it to type code 4.
                            saveWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                default:
                    // Unknown groups return whatever the superclass returns for the item.
                    b = super.onContextItemSelected(item);
                    break;
            }
        } else {
            b = super.onContextItemSelected(item);
        }
        return b;
    }

    /**
     * Restores dialog and spinner state, then obtains the playlist: an expandable one through the
     * manager unless it is already loading, any other built straight from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio282820_activity_title);
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id declared in the
            // music_controls layout.
            viewStub.setInflatedId(-1);
            final View inflate = viewStub.inflate();
            if (inflate == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // The layout must provide the recycler view; it is used here and in several handlers
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size means adapter changes cannot alter the RecyclerView's own size, so row
        // updates do not trigger a relayout of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the source id as not yet resolved.
        if (sourceId == -1) sourceId = ColorUtils.getAppNameResId(this);

        boolean getting_track_info = false;
        if (bundle != null) {
            // The restored values feed the code below: a pending item selects the 0 age limit for
            // the load, and statusText is pushed to the title view at once.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            getting_track_info = pendingTrackItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");

            // Kept from the bundle because the branch below recomputes it only when no load is
            // running or when there is no bundle.
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // No automatic start of the first track for this creation.
        pendingRefresh = false;
        // A load already in progress is not started twice. On a fresh start only the expandable
        // flag and refresh action are recomputed, and a running expansion gets its spinner back.
        if (!Audio282820_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282820_track_types, R.array.Audio282820_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track-info dialog is shown or its fetch is pending, the age limit
                // passed is 0; otherwise it is 24 * 3600 * 1000 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || getting_track_info ? 0 : 24 * 3600 * 1000);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored modes.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                String playlistId = "Audio282820/playlist_768762_703316_282820";
                // Same id as expandPlaylist uses, so both paths build a list under the same key.
                playlistExpander.key = playlistId;
                final Playlist.PlaylistExpander playlistExpander2 = playlistExpander.fromResources(this, R.array.Audio282820_track_files, R.array.Audio282820_track_titles, R.array.Audio282820_track_descriptions, R.array.Audio282820_track_types);
                playlistExpander2.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistExpander2.shuffleMode = getShuffleMode();
                playlistExpander2.repeatMode = getRepeatMode();
                playlistExpander2.ownerClassName = this.getClass().getName();
                playlist = playlistExpander2.build();
                // refreshList runs here before the service has connected, so the rows appear while
                // audioService may still be null.
                refreshList();
            }
        } else {
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282820_track_types, R.array.Audio282820_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Asked separately from isLoading, so the spinner comes back only for an expansion,
            // not for a plain load.
            if (Audio282820_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies colours.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: a progress dialog while track info is fetched, and the info dialog whose
     * contents onPrepareDialog fills on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        Dialog dialog = null;
        switch (n) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // With no task running, the cancel only dismisses the dialog and leaves
                        // pendingTrackItem as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(Audio282820.DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inf = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views later.
                this.trackInfoView = inf.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                builder.setView(this.trackInfoView);
                // Both dismissal paths clear showingTrackInfo, so the flag saved with instance
                // state is false afterwards.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio282820.this.showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio282820.this.showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(n);
                break;
        }
        return dialog;
    }

    /**
     * The share item is always shown as an action. The refresh item stays only when
     * needRefreshAction is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareItemVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is settled in onCreate, before the menu is first built.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Cancels a running info fetch and forgets the pending item; audioService is dropped here,
     * while unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean performed = false;
        switch (id) {
            case R.id.goto_current_track:
                // This entry only reports that there is no current track and always counts as
                // handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                performed = true;
                break;
            // The scroll position is saved before expanding, so refreshList can restore it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                performed = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat menu entries need a loaded list, unlike the repeat button, which
                // changes the mode even without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    performed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    performed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    performed = true;
                }
                break;
            // Share text comes from the service's now-playing text (unless it is no_track) plus
            // the URI for shareable items; without a loaded track, from the list's current item;
            // failing both, from the source name.
            case R.id.share:
                String smsText = "";
                // hasTrack alone picks this branch, so the service's now-playing text is shared
                // even when it plays another screen's list.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        smsText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        // Example: now-playing "Song" with a shareable URI gives the listening_to
                        // text for "Song", a space, then the URI.
                        if (smsText.length() > 0) smsText += " ";
                        smsText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    smsText = buildTitleText(audioItem);
                }
                if (smsText.length() == 0) {
                    // The app name is resolved from sourceId, which onCreate set.
                    smsText = getString(R.string.listening_to, new Object[]{ColorUtils.getAppName(this, sourceId)});
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, smsText);
                startActivity(intent);
                performed = true;
                break;
            // The shuffle items leave performed false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                // performed is true even without a service, so the superclass does not receive
                // stop.
                performed = true;
                break;
        }
        if (! performed) {
            performed = super.onOptionsItemSelected(item);
        }
        return performed;
    }

    /**
     * Saves scroll position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * DIALOG_GETTING_TRACK_INFO starts the fetch that later replaces the progress dialog with
     * DIALOG_TRACK_INFO; DIALOG_TRACK_INFO copies the stored trackInfo fields into its view.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        switch (n) {
            case DIALOG_GETTING_TRACK_INFO:
                // The local copy shadows the field; the writes below go through this. to reach the
                // field.
                final AudioItem pendingTrackItem = this.pendingTrackItem;
                if (pendingTrackItem != null) {
                    // Live streams query stream status unless the URI equals lastBadHtml, in which
                    // case the info dialog opens at once without stream details.
                    if (pendingTrackItem.type.isLiveStream()) {
                        if (isNewHtml(pendingTrackItem.uri)) {
                            this.pendingTrackItem = pendingTrackItem;
                            MetadataFetchTask trackInfoTask = new MetadataFetchTask(new Audio282820_StreamInfoCallback(this, pendingTrackItem));
                            this.trackInfoTask = trackInfoTask;
                            // Only the stream URI is passed; the result or error returns through
                            // Audio282820_StreamInfoCallback.
                            trackInfoTask.execute(new String[]{pendingTrackItem.uri});
                        } else {
                            // Passing ShoutcastInfo.empty() makes showTrackInfo leave out the song
                            // title and the Shoutcast section.
                            showTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // For files, metadata from the task wins field by field and the item's own
                        // values fill the gaps.
                        this.pendingTrackItem = pendingTrackItem;
                        TrackInfoCallback callbackInterface = new Audio282820_TrackInfoCallback(this, pendingTrackItem);
                        // Asset tracks are opened from the app's assets at folder + "/" +
                        // uri, or the bare uri when folder is null or empty. Example: folder
                        // "audio", uri "x.mp3" gives "audio/x.mp3".
                        if (pendingTrackItem.isAsset()) {
                            AssetInfoTask trackInfoTask2 = new AssetInfoTask(callbackInterface);
                            this.trackInfoTask = trackInfoTask2;
                            try {
                                String filename = pendingTrackItem.uri;
                                // Without a list, the fixed playlist id serves as the asset
                                // folder.
                                String audio_path = playlist != null ? playlist.folder : "Audio282820/playlist_768762_703316_282820";
                                String asset_path = filename;
                                if (audio_path != null && !"".equals(audio_path)) asset_path = audio_path + "/" + asset_path;
                                // openFd throws for a missing asset, or for one stored compressed
                                // in the package, which leads to the catch below.
                                trackInfoTask2.execute(new AssetFileDescriptor[]{getAssets().openFd(asset_path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The local copy still holds the item after the field is cleared,
                                // so it can be handed to the runnable below.
                                this.trackInfoTask = null;
                                this.pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio282820_ShowTrackInfoRunnable(this, pendingTrackItem));
                                }
                            }
                        } else {
                            // Any other track is fetched by its URI.
                            RemoteInfoTask trackInfoTask2 = new RemoteInfoTask(callbackInterface);
                            this.trackInfoTask = trackInfoTask2;
                            trackInfoTask2.execute(new String[]{pendingTrackItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Nothing is pending, so the leftover progress dialog is removed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                    break;
                }
                break;
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; each section, with its heading and
                // divider, is hidden when its text is null or empty.
                if (this.showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                                titleText.setText(this.trackInfoTitle);
                            } else {
                                // The title alone falls back to placeholder text; every other
                                // section is hidden when empty.
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                            if (heading != null) heading.setVisibility(View.VISIBLE);
                            if (line != null) line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(this.trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the saved offset is applied after the new
                                    // description text is in place.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, Audio282820.this.trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (text != null) {
                                text.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle_mode_on entry.
                int item_id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item_id = R.id.shuffle_mode_off;
                }
                MenuItem submenuItem = subMenu.findItem(item_id);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int item_id = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        item_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                    default:
                        item_id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(item_id);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the REQUEST_CHOOSE_ codes passed by saveWithPermission. A grant (0,
     * PERMISSION_GRANTED) in the first result slot finishes the save for the remembered track; an
     * empty result array counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] array, final int[] array2) {
        switch (requestCode) {
            case REQUEST_CHOOSE_ALARM:
                if (array2.length > 0 && array2[0] == 0) {
                    // pendingTrackIndex is read before the reset after the switch, so the
                    // remembered track is saved.
                    saveToDevice(pendingTrackIndex, 4);
                    break;
                }
                break;
            case REQUEST_CHOOSE_NOTIFICATION:
                if (array2.length > 0 && array2[0] == 0) {
                    saveToDevice(pendingTrackIndex, 2);
                    break;
                }
                break;
            case REQUEST_CHOOSE_RINGTONE:
                if (array2.length > 0 && array2[0] == 0) {
                    saveToDevice(pendingTrackIndex, 1);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, array, array2);
                break;
        }
        // The pending request is cleared in every case, granted, denied or unknown code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to the screen an expandable playlist follows the manager's last status: an
     * expanded list is expanded again, a saved one reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            // Ads are refreshed only for expandable lists.
            AdHelper.refreshAds();
            final PlaylistStatus playlistStatus = Audio282820_PlaylistManager.readStatus(this);
            // Any other status leaves the current list untouched.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys onCreate restores. The scroll offset is read from the live dialog only
     * while it is showing; otherwise the stored field is written unchanged.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null) {
            // Left out when no fetch is pending, so onCreate reads null and starts no fetch.
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // Written even when null; onCreate then reads null back.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View barsSpec = trackInfoView.findViewById(R.id.scrollview);
            if (barsSpec != null) {
                trackInfoScrollY = barsSpec.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service unless already bound or binding, and registers the three
     * receivers. Each receiver field is null only after onStop unregistered it, so none is
     * registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; binding alone does not
            // deliver this intent to the service's onStartCommand.
            final Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, (Class) AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282820.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs last so the controls match the service without waiting for a broadcast; with no
        // service yet the seek bar is disabled.
        updateSeekBar();
    }

    /**
     * The expandable playlist is saved unless the manager is already saving. Unbinding and
     * unregistering undo what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio282820_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // cancel(true) may interrupt the background thread, and the loop also stops at its
            // next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // A bind still in progress is left as it is; only a completed connection is unbound
            // here.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so the next updateSeekBar and setTrackTitle look the views up again.
        trackTitleView = null;
        seekBar = null;
        // stopRefreshSpinner also clears a pending start, so a spinner requested before the menu
        // existed is dropped when the screen stops.
        stopRefreshSpinner();
    }

    /**
     * n is the toolbar colour, or -1 to keep the control bar's background; n2 goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int n, final int n2) {
        if (n != -1) {
            toolbarColor = n;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            // The control bar is looked up as a LinearLayout, so the inflated controls must keep
            // that id and type.
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(n2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views this class looks up, including the recycler, the
        // music_controls stub and contentAdLayout.
        this.setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class MetadataRefreshTask extends AsyncTask {

        /**
         * Runs on a background thread and returns whether any cache entry changed. The loop checks
         * isCancelled on each pass, so a cancel from onStop ends it early.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (playlist != null && cacheService != null) {
                // Both settings are read once per run, so a change during the loop takes effect on
                // the next run.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the lists differ, no row passes the current-item tests below, since
                    // those also require samePlaylist.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // Example: with 10 rows and a cancel while row 3 is processed, the loop stops
                    // before row 4, and the result covers rows 0 to 3 only.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (cacheService.hasItem(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A cached flag is cleared when storage is unavailable or the
                                // cached file is gone.
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileAvailable(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves it
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are checked.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasItem(uri) && cacheService.getItem(uri).downloaded && !(storageAvailable && isCachedFileAvailable(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (playlist != null) {
                    AudioCacheService service = cacheService;
                }
                changed = false;
            }
            // Boxed because the AsyncTask is untyped; onPostExecute casts it back and unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only after a completed, uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the UI thread, so the adapter can be told to redraw here.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
