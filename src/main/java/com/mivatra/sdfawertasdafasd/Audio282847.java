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
 * Audio player screen: a playlist with playback controls, track info and ringtone options.
 */
public class Audio282847 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // Stream URL for which no Shoutcast info is requested again.
    volatile String lastFailedHtml;
    // Callback for the track info tasks.
    private class TrackInfoCallback implements MetadataFetchTask.LoadCallback, com.mivatra.sdfawertasdafasd.TrackInfoCallback {
        /**
         * The activity whose trackInfo fields and dialogs receive the result, and the item the
         * lookup was started for; both are fixed when the task is created in onPrepareDialog.
         */
        private Audio282847 activity;
        private AudioItem item;

        public TrackInfoCallback(Audio282847 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        /**
         * Shoutcast results for a live stream go to showTrackInfo, which clears the task state at
         * once and posts the dialog switch to the handler.
         */
        public void onResult(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }
        /**
         * Tags read from a file: the dialog shows the item with the artist, album and year read;
         * nothing read is a failure.
         */
        public void onTrackInfo(TrackInfo info) {
            // Unlike onResult and onError, this branch calls removeDialog and showDialog directly
            // instead of posting them. The task and pending item are cleared first, so a cancel of
            // the progress dialog arriving later finds no task to cancel.
            if (info != null) {
                activity.trackInfoTask = null;
                activity.pendingTrackItem = null;
                activity.removeDialog(3);
                // With null info, fillTrackInfo sets the title from the item, empties the
                // Shoutcast text and blanks artist, album and year, so the three tag values must
                // be assigned after this call or they would be wiped.
                activity.fillTrackInfo(item, null);
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
                // A new dialog starts at the top; onPrepareDialog scrolls the description to this
                // value once it is laid out.
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            } else {
                // A null tag result takes the same path as a task error: the progress dialog
                // closes and no info dialog opens.
                onError(null, 0);
            }
        }
        public void onError(String text, int code) {
            // handler is the activity's final field, created when the activity was constructed, so
            // the runnable runs on that looper rather than on the task's thread.
            if (handler != null) {
                // The runnable closes the progress dialog and clears the lookup state; nothing is
                // shown to the user for a failed lookup.
                handler.post(new InfoFailedRunnable(activity, item));
            }
        }
    }
    /**
     * Posted after a failed lookup: it removes progress dialog 3 and drops the task and pending
     * item so the next track-info request starts from a clean state.
     */
    class InfoFailedRunnable implements Runnable {
        Audio282847 activity;
        AudioItem item;

        public InfoFailedRunnable(Audio282847 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
        }
    }

    /**
     * Posted when dialog 3 is prepared but there is no pending item to look up, so the progress
     * dialog is removed instead of staying open with no task behind it.
     */
    class NoInfoRunnable implements Runnable {
        Audio282847 activity;
        public NoInfoRunnable(Audio282847 activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            activity.removeDialog(3);
            activity.trackInfoTask = null;
            activity.pendingTrackItem = null;
        }
    }
    // Holds a reference to the current async task getting track info.
    TrackInfoTask trackInfoTask;
    // Remember current item getting info about in case we get rotated.  Only used while the
    // progress dialog is shown.
    AudioItem pendingTrackItem;

    // Values for track info dialog in case the activity gets restarted.
    int trackInfoScrollY;
    /**
     * Each of these strings is written by fillTrackInfo or the tag callback, read by
     * onPrepareDialog when dialog 2 is shown, and saved and restored under a matching TrackInfo
     * key; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track whether we're showing track info.
    boolean showingTrackInfo;
    // View holding the track info.
    private View trackInfoView;

    private static boolean enabled = true;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position of a ringtone save
     * that is waiting on a permission; -1 in both means no request is pending. They outlive the
     * confirm dialog, the permission prompt and the write-settings screen so the callbacks know
     * what to finish.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last primary color reported by the toolbar swatch other than -1; used as the background of
     * the controls bar.
     */
    private int toolbarColor;
    /**
     * Text last written to the title view. It is saved and restored across restarts, and compared
     * with the no_track string to decide whether a stop or an empty now-playing text should blank
     * the title.
     */
    private String statusText;
    private boolean showShareAction = true;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when
     * this is set.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before the menu exists; onCreateOptionsMenu starts
     * the animation once it has found refreshItem, and the flag is saved so a restart
     * mid-expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Switches for the context-menu entries; each one gates both adding the entry and acting on it
     * when it is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean retainingInstance;
    /**
     * Starts at -1 and is filled once in onCreate; ColorUtils.getAppName turns it into the name
     * used in the fallback share text.
     */
    int accentColorIndex = -1;
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    /**
     * The list this screen shows. After onServiceConnected finds a matching list, this field holds
     * the same object as the service, so changes to its index or modes are seen by playback too.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    /**
     * When true, whichever of onServiceConnected or refreshList sees it first plays track 0 and
     * clears it; onCreate resets it to false.
     */
    private boolean expandOnRestart;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSession cacheLoader;
    private AudioCacheService cacheService;
    /**
     * True between the cache connection's onServiceConnected and onServiceDisconnected.
     */
    private boolean cacheBound;
    /**
     * Background pass that reconciles cache entries with files on disk and with the service's
     * current track; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;

    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, and
     * unregistered and set to null in onStop, so the null check doubles as the registered flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a quick series of indicator taps replaces the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Initial tint for controls and indicators; applyThemeColors replaces it, and it is kept only
     * when the toolbar theme attribute resolves to 0 and no swatch color has arrived.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and the unbind or disconnect; bindRequested
     * stops onStart from binding a second time while the first bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Flipped on every blink tick; the label is shown when the flag was true before the flip and
     * hidden otherwise, so its visibility alternates.
     */
    private boolean blinkVisible = false;
    /**
     * Each timer tick toggles the current-time label; startBlinking runs it while playback is
     * paused, stopBlinking ends it and shows the label, and onDestroy stops it for good.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    // =============================================================================================
    // Handle audio service binding
    // =============================================================================================

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once bindService completes: it stores the service object, fills the seek bar and
        // reconciles the screen's playlist with the one the service holds.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the service object from the ServiceBinder and save it in case we need it.
            audioService = ((AudioService)((ServiceBinder)service).serviceReference.get());
            serviceBound = true;
            // Now that audioService is set, refreshSeekBar can set max, position and times; before
            // the bind it only disables the bar.
            refreshSeekBar();

            // A paused service is shown by blinking the time label, the same way the Paused
            // broadcast is handled.
            if (audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // With no local playlist yet nothing is reconciled here; the playlist manager's
            // broadcast hands the list to the service when it arrives.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Three cases: the service has no list or an empty one, so ours is handed over;
                // the service already holds the same list, so its object is adopted and the
                // current index and state are shared; or the service holds a different list, which
                // is left untouched.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // Service has no playlist, so give it ours.
                    audioService.setPlaylist(playlist);
                    // The same reset is used in playTrack and the pause, stop and restart menu
                    // actions: startIndex goes to 0 and pending play is turned off.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(svcPlaylist)) {
                    // Found a match, so use the service's playlist.
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Give the adapter the new playlist, too.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                if (expandOnRestart) {
                    playTrack(0);
                    expandOnRestart = false;
                }
            }

            // Shuffle and repeat icons are redrawn from the stored preferences now that the
            // service is connected.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference stays set until onDestroy.
            serviceBound = false;
        }
    };


    /** Defines callbacks for cache service binding. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder wraps a reference to the service object; the cache file is queued for
            // loading as soon as the connection exists.
            cacheService = ((AudioCacheService)((ServiceBinder)service).serviceReference.get());
            cacheBound = true;
            // Get the cache data.
            cacheService.queueLoad("Audio282847_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache loader belongs to the bound service, so it is dropped together with the
            // connection.
            cacheLoader = null;
        }
    };

    // =============================================================================================
    // Handle audio service and playback
    // =============================================================================================

    /**
     * Receives intents from audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service's playlist is the same as this
            // screen's, so playback started from another list never moves these controls.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore broadcasts that don't pertain to our playlist.
                return;
            }
            if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown name, so the service has to send the name
                // of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button before audio starts, ends
                    // any pause blink and resets the counter to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and counter, shows play and blanks the title unless
                    // it already reads no_track, so a stop leaves either an empty title or the
                    // no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration and position and starts the one-second progress
                    // updater through refreshSeekBar.
                    case Playing:
                        refreshSeekBar();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the time label; the updater
                    // stops by itself because isPlaying is false.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list follows the service's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                // Update counter
                if (seekBar != null) {
                    // The position is fed straight to the seek bar, whose max refreshSeekBar set
                    // from audioService.getDuration, so both use the service's units and
                    // TimeFormatter formats the same number for the label.
                    int pos = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                // Empty or null text becomes the no_track string; non-empty text is blanked while
                // the service is stopped and the title is not already no_track, matching the
                // Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                // A broadcast without a message leaves the current title as it is.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives intents from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread through the raw AsyncTask type and returns whether any cache
     * entry changed, so the list is redrawn only when something actually moved.
     */
    final class CacheUpdateTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean shouldUpdateList;
            if (playlist != null && cacheService != null) {
                // autoDelete is the storage-available flag: a downloaded entry keeps its mark only
                // while storage is available and its file exists.
                boolean autoDelete = CacheSettings.isStorageAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another list, currentItem is the empty item, so no
                    // track here matches and every PLAYING or STREAMING entry is reset to STOPPED
                    // below.
                    boolean matchesCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = matchesCurrentPlaylist
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    shouldUpdateList = false;
                    // isCancelled is checked for each item, so the cancel from onStop ends the
                    // pass between items rather than after the whole list.
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean tracksMatch = item.isSameTrack(currentItem);
                            if (cacheService.hasItem(url)) {
                                CacheItem cacheItem = cacheService.getItem(url);
                                // Example: a downloaded entry with storage available and no file
                                // on disk gives isCachedOnDisk false, the condition is true and
                                // the entry is marked not downloaded; with storage unavailable
                                // autoDelete is false and the mark is cleared whether or not the
                                // file exists.
                                if (cacheItem.downloaded && !(autoDelete && isCachedOnDisk(url))) {
                                    cacheService.setDownloaded(url, false);
                                    shouldUpdateList = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // A QUEUED entry is started only when auto-download is on, and
                                // never for live streams or items that cannot be downloaded; it
                                // uses the same download arguments as the download-only menu
                                // action.
                                if (autoCache && currentState == CacheItem.CacheState.QUEUED) {
                                    // It's in the cache but still queued.
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false, false);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING
                                        || currentState == CacheItem.CacheState.STREAMING)
                                        && (!matchesCurrentPlaylist || !tracksMatch)) {
                                    cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    shouldUpdateList = true;
                                }
                            }
                            // The service's current track gets its status last, so it overrides
                            // anything set above: STREAMING or PLAYING while playing, PAUSED while
                            // paused, and no change while stopped.
                            if (matchesCurrentPlaylist && tracksMatch) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        shouldUpdateList = true;
                                    } else {
                                        cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        shouldUpdateList = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    shouldUpdateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service, so only check the cached files.
                    int numTracks = playlist.size();
                    shouldUpdateList = false;
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (cacheService.hasItem(url) && cacheService.getItem(url).downloaded
                                    && !(autoDelete && isCachedOnDisk(url))) {
                                cacheService.setDownloaded(url, false);
                                shouldUpdateList = true;
                            }
                        }
                    }
                }
            } else {
                shouldUpdateList = false;
            }
            // The result is boxed because the task uses Object for its generic types;
            // onPostExecute unboxes it.
            return new Boolean(shouldUpdateList);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean shouldUpdateList = (Boolean)result;
            // A cancelled task or a cleared recyclerView skips the redraw.
            if (!isCancelled() && shouldUpdateList.booleanValue() && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // =============================================================================================
    // Handle setting ringtones
    // =============================================================================================

    /**
     * Receives intents from set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // =============================================================================================
    // Handle playlist manager bg thread
    // =============================================================================================

    /**
     * Receives intents from the playlist manager thread.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The EXPANDED and LOADED branches both take the manager's static current playlist,
            // reapply the stored modes, sync the service and redraw; LOADED also saves the list
            // and restores the seek bar and pause blink.
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // isPlayingCurrent is decided against the old playlist before it is replaced: a
                // service with no list, or with a list that is the same as ours, is handed the new
                // one afterwards.
                boolean isPlayingCurrent = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    isPlayingCurrent = (svcPlaylist == null ||
                            svcPlaylist.isSameAs(playlist));
                }
                // Modes come from preferences rather than from the new list, so a reload keeps the
                // user's shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282847_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and playback state
                    // into the new list and, unless the service holds an unrelated list, hands it
                    // over; the isPlayingCurrent block below repeats the handover.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is stopped even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean isPlayingCurrent = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    isPlayingCurrent = (svcPlaylist == null ||
                            svcPlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282847_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();
                    // Hands this list to the manager as its current playlist and asks it to write
                    // the playlist file.
                    savePlaylist();

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshSeekBar();
                    // After a reload the pause blink is restored if the service is paused on this
                    // list.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With nothing saved to load, the bundled playlist is expanded instead and the
                // refresh spinner starts.
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // A status name that is not a PlaylistStatus constant makes valueOf throw; of the
                // known statuses only ERROR_EXPANDING changes anything, by stopping the spinner.
                String statusString = intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // =============================================================================================
    // Define action format for analytics.
    // =============================================================================================

    private static String getEventName() {
        // For example, returns "feature_event". "Feature" is the type of activity.
        return "Audio".toLowerCase() + "_event";
    }

    // =============================================================================================
    // Handle fields and methods in the selected item context menu.
    // =============================================================================================

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to display names for messages; any other type
        // throws, so callers pass only the types that request codes 1 to 3 stand for.
        String rc;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                rc = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rc = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                rc = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return rc;
    }

    private void setAsRingtone(int position, int type) {
        // Checks run in order: external storage mounted, playlist present, item present, not a
        // live stream, and for ringtones a phone radio; the first failure shows a long toast, and
        // only an item passing all of them is sent to SetRingtoneService.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // A position that isValidIndex rejects leaves item null and reports
                // error_could_not_get_selected_item.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!isCellularAvailable()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // The service does the file and settings work and receives the item, the
                        // playlist folder and the type; its broadcasts are registered for
                        // ringtoneReceiver in onStart.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private void saveTrackWithPermission(int requestCode, int trackIndex) {
        // The request is stored first so every later path (rationale dialog, system prompt, result
        // callback) can finish or clear it. Example: request 2 for track 5 with permission already
        // granted calls setAsRingtone(5, TYPE_NOTIFICATION) at once and resets both values to -1.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet.  Find out whether to explain first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user.  After the user sees the explanation,
                // request the permission.
                String msg = getString(R.string.file_save_permission_request);
                // One listener serves both buttons, so which decides: only BUTTON_POSITIVE asks
                // for the permission, passing the stored request code so
                // onRequestPermissionsResult can match the answer to a ringtone type.
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio282847.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                // The Cancel button clears the pending request; dismissing the
                                // dialog without a button reaches onCancel below with the same
                                // effect.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Give up.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed -- we can request the permission.
                // The callback method gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission.  Send the intent to save the item.
            switch (requestCode) {
                // The request code picks the ringtone type; any other code does nothing here but
                // still clears the pending values.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the ringtone type and the stored track index picks the track; an
        // empty or denied result does nothing. The pending values are cleared for every code,
        // including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // =============================================================================================
    // Handle rotation.
    // =============================================================================================

    private int displayRotation = -1;

    // =============================================================================================
    // Handle Activity methods.
    // =============================================================================================

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one requestWriteSettingsThenSave uses for the system write-settings
        // screen; the permission is checked directly instead of reading resultCode.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // We've got permission to write settings now.  See if
                // we are in the middle of handling a permission request.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Continues with the storage permission step, since both permissions are
                    // needed before the ringtone service is started.
                    saveTrackWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // User denied permission.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Handle the options menu.
    // ---------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is shown it is pinned to the toolbar with its icon; otherwise the item is
        // removed from the inflated menu.
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only show the refresh item when the playlist can be expanded.
        if (needRefreshAction) {
            // refreshItem is kept so the refresh animation calls can expand or collapse its action
            // view, and a start requested before the menu existed is carried out here.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Without the item, later animation calls only record startProgressWhenReady.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handle the menu item
        switch (item.getItemId()) {
            // The stop request is sent as a service command using the action name the service
            // reports, rather than a direct method call.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat items are marked handled only when a playlist exists; without one
            // setRepeatMode is not called and the event goes on to the superclass.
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
            // Shuffle items change the mode even without a playlist, but handled stays false, so
            // the superclass also receives the event.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves the list position and current track first, then asks the manager to expand the
            // bundled playlist again, which starts the spinner.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text plus a shareable URI, then a
                // description of the local current item, then a generic listening_to line with the
                // app name. Example: now playing "Song" with a shareable URI gives
                // listening_to("Song"), a space and the URI.
                String listeningPart = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                    && !nowPlayingText.equals(getString(R.string.no_track))) {
                        listeningPart = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningPart.length() > 0) {
                            listeningPart += " ";
                        }
                        listeningPart += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningPart = describeItem(playlist.getCurrentItem());
                }
                if (listeningPart.length() == 0) {
                    String color = ColorUtils.getAppName(this, accentColorIndex);
                    listeningPart = getString(R.string.listening_to, color);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningPart);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Fill "shuffle mode" submenu.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                // Pick the one to check.
                int toCheck = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(toCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Fill repeat_mode submenu.
        MenuItem repModeMenu = menu.findItem(R.id.repeat_mode);
        if (repModeMenu != null) {
            SubMenu submenu = repModeMenu.getSubMenu();
            if (submenu != null) {
                int toCheck;
                // An unexpected repeat mode falls back to checking off.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        toCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        toCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        toCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        toCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = submenu.findItem(toCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track context items carry the playlist position as their item id and the action as their
        // group id; an id of -1 is not a track item and is passed to the superclass.
        boolean found;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 (ringtone, notification, alarm) first need WRITE_SETTINGS on API
                // 23 and up, then storage permission; the group number doubles as the request code
                // for both steps.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(1, position);
                        } else {
                            requestWriteSettingsThenSave(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(2, position);
                        } else {
                            requestWriteSettingsThenSave(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(3, position);
                        } else {
                            requestWriteSettingsThenSave(3, position);
                        }
                    }
                    break;
                case 4:
                    // Shares a description of the chosen track; without a playlist or item a toast
                    // reports the problem and nothing is started.
                    if (shareAllowed) {
                        String msg;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(position);
                            if (currentItem != null) {
                                msg = describeItem(currentItem);
                                if (msg.length() == 0) {
                                    String color = ColorUtils.getAppName(this, accentColorIndex);
                                    msg = getString(R.string.listening_to, color);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                msg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Stores the item and opens progress dialog 3; preparing that dialog starts
                    // the matching info task, and the stored item is saved under GettingTrackInfo
                    // so the lookup restarts after a restart.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            pendingTrackItem = selectedItem;
                            // This will show the progress dialog.  Then the dialog
                            // will create and start the track info task.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Downloads and then plays, through the bound cache service or, when it is not
                    // bound, through a DOWNLOAD intent with AUTOPLAY true; live streams and items
                    // that cannot be downloaded are ignored.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            if (cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(cachedItem.uri, false, true);
                                } else {
                                    // Start caching in the background and play.
                                    Intent intent = new Intent(
                                            "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                            cachedItem.uri);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case 12:
                    // Same as the previous group but download only: the bound service gets false
                    // for the last argument and the intent carries AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            if (cachedItem.isDownloadable() && !cachedItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(cachedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent(
                                            "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                            cachedItem.uri);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs the bound cache service; when unbound nothing is
                    // sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            cacheService.cancelDownload(cachedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 run the same code: play the chosen position through playTrack.
                case 14:
                    // Play and cache asynchronously.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    // Play from cache
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause, stop and restart act only when the service plays this list and the
                    // chosen position is its current track; otherwise pause and stop do nothing.
                    // Each resets startIndex to 0 and turns pending play off first.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    // Restart seeks the service to 0 and zeroes the cached progress; for any other
                    // track only the cached progress is zeroed, which needs the cache service. The
                    // list is redrawn whenever a progress value was reset.
                    if (audioService != null && playlist != null) {
                        boolean wasUshered = false;
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String uri = playlist.getUri(position);
                                cacheService.setProgress(uri, 0);
                            }
                            wasUshered = true;
                        } else if (cacheService != null) {
                            String uri = playlist.getUri(position);
                            cacheService.setProgress(uri, 0);
                            wasUshered = true;
                        }
                        if (wasUshered) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached file through the bound service or, when unbound, through
                    // a DELETE intent to the cache service.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cachedItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                        cachedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping found = true.
                    return super.onContextItemSelected(item);
            }
            found = true;
        } else {
            found = super.onContextItemSelected(item);
        }
        return found;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282847_activity_title);

        // The controls layout is inflated into the stub; an inflated id of -1 (View.NO_ID) lets
        // the inflated root keep the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            int stubId = -1;
            stub.setInflatedId(stubId);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // ImageButtons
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // ImageButtons
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (this.accentColorIndex == -1) {
            this.accentColorIndex = ColorUtils.getAppNameResId(this);
        }
        boolean needRestart;
        // Restores the track-info and refresh state written in onSaveInstanceState; needRestart is
        // true when a lookup was running or the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needRestart = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Be sure to do this as soon as possible.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needRestart = false;
        }
        expandOnRestart = false;
        // With a load or expansion already running, no new request is sent; the playlist is left
        // to the manager's broadcasts.
        if (!Audio282847_PlaylistManager.isLoadingOrExpanding(this)) {
            // Is the bundled playlist expandable?
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio282847_track_types,
                    R.array.Audio282847_track_files);
            if (playlistExpandable) {
                // Yes, load it.
                needRefreshAction = true;
                // Reload right away when track info is shown or pending, otherwise
                // only when the saved playlist is older than a day.
                long delayMillis = (showingTrackInfo || needRestart) ?
                        0 : 86400000L;
                loadPlaylist(delayMillis);
            } else {
                // No, build it from the bundled resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Built with the same key, source, modes and owner that expandPlaylist uses for
                // its shell.
                expander.key = "Audio282847/playlist_768762_703316_282847";
                expander = expander.fromResources(this,
                        R.array.Audio282847_track_files,
                        R.array.Audio282847_track_titles,
                        R.array.Audio282847_track_descriptions,
                        R.array.Audio282847_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                String owner = getClass().getName();
                expander.ownerClassName = owner;
                // The playlist is built synchronously here, so the adapter can be set at once.
                playlist = expander.build();
                // Tell the adapter about the playlist.
                refreshList();
            }
        } else {
            // Listen for results of loading or expanding.
            if (savedInstanceState == null) {
                // Only on a cold start; a restored bundle already carries these flags.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio282847_track_types,
                        R.array.Audio282847_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again when an expansion survived the restart.
            if (Audio282847_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Initialize volume control.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current display rotation is recorded once at creation.
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            displayRotation = rotation;
        }

        // -1 means no swatch color yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info
        // loads; both are managed dialogs, recreated after a restart and filled in
        // onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields and its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Closing the info dialog by OK or by cancel clears
                                // showingTrackInfo, so a later restart does not reopen it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the lookup
                // state; with no task the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every section follows one rule: non-empty text shows its heading, divider and text, and
        // null or empty text hides all three. The title instead falls back to track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the lookup, so it runs again when the dialog is
            // recreated after a restart with the saved pending item.
            AudioItem item = this.pendingTrackItem;
            if (item != null) {
                // Live streams are queried for Shoutcast data unless their URL equals
                // lastFailedHtml, in which case the dialog shows the item with empty Shoutcast
                // info right away.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Bundled assets are opened as a file descriptor under the playlist folder.
                    // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null or
                    // empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio282847/playlist_768762_703316_282847";
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new InfoFailedRunnable(this, item));
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by URI in the
                        // background.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new NoInfoRunnable(this));
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener receives both buttons, so callers switch on which; dismissal by back or
        // outside touch reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282847_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // A shared static checker decides whether the parent screen can be reached.
        return parentNavigator.isReachable(this, "material");
    }

    private static AndromoActivity.NavigationChecker parentNavigator
            = new AndromoActivity.NavigationChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio282847_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The background cache pass is cancelled so it does not outlive the screen.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested is cleared with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up lazily, so dropping them makes the next refresh find them
        // again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        // Binds the playback service and registers the three receivers, each only if not already
        // done; onStop reverses each step.
        super.onStart();

        // Fetch the default play type from player preferences
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !bindRequested) {
            // Bind to Service.
            bindRequested = true;
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            // The bind uses the START action with BIND_AUTO_CREATE, creating the service if
            // needed; the connection callback does the rest.
            bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // On a first start audioService is still null and the bar is only disabled; after a stop
        // and restart the old reference is still set, so the bar is refreshed from it before the
        // new bind completes.
        refreshSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, status EXPANDED triggers a fresh expansion and SAVED a load with
        // a one-day maximum age; other statuses leave the list alone.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282847_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
        // Keys written here mirror those read in onCreate; the pending item is written only when a
        // lookup is in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        // Save whether we're showing track info.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog is shown;
        // otherwise the key is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause() {
        // Saves the list position and current track every time the screen is paused.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer and cancels any info lookup so neither touches the activity after
        // it is destroyed.
        super.onDestroy();
        blinkTimer.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
    }

    // =============================================================================================
    // Handle preferences
    // =============================================================================================

    private void savePreferences() {
        // Example: if the first fully visible row is 7, refreshList later scrolls back to row 7;
        // if no row is fully visible, 0 is stored. The playlist's playback state name and current
        // index are saved next to it.
        if (layoutManager != null) {
            // See if any items were fully visible
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // =============================================================================================
    // Handle track info.
    // =============================================================================================

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Can be called from a task callback, so the dialog switch is posted to the handler, while
        // the task fields are cleared at once so a cancel in between finds nothing to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
    // trackInfo fields.
    void setButtonEnableStatus() {
    }

    void waiting() {
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // ShoutcastInfo.empty() is compared by identity, so only that shared instance counts as no
        // info. Example: item "Radio" with song "Tune" gives "Radio", two line separators, then
        // "Tune".
        if (info != null && info != ShoutcastInfo.empty()) {
            String cr = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + cr + cr + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // The Shoutcast section lists online or offline status, current and unique listeners,
            // peak, maximum and bitrate, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(cr)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(cr)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners)))
                    .append(cr)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners)))
                    .append(cr)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blank here; only the tag lookup's callback fills them
        // in afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // =============================================================================================
    // Handle player controls.
    // =============================================================================================

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so the text is still saved and
        // restored.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only when playing and the service's list
        // is this screen's.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Blinks the current time while paused.
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The label is forced visible after stopping so blinking cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reposts itself every second while the service is playing and stops once playback pauses or
     * stops; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int playProgress = audioService.getPosition();
                    if (playProgress != -1) {
                        seekBar.setProgress(playProgress);
                        String formatted = TimeFormatter.format(playProgress);
                        setCurrentTime(formatted);
                    } else {
                        seekBar.setProgress(playProgress);
                        String txt = "0:00";
                        setCurrentTime(txt);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    private void refreshSeekBar() {
        // seekBar is looked up fresh on each call. With the service playing this list, max is set
        // to the duration, the counter and total labels are filled, the updater starts when
        // playing and user drags seek the service; otherwise the bar is disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is pulled from the service only when titleView was cleared, which
                    // playTrack and onStop do.
                    if (titleView == null) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }
                    int playProgress = audioService.getPosition();
                    if (playProgress != -1) {
                        seekBar.setProgress(playProgress);
                        String formatted = TimeFormatter.format(playProgress);
                        setCurrentTime(formatted);
                    } else {
                        seekBar.setProgress(0);
                        String txt = "0:00";
                        setCurrentTime(txt);
                    }
                    duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1) {
                        String formatted = TimeFormatter.format(duration);
                        setTotalTime(formatted);
                    } else {
                        String txt = "0:00";
                        setTotalTime(txt);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh; a drag seeks the service
                // only while it plays this list, but the label follows the thumb whenever the
                // service is set.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String formatted = TimeFormatter.format(progress);
                                setCurrentTime(formatted);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's playlist to the service and starts at the list's
                    // current index, so pressing play switches the service to this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this, audioService.getClass());
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next are sent to the service;
                // otherwise they only move the local current index and redraw the rows, without
                // starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // We're manually skipping the track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String msg = getString(R.string.error_no_playlist);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for each step.
                switch (repeatMode) {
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

    // =============================================================================================
    // Handle indicator buttons.
    // =============================================================================================

    private Playlist.ShuffleMode getShuffleMode() {
        // Preferences are the source of the mode, defaulting to SEQUENTIAL's name; a stored name
        // that is not a constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reshuffles the local list, then reshuffles the service's list only when hasSameOrder reports
     * different tracks, so a shared list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean matches = svcList.hasSameOrder(playlist);
                    if (!matches) {
                        svcList.shuffle();
                    }
                } else {
                    svcList.shuffle();
                }
            }
        }
        // Stored under PLAYLIST_MODE so the choice survives restarts and is applied to newly
        // loaded lists, which read it back through getShuffleMode.
        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE from the same preferences file, defaulting to OFF's name; an unknown
        // stored name makes valueOf throw.
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is told through setRepeatMode instead of having its playlist edited, then
        // the local list, the icon and the stored preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateIndicators() {
        // Both indicators are drawn from the stored preferences.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Off gets the accent tint and on the icon tint; only the off case resets the drawable.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Use accent color.
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Use icon color.
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Use accent color.
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain icon with the accent tint, ONE_TRACK switches to the repeat-one icon
        // and ALL_TRACKS uses the plain icon, both with the icon tint.
        ImageView loopButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (loopButton != null) {
            switch (mode) {
                case OFF:
                    loopButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    loopButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    loopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    loopButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary);
                    loopButton.setColorFilter(primaryColor);
                    loopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    loopButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // =============================================================================================
    // Respond to toolbar swatch ready via parent class notification.
    // =============================================================================================

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int iconColor) {
        // -1 means the swatch had no primary color, so the controls background is left as it is.
        if (swatchPrimaryColor != -1) {
            this.toolbarColor = swatchPrimaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    private void applyThemeColors(int iconColor) {
        // iconColor comes from the argument or, for -1, the toolbar theme's primary text color;
        // accentColor is derived from it as the theme's secondary text color, or equals iconColor
        // when toolbar_theme resolves to 0. Buttons and time labels get iconColor, the two mode
        // indicators accentColor.
        if (iconColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                this.iconColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.iconColor = iconColor;
        }
        this.accentColor = this.iconColor;
        int themeId = ThemeUtils.getAttributeResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId), this.iconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.pause);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.iconColor);
        }
        // Do the same thing for the play time label as the title.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.iconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.iconColor);
        }
    }

    // =============================================================================================
    // Handle Adapter methods.
    // =============================================================================================

    @Override
    public void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private boolean isDifferentFromLastHtml(String html7) {
        // True for any non-null URL unequal to lastFailedHtml; while lastFailedHtml is null every
        // non-null URL counts as different.
        return (html7 != null
                && !html7.equals(lastFailedHtml));
    }

    private boolean isPlayingCurrentPlaylist() {
        // Most service-driven UI updates depend on this; false when either the service or the
        // playlist is absent.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCachedOnDisk(String url) {
        // Resolves the cache service's file path for the URL and checks that the file exists;
        // false when unbound or when the URL is null or empty.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    private void playTrack(int position) {
        // Sets the local current index, then, only if the adapter has an item at that position and
        // the service is set, hands this playlist to the service and sends PLAY with the position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playeritem = null;
        if (adapter != null) {
            playeritem = (AudioItem) adapter.getItem(position);
        }
        if (playeritem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
                startService(intent);
                // Forget the title view so refreshSeekBar() refreshes the title.
                titleView = null;
                // If not bound yet, the same play intent is used to bind, so onServiceConnected
                // reconciles and refreshes once connected.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    refreshSeekBar();
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service is on track 4 of a list that is the same as the new one but does
        // not match ours; if its item at 4 is still its current item, index 4 is set on the new
        // list, otherwise the current item is searched in the new list, first as an item and then
        // by URI, and set if valid.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // A service list that matches ours skips the index copy; a service list that is a
                // different playlist altogether returns early and is not replaced.
                if (!svcPlaylist.matches(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                // The service's playback state is copied so savePreferences stores the real state
                // for this list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean canWriteSettings() {
        boolean yes;
        // Before API 23 WRITE_SETTINGS is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            yes = Settings.System.canWrite(this);
        } else {
            yes = true;
        }
        return yes;
    }

    private void requestWriteSettingsThenSave(int code, int position) {
        // We can't set ringtones because permission hasn't been granted.
        pendingRequestCode = code;
        pendingTrackIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Launch activity to get WRITE_SETTINGS permission.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Give up.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Adds entries in the groups onContextItemSelected handles, with the position as item id;
        // an invalid index or missing playlist leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and a phone radio, the same rule
            // setAsRingtone enforces.
            if (ringtoneAllowed && isCellularAvailable()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    private boolean isCellularAvailable() {
        // A missing TelephonyManager counts as available; otherwise any phone type other than NONE
        // counts.
        boolean rc;
        TelephonyManager tm = (TelephonyManager)
                this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            rc = type != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            rc = true;
        }
        return rc;
    }

    private void showToast(String msg) {
        // Null or empty messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    private String describeItem(AudioItem currentItem) {
        // Builds "title (artist, album, year)" from the non-empty parts, or the title alone, then
        // a space and the URI when it is shareable; with no title the URI alone is used. Example:
        // title "Song", artist "A", year "1999", no album gives "Song (A, 1999)". The result is
        // always wrapped in listening_to.
        String msg = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    msg = title + " (";
                    if (hasArtist) {
                        msg += artist;
                        if (hasAlbum) {
                            msg = msg + ", " + album;
                        }
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasAlbum) {
                        msg += album;
                        if (hasYear) {
                            msg = msg + ", " + year;
                        }
                    } else if (hasYear) {
                        msg += year;
                    }
                    msg += ")";
                } else {
                    // Just use the title.
                    msg = title;
                }
                if (currentItem.hasShareableUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.uri;
                }
            } else {
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    // Just use the URL.
                    msg = currentItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, msg);
    }

    // =============================================================================================
    // Handle playlist manager.
    // =============================================================================================

    private void loadPlaylist(long maxAge) {
        // Tell the service to load the playlist.
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.action.LOAD",
                null, this, Audio282847_PlaylistManager.class);
        // The file name is the same one expandPlaylist and savePlaylist use, and maxAge is passed
        // as the largest age of saved file the manager should accept.
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282847_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /*
     * Ask PlaylistManager to expand the bundled playlist into the items we are
     * going to show.
     */
    private void expandPlaylist() {
        // Order matters: the empty shell built from this screen's key and modes is set as the
        // manager's current playlist before startService, and the four array resources tell the
        // manager how to fill it.
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio282847_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio282847/playlist_768762_703316_282847";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        String owner = getClass().getName();
        expander.ownerClassName = owner;
        // Hand the playlist to the playlist manager in memory.
        Audio282847_PlaylistManager.setCurrentPlaylist(expander.build());
        // Tell it how to expand the playlist.
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282847_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282847_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282847_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282847_track_types);
        // Tell it the filename to save the expanded playlist to.
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282847_playlist.json");
        // The expanded list is written to the same JSON file that loadPlaylist reads.
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, only the request is recorded and onCreateOptionsMenu starts
        // the animation later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void stopRefreshAnimation() {
        // The pending-start flag is cleared either way, so a stop issued before the menu exists
        // cancels a queued start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void savePlaylist() {
        // The manager reads the list from its static current playlist, so it is set before the
        // service is started.
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282847.PlaylistManager.action.SAVE",
                null, this, Audio282847_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282847_playlist.json");
        Audio282847_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshList() {
        // Creates the adapter on first use and reuses it afterwards, then scrolls to the row
        // stored by savePreferences.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this,
                        playlist, R.layout.audio_list_row_audio282847));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // See what position we were at in the list.
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (expandOnRestart && playlist != null && audioService != null) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // By operator precedence this reads stopped, or paused with a different list; a
                // service playing any list is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
                expandOnRestart = false;
            }
        }
    }

}
