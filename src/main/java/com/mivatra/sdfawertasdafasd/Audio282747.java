/*
 * Runs an audio player screen that shows a playlist in a RecyclerView through PlaylistAdapter and
 * sends play, pause, stop, next and previous requests to a bound AudioService as start-service
 * intents. Playback state reaches the screen in two ways. The bound service object is queried
 * directly by updateSeekBar and the progressUpdater runnable. Broadcasts from the service and from
 * Audio282747_PlaylistManager arrive at receivers that are registered in onStart and unregistered
 * in onStop. The playlist field is shared between the adapter, the service and the manager, and
 * syncServicePlaylist plus isSameAs checks keep them aligned. Shuffle and repeat modes persist in
 * shared preferences, and the row context menu drives ringtone setting through a two-stage
 * permission flow, sharing, track-info dialogs and cache downloads.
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

import com.mivatra.sdfawertasdafasd.AudioService.PlaybackState;
import com.mivatra.sdfawertasdafasd.Playlist.AdvanceReason;
import com.mivatra.sdfawertasdafasd.Playlist.PlaylistExpander;
import com.mivatra.sdfawertasdafasd.Playlist.PlaylistSource;
import com.mivatra.sdfawertasdafasd.Playlist.RepeatMode;
import com.mivatra.sdfawertasdafasd.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons wired up in onCreate, and as both listeners
 * PlaylistAdapter receives in refreshList. Row taps therefore arrive in onTrackSelected and row
 * context menus in onCreateTrackContextMenu.
 */
public class Audio282747 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    // When requesting permissions, this is the request code
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    /**
     * The three request codes are also stored in pendingRequestCode. onRequestPermissionsResult
     * and checkPermissionAndSetRingtone map 1, 2 and 3 to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult resumes the pending
     * ringtone request only when this code returns and canWriteSettings now reports true.
     */
    private static final int WRITE_SETTINGS_REQUEST_RINGTONE = 50;

    /**
     * Ids for the showDialog mechanism. Showing PROGRESS_DIALOG_ID starts a metadata fetch in
     * onPrepareDialog, and a successful fetch then shows TRACK_INFO_DIALOG_ID.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationChecker sNavigationHelper = new AndromoActivity.NavigationChecker();
    // list view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 marks the value as not yet set. onCreate fills it from ColorUtils.getAppNameResId, and
     * the share paths pass it to ColorUtils.getAppName when building the fallback text.
     */
    int accentColor = -1;

    // track title view
    private TextView trackTitleView;
    /**
     * Holds the last text given to setTrackTitle and is saved across recreation. Stopped handling
     * compares it with the no_track string, so a real title is cleared while the no-track message
     * stays.
     */
    private String statusText;
    // indicates a pending request to set the music as a ringtone,
    // notification or alarm.
    private int pendingRequestCode = -1;
    /**
     * Both fields are -1 while no request is pending. pendingRingtoneType holds the playlist row
     * position of the chosen track, not a RingtoneManager type; the RingtoneManager type is chosen
     * later from pendingRequestCode.
     */
    private int pendingRingtoneType = -1;

    /**
     * Looked up lazily by setCurrentTimeText and setTotalTimeText the first time each label is
     * written.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * updateSeekBar looks this up again on every call, and onStop sets it to null. Other users
     * therefore check it for null before calling into it.
     */
    private SeekBar seekBar;
    /**
     * updatePlayPauseButtons switches the two between VISIBLE and GONE so that exactly one of them
     * shows at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and applied as the background of the
     * music controls layout.
     */
    private int toolbarColor;

    // Colours of the player controls
    private int primaryColor = -0x20000001;
    /**
     * Both are replaced when onCreate calls applyToolbarColors(-1). The mode indicators use
     * primaryColor for an active mode and secondaryColor for an inactive one.
     */
    private int secondaryColor = -0x20000001;

    /**
     * True when Playlist.isExpandable accepts the resource arrays. It decides whether the list
     * goes through the manager's load, expand and save requests or is built directly from
     * resources. It is also saved across recreation so onCreate can reuse it while the manager is
     * busy.
     */
    private boolean playlistIsExpandable;

    // Determines what type of audio (stream or download) to use
    private PlayerType playerType = PlayerType.STREAM;

    // Context menu and options menu switches
    private boolean ringtoneEnabled = true;
    /**
     * All flags start true. ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled
     * control both whether an entry is added to the row context menu and whether a chosen entry is
     * acted on. shareMenuEnabled decides whether the options-menu share item is kept or removed.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Timer for blinking the current time while paused
    private boolean blinkVisible = false;
    /**
     * Each tick switches currentTimeView between VISIBLE and INVISIBLE, which makes the clock
     * blink while playback is paused. A tick does nothing until the label has been looked up. The
     * tick rate lives inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so ticks alternate. The first tick,
                // with blinkVisible false, hides the label, and the second tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // toast for displaying messages.
    // see showToast
    private Toast toast = null;

    // Logger stuff
    private static String getEventName() {
        // Lower-cases the literal and appends a suffix, so the result is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // indicates that configuration has been retained
    private boolean configRetained;

    // audio service and binding to it
    private AudioService audioService;
    /**
     * serviceStarted stops onStart from issuing a second bindService while a bind is already in
     * progress. onStop clears both flags together after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * On connect, takes the AudioService from the in-process ServiceBinder's serviceReference and
     * refreshes the controls. It then reconciles playlists: a null or empty service list receives
     * this screen's list, and a service list that isSameAs this one becomes the shared instance. A
     * different non-empty service list is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Casting works only because the binder is this app's ServiceBinder. Any other IBinder
            // type would throw ClassCastException here.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Make sure the player state is displayed in the app UI.
            updateSeekBar();

            // If the service is paused initially, then start the blinker.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciliation needs both the local list and the service. Without a local playlist,
            // the block is skipped and only the mode indicators are redrawn below.
            if (playlist != null && audioService != null) {
                // The service playlist must match the activity playlist.
                // Otherwise, sync them.
                Playlist temp = audioService.getPlaylist();
                // A null or zero-size service list takes this screen's list, with startIndex reset
                // to 0 and autoplay switched off.
                if (temp == null || temp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent list, the local field and the
                    // adapter switch to the service's instance. Index changes the service makes
                    // then show up when the rows are redrawn.
                    if (playlist.isSameAs(temp)) {
                        playlist = temp;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                }
                // onCreate clears this flag and refreshList clears it after use. When it is set,
                // track 0 is started as soon as the service is available.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            // Redraws the shuffle and repeat indicators from the current modes after the
            // reconciliation above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The system calls this when the service connection is lost, not after unbindService.
            // Only the bound flag is reset here.
            serviceBound = false;
        }
    };
    /**
     * Requests a restart at track 0 once the playlist and service are both ready; both refreshList
     * and onServiceConnected consume it.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Restored from and saved under the "LastBad7Html" state key. hasNewHtml compares a
     * live-stream uri against it, and a match skips the network metadata fetch for that stream.
     */
    volatile String lastBadHtml;
    /**
     * Polls the service once a second while it plays. Each run updates the seek bar and clock,
     * then reposts itself only if isPlaying is still true, so the loop ends by itself on pause or
     * stop. updateSeekBar starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // Returning early when the service or bar is missing also stops the loop, because the
            // repost below is never reached.
            int time = audioService.getPosition();
            // A position of -1 is passed to setProgress unchanged, while the label shows "0:00"
            // instead of a formatted -1.
            if (time != -1) {
                seekBar.setProgress(time);
                setCurrentTimeText(TimeFormatter.format(time));
            } else {
                seekBar.setProgress(time);
                setCurrentTimeText("0:00");
            }
            // The repost is conditional, so a run that sees playback stopped lets the chain end.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Each receiver field is non-null exactly while that receiver is registered. onStart creates
     * and registers it only if null, and onStop unregisters it and sets it to null, so repeated
     * onStart calls do not register it twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * On connect, stores the AudioCacheService from the binder and queues a load of
     * "Audio282747_cache.dat". On disconnect, clears the bound flag and pendingCacheTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder we use our own Binder because it is a local service
            ServiceBinder binder = (ServiceBinder) service;
            // Uses the same in-process ServiceBinder cast as serviceConnection.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Start cache
            audioCacheService.queueLoad("Audio282747_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Set by cacheConnection. The cache code paths test audioCacheService itself for null, not
     * this flag.
     */
    private boolean cacheServiceBound;

    // audio cache service and binding to it
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCacheTask;
    /**
     * onStop cancels this task and sets it to null. Its doInBackground reconciles cache entries
     * with files on storage.
     */
    private CacheStateTask cacheTask;

    // track metadata information
    private View trackInfoView;
    /**
     * The track-info dialog content is kept in fields so it survives recreation.
     * onSaveInstanceState writes each field, onCreate reads it back, and onPrepareDialog shows
     * only the non-empty ones. trackInfoScrollY restores the scroll offset of the dialog's scroll
     * view.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. When onCreate restores it as non-null, the
     * playlist load runs with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, which is a MetadataFetchTask, an AssetInfoTask or a RemoteInfoTask. It is
     * cancelled when the progress dialog is cancelled or the activity is destroyed, and it is set
     * to null by every completion path.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track-info dialog should show. The OK button and the cancel listener clear
     * it, and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Records a refresh animation requested before refreshMenuItem existed. onCreateOptionsMenu
     * starts the animation once the menu is built, and the flag is also saved across recreation.
     */
    private boolean startProgressWhenReady;

    // allows refresh button to control playlist management
    private boolean needRefreshAction;
    /**
     * Null whenever the refresh item has been removed from the menu. startRefreshAnimation and
     * stopRefreshAnimation then only update startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * The screen's playlist. It can be replaced by the service's instance on connect, or by the
     * manager's current playlist after load and expand broadcasts, so a reference taken before
     * those callbacks can go stale.
     */
    private Playlist playlist;

    /* local handler to perform actions on UI thread. */
    private final Handler handler = new Handler();

    // this is the rotation saved in onCreate.
    private int displayRotation = -1;

    /************************************************************************
     * Classes used by this activity
     ***********************************************************************/

    // broadcast receiver and associated stuff
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Drops every broadcast unless the service is playing this screen's playlist, so another
         * list's playback does not change these controls. STATE_CHANGED drives the buttons, seek
         * bar and blinking. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED updates the
         * title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingCurrentPlaylist needs a bound service, so every broadcast is also ignored
            // until the service connects.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                String sstateName = intent
                        .getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws NullPointerException if the STATE extra is missing, and
                // IllegalArgumentException if the name is not a PlaybackState constant.
                PlaybackState state = PlaybackState.valueOf(sstateName);
                switch (state) {
                    // Playing calls updateSeekBar to pick up the new duration and restart the
                    // progress loop, then shows the pause button and stops the clock blink.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position on screen and blinks the clock.
                    // updatePlayPauseButtons(false) brings back the play button.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // Stopped resets the bar and clock to zero. seekBar is looked up again first
                    // if it is still null.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            // The title is cleared only when it shows a real track, so a no_track
                            // message stays in place.
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and resets the clock to 0:00 before
                    // the new track reports a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // All rows are redrawn after any state change, because the rows are bound from the
                // shared playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra defaults to 0, which moves the bar to the
                    // start.
                    int time = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
            } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track message. While the service is
                // stopped, any title other than no_track is replaced by empty text, which matches
                // the Stopped branch above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is excluded in the test above, so only ERROR reaches this point. A
                // null message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Applies results from Audio282747_PlaylistManager. After a load or an expansion, it takes the
     * manager's current playlist, reapplies the stored modes, syncs the list into the service and
     * redraws the list. When the load is reported as not loaded, it requests an expansion instead.
     * An expansion error only stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The actions compared here must match the ones added to the filter in onStart.
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service is using the current playlist
                boolean playlistChanged = true;
                // && binds tighter than ||, so playlistChanged stays true only when the service is
                // bound and its playlist is null or isSameAs this screen's list. A null
                // audioService sets it to false without evaluating the rest.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistChanged = false;
                }
                // The modes are read before the field is replaced, then copied onto the loaded
                // list, so the modes stored in preferences win over those saved with the list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio282747_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    // From here on, the playlist field already points to the loaded list, so
                    // syncServicePlaylist compares the service list with the new list.
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After syncing, refreshList rebinds the adapter and scrolls back to the saved
                    // listIndex.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager straight away. The
                    // EXPANDED branch skips this step because expandPlaylist already asks the
                    // manager to save after expanding.
                    savePlaylist();
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Reads the position and duration again, now that the service may hold the new
                    // list.
                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getPlaybackState() == PlaybackState.Paused) {
                        // If the service is paused, then start the blinker.
                        startBlinking();
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports the list as not loaded, an expansion of the resource
                // arrays is requested. That expansion also starts the refresh animation.
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Whether the service is using the current playlist
                boolean playlistChanged = true;
                // Uses the same test as the LOADED branch to decide whether the service is already
                // on this list.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistChanged = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist temp = Audio282747_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // The refresh animation stops whether or not a playlist came back, because the
                // expansion has finished either way.
                stopRefreshAnimation();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing

            } else if ("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra names a PlaylistStatus constant. An unknown name makes valueOf
                // throw, and a missing extra is ignored.
                String statusName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING has a visible effect: it ends the animation that
                    // expandPlaylist started.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            // Do nothing
                            break;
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

    /************************************************************************
     * Handlers
     ***********************************************************************/

    @Override
    public void onTrackSelected(int position) {
        // Negative positions, including RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            // Logger stuff
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int menuId) {

        // menuId is the row position and becomes every entry's item id. The group id encodes the
        // action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), which
        // onContextItemSelected decodes. An invalid position produces an empty menu.
        if (playlist != null && playlist.isValidIndex(menuId)) {
            AudioItem item = playlist.getItem(menuId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, menuId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only allow the ringtone item if there is telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, menuId, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, menuId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, menuId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, menuId, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen, if access was granted, the stored request code
        // and row position continue into the storage-permission check. If it was refused, the
        // pending pair is reset to -1.
        if (requestCode == WRITE_SETTINGS_REQUEST_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play first hands this screen's playlist to the service, then starts the list's current
        // index, or 0 without a playlist, through the play action. Nothing happens until the
        // service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // A playlist with no current index gives -1 here. That -1 is sent as the
                // TRACK_INDEX extra unchanged.
                int position = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio282747.this,
                        audioService.getClass());
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

                startService(intent);
                // Logger stuff
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio282747.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            // Stop the player service
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio282747.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Move the current position to the previous track
            if (isPlayingCurrentPlaylist()) {
                // When the service is on this list, the service moves to the other track and
                // reports back through broadcasts. Otherwise only the local selection moves and
                // the rows are redrawn, and no playback starts. Next works the same way.
                Intent intent = new Intent(audioService.getPreviousAction(), null, Audio282747.this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Not playing. Just move the list up.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Move the current position to the next track
            if (isPlayingCurrentPlaylist()) {
                // Same split as previous: the service handles the step while it plays this list;
                // otherwise the list advances locally with AdvanceReason.MANUAL.
                Intent intent = new Intent(audioService.getNextAction(), null, Audio282747.this,
                        audioService.getClass());
                startService(intent);
            } else {
                // Not playing. Just move the play list down.
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so the toggle always switches to the
            // other of the two modes.
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through the repeat modes
            RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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

    /**
     * The item id carries the row position and the group id carries the action. Every group listed
     * below returns true even when a feature flag or a null check skips the work, so the selection
     * is not passed to the superclass. Only unlisted groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retValue = false;

        int position = item.getItemId();

        // NO_POSITION (-1) means the menu is not tied to a row, so the superclass handles it.
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        // The group is the action chosen in the context menu
        switch (item.getGroupId()) {

            case 1:
                if (ringtoneEnabled) {
                    // Ringtone, notification and alarm share one two-stage flow. With
                    // write-settings access, they go straight to the storage-permission check.
                    // Without it, they first ask for write-settings access and store the request
                    // code and row for onActivityResult.
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(
                                PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                retValue = true;
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(
                                PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND,
                                position);
                    }
                }
                retValue = true;
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(
                                PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                retValue = true;
                break;
            // Share builds the listening_to text for the chosen row and sends it as plain text. A
            // missing playlist or item shows an error toast, and nothing is sent.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getNowPlayingText(audioItem);
                            // The app-name text from ColorUtils.getAppName is used when
                            // getNowPlayingText returns empty text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                retValue = true;
                break;
            // Track info stores the row's item in pendingItem and shows the progress dialog. The
            // dialog's onPrepareDialog starts the actual fetch.
            case 6:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(PROGRESS_DIALOG_ID);
                    }
                }
                retValue = true;
                break;
            // Downloads only downloadable items that are not live streams. It uses the bound cache
            // service when there is one, and otherwise starts AudioCacheService with a DOWNLOAD
            // intent carrying the uri. Group 11 passes true where group 12 passes false, matching
            // the AUTOPLAY extra each sends.
            case 11:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, true);
                        } else {
                            Intent intent2 = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                    null, // No URI
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent2.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                    item1.uri);
                            intent2.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                            this.startService(intent2);
                        }
                        // Logger stuff
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                retValue = true;
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri, false, false);
                        } else {
                            Intent intent2 = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                    null, // No URI
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent2.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                    item1.uri);
                            intent2.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                            this.startService(intent2);
                        }
                    }
                }
                retValue = true;
                break;
            // Cancelling needs the bound cache service. Without it, the request has no effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                retValue = true;
                break;
            // Groups 14 and 15 both start the row's track, in the same way as tapping the row.
            case 14:
                playTrackAt(position);
                // Logger stuff
                getEventName();
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            case 15:
                playTrackAt(position);
                // Logger stuff
                getEventName();
                getActivityTitleForAnalytics();
                retValue = true;
                break;
            // Pause (16) and stop (17) act only when the row is the service's current track on
            // this same playlist. Other rows are ignored.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Pause the current track
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio282747.this,
                            audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // Stop the current track
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio282747.this,
                            audioService.getClass());
                    startService(intent);
                }
                retValue = true;
                break;
            // Resets saved progress for the row. For the service's current track, it also seeks to
            // 0. The cache service's stored progress for the uri is set to 0 when that service is
            // bound. The rows are redrawn only if a reset happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean removedItem = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                        removedItem = true;
                    }
                    if (removedItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(position), 0);
                        removedItem = true;
                    }
                    if (removedItem) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                retValue = true;
                break;
            // Deletes the cached file through the bound cache service, or otherwise by starting
            // AudioCacheService with a DELETE intent for the uri.
            case 19:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item1.uri);
                        } else {
                            Intent intent2 = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
                                    null, // No URI
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent2.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                    item1.uri);
                            this.startService(intent2);
                        }
                    }
                }
                retValue = true;
                break;

            default:
                retValue = super.onContextItemSelected(item);
                break;

        }
        return retValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up in this order: controls, list, restored state, the playlist source, volume
        // stream, ad and colours. The playlist step needs recyclerView and layoutManager, because
        // refreshList uses both.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282747_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the ViewStub. If R.id.music_controls is not a stub
        // in the layout, this step is skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID tells ViewStub not to assign the stub's inflated id, so the inflated root
            // keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // Get the player buttons and set up the listener
        if (playButton == null) {
            // The play and pause fields are looked up only if still null. All six control buttons
            // may be missing from the layout without failing.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize(true) tells RecyclerView that adapter changes do not change its own
        // size, so updates can skip a full relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ColorUtils.getAppNameResId(this);
        }

        // Set true when recreation interrupted a metadata fetch (pendingItem restored as
        // non-null). Together with showingTrackInfo, it forces a max age of 0 on the playlist load
        // below.
        boolean reloadTrackInfo = false;
        // Check to see if our state has been saved.
        if (savedInstanceState != null) {
            // Restore pending item
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys here must match onSaveInstanceState exactly, including the "LastBad7Html" and
            // "StartProgressWhenActionReady" spellings. A mismatched key quietly yields null,
            // false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            reloadTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore the status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags let the refresh animation and refresh action come back even when the
            // manager is still busy and the branch below does not recompute them.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, this chooses between a managed playlist and one built from
        // resources. When it is loading or expanding, its broadcast will deliver the list, and
        // only the refresh state is restored.
        needsPlaylistRefresh = false;
        // The expandable check is repeated on every idle start, so a saved PlaylistIsExpandable
        // value is replaced here.
        if (!Audio282747_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio282747_track_types, R.array.Audio282747_track_files);
            if (playlistIsExpandable) {
                // Show the refresh button if there is a playlist resource we
                // can expand
                needRefreshAction = true;

                // The max age is either 0 or 86400000 ms, which is 24 x 60 x 60 x 1000. A zero age
                // makes the load stricter whenever track-info state came back with recreation.
                long maxAgeMillis = 0;
                if (showingTrackInfo || reloadTrackInfo) {
                    // Track info was being shown, so always reload the playlist
                    maxAgeMillis = 0;
                } else {
                    // 24 hours for playlist reload time
                    maxAgeMillis = 86400000L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Get the playlist and display it
                PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Lists that cannot be expanded are built here synchronously from the four
                // resource arrays without the manager. They use the same key literal as
                // expandPlaylist, and refreshList shows them at once.
                expander.key = "Audio282747/playlist_768762_703316_282747";
                expander = expander.fromResources(this,
                        R.array.Audio282747_track_files,
                        R.array.Audio282747_track_titles,
                        R.array.Audio282747_track_descriptions,
                        R.array.Audio282747_track_types);
                expander.source = PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                Playlist temp = expander.build();
                playlist = temp;
                refreshList();
            }
        } else {
            // If this is the first time then compute whether or not it is
            // expandable
            if (savedInstanceState == null) {
                // Computed only on a fresh start, because a recreated instance already restored
                // both values from the saved state.
                playlistIsExpandable = Playlist.isExpandable(this,
                            R.array.Audio282747_track_types, R.array.Audio282747_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // An expansion still running from before recreation keeps its animation.
            // startRefreshAnimation defers it until the menu exists.
            if (Audio282747_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume controls always affect music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, contentAdLayout);

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply default colors to the toolbar components
        applyToolbarColors(-1);
    }

    /**
     * Builds the dialogs shown through showDialog, which keeps each one by id until removeDialog.
     * Both ways of leaving the track-info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies the container
                // through setView. The field is replaced on each creation, so later lookups use
                // the view of the most recently created dialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // An indeterminate progress dialog shown while metadata is fetched; the fetch itself
            // starts in onPrepareDialog.
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch, clears pendingItem and discards the cached
                // dialog. If no task is running, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);

        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled, the share item is pinned to the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is captured only while the refresh action is wanted. A start requested
        // before the menu existed runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    protected void onDestroy() {
        // Stops the blink timer and cancels any metadata fetch. audioService is set to null, while
        // the unbinding itself already happened in onStop.
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Returns true for the items handled here and otherwise falls back to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // list arrives.
            case R.id.refresh:
                // Save the list position.
                saveListPosition();
                // Refresh the list
                expandPlaylist();
                // Logger stuff
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Get the specific string if it is playing
                String message = "";
                // Prefers the service's now-playing text and adds the URI of a remote item.
                // Without a prepared service, the list's current item is described instead. If
                // neither gives text, a generic listening_to message built from
                // ColorUtils.getAppName is sent.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        // For example, a title "Song" with a shareable uri gives listening_to
                        // formatted with "Song", then a space, then the uri.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getNowPlayingText(playlist.getCurrentItem());
                }
                // No currently playing track. Sends generic text.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, accentColor));
                }
                // Sent as a plain-text ACTION_SEND, leaving the target app to the user.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.stop:
                // Stop the player service
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio282747.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle items always apply the mode, but they leave handled false, so the method
            // returns the superclass result for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();
        // Note that configuration is not retained.
        configRetained = false;
    }

    /**
     * Runs each time a managed dialog is about to show. For track info, the title always shows, or
     * track_has_no_title when it is empty. The other five sections (artist, album, year, stream
     * info, description) each show or hide their heading, divider and text together, depending on
     * whether the field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Skipped when showingTrackInfo is false or the view has not been inflated,
                // leaving the dialog with its previous content.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeadingView = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView
                            .findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView
                            .findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description text has
                            // been laid out. Scrolling an unmeasured view would have no extent to
                            // move into.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            // A progress dialog restored after recreation passes through here again, so the fetch
            // restarts from the restored pendingItem.
            case PROGRESS_DIALOG_ID:
                // Start the task of getting the metadata
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // Live streams use the stream metadata fetch. Local and remote files go
                    // through the tag-reading tasks further down.
                    if (item.type.isLiveStream()) {
                        // A null uri, or one equal to lastBadHtml, skips the network.
                        // showTrackInfo then shows the empty info object, which renders only the
                        // title and description.
                        if (!hasNewHtml(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                            break;
                        }
                        pendingItem = item;
                        // onResult hands off to showTrackInfo, which does its UI work through the
                        // handler. onError posts both the dialog removal and the toast to the
                        // handler as well.
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                // Remove progress dialog and display item
                                trackInfoTask = null;
                                pendingItem = null;
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String badHtml, int status) {
                                // Dismiss progress, reset task and pending item
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }

                                // Display an error
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    R.string.error_getting_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }

                            }
                        };
                        // The task starts on the stream uri, and the callback above receives the
                        // parsed info or the error.
                        trackInfoTask = new MetadataFetchTask(callback);
                        trackInfoTask.execute(item.uri);
                    } else {
                        pendingItem = item;
                        // Callback for tag reads. onTrackInfo copies the tags into the track-info
                        // fields inside a posted runnable, so the fields and showDialog change
                        // together on the UI thread. Stream info is set to empty because tags
                        // carry none.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            public void onTrackInfoFailed() {
                                // Dismiss progress, reset task and pending item
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                        }
                                    });
                                }

                                // Display an error
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    R.string.error_getting_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }

                                    });
                                }

                            }

                            // Both completion paths set trackInfoTask and pendingItem to null
                            // first, so a later cancel of the progress dialog does not cancel a
                            // finished task.
                            @Override
                            public void onTrackInfo(final TrackInfo trackInfo) {
                                // A null trackInfo means no tags could be read: that is the
                                // failure path, not a result to show.
                                if (trackInfo == null) {
                                    onTrackInfoFailed();
                                    return;
                                }
                                // Remove progress dialog and display item

                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items are opened relative to the playlist folder, or relative to
                        // the fixed key path when there is no playlist. An empty or null folder
                        // leaves the bare uri. For example, folder "a" and uri "b.mp3" open asset
                        // "a/b.mp3".
                        if (item.isAsset()) {
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : "Audio282747/playlist_768762_703316_282747";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                // openFd throws IOException for a missing asset, including one
                                // stored compressed. The catch below then removes the dialog and
                                // shows the metadata error toast.
                                AssetFileDescriptor assetFd = getAssets().openFd(filename);
                                ((AssetInfoTask) trackInfoTask).execute(assetFd);
                            } catch (IOException e1) {
                                // Dismiss progress, reset task and pending item
                                e1.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG_ID);
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    R.string.error_getting_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read by uri
                            // through RemoteInfoTask.
                            trackInfoTask = new RemoteInfoTask(callback);
                            trackInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Dismiss dialog if pendingItem is already null somehow.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG_ID);
                            }
                        });
                    }
                }

                break;
            default:
                // nothing
                break;
        }
    }

    /**
     * Marks the submenu entries that match the current modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the items that match the current shuffle and repeat modes
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                // SEQUENTIAL marks shuffle_mode_off, and any other mode marks shuffle_mode_on.
                boolean isOn = getShuffleMode() == ShuffleMode.SEQUENTIAL;
                int resId = isOn ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode mode = getRepeatMode();
                // An unrecognised repeat mode falls back to marking repeat_mode_off.
                int menuItemId = 0;
                switch (mode) {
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
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code selects the RingtoneManager type, and pendingRingtoneType, which holds the
     * row position, is passed as setAsRingtone's index. An empty grantResults array, which the
     * platform delivers for an interrupted request, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both pending fields are cleared after any result, granted or not. Codes other than the
        // three ringtone ones also clear them after the superclass has handled the result.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return to the foreground, a managed playlist is refreshed. An EXPANDED status triggers a
     * new expansion, a SAVED status triggers a load with a 24-hour limit, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            // Try to reset banner ads
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282747_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Set when the instance is kept across a configuration change. onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item whose track info is being fetched
        if (pendingItem != null) {
            // pendingItem is saved only while a fetch is in progress, so on restore a non-null
            // value identifies an interrupted fetch.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        // Show the current metadata
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Retrieve the scroll position of the metadata window
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live view only while the dialog is showing.
            // Otherwise no TrackInfoScrollY is written, and onCreate's default of 0 applies.
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Save metadata
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Remember if the progress has started (or not)
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        // Remember if the refresh action needs to be available
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        // Remember the status text shown as track title
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds to AudioService, registers the three receivers and refreshes the controls. onStop
     * undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read in the player type preference - stream or download
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bind to Service
        if (!serviceBound && !serviceStarted) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind again.
            serviceStarted = true;
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, Audio282747.this,
                    AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            // Binding alone does not deliver the START action to the service's onStartCommand. The
            // action only identifies this bind intent.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the receiver
        if (audioServiceReceiver == null) {
            // The actions added here must match the strings AudioServiceReceiver compares.
            IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register the receiver
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register the receiver
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // This runs before a new bind completes, so it reflects only a service object already
        // held. onServiceConnected calls it again once connected.
        updateSeekBar();
    }

    /**
     * Saves a managed playlist unless the manager is already saving or expanding. It then cancels
     * the cache task, unbinds, unregisters the receivers, and clears the title and seek-bar
     * references so they are looked up again on the next use.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable) {
            if (!Audio282747_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling with true also interrupts the task's thread, and onPostExecute skips the list
        // redraw for a cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbind from service
        if (serviceBound) {
            // Unbinding only happens if the connection actually arrived. serviceStarted is reset
            // with it so the next onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        // Unregister the receivers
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

        // Setting trackTitleView to null makes the next updateSeekBar take the title from the
        // service again.
        trackTitleView = null;
        seekBar = null;
        // Stop the refresh animation, if running.
        stopRefreshAnimation();

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        // A swatch of -1 leaves the controls background unchanged. titleColor is always forwarded,
        // and there -1 again means use the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /************************************************************************
     * Protected methods
     ***********************************************************************/

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282747_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the current list position
     */
    private void saveListPosition() {
        // Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
        // playback state name and current index, in this activity's private preferences.
        // refreshList reads listIndex back.
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // These two values go with listIndex only when a playlist exists; without
                        // one, only the scroll position is written.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits!
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determines if the service is playing the current playlist.
     *
     * @return true if the service uses the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        Playlist serviceList = null;
        if (audioService != null && playlist != null) {
            serviceList = audioService.getPlaylist();
        }
        // Both the service and the list must exist, and isSameAs decides the rest.
        return audioService != null && playlist != null && playlist.isSameAs(serviceList);
    }

    /**
     * Utility to determine whether or not we are allowed to write settings.
     *
     * @return true if we can write settings false if not
     */
    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing system settings, so true is returned.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sets the total time label.
     *
     * @param text the text string to display as the total time.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the current time label.
     *
     * @param text the text string to display as the current time.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Utility to determine whether or not we have telephony: - if
     * telephony available - if unknown telephony type (assume available)
     *
     * @return true if telephony is present false if not
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Check to see if we have permission before setting as a ringtone.
     */
    private void checkPermissionAndSetRingtone(int pendingRequestCode,
                                               int pendingRingtoneType) {
        // The parameters have the same names as the fields, so the this. prefix is what stores
        // them. With WRITE_EXTERNAL_STORAGE already granted, it acts at once and clears the pair.
        // Otherwise onRequestPermissionsResult finishes the job after the system prompt.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform suggests a rationale, the request waits for the user's OK in a
            // confirmation dialog; otherwise it goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission is not granted explain why we need it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog uses one listener for both buttons. Only
                                // BUTTON_POSITIVE continues to the system prompt, and anything
                                // else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio282747.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio282747.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio282747.this.pendingRequestCode = -1;
                                        Audio282747.this.pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear selected item
                                Audio282747.this.pendingRequestCode = -1;
                                Audio282747.this.pendingRingtoneType = -1;

                            }

                        });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
            }
        } else {
            // Permission already granted
            switch (pendingRequestCode) {
                // Permission is already held, so the same code-to-type mapping as
                // onRequestPermissionsResult applies at once.
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingRingtoneType = -1;
        }
    }

    /**
     * Utility to request for permission to write settings
     */
    private void requestWriteSettingsPermission(int pendingRequestCode,
                                                int pendingRingtoneType) {
        // Opens the system write-settings screen for this package with startActivityForResult, so
        // onActivityResult resumes under WRITE_SETTINGS_REQUEST_RINGTONE. Declining or cancelling
        // the confirmation resets the pending pair to -1.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingRingtoneType = pendingRingtoneType;
        // Ask for permission to write settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings entry for this application
                                // directly.
                                intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_REQUEST_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio282747.this.pendingRequestCode = -1;
                                Audio282747.this.pendingRingtoneType = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear selected item
                        Audio282747.this.pendingRequestCode = -1;
                        Audio282747.this.pendingRingtoneType = -1;

                    }

                });
    }

    /**
     * Get the string that describes the now playing text.
     *
     * @param item the item to describe
     * @return the now playing text
     */
    private String getNowPlayingText(AudioItem item) {
        // Without a title, the uri alone is used. With a title, any non-empty album, artist and
        // year are appended in that order, comma separated, inside parentheses, and a shareable
        // uri follows after a space. For example, title "Song", empty album, artist "Band" and
        // year "1999" give "Song (Band, 1999)". A null item still yields listening_to with empty
        // text.
        String trackText = "";
        if (item != null) {
            trackText = item.title;
            if (trackText == null || trackText.length() <= 0) {
                trackText =
                        item.uri;
                if (trackText == null || trackText.length() <= 0) {
                    trackText = "";
                } else {
                    trackText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // The parenthesis is opened only if at least one of the three parts is present, so
                // a title alone gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";
                    if (hasAlbum) {
                        trackText += album;
                        if (hasArtist) {
                            trackText += ", " + artist;
                        }
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackText += artist;
                        if (hasYear) {
                            trackText += ", " + year;
                        }
                    } else if (hasYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                if (item.hasShareableUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Return the label for toast text or error text.
     *
     * @param type the type of ringtone, see RingtoneManager
     * @return the label
     */
    private String getRingtoneTypeLabel(int type) {
        // Any value other than the three RingtoneManager types throws IllegalArgumentException, so
        // callers pass only those types.
        String typeLabel = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Returns true if the html differs from the last bad 7 result.
     *
     * @param html the html we are checking
     * @return true - has changed
     */
    private boolean hasNewHtml(String html) {
        // Returns false for null or for a value equal to lastBadHtml. While lastBadHtml is null,
        // every non-null value counts as new.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * This is just a convenience method to show a toast.
     *
     * @param message the message
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. One Toast is created the first time, and each later
        // call replaces its text and shows it again.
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

    /**
     * Utility to show a confirmation dialog
     *
     * @param message the message shown in the dialog
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickHandler,
            DialogInterface.OnCancelListener cancelHandler) {
        // One handler serves OK and Cancel, told apart by its which argument. Dismissing the
        // dialog with the back key calls cancelHandler instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Save the playlist. Receiver handles expandable and non-expandable types.
     */
    private void savePlaylist() {
        // The playlist goes through the static Audio282747_PlaylistManager.setCurrentPlaylist, not
        // the intent. The intent carries only the JSON filename, so the static is set before
        // startService.
        Intent intent = new Intent(
                "com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.action.SAVE",
                null,
                Audio282747.this,
                Audio282747_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282747_playlist.json");
        Audio282747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load the playlist. Results are processed through a broadcast receiver which
     * handles both expandable and non-expandable types.
     *
     * @param maxAgeMillis the maximum age of the playlist in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle the outcome. onCreate
        // passes 0 after restored track-info state and 24 hours otherwise, and onRestart passes 24
        // hours.
        Intent intent = new Intent(
                "com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.action.LOAD",
                null,
                Audio282747.this,
                Audio282747_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282747_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Start the animation of the refresh action, or remember to start it
     * once the action is available.
     */
    private void startRefreshAnimation() {
        // Expanding the refresh item's action view is the animation. If the menu is not built yet,
        // the request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Remove the animation from the refresh action.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always cleared, so a stop that arrives before the menu exists also cancels a deferred
        // start.
        startProgressWhenReady = false;
    }

    /**
     * Discards the track info dialog, so that the next showDialog builds it with the new fields.
     */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /**
     * Expand the playlist by fetching information for URL's.
     */
    private void expandPlaylist() {

        // Seeds the manager with a list carrying the key and current modes, then passes the four
        // resource-array ids and the filename with SAVE_AFTER_EXPANDING true. The
        // PLAYLIST_EXPANDED broadcast later swaps the result in. The animation started at the end
        // stops on EXPANDED or ERROR_EXPANDING.
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282747.PlaylistManager.action.EXPAND",
                null, // No URI
                getApplicationContext(),
                Audio282747_PlaylistManager.class);

        PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio282747/playlist_768762_703316_282747";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist temp = expander.build();
        // The static must be set before startService, since the manager reads the current playlist
        // rather than anything in the intent.
        Audio282747_PlaylistManager.setCurrentPlaylist(temp);

        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282747_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282747_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282747_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282747_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282747_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Show the playlist in the list view and restore the list position.
     */
    void refreshList() {
        // The adapter is created on first use, with this activity passed three times, and later
        // calls only give it the new list. The list then scrolls to the saved listIndex, or 0 when
        // none was saved.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio282747));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            // With needsPlaylistRefresh set and the service bound, track 0 starts when the service
            // is stopped, or paused on a different list. && binds tighter than ||. The flag is
            // cleared in either case.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    /**
     * Give the service the new playlist, keeping the position of the
     * track the service is on.
     *
     * @param newPlaylist the playlist that was loaded or expanded
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds no list, the new list is installed directly. If the service list
        // matches the playlist field, only the playback state is copied. If it neither matches nor
        // isSameAs the new list, the method returns and the service keeps its own list. Otherwise
        // the new list's index moves to the service's track first.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = serviceList.getCurrentIndex();
                    // The service list's own index is used only if its item is the service's
                    // current item according to AudioItem.areSame. Otherwise the item is searched
                    // in the new list with indexOf, then with indexOfUri. An index of -1 fails
                    // isValidIndex, so the new list keeps its index.
                    if (trackIndex == -1 || !AudioItem.areSame(
                            serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the service's state lets saveListPosition record the real playback state
                // for this list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // We have to set the play list for the service
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns whether the cached file of the given uri exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        // Checks the file system through getFilePath. CacheStateTask calls it from doInBackground.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Start blinking the current time.
     */
    private void startBlinking() {
        // Starting is allowed without the label; the blink Runnable itself waits until
        // currentTimeView exists.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stop blinking and leave the current time visible.
     */
    private void stopBlinking() {
        // Acts only once the label exists. Forcing VISIBLE undoes a stop that happened on the
        // hidden half of a blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update the shuffle indicator to correspond to the current shuffle mode.
     *
     * @param shuffleMode the current shuffle mode
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE only recolours with primaryColor and keeps the current drawable. SEQUENTIAL
            // and any other mode set the shuffle icon with secondaryColor.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the repeat indicator to correspond to the current repeat mode.
     *
     * @param repeatMode the current repeat mode
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain icon
            // and differ by colour: secondary for OFF, primary for ALL_TRACKS.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(this,
                            R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Get the current repeat mode. First check preferences. If not set,
     * check the playlist, then the audio service.
     *
     * @return the current repeat mode
     */
    private RepeatMode getRepeatMode() {
        // The preference is read with OFF.name() as its default, so state is null only if
        // getSharedPreferences returns null. Only then do the playlist and service fallbacks
        // apply. A stored name that is not a RepeatMode constant makes valueOf throw.
        SharedPreferences preferences =
                getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        String state = null;
        if (preferences != null) {
            state =
                    preferences.getString("REPEAT_MODE",
                            RepeatMode.OFF.name());
        }
        Playlist.RepeatMode mode = null;
        if (state != null) {
            mode = RepeatMode.valueOf(state);
        } else {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Get the current shuffle mode. First check preferences. If not set,
     * check the playlist, then the audio service.
     * If all else fails, then use the sequential mode.
     *
     * @return the current shuffle mode
     */
    private ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode under the PLAYLIST_MODE key with SEQUENTIAL as the default.
        // Both keys live in the same named preferences file that the setters write.
        SharedPreferences preferences =
                getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        String state = null;
        if (preferences != null) {
            state =
                    preferences.getString("PLAYLIST_MODE",
                            ShuffleMode.SEQUENTIAL.name());
        }
        Playlist.ShuffleMode mode = null;
        if (state != null) {
            mode = ShuffleMode.valueOf(state);
        } else {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Set the current shuffle mode.
     *
     * @param shuffleMode the selected shuffle mode
     * @param toastString the string to display in a toast message
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastString) {
        // Set the shuffle mode
        if (playlist != null) {
            // Turning shuffle on reshuffles this screen's list. The service's list gets the same
            // mode, and it is reshuffled only when hasSameOrder reports a different order from
            // this list, or when there is no local list.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!temp.hasSameOrder(playlist)) {
                        temp.shuffle();
                    }
                } else {
                    temp.shuffle();
                }
            }
        }

        // Reflect the shuffle mode change in the UI
        updateShuffleIndicator(shuffleMode);

        // The mode is saved under PLAYLIST_MODE, which getShuffleMode reads first, so it outlives
        // both the list and the service.
        SharedPreferences preferences =
                getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }

    }

    /**
     * Set the current repeat mode.
     *
     * @param repeatMode  the selected repeat mode
     * @param toastString the string to display in a toast message
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastString) {
        // Save it in the service
        if (audioService != null) {
            // The service is told through setRepeatMode. The mode then goes to the playlist field,
            // the indicator and the REPEAT_MODE preference.
            audioService.setRepeatMode(repeatMode);
        }

        // Save it in the current playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences =
                getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }

    /**
     * Update the seek bar and time (current and total). Used for initialization or
     * refresh.
     */
    private void updateSeekBar() {
        // Looks the bar up again on every call. With the service on this list, it enables the bar,
        // loads the max, position and time labels, starts progressUpdater if playing, attaches the
        // drag listener and syncs play and pause. Otherwise the bar is disabled.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            // Without a track, only the progress is reset, and the max, title and time labels keep
            // their earlier values.
            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only while trackTitleView is null, which
                // onStop and playTrackAt arrange. Otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // The same -1 handling as progressUpdater, except that here the bar is set to 0
                // instead of -1.
                int time = audioService.getPosition();
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                time = audioService.getDuration();
                if (time != -1) {
                    setTotalTimeText(TimeFormatter.format(time));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the previous one on every call, so it always refers to the
            // current service field.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and progress set from code (fromUser false) is
                    // ignored, so progressUpdater cannot feed back into seekTo. A drag while
                    // another list plays moves only the label.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            // Button state comes from the service's isPlaying and is further limited to this
            // playlist by updatePlayPauseButtons.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
        }

    }

    /**
     * Show the given text as the track title and remember it as status text.
     *
     * @param track the text to show
     */
    private void setTrackTitle(String track) {
        // statusText is recorded even when the label is missing, so it can still be saved and
        // restored.
        statusText = track;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(track);
        }
    }

    /**
     * Toggle the play and pause buttons.
     *
     * @param isPlaying indicates when we are playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // A service playing a different list still leaves the play button showing, because the
        // argument is combined with isPlayingCurrentPlaylist.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Start playing media for the specified index in the play list.
     *
     * @param position the position in the playlist
     */
    private void playTrackAt(int position) {
        // The list index is set first, then the item is read from the adapter at the same
        // position. Without an adapter item or a bound service nothing plays, but the list index
        // has still moved.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(position) : null;

        // Start the streaming
        if (item != null && audioService != null) {
            // The service receives this list and the TRACK_INDEX extra, and it starts through the
            // play action intent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio282747.this,
                    audioService.getClass());
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title reference makes the following updateSeekBar take the new title
            // from the service.
            trackTitleView = null;
            // Make sure the player state is displayed in the app UI.
            if (!serviceBound){
                // When not yet bound, the same play intent is used for binding, and
                // onServiceConnected refreshes the controls.
                serviceStarted = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the progress dialog and fills
     * the track-info fields. With real stream info, the title gains the current song after a blank
     * line and a five-line status block is built. Otherwise only the title and description are
     * used. Artist, album and year are always blanked.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress dialog and display item
                    removeDialog(PROGRESS_DIALOG_ID);
                    // The comparison is by reference, so only the exact object returned by
                    // ShoutcastInfo.empty() selects the plain branch.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineTerm = System.getProperty("line.separator");
                        // Render metadata provided by Shoutcast server
                        if (info.getSongTitle().length() > 0) {
                            // For example, item title "Radio" and song "Tune" give "Radio", a
                            // blank line, then "Tune", using the platform line separator.
                            trackInfoTitle = item.title
                                    + lineTerm + lineTerm
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero info.status selects metadata_status_online and zero selects
                        // offline. The listener line formats current and unique counts, followed
                        // by peak, max and bitrate lines.
                        trackInfoShoutcast = (info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + lineTerm
                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineTerm
                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + lineTerm
                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + lineTerm
                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // These are only used for local tracks
                    trackInfoArtist = "";
                    // Stream items have no tag fields, so these are set to empty, and
                    // onPrepareDialog hides their sections.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    hasNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * A titleColor of -1 takes primaryColor from the toolbar_theme's primary text colour, and
     * leaves it unchanged if that attribute is unset. secondaryColor starts equal to primary and
     * is replaced by the theme's secondary text colour when the theme exists.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int titleThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (titleThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(
                        this, titleThemeResId));
            }
        } else {
            primaryColor = titleColor;
        }
        secondaryColor = primaryColor;
        int titleThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (titleThemeResId != 0) {
            Context c = ThemeUtils.getThemedContext(
                    this, titleThemeResId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(c, primaryColor);
        }
        // Play, pause, prev, next and both time labels take primary. The two indicators take
        // secondary, and a later indicator update may recolour them by mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Set the track at the given position as ringtone, notification or alarm sound.
     *
     * @param requestCode         the position of the track in the playlist
     * @param pendingRingtoneType the type of sound, see RingtoneManager
     */
    private void setAsRingtone(int requestCode, int pendingRingtoneType) {
        // requestCode here is the playlist row position passed on from pendingRingtoneType. Checks
        // run in order: mounted external storage, valid position, not a live stream, and telephony
        // for ringtones. Only then is SetRingtoneService started. Each failed check shows a toast
        // that names the sound type.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(pendingRingtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range position, including the -1 left after the pair is cleared, yields
            // null and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex(requestCode) ?
                playlist.getItem(requestCode) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(pendingRingtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && pendingRingtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // No telephony: ringtone not allowed - warn user.
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Set the ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the RingtoneManager type travel in the
                    // intent. Completion is reported through broadcasts that SetRingtoneReceiver
                    // listens for.
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE",
                            pendingRingtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the files
     * on storage and the track the service is playing.
     */
    final class CacheStateTask extends AsyncTask {
        /**
         * Set before execute, because doInBackground dereferences it without a null check.
         */
        Audio282747 activity;

        /**
         * Walks every playlist item on a background thread and reconciles the cache service.
         * Entries marked downloaded without a reachable file lose that mark, and QUEUED entries
         * start downloading when auto-download is on. PLAYING or STREAMING entries that are not
         * the service's current track become STOPPED. The current track takes STREAMING, PLAYING
         * or PAUSED from the service. The result is Boolean true if anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once before the loop, so every item is judged against the
                // same values.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isCurrent is false when the service plays another list, and then no item
                    // receives the live-state update further down.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // The condition reads: downloaded and not (storage available and
                                // file exists). For example, a downloaded entry with storage
                                // unavailable loses its downloaded mark even if the file is still
                                // there.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // The stop check is an else branch, so a QUEUED entry with
                                // auto-download on is never examined for PLAYING or STREAMING.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Runs after the cache-entry checks, so it can overwrite a status set
                            // above with the live one. A playing or paused current track sets
                            // changed to true on every pass.
                            if (isCurrent && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)
                                    && activity.audioCacheService.getItem(uri).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                activity.audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            // A missing playlist or cache service returns false without touching anything.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread and redraws the list only for a true result from a task that was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
