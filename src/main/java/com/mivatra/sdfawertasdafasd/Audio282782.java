/*
 * Runs one audio playlist screen: a RecyclerView of tracks plus music controls (play, pause,
 * previous, next, shuffle, repeat, seek bar, time labels and track title). The controls drive a
 * bound AudioService through start intents, and the screen follows the service through broadcasts
 * handled by AudioServiceReceiver. The playlist is either built at once from resource arrays or
 * loaded, expanded and saved by the Audio282782_PlaylistManager service, which answers with
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers; onStop saves, unbinds, unregisters and drops cached views, so each visible period has
 * one set of them. Shuffle and repeat modes are stored in shared preferences and copied into the
 * local playlist, the service's playlist and the toolbar icons. Long-press entries set a track as
 * a system sound after a write-settings then storage permission chain, share it, or show a track
 * info dialog filled by background tasks.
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

public class Audio282782 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    //******************************************************************************************************************
    // Private constants
    //******************************************************************************************************************
    private static final String PREFERENCES_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";

    /**
     * The current track, list index and player state keys are written to getPreferences (see
     * savePlaybackState and updateAdapter), while the repeat and shuffle keys go to the
     * PREFERENCES_NAME file that getRepeatMode and getShuffleMode read.
     */
    private static final String SAVED_STATE_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_STATE_LIST_INDEX = "listIndex";
    private static final String SAVED_STATE_REPEAT_MODE = "REPEAT_MODE";
    private static final String SAVED_STATE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String SAVED_STATE_PLAYER_STATE = "playerState";

    /**
     * Extras read by the audio service: the list position to start from and a player type, which
     * this class sets to 0 wherever it sets it.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE";

    /**
     * Request codes for the storage permission; onRequestPermissionsResult and
     * requestSoundPermission map them to sound types 1→1, 2→2 and 3→4, so the alarm code and the
     * alarm sound type differ.
     */
    private static final int EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Values sent to SetRingtoneService as the ringtone type; getSoundTypeName accepts only these
     * three and throws on any other, for example 3.
     */
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;
    /**
     * Request code of the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to continue the permission chain.
     */
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog: 2 is the track info dialog, 3 the
     * progress dialog shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Maximum age given to loadPlaylist on a normal start and in onRestart; onCreate passes 0
     * instead when track info state is being restored.
     */
    private static final long PLAYLIST_RESET_TIMEOUT = 86400000L;  // 24 hours
    /**
     * Group ids of long-press menu entries; each entry carries the track position as its item id,
     * and onContextItemSelected switches on the group. onCreateTrackContextMenu here adds groups
     * 1, 2, 3, 4 and 6; the other groups are handled when an entry carries them.
     */
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE = 4;
    private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_TYPE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_TYPE_PLAY = 14;
    private static final int CONTEXT_MENU_TYPE_RESUME = 15;
    private static final int CONTEXT_MENU_TYPE_PAUSE = 16;
    private static final int CONTEXT_MENU_TYPE_STOP = 17;
    private static final int CONTEXT_MENU_TYPE_RESTART = 18;
    private static final int CONTEXT_MENU_TYPE_DELETE_DOWNLOADED_FILE = 19;

    private static boolean initialized = true;
    /**
     * Shared checker used by isParentReachable to decide whether up-navigation to a parent screen
     * is possible.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();   // For checking parent activity


    //******************************************************************************************************************
    // Private members
    //******************************************************************************************************************
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog. showTrackInfo fills these, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose value is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is under way. It is saved as a
     * parcelable so that a recreated activity knows to reload the playlist with age 0.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtmlUrl to skip a metadata fetch; volatile so a write on one thread is
     * seen by reads on another. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager must expand; it decides
     * whether the playlist goes through load, expand and save requests and whether onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When true, updateAdapter and onServiceConnected start track 0 and then clear it; onCreate
     * sets it false.
     */
    private boolean refreshPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configRetained;
    /**
     * -1 until onCreate asks ColorUtils for it; the share actions pass it to ColorUtils.getAppName
     * for the fallback share text.
     */
    int themeId = -1;
    /**
     * Swatch color from onToolbarSwatchReady, used as the music controls background.
     */
    private int toolbarColor;
    /**
     * Sound type request code and list position waiting on an asynchronous permission dialog or
     * result; -1 in either means nothing is pending. Each path that ends the chain resets both to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast created on first use by showToast and given new text each time.
     */
    private Toast toast = null;
    /**
     * Content view of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Tints for the controls; applyToolbarColors replaces both, and the shuffle and repeat icons
     * use the inactive one when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Used by savePlaybackState to record the first fully visible row and by updateAdapter to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry whose action view is expanded while a refresh runs; null before the menu
     * exists or when the entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is asked for before refreshItem exists; onCreateOptionsMenu
     * starts the animation once the entry is found. Saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * serviceBound is true between connection and onStop; bindRequested stops onStart and
     * playTrack from binding again while a bind is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    private boolean bindRequested = false;
    /**
     * Switches for the long-press entries; each is checked when the menu is built and again when
     * its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share entry as a toolbar action when true; otherwise onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick; its value decides whether that tick shows or hides the current
     * time.
     */
    private boolean blinkOn = false;

    /**
     * True while the track info dialog should be up; OK and cancel clear it, and it is saved so a
     * recreated activity refills the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle. The receiver compares it with the no_track string to
     * decide whether to clear the title, and it is saved and restored with the instance state.
     */
    private String statusText;

    // Member variables for services
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Content views
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * Created with the activity, so posted work runs on the thread that built it; showTrackInfo
     * and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Local playlist. It is replaced by load and expand results and may become the very object the
     * service holds after onServiceConnected.
     */
    private Playlist playlist;

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    private CacheSession cacheUpdateTask;

    /**
     * On connection, takes the service from the binder, refreshes the seek bar and the blinking
     * time, then settles which playlist object both sides use before handling a pending refresh
     * and the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        //--------------------------------------------------------------------------------------------------------------
        // Overrides
        //--------------------------------------------------------------------------------------------------------------

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its serviceReference to AudioService, so
            // this connection expects to be bound only to an AudioService.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            isDebugEnabled();

            // If the player is paused, we should update the blinking text manually.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Deal with changes to playlist after rotation.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Two cases: the service already holds a non-empty playlist, or it holds none or
                // an empty one.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When both describe the same playlist, the field is pointed at the service's
                    // object, so index and state changes made by either side are seen by both; a
                    // different non-empty service playlist is left alone.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();

                        instantUpdateAdapter(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no tracks, so it is handed this screen's playlist and starts
                    // at index 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isCacheEnabled());
                }

                isCacheEnabled();

                // If we were waiting for the manager to refresh, we restart playback.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        //--------------------------------------------------------------------------------------------------------------
        // Overrides
        //--------------------------------------------------------------------------------------------------------------

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Keeps the cache service and queues a load of the cache data file named here.
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueLoad("Audio282782_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the bound flag and the cache update task together so neither is used after
            // the connection is gone.
            cacheServiceBound = false;
            cacheUpdateTask = null;
            isCacheEnabled();
        }
    };

    /**
     * Swaps the playlist of an existing adapter only; unlike updateAdapter it never creates one
     * and never restores scroll, and it does nothing while no adapter is set.
     */
    void instantUpdateAdapter(Playlist playlist)
    {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setPlaylist(playlist);
        }
    }


    /**
     * Background pass over the playlist that brings each item's cache entry in line with the files
     * on disk and with the audio service, returning Boolean true when any entry changed. The
     * activity field must be set before execute because doInBackground dereferences it, and it
     * reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        //--------------------------------------------------------------------------------------------------------------
        // Members
        //--------------------------------------------------------------------------------------------------------------

        Audio282782 activity;


        //--------------------------------------------------------------------------------------------------------------
        // Overrides
        //--------------------------------------------------------------------------------------------------------------

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // When storage is not available, the file check below is skipped and every entry
                // marked downloaded is unmarked. For example a downloaded entry with storage off
                // yields hasFileAndAutoCacheFiles false and setDownloaded(uri, false).
                boolean enforceAutoCacheFiles = CacheSettings.isStorageAvailable();
                boolean autoDownloadFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // Uses the service's current item only when this playlist is the service's;
                    // otherwise the empty item stands in, and every later use of thisTrack also
                    // requires currentPlaylistPlaying.
                    boolean currentPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    // The loop stops at the next item once the task is cancelled; changes already
                    // made stay and are still reported.
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean thisTrack = item.isSameTrack(currentTrack);

                            // Update the downloaded flag.
                            if (activity.cacheService.hasItem(uri))
                            {
                                boolean hasFileAndAutoCacheFiles;

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A null or empty uri counts as having no file, like
                                    // unavailable storage.
                                    if (!enforceAutoCacheFiles || activity.cacheService == null || uri == null || uri.length() <= 0)
                                    {
                                        hasFileAndAutoCacheFiles = false;
                                    }
                                    else
                                    {
                                        String filePath = activity.cacheService.getFilePath(uri);
                                        File file = new File(filePath);
                                        hasFileAndAutoCacheFiles = file.exists();
                                    }

                                    if (!hasFileAndAutoCacheFiles)
                                    {
                                        // Not downloaded anymore.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Ensure that queued items get downloaded if autoDownLoadFiles is on
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued entry is downloaded only when auto-download is on and
                                // the item is downloadable and not a live stream, with the same
                                // flags the Download entry uses.
                                if (autoDownloadFiles && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Start the download.
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }

                                // Ensure that an item that is supposed to be playing/streaming isn't.
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!currentPlaylistPlaying || !thisTrack)
                                    {
                                        // Set the state to STOPPED because it is no longer playing.
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track then gets its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // service leaves the entry as it is. This runs even when the item has
                            // no cache entry.
                            if (currentPlaylistPlaying && thisTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Just update the downloaded flag.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri))
                            {
                                boolean hasFileAndAutoCacheFiles;

                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (!enforceAutoCacheFiles || activity.cacheService == null || uri == null || uri.length() <= 0)
                                    {
                                        hasFileAndAutoCacheFiles = false;
                                    }
                                    else
                                    {
                                        String filePath = activity.cacheService.getFilePath(uri);
                                        File file = new File(filePath);
                                        hasFileAndAutoCacheFiles = file.exists();
                                    }
                                    if (!hasFileAndAutoCacheFiles)
                                    {
                                        // Not downloaded anymore.
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // A cancelled task never touches the list; otherwise one change redraws every row.
            if (!isCancelled() && (Boolean)o)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for an item. A title is followed by its non-empty artist, album and
     * year in parentheses, joined by commas, then a space and the uri if the item has a shareable
     * uri. For example title Song, empty artist, album LP and year 1999 give "Song (LP, 1999)".
     * Without a title the uri alone is used, or an empty string; the result is wrapped in the
     * listening_to format.
     */
    private String getNowPlayingText(AudioItem nowPlayingItem)
    {
        String currentTrack;
        if (nowPlayingItem != null)
        {
            currentTrack = nowPlayingItem.title;
            if (currentTrack != null && currentTrack.length() > 0)
            {
                String detail1 = nowPlayingItem.artist;
                String detail2 = nowPlayingItem.album;
                String detail3 = nowPlayingItem.year;
                boolean haveDetail1 = (detail1 != null && detail1.length() > 0);
                boolean haveDetail2 = (detail2 != null && detail2.length() > 0);
                boolean haveDetail3 = (detail3 != null && detail3.length() > 0);
                if (haveDetail1 || haveDetail2 || haveDetail3)
                {
                    currentTrack += " (";
                    if (haveDetail1)
                    {
                        currentTrack += detail1;
                        if (haveDetail2)
                        {
                            currentTrack += ", ";
                            currentTrack += detail2;
                        }
                        if (haveDetail3)
                        {
                            currentTrack += ", ";
                            currentTrack += detail3;
                        }
                    }
                    else if (haveDetail2)
                    {
                        currentTrack += detail2;
                        if (haveDetail3)
                        {
                            currentTrack += ", ";
                            currentTrack += detail3;
                        }
                    }
                    else if (haveDetail3)
                    {
                        currentTrack += detail3;
                    }

                    currentTrack += ")";
                }

                if (nowPlayingItem.hasShareableUri())
                {
                    if (currentTrack.length() > 0)
                    {
                        currentTrack += " ";
                    }
                    currentTrack += nowPlayingItem.uri;
                }
            }
            else
            {
                String uri = nowPlayingItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    currentTrack = nowPlayingItem.uri;
                }
                else
                {
                    currentTrack = "";
                }
            }
        }
        else
        {
            currentTrack = "";
        }

        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Handles audio service broadcasts only while this playlist is the service's, so playback
     * started from another playlist does not change these controls. It covers state changes,
     * position ticks, now-playing text and errors; TRACK_CHANGED is registered but leads to no
     * action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //--------------------------------------------------------------------------------------------------------------
        // Overrides
        //--------------------------------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isPlaylistPlaying())
            {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action))
                {
                    String status = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                    // The state extra must be a PlaybackState name; valueOf throws on null or on
                    // any other string.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                    switch (state)
                    {
                        // Preparing: the title is taken from the service, the pause button shown,
                        // blinking stopped and the position shown as 0:00.
                        case Preparing:
                            // Update the track title.
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Set the Pause image.
                            updatePlayPauseButtons(true);

                            stopBlinking();

                            // Update the sound position.
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Stopped: the title is cleared unless it already shows the no_track text;
                        // a null statusText also leaves it.
                        case Stopped:
                            // Reset the sound position.
                            resetSeekBar();

                            // Set the Play image
                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // Clear title, if it is not still the pending track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Playing: updateSeekBar reloads the maximum and position and schedules
                        // the one-second position updater.
                        case Playing:
                            // Update the sound position.
                            isSeekBarEnabled();
                            updateSeekBar();

                            // Set the Pause image
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        // Paused: the current time starts blinking until a later state stops it.
                        case Paused:
                            // Set the Play image
                            updatePlayPauseButtons(false);

                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Whenever the state of the Audio player changes, just update the adapter.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Update the sound position while the player is playing.
                    if (seekBar != null)
                    {
                        // The position is in the same units as the seek bar maximum from
                        // getDuration; an absent extra reads as 0.
                        int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        isDebugEnabled();
                    }
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    isNowPlayingTextEnabled();
                    String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // Empty or absent text falls back to the no_track string. Non-empty text is
                    // replaced by an empty title when the service is stopped and the title is not
                    // no_track, so a stopped player does not keep showing the last track.
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        // Clear the text if the service is stopped and the title is not the "no track" text.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                }
                else if (!"com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action))
                {
                    String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; onReceive
     * compares the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        //--------------------------------------------------------------------------------------------------------------
        // Overrides
        //--------------------------------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        //--------------------------------------------------------------------------------------------------------------
        // Overrides
        //--------------------------------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheEnabled();
        }
    }

    /**
     * Handles the playlist manager's replies. A load result adopts the manager's playlist and
     * saves it, a not-loaded reply starts an expansion from the resource arrays, an expansion
     * result adopts the playlist without saving it here, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        //--------------------------------------------------------------------------------------------------------------
        // Overrides
        //--------------------------------------------------------------------------------------------------------------

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The load succeeded.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Read from preferences before the swap so the stored modes replace whatever the
                // loaded copy carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the possibly new copy of the playlist. This will be null if the playlist could not be loaded.
                Playlist temp = Audio282782_PlaylistManager.getCurrentPlaylist();
                boolean hadPlaylist = (temp != null);
                if (hadPlaylist)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIcons();

                    // Also publishes this object back to the manager and starts a save request.
                    savePlaylist();

                    // updateServicePlaylist may return without handing the list over, so when the
                    // service had no playlist or the same one it is handed over here and its start
                    // index reset.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isSeekBarEnabled();
                    updateSeekBar();
                    isDebugEnabled();

                    // If the player is paused, we should update the blinking text manually.
                    if (audioService != null && isPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }

                    isCacheEnabled();
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We need to reread the playlist.
                expandPlaylist();
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The expansion succeeded.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the possibly new copy of the playlist. This will be null if it could not be loaded & saved.
                Playlist temp = Audio282782_PlaylistManager.getCurrentPlaylist();
                boolean hadPlaylist = (temp != null);
                // Same adoption as for a load, without savePlaylist: expandPlaylist asks the
                // manager to save after expanding.
                if (hadPlaylist)
                {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    updateAdapter();

                    updateModeIcons();

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    isCacheEnabled();
                }

                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist has been saved.
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // An expanding / loading / saving error occurred.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. When the service already has a
        // playlist, the new one may take over the service's current index and always takes its
        // playback state before being handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // prepare() is called right before matches(), so the comparison that
                // follows starts from a fresh state. Keep the two calls together.
                Playlist.prepare();
                // matches is given the field playlist, not newPlaylist; both callers assign
                // newPlaylist to the field just before calling, so here they are the same object.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service holding a different playlist keeps it; the method returns before
                    // setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Need to set the current track index in the new playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem player = audioService.getCurrentItem();
                        if (player != null)
                        {
                            trackIndex = newPlaylist.indexOf(player);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(player.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    // An invalid index such as -1 leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Copied even when the lists match, so the new playlist reports the service's
                // playback state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // startIndex is reset to 0 every time the service is handed a list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * On each tick of BlinkTimer, shows or hides the current time according to blinkOn and then
     * flips it, so the time alternates between visible and hidden while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        //--------------------------------------------------------------------------------------------------------------
        // Overrides
        //--------------------------------------------------------------------------------------------------------------

        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Started when the service is found paused on this playlist, on connection, after a load and
     * on a Paused broadcast.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Both the blinker and currentTimeView must exist for the timer to stop; the time is then
     * forced visible because the last tick may have hidden it.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            // Ensure that current time is visible.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches the seek bar again when onStop has dropped it, then shows position 0 and 0:00.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Icons always follow the stored modes, not the playlist's fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Fixed switches: isCacheEnabled and isDebugEnabled return false, isSeekBarEnabled and
     * isNowPlayingTextEnabled return true, whatever the state.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }

    private static boolean isDebugEnabled()
    {
        return false;
    }

    private static boolean isSeekBarEnabled()
    {
        return true;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * A null URL is never new; while lastBadHtml is null every non-null URL is.
     */
    private boolean isNewHtmlUrl(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by which; the cancel listener
     * covers closing the dialog without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the pending type and position first, because both the explanation dialog and the
     * system request answer later through callbacks. With storage permission already granted it
     * sets the sound at once and clears the pending values; otherwise it asks, after an
     * explanation if the system says one should be shown.
     */
    private void requestSoundPermission(int type, int index)
    {
        boolean canWriteExternalStorage, shouldShowPermissionRequestRationale;

        pendingRequestCode = type;
        pendingItemIndex = index;

        canWriteExternalStorage = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!canWriteExternalStorage)
        {
            shouldShowPermissionRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(Audio282782.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowPermissionRequestRationale)
            {
                // Show explanation to the user *asynchronously*. After the user sees the explanation, try again to
                // request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses pendingRequestCode, which holds the type stored above,
                                    // so the result comes back with the right sound type.
                                    ActivityCompat.requestPermissions(Audio282782.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio282782.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);

                // The callback method gets the result of the request.
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
                // Maps the permission code to the sound type; the alarm code 3 becomes
                // SOUND_TYPE_ALARM 4.
                case EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                    setAsSound(index, SOUND_TYPE_RINGTONE);
                    break;

                case EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                    setAsSound(index, SOUND_TYPE_NOTIFICATION);
                    break;

                case EXTERNAL_STORAGE_PERMISSION_ALARM:
                    setAsSound(index, SOUND_TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Lower-cases the literal and returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved JSON playlist with the given maximum age; the result
     * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long ageMs)
    {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.action.LOAD", null, this, Audio282782_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282782_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMs);
        startService(intent);
    }

    /**
     * Writes the first fully visible row, or 0 when none is, plus the playlist's playback state
     * and current index when there is a playlist. commit writes synchronously. Nothing is saved
     * before layoutManager exists; runs from onPause and before a refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    // Save the list scroll position.
                    editor.putInt(SAVED_STATE_LIST_INDEX, index);

                    if (playlist != null)
                    {
                        editor.putString(SAVED_STATE_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(SAVED_STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks in turn that external storage is mounted, that a playlist exists, that the position
     * is valid and that the item is not a live stream, showing a toast for each failure. Otherwise
     * it starts SetRingtoneService with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int menuIndex, int soundType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(menuIndex) ? playlist.getItem(menuIndex) : null);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(Audio282782.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // onWiFi holds hasTelephony(), which is true on a device with a phone
                        // radio or when no TelephonyManager is found; a ringtone goes ahead only
                        // then, while notification and alarm sounds always do.
                        boolean onWiFi = hasTelephony();
                        if (onWiFi || soundType != SOUND_TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(Audio282782.this, SetRingtoneService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(Audio282782.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio282782.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio282782.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // getSoundTypeName throws for a type other than the three sound types, so only those
            // may reach setAsSound.
            Toast.makeText(Audio282782.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the pending type and position, then explains. OK opens the system write-settings
     * screen for this package, and onActivityResult resumes with requestSoundPermission; Cancel or
     * dismissing clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingItemIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.mivatra.sdfawertasdafasd"));
                            startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Null or empty text shows nothing; otherwise the one reused toast shows the new text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Makes the given position current in the local playlist and reads the item at that position
     * from the adapter, so recyclerView must already be set. With an item and a service, the
     * service gets the playlist with autoplay off and is started at that index. Without a service
     * only the current index changes.
     */
    private void playTrack(int selectedTrack)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(selectedTrack);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem)adapter.getItem(selectedTrack);
        }
        if (item != null)
        {
            // Update audioService's playlist before starting it.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                // Start the audio service.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, selectedTrack);
                startService(intent);

                // Ensure that the track title in the title view is going to be updated when we get the start state notification.
                titleView = null;

                // Need to bind if not already bound
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // Update the track labels in the UI.
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a sound type to its display name; any other value, such as 3, throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type)
        {
            case SOUND_TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case SOUND_TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case SOUND_TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Clears the task and item because the fetch has finished, then posts the dialog work through
     * handler so it runs on the thread that created the activity, whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                // ******************************************************************************************************
                // Overrides
                // ******************************************************************************************************

                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A null info or the instance returned by ShoutcastInfo.empty() shows only the
                    // item title and no metadata section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title follows the item title after a blank line, for
                        // example Station, two separators, then Song.
                        if (shoutcastInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status gives the online text; listener counts, peak, maximum
                        // and bitrate follow one per line.
                        trackInfoShoutcast = getString((shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                            lineSeparator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                            lineSeparator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                            lineSeparator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                            lineSeparator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Year, album and artist are cleared here, so onPrepareDialog hides those
                    // sections; the scroll offset restarts at the top.
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtmlUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode set
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            switch (shuffleMode)
            {
                // Not shuffled
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                // Shuffled
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shuffles the local playlist when switching to SHUFFLE; switching to SEQUENTIAL only sets the
     * mode, with no reordering here. The mode is then stored in preferences and announced when a
     * message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // Update the playlist shuffle mode first.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Update the audio service's copy of the playlist as well.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's copy is shuffled only when there is no local playlist or
                // hasSameOrder reports a different order from the local one.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the icon in the music control panel.
        updateShuffleIcon(mode);

        // Save the new mode to shared preferences.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Save the shuffle mode.
                editor.putString(SAVED_STATE_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        // Let's generate an announcement.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
     * active, ALL_TRACKS the plain icon tinted active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatModeView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case ONE_TRACK:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set on the line above, so the active color is
                    // the one shown.
                    repeatModeView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatModeView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same steps as setShuffleMode, but the service is told first, and only its repeat mode is
     * changed, not its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // Update the audio service's repeat mode first. This immediately affects playback.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist repeat mode.
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Update the icon in the music control panel.
        updateRepeatIcon(mode);

        // Save the new mode to shared preferences.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Save the repeat mode.
                editor.putString(SAVED_STATE_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        // Let's generate an announcement.
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The stored name wins; getString returns the OFF default when nothing is stored, so the
     * fallback chain below runs only when no preferences object is returned. valueOf throws if the
     * stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(SAVED_STATE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return (repeatMode);
    }

    /**
     * Same pattern as getRepeatMode with SEQUENTIAL as the default, for example no stored value
     * gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(SAVED_STATE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return (shuffleMode);
    }

    /**
     * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A null manager counts as having telephony; PHONE_TYPE_NONE, a device without a phone radio,
     * gives false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Picks the colors and tints the controls. defaultColor -1 means take the toolbar theme's
     * primary text color; the inactive color is the theme's secondary text color, or the active
     * one without a toolbar theme. Shuffle and repeat are tinted inactive whatever their mode.
     */
    private void applyToolbarColors(int defaultColor)
    {
        int toolbarTheme;

        if (defaultColor != -1)
        {
            activeColor = defaultColor;
        }
        else
        {
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }

        // Starts equal to the active color, so with no toolbar theme both colors are the same.
        inactiveColor = activeColor;

        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Update the play view.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the pause view.
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the track title.
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
        {
            titleTextView.setTextColor(activeColor);
        }

        // Update the current time view.
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(activeColor);
        }

        // Update the previous track view.
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the next track view.
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the shuffle mode view.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the repeat mode view.
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the total time view.
        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Shows the service's position and posts itself again after 1000 ms while the service plays.
     * The chain ends when playback stops, the service is gone or seekBar is null, which onStop
     * ensures. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // *********************************************************************************************************
        // Overrides
        // *********************************************************************************************************

        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    isDebugEnabled();
                }
            }
        }
    };

    /**
     * Always fetches the seek bar again; it is enabled only while this playlist is the service's.
     * With a track it sets the maximum, the title if titleView was dropped, the position, the
     * total time and the updater chain. Without a track the progress is reset to 0.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                // Enable and reset seek bar.
                seekBar.setEnabled(true);

                // If the service has a track, update the track label, seek bar, current time & total time text views.
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop set titleView to null, which makes this rewrite the
                    // title from the service.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the seek bar's progress.
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update the total time.
                    int totalTime = audioService.getDuration();
                    // A duration of -1 shows a total of 0:00.
                    if (totalTime != -1)
                    {
                        setTotalTime(TimeFormatter.format(totalTime));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Ensure that the slider will seek to the pointed position.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
                    {
                        // fromTouch separates user drags from the setProgress calls of the updater
                        // and the receiver, which would otherwise send the player to the position
                        // it just reported. A drag while another playlist plays only moves the
                        // time label.
                        if (fromTouch && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disable.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the flag is true and this playlist
     * is the service's. For example another playlist playing gives false, so play is shown.
     */
    private void updatePlayPauseButtons(boolean currentPlayerPlaying)
    {
        boolean playing = (currentPlayerPlaying && isPlaylistPlaying());

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility((View.GONE));
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Update the pause view.
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is stored even when the view is not found, so the title is saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed over through the
     * static setter before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.action.SAVE", null, this, Audio282782_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282782_playlist.json");

        // Tell the Playlist Manager about the current playlist.
        Audio282782_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the playlist.
        startService(intent);
    }

    /**
     * Publishes an empty playlist carrying the key, source, stored modes and owner class, then
     * asks the manager to fill it from the resource arrays and save it to the JSON file. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs meanwhile.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282782_PlaylistManager.class);

        // Tell the Playlist Manager about the playlist info.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio282782/playlist_768762_703316_282782";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio282782_PlaylistManager.setCurrentPlaylist(expander.build());

        // Expand the playlist.
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282782_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282782_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282782_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282782_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282782_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, passing this activity as context, click listener and menu
     * listener, and otherwise swaps its playlist. It then scrolls to the saved row and handles a
     * pending refresh.
     */
    void updateAdapter()
    {
        if (recyclerView != null)
        {
            // Update the adapter.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282782));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore the saved scroll position.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                int index = preferences.getInt(SAVED_STATE_LIST_INDEX, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            // If we were waiting for the manager to refresh, we restart playback.
            if (refreshPending && playlist != null && audioService != null)
            {
                boolean startPlayback = false;
                boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    startPlayback = true;
                }
                else if (audioService.isPaused() && !servicePlaylist)
                {
                    // The service is paused on another playlist.
                    startPlayback = true;
                }

                if (startPlayback)
                {
                    playTrack(0);
                }

                // Indicate that the refresh has been processed.
                refreshPending = false;
            }
        }
    }

    /**
     * Returning from the write-settings screen: if the permission is now held and a request is
     * pending, the chain goes on to the storage permission; otherwise the pending values are
     * cleared. Other codes go straight to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                {
                    requestSoundPermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 no check is made and true is returned; from API 23 Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * An interrupted request gives empty arrays, and then nothing is set. The position comes from
     * pendingItemIndex, stored before the request, and both pending values are cleared after every
     * result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case EXTERNAL_STORAGE_PERMISSION_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Set the system ringtone.
                    setAsSound(pendingItemIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }

            case EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Set the notification sound.
                    setAsSound(pendingItemIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }

            case EXTERNAL_STORAGE_PERMISSION_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission was granted. Set the alarm sound.
                    setAsSound(pendingItemIndex, SOUND_TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Without the menu entry yet, the animation is marked pending so onCreateOptionsMenu starts
     * it.
     */
    private void startRefreshAnimation()
    {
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

    // The track-info helpers' field step: onPrepareDialog fills the dialog from the trackInfo
    // fields.
    void updateTrackInfoFields()
    {
    }

    /**
     * progressPending is always cleared, so a menu created later does not start the animation
     * again.
     */
    void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    // ******************************************************************************************************
    // Overrides
    // ******************************************************************************************************

    @Override
    public final void onTrackSelected(int position)
    {
        // Negative positions, such as -1 for no position, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu: the group is the entry type and the item id the list position,
     * which onContextItemSelected decodes. Track info appears only for a non-null item, the
     * ringtone entry needs telephony too, and an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            // Set context menu title.
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                // Add "Track Info" item.
                menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(CONTEXT_MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio282782_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return (resources.getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Figure out whether we can navigate to the parent activity.
     *
     * @return true if we can navigate to the parent activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play hands this playlist to the service and starts it
     * at the current index, or 0 without a playlist. Previous and next go to the service only
     * while this playlist is the service's; otherwise they move the local current index and redraw
     * the rows without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        // Were we clicked?
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Update audioService's playlist before starting it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start the audio service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                    {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlaylistPlaying())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode, announcing the
                // change.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step.
                switch (repeatMode)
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
    }

    /**
     * The item id is the list position set in onCreateTrackContextMenu and the group id picks the
     * action; groups this class does not handle go straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;

        // Get item index that long click occurred on.
        int index = item.getItemId();
        // The item id is the list position set in onCreateTrackContextMenu. -1 means the entry was
        // not built there.
        if (index != -1)
        {
            // The group tells which menu entry was chosen.
            int type = item.getGroupId();
            switch (type)
            {
                // Set as Ringtone
                case CONTEXT_MENU_TYPE_RINGTONE:
                {
                    // With write-settings access the storage permission step follows; otherwise
                    // the write-settings dialog runs first and onActivityResult resumes with
                    // requestSoundPermission using the stored pending values.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                }

                // Set as Notification Sound
                case CONTEXT_MENU_TYPE_NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                }

                // Set as Alarm Sound
                case CONTEXT_MENU_TYPE_ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermission(EXTERNAL_STORAGE_PERMISSION_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_ALARM, index);
                        }
                    }
                    break;
                }

                // Share
                case CONTEXT_MENU_TYPE_SHARE:
                {
                    if (shareEnabled)
                    {
                        String nowPlaying = null;
                        if (playlist != null)
                        {
                            AudioItem nowPlayingItem = playlist.getItem(index);
                            if (nowPlayingItem != null)
                            {
                                // Uses the same share text rules as getNowPlayingText, with the
                                // app name as fallback when the text is empty.
                                nowPlaying = getNowPlayingText(nowPlayingItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
                                }

                                Intent intent;

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                startActivity(intent);
                            }
                            else
                            {
                                Toast.makeText(Audio282782.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio282782.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                // Track Info
                case CONTEXT_MENU_TYPE_TRACK_INFO:
                {
                    // Stores the item and shows the progress dialog; onPrepareDialog for that
                    // dialog starts the fetch based on trackInfoItem.
                    if (playlist != null)
                    {
                        AudioItem trackInfoItem = playlist.getItem(index);
                        if (trackInfoItem != null)
                        {
                            trackInfoItem.type.isLiveStream();
                            this.trackInfoItem = trackInfoItem;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Only downloadable items that are not live streams are queued. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent starts the service. Both
                // paths ask for autoplay here and not for the plain Download entry.
                case CONTEXT_MENU_TYPE_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            // Add the item to the cache.
                            if (cacheService != null)
                            {
                                cacheService.download(item2.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

                case CONTEXT_MENU_TYPE_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
                        {
                            // Add the item to the cache.
                            if (cacheService != null)
                            {
                                cacheService.download(item2.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                case CONTEXT_MENU_TYPE_CANCEL_DOWNLOAD:
                {
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;

                // Play and Resume both call playTrack with the position; what resuming means is
                // left to the service.
                case CONTEXT_MENU_TYPE_PLAY:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case CONTEXT_MENU_TYPE_RESUME:
                {
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case CONTEXT_MENU_TYPE_PAUSE:
                    // Pause and Stop act only on the current track of the playlist the service
                    // holds; other positions are ignored.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                // Pause the audio service.
                                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_STOP:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                // Stop the audio service.
                                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_TYPE_RESTART:
                    // For the service's current track the player seeks to 0 and the cached
                    // progress is reset; for any other track only the cached progress is reset,
                    // which needs a bound cache service. Rows are redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null)
                    {
                        boolean wasChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            wasChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            wasChanged = true;
                        }

                        if (wasChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the bound service, or with a DELETE intent when
                // none is bound.
                case CONTEXT_MENU_TYPE_DELETE_DOWNLOADED_FILE:
                {
                    if (playlist != null)
                    {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null)
                        {
                            // If the downloaded file exists, delete it.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(item2.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }

            // Every handled group reports true, even when its guards skipped the action.
            handled = true;
        }
        else
        {
            // Not for this application.
            handled = super.onContextItemSelected(item);
        }

        return (handled);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate runs first; the layout used is the one supplied by the setContentView
        // override, so the lookups below find its views.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282782_activity_title);

        // Inflate the music controls.
        ViewStub placeHolder = (ViewStub)findViewById(R.id.music_controls);
        if (placeHolder != null)
        {
            // With NO_ID the inflated layout root keeps its own id instead of taking the stub's.
            placeHolder.setLayoutResource(R.layout.music_controls);
            placeHolder.setInflatedId(View.NO_ID);
            if (placeHolder.inflate() == null)
            {
                placeHolder.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Listen for clicks on the shuffle mode button.
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Listen for clicks on the repeat mode button.
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        //
        // Setup the new RecyclerView
        //

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // If you know that changes in content do not affect the layout size of the RecyclerView, set this true to
        // improve performance.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // If we don't have a theme, determine it now.
        if (themeId == -1)
        {
            // Looked up only when no theme id has been set yet.
            themeId = ColorUtils.getAppNameResId(this);
        }

        //
        // Initialize the member variables.
        //

        boolean gettingtrackInfo = false;
        boolean trackInfoLoaded;
        // Restores the dialog, title, refresh and expandability state. trackInfoLoaded is true
        // when a fetch was under way or the info dialog was showing, and it makes the playlist
        // load below use age 0.
        if (savedInstanceState != null)
        {
            // Get showing track info state so that we know whether to reshow it in onPrepareDialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // Get last bad7 html url.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the item whose track info was being fetched.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingtrackInfo = (trackInfoItem != null);

            trackInfoLoaded = gettingtrackInfo || showingTrackInfo;

            // Load the track info.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the playlist title text from the last run.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Need to know if this is a playlist manager.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoLoaded = false;
        }

        // Starts false, so filling the adapter does not begin playback on its own.
        refreshPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file and arrives by
        // broadcast, while any other playlist is built here from the resource arrays with the
        // stored modes and shown at once. When the manager is busy, its result will arrive by
        // broadcast; only the flags are set on a fresh start and the animation is started if it is
        // expanding.
        if (!Audio282782_PlaylistManager.isLoadingOrExpanding(this))
        {
            // First, just load the playlist without updating it. It will be updated when loaded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282782_track_types, R.array.Audio282782_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // For example restoring an open info dialog passes 0, while a plain start passes
                // PLAYLIST_RESET_TIMEOUT.
                loadPlaylist(trackInfoLoaded ? 0 : PLAYLIST_RESET_TIMEOUT);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // Full initialization.
                expander.key = "Audio282782/playlist_768762_703316_282782";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio282782_track_files, R.array.Audio282782_track_titles, R.array.Audio282782_track_descriptions, R.array.Audio282782_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                updateAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282782_track_types, R.array.Audio282782_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio282782_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume Controls should control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the advertisement layout.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, and OK or cancel clears
     * showingTrackInfo. The progress dialog is indeterminate; cancelling it stops a running fetch
     * and removes the dialog so the next showDialog builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the Share action item.
        if (showShareAction)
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
        {
            menu.removeItem(R.id.share);
        }

        // Show the Refresh action item or just remove it from the menu.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Stops the blinker, cancels any fetch and drops the service reference; the binding itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        blinker.stop();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        // Sever audioService.
        audioService = null;
    }

    /**
     * handled false sends the item on to super. Shuffle entries are always passed on after
     * changing the mode; repeat entries are passed on only when there is no playlist, and then the
     * mode is left unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Indicate that this application processed an action component option.
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(Audio282782.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            case R.id.share:
            {
                String nowPlaying = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, plus
                // the current item's uri when shareable. Without a service track it uses the local
                // current item, and when still empty the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }

            // The scroll row and playback state are saved before the playlist is rebuilt.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return (true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        boolean recreatingActivity = false;

        // Saves the scroll row and playback state each time the screen leaves the foreground.
        savePlaybackState();

        configRetained = recreatingActivity;
    }

    /**
     * Fills the info dialog: the title falls back to track_has_no_title, and each other section,
     * with its heading and line, is hidden when its text is empty. For the progress dialog it
     * starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to where user was reading.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the current work, once the
                            // view has handled the text just set.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    // **********************************************************************************
                                    // Overrides
                                    // **********************************************************************************

                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    if (item.type.isLiveStream())
                    {
                        // A URL equal to lastBadHtml is not fetched again; its info is shown at
                        // once with the empty metadata.
                        if (isNewHtmlUrl(item.uri))
                        {
                            // We don't know anything about this HTML URL. Let's fetch the metadata.
                            trackInfoItem = item;
                            TrackResultListener metadataFetchTaskCallbacks = new TrackResultListener(Audio282782.this, item);
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataFetchTaskCallbacks);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        TrackInfoLoadListener assetFetchTaskCallbacks = new TrackInfoLoadListener(Audio282782.this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(assetFetchTaskCallbacks);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String fileName = item.uri;
                                // The asset path is the folder, a slash and the uri; for example
                                // folder F and uri a.mp3 give F/a.mp3. A null or empty folder
                                // leaves the uri alone, and without a playlist the key string is
                                // the folder.
                                String assetFolder = playlist != null ? playlist.folder : "Audio282782/playlist_768762_703316_282782";
                                if (assetFolder != null && !"".equals(assetFolder))
                                {
                                    fileName = assetFolder + "/" + fileName;
                                }

                                AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                                assetInfoTask.execute(descriptor);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(assetFetchTaskCallbacks);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item to fetch for, the progress dialog is removed through a posted
                    // task.
                    handler.post(new Runnable()
                    {
                        // *************************************************************************************************
                        // Overrides
                        // *************************************************************************************************

                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the stored modes; an unknown repeat mode falls
        // back to the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleSubmenu = item.getSubMenu();
            if (shuffleSubmenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int index = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = shuffleSubmenu.findItem(index);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatSubmenu = item.getSubMenu();
            if (repeatSubmenu != null)
            {
                int index;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    default:
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                }

                item = repeatSubmenu.findItem(index);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist is refreshed: an EXPANDED status expands again, SAVED
        // reloads with the 24-hour age, and any other status does nothing.
        if (playlistExpandable)
        {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio282782_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_RESET_TIMEOUT);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the configuration is being retained; onPause sets it back to false.
        configRetained = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in
     * onCreate(Bundle) or onRestoreInstanceState(Bundle) (the Bundle populated by this method will be passed to both).
     *
     * @param savedInstanceState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save the item whose track info is being fetched.
        if (trackInfoItem != null)
        {
            // Stored only while a fetch is under way; onCreate treats its presence as a fetch to
            // resume.
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Need to know if this is a playlist manager.
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the playlist title text.
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again each time the screen becomes visible.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Is the audio service bound?
        if (!serviceBound && !bindRequested)
        {
            // We are not bound to the media player so let's bind to it so we can receive service messages.
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the connection callbacks then set
            // serviceBound and audioService.
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Is the audio service receiver registered?
        if (audioServiceReceiver == null)
        {
            // Each receiver is registered only when its field is null, and onStop unregisters it
            // and sets the field to null, so each start and stop pair registers one of each.
            IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Is Set Ringtone receiver registered?
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282782.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update any active seek slider.
        updateSeekBar();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves through the manager unless it is already saving or expanding.
        if (playlistExpandable && !Audio282782_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        //
        // Cancel any pending cache sync task.
        //

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If we have been bound then release from the service.

        if (serviceBound)
        {
            // unbindService does not call onServiceDisconnected, so the flags are cleared here;
            // audioService itself stays until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        //
        // Handle broadcasts (unregister for notifications when we are in the background).
        //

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

        // Make sure that there is no currently-set title so that when we come back it gets updated properly.
        titleView = null;

        // Sever seek bar.
        seekBar = null;

        // Stop any animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int defaultColor)
    {
        // -1 means no swatch; the colors are applied either way.
        if (swatchColor != -1)
        {
            // Remember the swatch color from the Palette API.
            toolbarColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
            {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the screen layout.
        setContentView(R.layout.audio_main);
    }
}
