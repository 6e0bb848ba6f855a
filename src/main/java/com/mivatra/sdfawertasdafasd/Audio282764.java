/*
 * Activity that lists a playlist of audio tracks and drives a bound AudioService through Intents,
 * with play, pause, stop, previous, next, shuffle and repeat controls, a seek bar and a track
 * title line. onStart binds the service and registers three broadcast receivers; onStop unbinds
 * and unregisters them, so service, playlist-manager and ringtone broadcasts only reach the screen
 * between those two calls. The playlist is either built straight from resource arrays in onCreate
 * or loaded or expanded by Audio282764_PlaylistManager, which returns it through its static
 * current playlist and a broadcast handled by PlaylistManagerReceiver. Shuffle and repeat modes
 * are kept in one SharedPreferences file and copied onto both the local playlist and the service's
 * playlist. Per-track context menus lead to ringtone setting (after write-settings and storage
 * permission steps), sharing, a track-info dialog and cache downloads.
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, so PlaylistAdapter calls back into onTrackSelected and
 * onCreateTrackContextMenu with a row index.
 */
public class Audio282764 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Applies AudioService broadcasts to the controls and list; registered in onStart and
     * unregistered in onStop, and every action it handles is ignored unless the service currently
     * holds a playlist that isSameAs this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // isCurrentPlaylistPlaying is true whenever the service's playlist matches this one,
            // so a broadcast caused by playback of another screen's playlist leaves this seek bar
            // and title untouched.
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
                    // throws on a null or unknown name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Playing: updateSeekBar re-reads duration and position and schedules
                        // seekUpdater, and the blink is stopped with the time label forced
                        // visible, because the blinker may have left it hidden halfway through a
                        // cycle.
                        case Playing:
                            updateSeekBar();
                            updateControlVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: controls switch back to the play button and the blinker starts
                        // toggling the current-time label to mark the paused state.
                        case Paused:
                            updateControlVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        // onStop clears the seekBar field, so a stop that arrives afterwards has
                        // to look the view up again before resetting it to zero.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControlVisibility(false);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared on stop only when it is not already the
                            // no-track text, so a "no track" message set earlier survives the
                            // stop.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing: the title is taken from the service's now-playing text before
                        // audio starts, the pause button is shown, and position and time are reset
                        // to the start of the new track.
                        case Preparing:
                            String text;
                            if (audioService != null) {
                                text = audioService.getNowPlayingText();
                                setTrackTitle(text);
                            }
                            updateControlVisibility(true);
                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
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
                    // After any state change the whole list is redrawn so the rows can show the
                    // new state of the current item.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    // POSITION_CHANGED carries the position in the same units as getPosition and
                    // getDuration; the seek bar takes it as progress and TimeFormatter turns the
                    // same number into the label.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // A null or empty now-playing text is shown as the no-track string; a
                    // non-empty text is blanked when the service is stopped and the title
                    // currently shows something other than no-track, so a stopped player does not
                    // pick up a fresh title.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    // ERROR puts the message into the title slot; a broadcast without a message
                    // leaves the title as it was.
                    String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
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
            if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the answers to the LOAD, EXPAND and SAVE requests sent by loadPlaylistService,
     * expandPlaylist and savePlaylist; the playlist itself is not in the intent but read back from
     * Audio282764_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasPlaying;
            Playlist.RepeatMode originalMode;
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before playlist is replaced, because afterwards the
                // isSameAs test would compare against the new object; it is true when the service
                // has no playlist or holds one matching the old local playlist.
                wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                // Repeat and shuffle are read from preferences and written onto the loaded
                // playlist, so the user's stored choice wins over whatever modes the saved file
                // carried.
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio282764_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    // updateServicePlaylist hands the new list to the service while keeping its
                    // selected track, then refreshAdapter rebinds the RecyclerView and restores
                    // the saved scroll row.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // After a load the playlist is written back through savePlaylist, which
                    // publishes it as the manager's current playlist before starting the SAVE
                    // action.
                    savePlaylist();
                    // When the service was on the old list or had none, it is pointed at the new
                    // instance; startIndex is reset to 0 as at every setPlaylist call in this
                    // class.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A service that is paused on this playlist gets the blink restarted, since
                    // the load replaced the list the pause was shown against.
                    if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved copy loaded, the playlist is rebuilt from the resource arrays;
                // expandPlaylist starts the refresh animation, which PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status stops again below.
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded branch but without a save here, because
                // expandPlaylist already asks the manager to save after expanding.
                wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
                originalMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio282764_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = originalMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                stopRefreshAnimation();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name for valueOf; a missing
                // extra skips the switch, and only ERROR_EXPANDING has an effect, stopping the
                // spinner started by expandPlaylist.
                String statusName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    /**
     * Background pass over the activity's playlist that reconciles the cache service's records
     * with disk and playback: it clears the downloaded flag for files that are gone, starts queued
     * auto-downloads, and sets PLAYING, STREAMING, PAUSED or STOPPED by whether an item is the
     * service's current track. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist, cacheService and audioService are read; it must be set
         * before execute because doInBackground dereferences it on its first line.
         */
        Audio282764 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is checked until both the playlist and a bound cache service exist; the
            // result is then false and the list is not redrawn.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean isEnabled = CacheSettings.isStorageAvailable();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service is playing a different playlist, every item is compared
                    // against AudioItem.empty() instead of the service's current item.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked per item so that onStop's cancel(true) ends a long
                    // pass after the current item.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean currentItem = item.isSameTrack(audioItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                if (cacheItem.downloaded) {
                                    // The downloaded flag is cleared when storage is unavailable,
                                    // the uri is null or empty, or no file exists at the cache
                                    // path; for example a cached file deleted outside the app is
                                    // marked not downloaded on the next pass.
                                    if ((!isEnabled) || (activity.cacheService == null) || (fromUri == null) || (fromUri.length() <= 0) || (!new File(activity.cacheService.getFilePath(fromUri)).exists())) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.state;

                                // Auto-download only starts for items the cache service holds as
                                // QUEUED, and only when the item is downloadable and not a live
                                // stream.
                                if ((autoCache) && (cacheStatus == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record on an item that is not the
                                    // service's current track is reset to STOPPED, so only one row
                                    // keeps a playback status.
                                    if ((cacheStatus == CacheItem.CacheState.PLAYING) || (cacheStatus == CacheItem.CacheState.STREAMING)) {
                                        if ((!isCurrentPlaylist) || (!currentItem)) {
                                            activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // For the service's current track the record follows the service:
                            // STREAMING or PLAYING while it plays, PAUSED while paused, and
                            // unchanged when it is stopped.
                            if ((isCurrentPlaylist) && (currentItem)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the downloaded-file check runs; playback
                    // statuses are left as they are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if ((!isEnabled) || (activity.cacheService == null) || (fromUri == null) || (fromUri.length() <= 0) || (!new File(activity.cacheService.getFilePath(fromUri)).exists())) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The flag is boxed because the raw AsyncTask passes results as Object; onPostExecute
            // casts it back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or a pass that changed nothing does not redraw the list.
            if ((!isCancelled()) && (changed.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean showHints = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

    /**
     * The list this screen shows; replaced when the manager broadcasts a loaded or expanded
     * playlist, and swapped for the service's own instance in onServiceConnected when the two
     * match.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheListener;

    /**
     * View fields are looked up lazily with findViewById; onStop nulls seekBar and trackTitleView
     * so they are fetched again, and a null trackTitleView also tells updateSeekBar to pull the
     * title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle; kept in the instance state under StatusText and compared
     * against the no-track string when deciding whether to blank the title.
     */
    private String statusText;
    /**
     * Background color applied to the controls bar when the toolbar swatch arrives.
     */
    private int toolbarColor;

    /**
     * Created in onCreate and assumed non-null by most list refresh paths; layoutManager also
     * supplies the first visible row saved by savePreferences.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves it with ColorUtils.getAppNameResId; it is then passed to
     * ColorUtils.getAppName for the fallback share text.
     */
    int shareIconId = -1;

    /**
     * Carry a ringtone request across permission dialogs and the settings screen; -1 means nothing
     * is pending, and every completion, refusal or cancel resets both to -1.
     */
    private int pendingIndex = -1;
    private int pendingType = -1;

    /**
     * Re-read in onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so consecutive mode messages update the same toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint colors used by applyThemeColors and the shuffle and repeat indicators; applyThemeColors
     * overwrites both during onCreate.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or the unbind in
     * onStop; serviceStarted marks a bind already requested, so onStart does not bind again before
     * the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null and onStop unregisters and nulls it.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * When true, the next service connection or refreshAdapter plays track 0 and clears it;
     * onCreate sets it to false.
     */
    private boolean pendingReload;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfig;

    /**
     * Whether Playlist.isExpandable reported the track type and file arrays as needing the
     * playlist manager; it decides between manager loading and direct building in onCreate, and
     * gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * These flags gate both the context-menu entries offered in onCreateTrackContextMenu and the
     * handling of those entries in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Current phase of the blink: the blinker runnable shows the time label when true, hides it
     * when false, then flips the flag.
     */
    private boolean blinkVisible = false;

    /**
     * The refresh menu item while the options menu shows it; null before the menu exists or when
     * the item was removed, in which case startRefreshAnimation only records progressStartPending.
     */
    private MenuItem refreshItem;

    /**
     * Created with the activity, so it posts to the main thread; used to defer dialog removal and
     * showing until the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheCheckTask;

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Track whose info is being fetched for the progress dialog; saved as the GettingTrackInfo
     * parcelable so a recreated activity reopens the progress dialog and restarts the fetch.
     */
    AudioItem pendingItem;

    /**
     * The trackInfo strings are what onPrepareDialog shows in the info dialog; they are filled by
     * the fetch callbacks or showTrackInfo and saved in the instance state under matching keys.
     */
    String trackInfoTitle;

    private boolean progressStartPending;
    private boolean needRefreshAction;

    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch; cancelled on destroy or when the progress dialog is cancelled, and
     * cleared by every callback that finishes it.
     */
    TrackInfoTask infoTask;
    private View infoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog; reset to 0 whenever new info is shown.
     */
    int infoScrollY;
    /**
     * True while the info dialog should be on screen; OK or cancel clears it, and onCreate uses it
     * to avoid reusing a saved playlist when restoring the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Error text recorded by the live-stream metadata callback and saved under LastBad7Html;
     * hasChangedStatus compares an item uri against it to decide whether to fetch metadata again.
     */
    volatile String lastBadHtml;
    /**
     * On connect, either gives the service this playlist or adopts the service's own instance when
     * both match, then refreshes the seek bar and the shuffle and repeat indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder carries a reference to the service, which this activity then calls
            // directly instead of only through Intents.
            audioService = ((AudioService) ((ServiceBinder) serviceBinder).serviceReference.get());
            serviceBound = true;

            updateSeekBar();

            // A service already paused at bind time gets the same blink a Paused broadcast would
            // start.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this list with auto play
                // off, so binding alone does not start playback.
                if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }
                // A reload requested before the service was available plays the first track now
                // and clears the request.
                if (pendingReload) {
                    playTrack(0);
                    pendingReload = false;
                }
            }

            // Indicators are refreshed from the stored preferences after any playlist change
            // above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service; on connect it queues a load of the Audio282764_cache.dat data, and
     * on disconnect it clears cacheBound and cacheListener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            cacheService = ((AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get());
            cacheBound = true;
            cacheService.queueLoad("Audio282764_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each tick of the BlinkTimer flips the current-time label between visible and invisible;
     * Paused states start it and Playing, Stopped and Preparing stop it and leave the label
     * visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Refreshes progress and elapsed time from the service and posts itself again after 1000 ms
     * only while the service is playing, so the loop ends by itself on pause or stop;
     * updateSeekBar starts it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int currentPosition;

                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00" as the elapsed time; any other value is
                    // formatted by TimeFormatter.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };
    private AudioService audioService;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282764_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primary swatch other than -1 recolors the controls bar; the accent swatch is passed to
     * applyThemeColors, which uses it as the icon and text color, or falls back to the theme when
     * it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int accentSwatchColor) {
        if (primarySwatchColor != -1) {
            toolbarColor = primarySwatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentSwatchColor);
    }

    /**
     * Saves the list position and playback state before the activity can be killed, and clears the
     * retain flag set for a configuration change.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainedForConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * For manager-backed playlists the manager's status decides the reload: EXPANDED re-expands
     * from resources, SAVED reloads the saved file if it is at most one day (86,400,000 ms) old,
     * and any other status leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282764_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
            }
        }
    }

    /**
     * Binds the service if no bind is pending, registers the three receivers, then refreshes the
     * seek bar; before the connection arrives audioService is null and updateSeekBar only disables
     * the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarted blocks a second bind while the first is still pending; onStop clears both
        // flags only when it actually unbinds.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;

            // BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings
            // it up; later playback requests go through startService.
            Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        }

        // Filters use CATEGORY_DEFAULT and list exactly the actions the matching receiver's
        // onReceive tests for.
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
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Tears down in reverse of onStart: saves a manager-backed playlist, cancels the cache pass,
     * unbinds, unregisters all receivers, drops cached views and stops the spinner and the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The save is skipped while the manager reports a save already in progress.
        if ((playlistExpandable) && (!Audio282764_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }

        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Both flags are reset only after an actual unbind, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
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

        // Nulling the cached views makes the next setTrackTitle and updateSeekBar look them up
        // again and lets updateSeekBar refill the title from the service.
        trackTitleView = null;

        seekBar = null;
        stopRefreshAnimation();

        // The label is forced visible so a blink stopped mid-cycle does not leave the time hidden.
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dispatches the control buttons by view id; views with other ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts its play action at the playlist's
            // current index, or 0 when there is no playlist, so playback begins at the selected
            // row.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop only send the service's action Intent; the resulting
                // STATE_CHANGED broadcast updates the controls.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist it moves the track; otherwise only the
                // local selection moves and the list is redrawn, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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
     * Inflates the controls, wires the buttons and list, restores saved state, then either asks
     * the manager for the playlist or builds it directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282764_activity_title);

        // The ViewStub is replaced by the music_controls layout; if inflation returns no view the
        // stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which leaves the inflated root with the id from its own layout.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because updateControlVisibility toggles them; the other
        // buttons are only wired to this listener.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the list code below and in playTrack
        // dereferences it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareIconId == -1) {
            shareIconId = ColorUtils.getAppNameResId(this);
        }

        boolean showingDialog = false;

        // Restores the fields written by onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A dialog is being restored when a fetch was pending or the info dialog was open; the
            // existing max-age choice below depends on it.
            showingDialog = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared before any loading starts, so the reload checks in onServiceConnected and
        // refreshAdapter stay off.
        pendingReload = false;

        // When the manager is not already loading, expandability is decided now: an expandable
        // playlist is requested from the manager, and any other playlist is built from the
        // resource arrays and bound to the adapter immediately.
        if (!Audio282764_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282764_track_types, R.array.Audio282764_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // a saved playlist up to a day old is reused unless a track info dialog is being restored
                long maxAgeMilliseconds = (!showingTrackInfo && !showingDialog) ? 86400000L : 0L;

                loadPlaylistService(maxAgeMilliseconds);
            } else {
                // Builds the playlist from the files, titles, descriptions and types arrays with
                // the shuffle and repeat modes from preferences and this class's name as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio282764/playlist_768762_703316_282764";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio282764_track_files, R.array.Audio282764_track_titles, R.array.Audio282764_track_descriptions, R.array.Audio282764_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                refreshAdapter();
            }
        } else {
            // While the manager is busy, the playlist arrives later through
            // PlaylistManagerReceiver; a fresh start recomputes expandability, a restored one
            // keeps the saved value.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282764_track_types, R.array.Audio282764_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner, or queues it through progressStartPending
            // until the menu exists.
            if (Audio282764_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded once here; it is -1 if no display was returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the managed dialogs: id 2 is the track-info alert and id 3 an indeterminate progress
     * dialog shown during a fetch; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
            // dialog.
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the progress dialog stops the fetch and removes the dialog, so
                    // the next showDialog(3) builds it again through onCreateDialog.
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(3);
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

    /**
     * Fills the dialogs each time they are shown: id 2 from the trackInfo fields, while id 3
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the artist, album, year, shoutcast and description sections hides its
            // heading, line and text when its string is null or empty; for example a trackInfoYear
            // of "" leaves the year section GONE.
            if ((showingTrackInfo) && (infoView != null)) {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead of a blank
                    // line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View sectionHeading = infoView.findViewById(R.id.artist_heading);
                View sectionLine = infoView.findViewById(R.id.artist_line);
                TextView sectionText = (TextView) infoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoArtist);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = infoView.findViewById(R.id.album_heading);
                sectionLine = infoView.findViewById(R.id.album_line);
                sectionText = (TextView) infoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoAlbum);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = infoView.findViewById(R.id.year_heading);
                sectionLine = infoView.findViewById(R.id.year_line);
                sectionText = (TextView) infoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoYear);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = infoView.findViewById(R.id.shoutcast_heading);
                sectionLine = infoView.findViewById(R.id.shoutcast_line);
                sectionText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoShoutcast);
                        sectionText.setVisibility(View.VISIBLE);
                    }
                }
                sectionHeading = infoView.findViewById(R.id.description_heading);
                sectionLine = infoView.findViewById(R.id.description_line);
                sectionText = (TextView) infoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.GONE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.GONE);
                    }
                    if (sectionText != null) {
                        sectionText.setVisibility(View.GONE);
                    }
                } else {
                    if (sectionHeading != null) {
                        sectionHeading.setVisibility(View.VISIBLE);
                    }
                    if (sectionLine != null) {
                        sectionLine.setVisibility(View.VISIBLE);
                    }
                    if (sectionText != null) {
                        sectionText.setText(trackInfoDescription);
                        sectionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the dialog lays out; it is only restored when the description section is
                        // shown.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Because showDialog(3) runs this every time the progress dialog is prepared, a
            // restored pendingItem restarts its fetch after recreation; without one the dialog is
            // removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch shoutcast metadata only when hasChangedStatus finds the uri
                // differs from lastBadHtml; otherwise the info is shown at once with empty
                // metadata.
                if (item.type.isLiveStream()) {
                    boolean needToCheckService = hasChangedStatus(item.uri);
                    if (needToCheckService) {
                        pendingItem = item;

                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            public void onResult(ShoutcastInfo shoutcast) {
                                showTrackInfo(item, shoutcast);
                            }

                            // Error codes -3 and -1 store the text in lastBadHtml; the dialog
                            // stays open until it is cancelled.
                            public void onError(String text, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = text;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other tracks read tag info; the callback fills artist, album and year from
                    // TrackInfo, or empty strings when it is null, closes the progress dialog and
                    // opens the info dialog.
                    this.pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onTrackInfo(TrackInfo trackInfo) {
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                            trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                            trackInfoYear = trackInfo != null ? trackInfo.year : "";
                            trackInfoDescription = item.description;
                            infoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    // Bundled assets are read through an AssetFileDescriptor, remote tracks by uri
                    // through RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        this.infoTask = task;
                        try {
                            String fileUri = item.uri;
                            // Without a playlist the built-in folder key is used as the asset
                            // folder.
                            String audioFolder = this.playlist != null ? this.playlist.folder : "Audio282764/playlist_768762_703316_282764";
                            // Path is folder + "/" + uri, or the uri alone when the folder is
                            // empty; for example a folder "music" and uri "a.mp3" open
                            // "music/a.mp3".
                            String assetPath = (audioFolder != null) && (!"".equals(audioFolder)) ? audioFolder + "/" + fileUri : fileUri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is removed on a later message, since
                // removing it while it is being prepared is avoided by posting.
                handler.post(new Runnable() {
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Builds the options menu: share appears as an action or is removed, and refresh is kept only
     * when a manager-backed playlist needs it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction) {
            MenuItem actionItem = menu.findItem(R.id.share);
            if (actionItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, keeping share in the toolbar.
                actionItem.setShowAsAction(2);
                actionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is remembered so the spinner can attach to it; a spinner requested
        // before the menu existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens; an unexpected repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int menuItemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(menuItemId);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int menuItemId;
                switch (currentMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                MenuItem item = submenu.findItem(menuItemId);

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
        switch (item.getItemId()) {
            // Refresh saves the list position and playback state, then re-expands the playlist
            // from resources.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text prefers the service's now-playing title plus a shareable uri, then the
            // playlist's selected item via describeItem, then the app-name fallback; for example a
            // title "Song" with a shareable uri gives the listening_to text for "Song" followed by
            // a space and the uri.
            case R.id.share:
                String shareString = "";
                AudioItem currentItem;
                if ((audioService != null) && (audioService.hasTrack())) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        shareString = getString(R.string.listening_to, trackTitle);
                    }

                    currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasShareableUri())) {
                        if (shareString.length() > 0) {
                            shareString = shareString + " ";
                        }
                        shareString = shareString + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Only reached when the service has no track and the playlist has a current
                    // index other than -1.
                    currentItem = playlist.getCurrentItem();
                    shareString = describeItem(currentItem);
                }

                // When nothing could be described, the text names the app instead.
                if (shareString.length() == 0) {
                    shareString = getString(R.string.listening_to, ColorUtils.getAppName(this, this.shareIconId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareString);
                startActivity(shareIntent);
                handled = true;
                break;
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle entries pass no message, so no toast appears; the checked item is redrawn by
            // onPrepareOptionsMenu.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            // Stop is sent only with a bound service, but the item counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return (handled) || (super.onOptionsItemSelected(item));
    }

    /**
     * Each entry uses its group id for the action and the track index as item id;
     * onContextItemSelected reads both back. Groups: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Invalid indexes or a missing playlist produce an empty menu.
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem item = playlist.getItem(trackIndex);
            String title;
            if (item != null) {
                title = item.title;
                menu.setHeaderTitle(title);
                // Info is offered only when the row has an item; a null item gets the generic menu
                // title.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio, matching the refusal in
            // startRingtoneService.
            if ((ringtoneEnabled) && (hasTelephony())) {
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

    /**
     * The item id holds the track position and the group id the action; an id of -1 and unknown
     * groups go to the superclass, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;
        int position = menuItem.getItemId();

        if (position != -1) {
            switch (menuItem.getGroupId()) {
                // Sound groups 1, 2 and 3 first need permission to write system settings, then
                // storage permission; both steps receive the group and the track position.
                case 1:
                    if (ringtoneEnabled) {
                        if (!canWriteSettings()) {
                            ensureSettingsPermission(1, position);
                        } else {
                            ensureStoragePermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            ensureSettingsPermission(2, position);
                        } else {
                            ensureStoragePermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            ensureSettingsPermission(3, position);
                        } else {
                            ensureStoragePermission(3, position);
                        }
                    }
                    break;
                // Shares one row's description, with the app-name fallback when it is empty.
                case 4:
                    if (shareEnabled) {
                        AudioItem item;
                        String msgString;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(position);
                            if (item != null) {
                                msgString = describeItem(item);
                                if (msgString.length() == 0) {
                                    msgString = getString(R.string.listening_to, ColorUtils.getAppName(this, this.shareIconId));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", msgString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Sets the item for the progress dialog; preparing dialog 3 starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item, 11 with auto play and
                // 12 without; a bound cache service is called directly, otherwise the DOWNLOAD
                // action is sent to AudioCacheService with the same flag.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            String urlForCache = item.uri;

                            if (cacheService != null) {
                                cacheService.download(urlForCache, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, Audio282764.this.getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", urlForCache);
                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
                            String urlForCache = item.uri;

                            if (cacheService != null) {
                                cacheService.download(urlForCache, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, Audio282764.this.getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", urlForCache);
                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Cancels a download only when the cache service is bound.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the service's
                // matching playlist.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // Restart: the service seeks to 0 when the row is its current track, and the
                // cached progress for the row's uri is reset to 0; the list is redrawn when
                // anything was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needToRefresh = false;

                        if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needToRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            needToRefresh = true;
                        }

                        if (needToRefresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly or through the DELETE action when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, Audio282764.this.getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);

            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Writes the dialog and menu state restored in onCreate under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is open, otherwise the last
        // stored value is kept.
        if ((showingTrackInfo) && (infoView != null)) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 takes the primary color from the toolbar theme's primary text color, any other value is
     * used as is; the accent is the theme's secondary text color derived from it, or equals the
     * primary when no toolbar theme is set.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = toolbarColor;
        }

        this.accentColor = this.primaryColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        // Transport buttons and time labels take the primary color; shuffle and repeat take the
        // accent, the color the indicators use for their off state.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * SHUFFLE tints the icon with the primary color; SEQUENTIAL and any other mode reset the
     * shuffle icon and tint it with the accent, so on and off differ by color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (newMode) {
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent color, ONE_TRACK the repeat-one icon in primary, and
     * ALL_TRACKS the repeat icon in primary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode newRepeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (newRepeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));

                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both playlists, updates the indicator, stores the mode name under
     * PLAYLIST_MODE and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newMode;

            // The service's list is shuffled only when hasSameOrder reports it differs from the
            // freshly shuffled local list, so a list already in that order is not shuffled a
            // second time.
            if ((newMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || (!audioServicePlaylist.hasSameOrder(playlist)))) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);

        // commit writes the preference synchronously, so getShuffleMode reads the new value right
        // away.
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the indicator, stores the name
     * under REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use and then
     * updated with each new text.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The labels are looked up once and cached; the time text is silently dropped when the view is
     * missing.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * OK and cancel share one listener, which tells them apart by the which argument (-1 positive,
     * -2 negative).
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing was stored; a stored name that is
     * not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        // Only without a preferences object does the mode come from the playlist, then the
        // service, then SEQUENTIAL.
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
     * Same lookup as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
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

    /**
     * Stores the list scroll row, playback state and current track in the activity's private
     * preferences; refreshAdapter reads listIndex back.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, and row 0 is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to write this playlist to Audio282764_playlist.json; the result arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.action.SAVE", null, this, Audio282764_PlaylistManager.class);

        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282764_playlist.json");

        // The playlist is published before startService because the manager reads it from this
        // static field rather than from the Intent.
        Audio282764_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Selects the row locally and, when both the adapter item and the service exist, hands the
     * playlist over and starts the play action for that index.
     */
    private void playTrack(int selectedIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(selectedIndex);
        }

        // Without an adapter only the local index changes and nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(selectedIndex);
        } else {
            audioItem = null;
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", selectedIndex);
            startService(serviceIntent);

            // Dropping the title view makes updateSeekBar fetch the new track's title from the
            // service.
            trackTitleView = null;

            // If the activity is not bound yet, it binds with the play Intent; otherwise the seek
            // bar is refreshed right away.
            if (!this.serviceBound) {
                this.serviceStarted = true;

                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays in the manager and shows the
     * spinner until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282764_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio282764/playlist_768762_703316_282764";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The manager starts from a playlist built with only the key, source, modes and owner set;
        // the resource array ids travel in the Intent.
        Audio282764_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282764_track_files);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282764_track_titles);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282764_track_descriptions);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282764_track_types);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282764_playlist.json");
        // Asks the manager to save the expanded list, so PLAYLIST_EXPANDED does not trigger
        // another save here.
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMilliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistService(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282764.PlaylistManager.action.LOAD", null, this, Audio282764_PlaylistManager.class);

        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282764_playlist.json");
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(serviceIntent);
    }

    /**
     * The first call creates the adapter with this activity as all three listeners; later calls
     * swap the playlist into the existing adapter.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282764));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The row saved by savePreferences is scrolled to, 0 when none was saved.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending reload plays track 0 when the service is stopped, or paused on a different
            // playlist, then the request is cleared.
            if ((pendingReload) && (playlist != null) && (audioService != null)) {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isPlayingThis))) {
                    playTrack(0);
                }
                pendingReload = false;
            }
        }
    }

    /**
     * Maps the ringtone type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any
     * other value throws IllegalArgumentException, so callers translate menu group 3 to 4 first.
     */
    private String getTypeLabel(int type) {
        String label = null;
        switch (type) {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Sends the track at index to SetRingtoneService for the given type after checking that
     * external storage is mounted, the playlist and index are valid, the item is not a live
     * stream, and a ringtone is not requested on a device without telephony.
     */
    private void startRingtoneService(int index, int type) {
        String extStorageState = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state shows the
        // no-external-storage toast.
        if ("mounted".equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, its playlist folder and the type go in the Intent; the result
                        // comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);

                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 write access needs no runtime grant, so it counts as allowed; from 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A phone type of PHONE_TYPE_NONE means no phone radio; a missing TelephonyManager is treated
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }

    /**
     * statusText is recorded even when the view is missing, so the text still reaches the saved
     * instance state.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Builds the share text for an item: title with artist, album and year in parentheses, then a
     * shareable uri after a space, or the uri alone when there is no title; the result is wrapped
     * in the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // For example a title "Song" with artist "A", no album and year "1999" becomes
                // "Song (A, 1999)".
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                // Without a title, a non-empty uri is used as the whole description.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    title = item.uri;
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Stores the request and asks to open the system write-settings screen; here index carries the
     * menu group (1, 2 or 3) and type the track position, as passed by onContextItemSelected.
     */
    private void ensureSettingsPermission(int index, int type) {
        this.pendingIndex = index;
        this.pendingType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                // -1 is the positive button and -2 the negative one; anything but positive drops
                // the pending request.
                switch (which) {
                    case -2:
                    default:
                        pendingIndex = -1;
                        pendingType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");

                        // The package: uri opens the write-settings page for this app, and request
                        // code 50 is matched in onActivityResult.
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));

                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface arg0) {
                pendingIndex = -1;
                pendingType = -1;
            }
        });
    }

    /**
     * Checks storage write permission; with it the ringtone service starts at once, without it the
     * permission is requested, after a rationale dialog when the system asks for one.
     */
    private void ensureStoragePermission(int index, int type) {
        this.pendingIndex = index;
        this.pendingType = type;

        // A value other than 0 (PERMISSION_GRANTED) means storage access is not held yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                            default:
                                pendingIndex = -1;
                                pendingType = -1;
                                break;
                            case -1:
                                // The request code is the pending menu group, so
                                // onRequestPermissionsResult knows which sound type was asked for.
                                ActivityCompat.requestPermissions(Audio282764.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio282764.this.pendingIndex);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface arg0) {
                        pendingIndex = -1;
                        pendingType = -1;
                    }
                });
            } else {
                // Request code index is the menu group, 1 to 3.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, index);
            }
        } else {
            // pendingType holds the track position and becomes startRingtoneService's index; group
            // 3 is sent as type 4, the alarm type getTypeLabel expects.
            switch (index) {
                case 1:
                    startRingtoneService(this.pendingType, 1);
                    break;
                case 2:
                    startRingtoneService(this.pendingType, 2);
                    break;
                case 3:
                    startRingtoneService(this.pendingType, 4);
                    break;
                default:
                    break;
            }

            this.pendingIndex = -1;
            this.pendingType = -1;
        }
    }

    /**
     * Request code 50 returns from the write-settings screen; if writing is now allowed and a
     * request is pending it moves on to the storage step, otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((this.pendingIndex != -1) && (this.pendingType != -1)) {
                    ensureStoragePermission(this.pendingIndex, this.pendingType);
                }
            } else {
                this.pendingIndex = -1;
                this.pendingType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the menu groups passed to requestPermissions; a grant starts the
     * ringtone service with the stored track position, and the pending pair is cleared afterwards
     * in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted and is treated as
                // a refusal.
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    startRingtoneService(this.pendingType, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    startRingtoneService(this.pendingType, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)) {
                    startRingtoneService(this.pendingType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingIndex = -1;
        this.pendingType = -1;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise progressStartPending
     * makes onCreateOptionsMenu start it once the item is created.
     */
    private void startRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressStartPending = false;
        } else {
            this.progressStartPending = true;
        }
    }

    // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
    // trackInfo fields.
    void updateTrackInfoView() {
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * Collapses the refresh action view if the menu exists and always clears the pending start, so
     * a later menu creation does not restart it.
     */
    void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressStartPending = false;
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; a null string gives false.
     */
    private boolean hasChangedStatus(String html) {
        boolean changed = (html != null) && (!html.equals(this.lastBadHtml));

        return changed;
    }

    /**
     * Fills the trackInfo fields for a live stream and swaps the progress dialog for the info
     * dialog; the work is posted to the handler so it runs on the main thread after the caller
     * returns.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no metadata.
                    if ((shoutcast != null) && (shoutcast != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title is appended below the stream title after a blank
                        // line.
                        if (shoutcast.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + shoutcast.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online when status is non-zero, otherwise offline,
                        // then current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = (shoutcast.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcast.currentListeners), Integer.valueOf(shoutcast.uniqueListeners)}) + newLine + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcast.peakListeners)}) + newLine + getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcast.maxListeners)}) + newLine + getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcast.bitrate)});
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live streams carry no tag info, so artist, album and year sections are
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasChangedStatus(item.uri);
                }
            });
        }
    }

    /**
     * True whenever the service holds a playlist matching this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));

        return playing;
    }

    /**
     * Returns "audio_event".
     */
    private static String buildEventName() {
        String eventName = "Audio".toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected when possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; a service without a playlist simply
        // receives the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // The index is carried over only when the service's list no longer matches the
                // activity's playlist field but isSameAs the new list; a service list that is
                // neither leaves the service untouched.
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when its item is the service's current
                    // item; otherwise the current item is searched in the new list by item, then
                    // by uri.
                    int selectedIndex = audioServicePlaylist.getCurrentIndex();
                    if ((selectedIndex == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            selectedIndex = newPlaylist.indexOf(item);
                            if (selectedIndex == -1) {
                                selectedIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(selectedIndex)) {
                        newPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // The service's playback state is copied onto the new list before the hand-over,
                // so rows show the state of the running track.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Re-fetches the seek bar and, when the service holds this playlist, sets range, position,
     * labels and the user-seek listener and schedules seekUpdater; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                this.seekBar.setEnabled(true);

                // Without a track only the progress is reset; range, labels and the updater stay
                // as they were.
                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // is the state after onStop or playTrack.
                    if (this.trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    // -1 positions and durations show "0:00"; for example a duration of 185000 is
                    // passed to TimeFormatter for the total label.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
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

                    // Each call while playing posts another seekUpdater run one second later.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // the label follows the drag either way.
                        if ((fromUser) && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Play and pause visibility follows the service's current playing state.
                updateControlVisibility(audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause and hides play only when playing is true and the service holds this playlist; in
     * every other case play is shown and pause hidden.
     */
    private void updateControlVisibility(boolean playing) {
        boolean thisPlaylistIsPlaying = (playing) && (isCurrentPlaylistPlaying());

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (thisPlaylistIsPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (thisPlaylistIsPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
