/*
 * Runs an audio playlist screen. It binds AudioService for playback, shows the playlist in a
 * RecyclerView through PlaylistAdapter, and mirrors playback in a seek bar, time labels, play and
 * pause buttons, and shuffle and repeat indicators. The playlist is either built straight from
 * resource arrays or loaded, expanded and saved by Audio282731_PlaylistManager;
 * PlaylistManagerReceiver turns that manager's broadcasts into a new playlist that is pushed to
 * the service. AudioServiceReceiver applies service broadcasts only while the service plays this
 * playlist. Binding and receivers start in onStart and end in onStop, so handlers null-check the
 * service and views, and shuffle and repeat modes persist in shared preferences.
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
import android.text.format.DateUtils;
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
 * Besides handling button clicks, the activity serves as both the context-menu listener and the
 * item-click listener for PlaylistAdapter, so list rows call back into onCreateTrackContextMenu
 * and onTrackSelected here. Most state lives in fields shared between the lifecycle methods, the
 * receivers and the service connection callbacks.
 */
public class Audio282731 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Refreshes the seek bar and elapsed-time label from the service once, then re-posts itself on
     * the seek bar every 1000 ms for as long as the service reports playing. When playback pauses
     * or stops the chain simply ends, and updateSeekBar starts a new one. The ticker does nothing
     * while audioService or seekBar is null, for example after onStop has cleared seekBar.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position to report, so the label
                    // falls back to 0:00 instead of formatting -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Binding callback for AudioService. On connect it stores the service, refreshes the seek bar,
     * restarts the elapsed-time blink if playback is paused, reconciles the activity and service
     * playlists, and syncs both indicators from the saved modes. On disconnect only serviceBound
     * is cleared, and audioService keeps pointing at the old instance until onDestroy.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder whose serviceReference yields an AudioService;
            // any other binder type makes this cast throw ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Initialize track duration and position
            updateSeekBar();

            // Start blinking
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Set the playlist for the service
            if (playlist != null && audioService != null) {
                Playlist activityPlaylist = playlist;
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Transfer info from activity playlist to empty service playlist
                    audioService.setPlaylist(activityPlaylist);
                    // startIndex 0 with autoplay off means handing the playlist over does not
                    // start playback by itself; playback starts only through an explicit play
                    // intent.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Transfer info from service playlist to activity playlist
                    if (activityPlaylist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance so row indicators
                        // follow what the service actually updates.
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // When a start was deferred until the service was known, playback begins at track
                // 0 here and the flag is cleared so the start happens only once.
                if (awaitingServiceSync) {
                    playTrackAt(0);
                    awaitingServiceSync = false;
                }
            }

            // Sync the icons
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binding callback for AudioCacheService. On connect it keeps the service and queues loading
     * of the cache info file named by CACHE_FILENAME. While audioCacheService is null, the
     * context-menu handlers reach the cache service through explicit intents instead.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Load the cache info file
            audioCacheService.queueLoad(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Disconnect drops the bound flag and the cache session, but the audioCacheService
            // reference itself is kept.
            cacheBound = false;
            cacheSyncer = null;
        }
    };

    /**
     * Background pass that reconciles cache records with the playlist. It clears the downloaded
     * flag for records whose file is gone, starts queued downloads when auto-download is on, and
     * rewrites PLAYING, STREAMING and PAUSED statuses so that only the service's current item
     * carries a live state. It returns true if any record changed, and onPostExecute then redraws
     * the list. The activity field must be set before execute, since every step reads through it.
     */
    final class CacheRefreshTask extends AsyncTask<String, String, Boolean> {

        Audio282731 activity;

        @Override
        protected final Boolean doInBackground(String... params) {
            boolean changed = false;
            if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
                if (audioCacheService != null) {
                    // The existence test depends on autoDelete from isStorageAvailable. When that
                    // is false the test short-circuits to false, so every record marked downloaded
                    // is flipped to not downloaded.
                    boolean autoDelete = CacheSettings.isStorageAvailable();
                    boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                    AudioService audioService = activity.audioService;
                    if (audioService != null) {
                        Playlist playlist = activity.playlist;
                        // The service's current item counts only when the service plays this same
                        // playlist. Otherwise isSameTrack compares against AudioItem.empty(), so
                        // no row is treated as current.
                        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        AudioItem currentItem = isPlayingThisPlaylist ?
                                                            activity.audioService.getCurrentItem() : AudioItem.empty();
                        final int count = activity.playlist.size();
                        // isCancelled is checked for each item, so onStop's cancel(true) ends the
                        // loop early, and the result may then cover only part of the list.
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isCurrentItem = item.isSameTrack(currentItem);
                                if (audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = audioCacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        // A record marked downloaded whose file cannot be
                                        // confirmed on disk is flipped to not downloaded. Example:
                                        // uri "a.mp3" is marked downloaded, but the file at
                                        // getFilePath has been deleted. fileExists is then false,
                                        // setDownloaded(uri, false) runs and changed becomes true.
                                        boolean fileExists = autoDelete
                                                && audioCacheService != null
                                                && uri != null
                                                && uri.length() > 0
                                                && new File(audioCacheService.getFilePath(uri)).exists();
                                        if (!fileExists) {
                                            audioCacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    }
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // Queued records are downloaded only when auto-download is on
                                    // and the item is downloadable and not a live stream. The two
                                    // false flags are passed to download unchanged, the same as
                                    // the plain download menu entry.
                                    if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                        if (item.isDownloadable() && !item.type.isLiveStream()) {
                                            audioCacheService.download(item.uri, false, false);
                                        }
                                    } else if (cacheState == CacheItem.CacheState.PLAYING
                                               || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayingThisPlaylist || !isCurrentItem) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                                // The current item's status is then written from the live service
                                // state: STREAMING or PLAYING while playing, PAUSED while paused.
                                // A stopped service leaves the status as set above. This step runs
                                // even when the cache holds no record for the uri.
                                if (isPlayingThisPlaylist && isCurrentItem) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (audioService.isPaused()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        final int count = activity.playlist.size();
                        for (int i = 0; i < count && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (audioCacheService.hasItem(uri)) {
                                    CacheItem cacheItem = audioCacheService.getItem(uri);
                                    if (cacheItem.downloaded) {
                                        boolean fileExists = autoDelete
                                                && uri != null
                                                && uri.length() > 0
                                                && new File(audioCacheService.getFilePath(uri)).exists();
                                        if (!fileExists) {
                                            audioCacheService.setDownloaded(uri, false);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The redraw is skipped when the task was cancelled or nothing changed, and also when
            // trackList is gone.
            if (!isCancelled() && result && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies AudioService broadcasts to the controls. Every action is ignored unless the service
     * is playing this activity's playlist, so a service busy with another playlist cannot
     * overwrite this screen's title, seek bar or buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    // A change in audio state has occurred
                    String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    // valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException for a missing extra, so every STATE_CHANGED broadcast
                    // must carry a PlaybackState constant name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Stopped resets the seek bar and time to zero, shows the play button,
                        // stops the blink with the label left visible, and blanks the title unless
                        // it already shows the no-track text.
                        case Stopped:
                            // The seek bar is looked up again because onStop clears the cached
                            // reference.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                // Forcing VISIBLE after stopping the blink matters because the
                                // last blink tick may have left the label INVISIBLE.
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing reloads duration and position through updateSeekBar, which also
                        // restarts the one-second progress ticker.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows the play button and starts blinking the elapsed-time label.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        // Preparing shows the new track text and the pause button at once, and
                        // keeps the seek bar and time at zero until playback reports a position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    // Update the display in the list
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    // A change in audio position has occurred
                    if (seekBar != null) {
                        // A missing position extra reads as 0, which moves the bar back to the
                        // start.
                        int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // An empty or missing title becomes the no-track text. While the service is
                    // stopped, a real title is blanked instead, unless the status already reads
                    // no-track; this matches what the Stopped case does.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do when the track changes
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title unchanged.
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles results from the background playlist manager. LOADED and EXPANDED install the
     * manager's current playlist with the saved shuffle and repeat modes, pass it to the service
     * and redraw. NOT_LOADED falls back to expanding from the resource arrays, which later answers
     * with EXPANDED. An ERROR carrying ERROR_EXPANDING only stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceIsPlayingThisPlaylist = true;

            if ("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This flag is computed before the field is replaced. By operator precedence the
                // test reads audioService == null || (service playlist != null && !isSameAs). So
                // the flag is false when there is no service or when the service holds a different
                // playlist; a service with no playlist at all counts as playing this one.
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(Audio282731.this.playlist)) {
                    serviceIsPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                Playlist playlist = Audio282731_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio282731.this.playlist = playlist;
                    Audio282731.this.playlist.repeatMode = repeatMode;
                    Audio282731.this.playlist.shuffleMode = playlistMode;
                    // The service is synced before the list redraws, so syncServicePlaylist can
                    // carry the service's current track into the new playlist before rows are
                    // drawn.
                    syncServicePlaylist(Audio282731.this.playlist);
                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded branch writes the playlist back through the manager. The expanded
                    // branch does not, because its expand request already asks the manager to save
                    // after expanding.
                    savePlaylistToFile();
                    // The flag is false whenever audioService is null, so this call never reaches
                    // a null service.
                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(Audio282731.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Start blinking
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays.
                expandPlaylistFromResources();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null
                    && !audioService.getPlaylist().isSameAs(Audio282731.this.playlist)) {
                    serviceIsPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
                Playlist playlist = Audio282731_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio282731.this.playlist = playlist;
                    Audio282731.this.playlist.repeatMode = repeatMode;
                    Audio282731.this.playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(Audio282731.this.playlist);
                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (serviceIsPlayingThisPlaylist) {
                        audioService.setPlaylist(Audio282731.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh indicator is stopped even when no playlist came back, so it never
                // keeps running after an expand result.
                hideRefreshAction();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.ERROR".equals(action)) {
                String plannedStatus = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (plannedStatus != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(plannedStatus);
                    switch (status) {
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

    // Private Constants

    private static final String AUDIO_PREFS = "com.mivatra.sdfawertasdafasd.AudioActivity";
    /**
     * Keys inside the AUDIO_PREFS file. Their values are enum names read back with valueOf, so
     * renaming a ShuffleMode or RepeatMode constant makes stored values fail. This file is
     * separate from getPreferences(0), which holds the list position and player state.
     */
    private static final String AUDIO_PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String AUDIO_PREFS_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Cache info file that is queued for loading when the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio282731_cache.dat";

    /**
     * Dialog ids for showDialog. onCreateDialog and onPrepareDialog switch on the literals 2 and
     * 3, so these values must stay equal to those cases.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request codes shared by the storage-permission request and the switch in
     * setRingtoneWithPermission. REQUEST_WRITE_SETTINGS is kept apart for the system
     * write-settings screen, which onActivityResult checks.
     */
    private static final int REQUEST_WRITE_FOR_SET_RINGTONE = 1;
    private static final int REQUEST_WRITE_FOR_SET_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_FOR_SET_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context-menu group ids. onCreateTrackContextMenu stores the track index as each item's id,
     * and onContextItemSelected dispatches on the group. The entries added here are track info,
     * ringtone, notification, alarm and share; the remaining groups are handled whenever an item
     * with that group reaches onContextItemSelected.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARING = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY_ITEM = 14;
    private static final int GROUP_PLAY_THIS_ONLY = 15;
    private static final int GROUP_PAUSE_AFTER_THIS = 16;
    private static final int GROUP_STOP_AFTER_THIS = 17;
    private static final int GROUP_PLAY_FROM_BEGINNING = 18;
    private static final int GROUP_DELETE = 19;

    // Private Static Variables

    private static boolean firstRunFlag = true;
    /**
     * Shared by all instances. isParentReachable asks it with the "material" key.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    // Private Variables
    int appThemeId = -1;

    /**
     * True while the track info dialog should be showing. It is saved across recreation and,
     * together with a pending item, makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether a stopped player blanks the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Set when playback of track 0 should wait until the service and list are ready.
     * onServiceConnected and refreshTrackList consume it.
     */
    private boolean awaitingServiceSync;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers that the refresh indicator should run while its menu item does not exist yet, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Blink phase: the next blink tick shows the label when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * True when the resource arrays need the background manager to expand them. It gates
     * background loading, saving on stop and reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item entirely.
     */
    private boolean needsRefreshAction;

    /**
     * Tints for active controls and for inactive indicators. Both start equal, and
     * applyToolbarColors replaces them once theme or toolbar colors are known.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    protected LinearLayoutManager layoutManager;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. It is captured on instance save and
     * reapplied after the description text is set.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched. It is set before the progress dialog shows, read by
     * onPrepareDialog to start the fetch, and cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The text fields shown by the info dialog. They are filled by the fetch callbacks and saved
     * across recreation, since onPrepareDialog reads them whenever the dialog is rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch, a MetadataFetchTask, AssetInfoTask or RemoteInfoTask. It is
     * cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose metadata fetch failed with status -3 or -1; isNewBadHtml skips
     * a new fetch for that uri. It is volatile so that a write from the fetch callback is seen by
     * later reads.
     */
    volatile String lastBadHtml;

    /**
     * A pending write-settings or storage request. pendingRequestCode holds a REQUEST_WRITE_FOR_*
     * code, and pendingRingtoneType holds the playlist index of the chosen track, which both
     * resume paths pass on as the index. Both are -1 when nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int displayRotation = -1;

    /**
     * serviceStarted marks a bind already in flight, so onStart does not bind twice before the
     * connection callback sets serviceBound. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    /**
     * Switches for the context-menu entries and the share action; here they all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    protected RecyclerView trackList;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Cache refresh task; onStop cancels it and drops the reference.
     */
    private CacheRefreshTask preloadTask;

    /**
     * Cached view lookups. seekBar and trackTitleView are dropped in onStop and looked up again by
     * the setters on their next use.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    /**
     * Cache session, dropped when the cache service disconnects.
     */
    private CacheSession cacheSyncer;

    /**
     * Blinks the elapsed-time label while paused by flipping its visibility on each tick.
     * blinkVisible flips after every tick, so the first tick, starting from false, hides the label
     * and the next one shows it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            TextView currentTimeView = Audio282731.this.currentTimeView;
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
     * A Handler created with the activity is tied to the thread that builds the activity, normally
     * the main thread, so the fetch callbacks post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the shuffle mode name from AUDIO_PREFS, defaulting to SEQUENTIAL when none is stored.
     * The playlist's mode, then the service's, then SEQUENTIAL are consulted only if nothing could
     * be read. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist playlist = Audio282731.this.playlist != null ? Audio282731.this.playlist : null;
        Playlist.ShuffleMode savedPlaylistMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, 0);
        if (preferences != null) {
            savedPlaylistMode = Playlist.ShuffleMode.valueOf(
                       preferences.getString(AUDIO_PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedPlaylistMode == null) {
            if (playlist != null) {
                savedPlaylistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedPlaylistMode = audioService.getShuffleMode();
            } else {
                savedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedPlaylistMode;
    }

    /**
     * Reads the repeat mode the same way, defaulting to OFF when nothing is stored. The playlist,
     * service and OFF fallbacks apply only if no mode could be read, and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist playlist = Audio282731.this.playlist != null ? Audio282731.this.playlist : null;
        Playlist.RepeatMode savedRepeatMode = null;
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, 0);
        if (preferences != null) {
            String name = preferences.getString(AUDIO_PREFS_REPEAT_MODE,
                                                                    Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (savedRepeatMode == null) {
            if (playlist != null) {
                savedRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedRepeatMode = audioService.getRepeatMode();
            } else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedRepeatMode;
    }

    /**
     * True only when both the service and the playlist exist and isSameAs matches the service's
     * playlist. Handlers use it to choose between driving the service and changing only the local
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean same = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                same = true;
            }
        }
        return same;
    }

    /**
     * A device counts as having a phone radio unless TelephonyManager reports PHONE_TYPE_NONE, and
     * a missing TelephonyManager also counts as cellular. This gates the ringtone menu entry and
     * the ringtone case of setAsSound.
     */
    private boolean hasCellularRadio() {
        boolean cellular = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            cellular = true;
        }
        return cellular;
    }

    /**
     * From API 23 onward, changing system sounds needs the special write-settings grant, checked
     * with Settings.System.canWrite. Earlier versions always return true.
     */
    private boolean canWriteSettings() {

        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.System.canWrite(this)) {
                hasPermission = true;
            }
        } else {
            return true;
        }

        return hasPermission;
    }

    /**
     * Remembers the request, then asks the user to open the system write-settings screen for this
     * package. onActivityResult resumes the request on REQUEST_WRITE_SETTINGS if the grant now
     * exists. Declining or cancelling the dialog clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {

        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = type;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener negative = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(message, positive, negative);
    }

    /**
     * Stores three values in the activity's private preferences: the first fully visible row, the
     * playlist's playback state and its current index. The row defaults to 0, because -1 means no
     * row is fully visible. refreshTrackList later scrolls back to listIndex. commit writes
     * synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; the answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis is passed
     * through as the age limit: onCreate passes 0 while a track info dialog is being restored and
     * one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.action.LOAD",
                                                null, Audio282731.this, Audio282731_PlaylistManager.class);

        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282731_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);

    }

    /**
     * The manager takes the playlist to save from its static current slot, so that slot is filled
     * before the save intent is sent.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.action.SAVE", null,
                                                        this, Audio282731_PlaylistManager.class);

        Audio282731_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282731_playlist.json");
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service
     * playlist neither matches the activity's current playlist field nor isSameAs newPlaylist, the
     * method returns without handing anything over. In the other mismatch case the service's track
     * is found in newPlaylist by index, item or uri, and the service's playback state is copied in
     * before setPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Example: the service index is 4, but its current item sits at
                    // index 2 of newPlaylist. areSame fails, indexOf returns 2, and newPlaylist's
                    // current index becomes 2. If neither lookup finds the item, an invalid index
                    // leaves newPlaylist's own index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, so rows show
                // the service's state right after the handover.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Seeds the manager's current slot with a playlist built only from the key, source, saved
     * modes and owner class. It then asks the manager to expand the four resource arrays into it
     * and save the result to the playlist file. The result comes back as PLAYLIST_EXPANDED or
     * ERROR, and the refresh indicator runs until then.
     */
    private void expandPlaylistFromResources() {

        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.action.EXPAND", null,
                                                        getApplicationContext(), Audio282731_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio282731/playlist_768762_703316_282731";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio282731_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282731_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282731_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282731_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282731_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282731_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();

    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners, or
     * else points the existing adapter at the current playlist. It then scrolls to the saved
     * listIndex. If a start was deferred, it plays track 0 when the service is stopped, or paused
     * on a different playlist, and clears the flag either way.
     */
    void refreshTrackList() {

        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                                                                            R.layout.audio_list_row_audio282731));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (awaitingServiceSync && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                awaitingServiceSync = false;
            }
        }
    }

    /**
     * A bgColor of -1 takes the active color from the toolbar theme's primary text color; if that
     * theme attribute is missing, the previous active color stays. Any other value is used as is.
     * The inactive color is derived from the theme's secondary text color relative to the active
     * one. Transport buttons, title and times get the active tint, while shuffle and repeat first
     * get the inactive tint.
     */
    private void applyToolbarColors(int bgColor) {

        if (bgColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = bgColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.track_title);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        currentTimeView = (TextView)findViewById(R.id.time_total);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * refreshAnimating so that onCreateOptionsMenu starts the indicator once the item is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapses the refresh item if present and clears the pending flag, so a menu created later
     * does not restart the indicator.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Discards the track info dialog, so that the next showDialog builds it with the new fields.
     */
    void prepareTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Looks up the seek bar again and enables it only while the service plays this playlist. With
     * a track loaded it sets max to the duration, shows position and total time (0:00 for -1),
     * restarts the ticker if playing, and installs a listener that seeks on user drags. For
     * another playlist, or with no service, the bar is disabled.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the cached view is null, as it
                    // is after onStop or playTrackAt cleared it; setTrackTitle then caches the
                    // view again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The ticker is restarted here because it stops re-posting itself once
                        // playback is not running.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                                                            int progress, boolean fromUser) {
                        // Progress changes made by code, such as the ticker's setProgress, also
                        // reach this listener with fromUser false, so only user drags seek the
                        // service. The label follows the drag even when another playlist is
                        // playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                AudioService service = audioService;
                                if (service != null) {
                                    service.seekTo(progress);
                                }
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The service is non-null in this branch, so its playing state drives the play and
                // pause buttons directly.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices are ignored, so no track starts for them.
        if (index >= 0) {
            playTrackAt(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The track index is used as each item's id so onContextItemSelected can recover it. When the
     * slot holds no item, the header falls back to a generic title and the track info entry is
     * left out. The ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(GROUP_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(GROUP_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARING, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always pushes this activity's playlist into the service and starts at
                    // the playlist's current index, or 0 with no playlist. With no bound service
                    // the tap does nothing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                                                                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                                                                                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, the service changes track. Otherwise only the
                // local current index moves and the list redraws, without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                                                                                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                                                                                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather than the
                // playlist field, and the toast confirms the new state.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from the saved
                // mode; each step saves the new mode and shows a toast.
                switch (getSavedRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateTrackContextMenu. An id of -1 and
        // any unknown group go to the base class. Every known group returns true, even when a null
        // check means it did nothing.
        boolean handled = false;
        int index;
        index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // pendingTrackItem must be set before showDialog, because
                            // onPrepareDialog for the progress dialog reads it to start the fetch,
                            // and the fetch result later opens the info dialog.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        // Changing a system sound needs the write-settings grant first;
                        // setRingtoneWithPermission then checks the storage permission. The index
                        // goes along as the second argument so the chosen track survives the
                        // permission round trips.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_FOR_SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_FOR_SET_NOTIFICATION, index);
                        }
                    }
                    break;
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_FOR_SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_FOR_SET_RINGTONE, index);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_WRITE_FOR_SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(REQUEST_WRITE_FOR_SET_ALARM, index);
                        }
                    }
                    break;
                case GROUP_SHARING:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text describes the tapped row, not the playing track,
                                // and falls back to naming the app when the built text is empty.
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to, ColorUtils.getAppName(this, appThemeId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                                                                            Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case GROUP_PLAY_ITEM:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PLAY_THIS_ONLY:
                    playTrackAt(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case GROUP_PAUSE_AFTER_THIS:
                    if (audioService != null) {
                        if (playlist != null) {
                            // Pause-after and stop-after act only on the service's current track
                            // of this playlist. They turn autoplay off and send the pause or stop
                            // intent right away.
                            boolean isCurrent =
                                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                                                                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_STOP_AFTER_THIS:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrent =
                                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null,
                                                                                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_PLAY_FROM_BEGINNING:
                    // For the service's current track, startIndex is reset, autoplay turned off
                    // and playback seeked to 0 before cached progress is cleared. The list redraws
                    // only when something was actually changed.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrent =
                                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            boolean modified = false;
                            if (isCurrent) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                modified = true;
                                if (audioCacheService != null) {
                                    // Cached progress is keyed by the URI of the track at the
                                    // index. A row that is not current only has its stored
                                    // progress reset, and only when the cache service is bound.
                                    audioCacheService.setProgress(playlist.getUri(index), 0);
                                }
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                modified = true;
                            }
                            if (modified) {
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Live streams and non-downloadable items are skipped. With the cache
                        // service bound the download goes straight to it; otherwise an explicit
                        // DOWNLOAD intent carries the uri and autoplay true, so playback follows
                        // the download.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent =
                                                    new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                                                            AudioCacheService.class);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // A plain download: the same path as download-and-play, with autoplay
                        // false in both branches and no analytics calls.
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent =
                                                    new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                                                            AudioCacheService.class);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached file for the track's uri, through the bound
                            // service or else through an explicit DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent =
                                                new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(),
                                                                                        AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        // Cancelling a download needs the bound cache service; without it nothing
                        // is sent.
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A refresh requested before the
        // menu existed starts here, now that the item can be expanded.
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the saved shuffle and repeat modes each time the
        // menu opens, so they follow changes made through the indicator buttons.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu items = shuffleMenu.getSubMenu();
            if (items != null) {
                MenuItem item = items.findItem(getSavedShuffleMode() ==
                                                                    Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                        : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        shuffleMenu = menu.findItem(R.id.repeat_mode);
        if (shuffleMenu != null) {
            SubMenu items = shuffleMenu.getSubMenu();
            if (items != null) {
                int mode = R.id.repeat_mode_off;
                // Any repeat mode outside the three known constants marks the off entry.
                switch (getSavedRepeatMode()) {
                    case OFF:
                        mode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        mode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        mode = R.id.repeat_mode_all;
                        break;
                    default:
                        mode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = items.findItem(mode);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Shuffle entries leave handled false, so the base class also sees them. Repeat entries
        // count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, because expansion replaces the playlist and
                // refreshTrackList scrolls back to the stored row.
                savePlaylistState();
                expandPlaylistFromResources();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                if (toast != null) {
                    toast.show();
                }
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                                                                                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's current track: its title inside the listening-to text,
                // plus its uri when shareable. Otherwise the playlist's current item goes through
                // buildNowPlayingText. With neither, the text names the app.
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to,
                                    trackTitle);
                        }
                    }
                    AudioItem playItem = audioService.getCurrentItem();
                    if (playItem != null && playItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            ColorUtils.getAppName(this, appThemeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per start; serviceStarted covers the gap before the connection callback
        // arrives. The receivers are registered only when not already present, and onStop undoes
        // each of these steps.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and the player type
            // extra travel with the bind intent.
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, Audio282731.this, AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282731.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The seek bar is refreshed right away; if the service is not connected yet, the
        // connection callback refreshes it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, to avoid a second request while one is running.
        if (playlistExpandable && !Audio282731_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // The cache task is cancelled before unbinding, because it reads the service fields while
        // it runs.
        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        // Unbinding also clears serviceStarted, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the setters and updateSeekBar look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        // Clears the flag set in onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable playlist, the manager's last status decides the refresh. After an
     * expansion it expands again from resources; after a save it reloads the file with a one-day
     * age limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282731_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Stops the blink timer, cancels any running info fetch and clears the pending item and the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkController.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the remembered request resumes through
        // setRingtoneWithPermission if the grant now exists; that call may still ask for storage
        // permission. Otherwise the pending pair is cleared.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending fetch item, the last failed uri, the dialog fields with the scroll
        // offset while the dialog view exists, the refresh flags and the title. onCreate restores
        // them under the same keys, including the "LastBad7Html" spelling.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = (View)trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that a configuration change is keeping the instance; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the control bar into its stub, wires the buttons, sets up the list and restores
     * saved state, then obtains the playlist. If the manager is busy loading or expanding, it only
     * restores the refresh indicator and waits for the broadcast. Otherwise an expandable playlist
     * is loaded in the background, and a plain one is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282731_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            int inflatedId = -1;
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(inflatedId);
            View inflatedView = controlsStub.inflate();
            // A stub that yields no view is hidden so it takes no space.
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since it is used without a null check.
        // setHasFixedSize lets RecyclerView skip resizing itself when the adapter contents change.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appThemeId == -1) {
            appThemeId = ColorUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending fetch counts as getting track info even if the dialog itself was
            // not yet showing.
            gettingTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away, before the service reports anything.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        awaitingServiceSync = false;

        // When the manager is already loading or expanding, no new request is sent here; its
        // broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio282731_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282731_track_types,
                                                                            R.array.Audio282731_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Restoring a track info dialog forces an age limit of 0; otherwise a saved file
                // up to a day old is accepted.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                                                                        DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with the saved modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio282731/playlist_768762_703316_282731";
                builder = builder.fromResources(
                                                                                        this, R.array.Audio282731_track_files,
                                                                                        R.array.Audio282731_track_titles,
                                                                                        R.array.Audio282731_track_descriptions,
                                                                                        R.array.Audio282731_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager works, the flags are recomputed; after recreation
            // the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282731_track_types,
                                                                                R.array.Audio282731_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Audio282731_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)
                                        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        // The display rotation is recorded at creation.
        Display currentDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282731_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int toolbarColor) {
        // A bodyColor of -1 keeps the control bar background. toolbarColor goes to
        // applyToolbarColors, where -1 again means using the theme.
        if (bodyColor != -1) {
            this.toolbarColor = bodyColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "audio_event", the lowercased activity type with a suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the activity playlist and the service's playlist, updates the indicator,
     * saves the mode and shows the toast if one is given. When shuffling, the service playlist is
     * shuffled again only if its order differs from the freshly shuffled activity playlist, or if
     * no activity playlist exists. So a service holding the same instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // The saved name is what getSavedShuffleMode reads back, so the preference takes effect
        // even with no playlist or service.
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(AUDIO_PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint. SEQUENTIAL and any
     * other mode restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode and the activity playlist through its
     * field; then the indicator and the preference follow. A toast is shown only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences(AUDIO_PREFS, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(AUDIO_PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable with the active tint. ALL_TRACKS and OFF share the
     * plain repeat drawable and differ only in tint, active versus inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Builds the two managed dialogs. Id 2 inflates the info layout and keeps it in trackInfoView
     * so onPrepareDialog and onSaveInstanceState can reach its views; OK or cancel clears
     * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                AlertDialog infoDialog = builder.create();
                dialog = infoDialog;
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch is running. The dialog is removed rather
                        // than dismissed, so the next request builds a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                ProgressDialog progressDialog = progress;
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before every show. For id 2 it fills the title and shows or hides each optional
     * section, with heading, rule and text together depending on whether the value is empty. For
     * id 3 it starts the fetch that suits the pending item; with no pending item it removes the
     * progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            // An empty or missing title shows a placeholder string instead.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    int visibility = View.VISIBLE;
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView =
                                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(visibility);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        // The visibility is reset to VISIBLE before each section, so one hidden
                        // section does not hide the next.
                        visibility = View.GONE;
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(visibility);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    visibility = View.VISIBLE;
                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(visibility);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(visibility);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    visibility = View.VISIBLE;
                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(visibility);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(visibility);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    visibility = View.VISIBLE;
                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(visibility);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(visibility);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    visibility = View.VISIBLE;
                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(visibility);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visibility);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; a scroll made earlier would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        visibility = View.GONE;
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(visibility);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                final AudioItem audioItem = pendingTrackItem;
                // Live streams fetch stream metadata unless this uri is the last one that failed.
                // In that case the dialog opens with just the title and an empty status section.
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        MetadataFetchTask.LoadCallback listener =
                                                            new MetadataFetchTask.LoadCallback() {
                                                                @Override
                                                                public void onResult(ShoutcastInfo result) {
                                                                    showTrackInfo(audioItem, result);
                                                                }

                                                                @Override
                                                                public void onError(String badHtml, int status) {
                                                                    // Only statuses -3 and -1 mark the URL, so that isNewBadHtml skips it next time.
                                                                    if (status == -3 || status == -1) {
                                                                        lastBadHtml = badHtml;
                                                                    }
                                                                }
                                                            };
                        trackInfoTask = new MetadataFetchTask(listener);
                        ((MetadataFetchTask)trackInfoTask).execute(new String[] {audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // Clears the fetch state and the progress dialog, then fills the info
                            // fields from the tag result. A null result leaves artist, album and
                            // year empty, and the title and description always come from the
                            // playlist item.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            trackInfoTitle = audioItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoDescription = audioItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);

                        }
                    };
                    // Bundled assets are read through a file descriptor opened here; any other uri
                    // is fetched remotely by its string.
                    if (audioItem.isAsset()) {
                        trackInfoTask = new AssetInfoTask(listener);
                        try {
                            String assetPath = audioItem.uri;
                            // Asset paths are relative to the playlist folder, or to a fixed
                            // folder literal when there is no playlist. Example: folder "F" and
                            // uri "t.mp3" open "F/t.mp3"; an empty folder leaves the uri
                            // unchanged.
                            String folder = playlist != null ? playlist.folder : "Audio282731/playlist_768762_703316_282731";
                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            ((AssetInfoTask)trackInfoTask).execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            // A missing asset abandons the fetch. The removal is posted so it runs
                            // after this prepare call for the same dialog has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio282731.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        trackInfoTask = new RemoteInfoTask(listener);
                        ((RemoteInfoTask)trackInfoTask).execute(new String[] {audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on a later main-loop turn.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio282731.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Returns false for a null url or for the uri recorded in lastBadHtml, and true otherwise; it
     * only reads state.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = true;
        if (url == null) {
            isNew = false;
        } else if (url.equals(lastBadHtml)) {
            isNew = false;
        }
        return isNew;
    }

    /**
     * Builds "title (artist, album, year) uri" from the non-empty parts, drops the brackets when
     * none exist, and appends the uri only if it is shareable; without a title the uri alone is
     * used. The result is always wrapped in the listening-to string. Example: title "Song", artist
     * "A", year "1999", no album and shareable uri "u" give "Song (A, 1999) u".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                nowPlayingText = audioItem.title;
                String itemArtist = audioItem.artist;
                String itemAlbum = audioItem.album;
                String itemYear = audioItem.year;
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                if (itemArtist != null && itemArtist.length() > 0) {
                    hasArtist = true;
                }
                if (itemAlbum != null && itemAlbum.length() > 0) {
                    hasAlbum = true;
                }
                if (itemYear != null && itemYear.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += itemArtist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + itemYear;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += itemAlbum;
                        if (hasYear) {
                            nowPlayingText += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        nowPlayingText += itemYear;
                    }
                    nowPlayingText += ")";
                }
                if (audioItem.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Sets the playlist's current index, then acts only if the adapter yields an item at that
     * index. It pushes the playlist into the service with autoplay off and sends a play intent
     * carrying the index. If not yet bound, it binds with the same intent; otherwise it refreshes
     * the seek bar at once.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem item = adapter != null ?
                                                (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                                                                                    audioService.getClass());

                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
                startService(intent);
                // The cached title view is dropped so updateSeekBar fills the title again from the
                // service's now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                   updateSeekBar();
                }
            }
        }
    }

    /**
     * The flag is true only when playing is true and the service plays this playlist. Then the
     * play button hides and pause shows; otherwise the reverse. Example: playing true while the
     * service runs another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {
        View view;
        boolean showPlayButton =
                        playing && isPlayingThisPlaylist() ? true : false;

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        view = playButton;
        if (view != null) {
            if (showPlayButton) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        view = pauseButton;
        if (view != null) {
            if (showPlayButton) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refuses with a toast naming the sound type when external storage is not mounted, the index
     * is invalid, the item is a live stream, or a ringtone is requested without a phone radio.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and answers through the receiver registered in onStart.
     */
    private void setAsSound(int index, int type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                                        getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(index) ?
                                                                            playlist.getItem(index) : null;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                                    getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                                                                Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                                                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE. Without it, the request code and index are stored and the
     * permission is requested, after an explanation dialog when the system advises one;
     * onRequestPermissionsResult then finishes with the stored index. With it, the request code
     * maps to a RingtoneManager type, setAsSound runs at once and the pending pair is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {

        pendingRequestCode = requestCode;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this,
                                                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code goes to the permission request, so the result
                                // callback can tell which sound type was asked for.
                                ActivityCompat.requestPermissions(Audio282731.this,
                                                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener negative = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(message, positive, negative);
            } else {
                ActivityCompat.requestPermissions(this,
                                                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                    requestCode);
            }
        } else {
            // We already have permission, so handle as normal
            switch (requestCode) {
                case REQUEST_WRITE_FOR_SET_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_FOR_SET_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_WRITE_FOR_SET_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }

    }

    /**
     * Maps the request code back to a sound type and, if the first result is granted, applies it
     * to the stored index. Unknown codes go to the base class. The pending pair is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_FOR_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_FOR_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            case REQUEST_WRITE_FOR_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Both buttons share the positive listener, which branches on the button id: OK proceeds and
     * Cancel clears the pending request. Dismissing the dialog with back or an outside touch
     * reaches the cancel listener instead, which also clears it.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positive,
                                                                DialogInterface.OnCancelListener negative) {
        new AlertDialog.Builder(this).
                        setMessage(message).
                        setPositiveButton(android.R.string.ok, positive).
                        setNegativeButton(android.R.string.cancel, positive).
                        setOnCancelListener(negative).
                        create().
                        show();
    }

    /**
     * Looks up the elapsed-time view on first use and afterwards updates the cached view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Looks up the total-time view on first use and afterwards updates the cached view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The text is stored in statusText before the view is touched, so the title survives
     * recreation even when the view is absent.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeLabel(int type) {
        String label = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Called from the metadata fetch callback. It clears the fetch state at once and posts the
     * dialog work to the handler. When present, the stream's current song follows the title after
     * two line breaks, and a status block lists online state, listeners, peak, max and bitrate.
     * Artist, album and year are left empty.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by identity and is treated like null: the
                    // title only, with an empty status section.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast =
                                                            (metadata.status != 0 ? getString(R.string.metadata_status_online)
                                                             : getString(R.string.metadata_status_offline))
                                                            + separator + getString(R.string.metadata_current_listeners,
                                                            metadata.currentListeners, metadata.uniqueListeners)
                                                            + separator + getString(R.string.metadata_peak_listeners,
                                                            metadata.peakListeners)
                                                            + separator + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                                            + separator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, replacing its text, so repeated mode changes update a single message; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

}
