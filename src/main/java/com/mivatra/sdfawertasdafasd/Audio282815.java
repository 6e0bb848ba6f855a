/*
 * Runs one playlist screen: it gets an audio playlist, shows it in a RecyclerView and controls
 * playback by binding to AudioService and sending it action intents. AudioServiceReceiver carries
 * playback state back from the service and acts only while the service holds a list matching this
 * one. Audio282815_PlaylistManager loads, expands and saves the list, and its broadcasts replace
 * the local list and hand it to the service. Track info uses two managed dialogs: showing dialog 3
 * starts a fetch for pendingTrackInfoItem, and each fetch path ends by removing dialog 3 and
 * showing dialog 2, filled from the track fields. Setting a sound first checks WRITE_SETTINGS,
 * then storage permission, and only then starts SetRingtoneService.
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

public class Audio282815 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstLaunch = true;
    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most handlers check it
     * for null because the bind may not have finished yet.
     */
    private AudioService audioService;
    /**
     * Starts at a fixed value until applyThemeColors replaces it. Accent marks transport controls,
     * times and active mode indicators.
     */
    private int accentColor;
    /**
     * Marks inactive mode indicators. applyThemeColors derives it from the accent and the toolbar
     * theme.
     */
    private int tintColor;
    /**
     * True from onServiceConnected until onStop or a disconnect. onStart and playTrackAt read it
     * to decide whether to bind.
     */
    private boolean serviceBound;
    /**
     * Non-null only while registered, between onStart and onStop. The null check in onStart
     * prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Views are cached after the first lookup. onStop drops seekBar and trackTitleView so they are
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;


    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate. At most one of the two is visible
     * at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set once a bind has been requested, even before it connects, so onStart does not bind a
     * second time. onStop clears it with serviceBound.
     */
    private boolean serviceStarted;
    /**
     * Feature switches, all set to true in the initializer. They gate both the context menu
     * entries and the handlers for those entries.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Toggled by blinkTimer on every tick, and decides whether the current time is shown or hidden
     * on the next tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the initializer on the thread that builds the activity. Posted runnables change
     * dialogs on that thread.
     */
    private final Handler handler;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop, so a pending result never redraws a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set by cacheConnection. Context menu actions use it directly when present and fall back to
     * service intents otherwise.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Last swatch color from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Last text given to setTrackTitle. It is saved as StatusText and compared with the no-track
     * string before the title is cleared.
     */
    private String statusText;

    /**
     * Track-info fields read by onPrepareDialog for dialog 2. They are saved and restored across
     * recreation under the TrackInfo* keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the info dialog. onPrepareDialog restores it with a posted scrollTo, and
     * each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The running fetch. Cancelling dialog 3 or destroying the screen cancels it through this
     * reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 should be open. The dialog's OK and cancel handlers clear it, and it is
     * saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * hasNewHtml compares a live stream's URL against it. A match skips the metadata fetch. It is
     * saved and restored under LastBad7Html.
     */
    volatile String errorHtml;
    /**
     * The item whose info is being fetched. It has to be set before showDialog(3), since
     * onPrepareDialog reads it. It is saved as GettingTrackInfo so a recreated screen can fetch
     * again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Whether the track resources must go through the playlist manager. It decides how the list is
     * loaded, whether it is saved on stop, whether a refresh item exists and what onRestart does.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the list are ready. Both
     * onServiceConnected and refreshPlaylistView check it and then clear it.
     */
    private boolean needsRefresh;
    /**
     * The info layout inflated for dialog 2, and filled again on every show.
     */
    private View trackInfoView;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and stays null when the refresh item is removed.
     * Animation requests made while it is null are deferred through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh animation was requested before the menu existed. onCreateOptionsMenu starts it and
     * then clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * -1 when no sound request is pending. Otherwise it holds 1, 2 or 3 for ringtone, notification
     * or alarm, and doubles as the permission request code.
     */
    private int permissionRequestCode;
    /**
     * Track index of the pending sound request, or -1. It is always set and cleared together with
     * permissionRequestCode.
     */
    private int pendingTrackIndex;
    private Playlist playlist;
    /**
     * Re-read in onStart from the stored default play mode.
     */
    private PlayerType playerType;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession loadTask;
    /**
     * One toast reused by showToast. It is created on first use.
     */
    private Toast toast;

    { // Instance initializer
        blinkVisible = false;
        handler = new Handler();
        playerType = PlayerType.STREAM;
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
        toast = null;
        accentColor = -536870913;
        tintColor = -536870913;
        serviceBound = false;
        serviceStarted = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
    }

    /**
     * Toggles the current-time label on each tick while paused. blinkVisible starts false, so the
     * first tick hides the time.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may not be looked up yet. Until it is, ticks do nothing and blinkVisible
            // does not flip.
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
     * Connection to AudioService. Binding happens in onStart and in playTrackAt. Connecting seeds
     * or shares the playlist and refreshes the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the running AudioService. Everything below assumes
            // it is set, so it is read first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused when the activity binds shows the blinking current
            // time at once, as it would after a Paused broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // The service's list can only be seeded or shared when this screen has a list of its
            // own.
            if ((playlist != null) && (audioService != null)) {
                Playlist list = audioService.getPlaylist();

                // An empty service takes this activity's playlist without starting playback.
                // setAutoPlay(false) keeps binding from starting audio.
                if ((list == null) || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(list)) {
                    playlist = list;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }

                // needsRefresh defers autoplay of the first track until the service is connected.
                if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // Indicators are drawn from stored preferences, so they are refreshed once a bind
            // completes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy, so null
            // checks alone do not show whether the service is still connected.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected it asks the service to load this screen's
     * cache file, Audio282815_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.queueLoad("Audio282815_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // loadTask is dropped together with the service that owned it.
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    /**
     * Refreshes position every 1000 ms and reposts itself only while the service is playing. A
     * position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;

                if (seekBar != null) {
                    // Read once per tick, so the bar and the label show the same value.
                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The loop ends by itself once playback stops. A Playing broadcast calls
                    // updateSeekBar, which starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * -1 until onCreate fills it from ColorUtils.getAppNameResId. ColorUtils.getAppName receives
     * it for the fallback share text.
     */
    int themeColor;

    public Audio282815() {
        themeColor = -1;
    }

    /**
     * WRITE_SETTINGS needs a runtime check only from Android M; earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Builds the share text. Example: title "Song", album "A", year "1970" gives "Song (A, 1970)".
     * A remote item also gets " " plus its URL. With no title the URL alone is used. The result
     * always goes through R.string.listening_to, even when empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        String line;

        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            text = item.title;

            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);

            // Each part is added only if non-empty, joined by ", " in album, artist, year order.
            // Example: artist "B" and year "1980" with no album give "Song (B, 1980)".
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";

                if (hasAlbum) {
                    text += album;

                    if (hasArtist) {
                        text += ", " + artist;
                    }

                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;

                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }

                text += ")";
            }

            // Only items that report a shareable URI get their URL appended. Local and asset
            // tracks keep just the title text.
            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }

                text += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            text = item.uri;
        }

        line = getString(R.string.listening_to, text);

        return line;
    }

    /**
     * Remembers the request code (1 ringtone, 2 notification, 3 alarm) and track so the async
     * permission result can finish the job. Both go back to -1 once the sound is set, refused or
     * cancelled.
     */
    private void trySetSound(int permissionRequest, int trackIndex) {
        permissionRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;

        // Storage permission is checked on every request, not cached. If Android wants a
        // rationale, the explanation dialog comes before the system prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    // The pending code and track stay set here.
                                    // onRequestPermissionsResult reads pendingTrackIndex before
                                    // clearing both.
                                    case DialogInterface.BUTTON_POSITIVE: // OK
                                        // The stored code is reused as the permission request
                                        // code, so onRequestPermissionsResult maps it back to a
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio282815.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                        break;

                                    // Any other button clears the pending request, so a later
                                    // permission result or activity return cannot act on it.
                                    default: // Cancel, etc.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // With no rationale the system prompt appears at once. The answer arrives in
                // onRequestPermissionsResult with this same code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
            }
        } else {
            // With storage permission already granted, the sound is set at once and no result
            // callback follows.
            switch (permissionRequest) {
                case 1: // Ringtone
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm sound
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default: // No action
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds and goes to the manager with the playlist file name. The result
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAge) {
        Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.action.LOAD",
                null, this, Audio282815_PlaylistManager.class);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282815_playlist.json");
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // The reply arrives asynchronously through playlistReceiver. It is only heard between
        // onStart and onStop.
        startService(serviceIntent);
    }

    /**
     * Fills the track-info fields for dialog 2. Shoutcast lines show only when shoutcastInfo is
     * not the object returned by ShoutcastInfo.empty(); that check compares references. Artist,
     * album and year are always blanked here.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty())) {
            String line = System.getProperty("line.separator");

            if (shoutcastInfo.getSongTitle().length() > 0) {
                // Example: title "Song", station "Radio One" gives "Song", two line separators,
                // then "Radio One".
                trackTitle = item.title + line + line + shoutcastInfo.getSongTitle();
            } else {
                trackTitle = item.title;
            }

            // Status 0 counts as offline and any other value as online. The five lines are status,
            // current with unique listeners, peak, maximum and bitrate, each separated by the
            // platform line separator.
            trackShoutcast = (shoutcastInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + line +
                    getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + line +
                    getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + line +
                    getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + line +
                    getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackTitle = item.title;

            trackShoutcast = "";
        }

        // This path never has tag data, so earlier artist, album and year values are cleared
        // instead of shown against a stream.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    //
    // Show the track information dialog with some Shoutcast metadata.
    //
    void displayTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Cleared before posting. A cancel of dialog 3 after this point finds no task and no item,
        // so the result about to be shown is not discarded.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Posting runs the dialog changes on the handler's thread, whatever thread delivered the
        // result.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed, not just dismissed, so the next request builds a fresh
                    // progress dialog and fetch.
                    removeDialog(3);
                    showTrackInfo(item, shoutcastInfo);
                    // Each new result starts at the top of the info box instead of at the last
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The tag callbacks (Audio282815_TrackInfoCallback, Audio282815_ShowTrackInfoRunnable) call
     * these three around filling the track fields. The new track info starts at the top of its box.
     */
    void resetTrackInfoState() {
        // onPrepareDialog posts a scroll to this value, so 0 shows the new info from its first
        // line.
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 reads the fields when it is prepared, so no view is left to refresh here.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * The fetch is over: no task is left to cancel and no item to fetch again after a restart.
     */
    void stopTrackInfoFetch() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * SEQUENTIAL and unknown modes restore the plain shuffle icon with tint. Only SHUFFLE gets the
     * accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // SHUFFLE keeps the current drawable and only switches to the accent color. Accent
                // marks an active mode and tint an inactive one.
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The local list and the service's list get the same mode. The service list is not shuffled
     * again when it is the local list just shuffled. The mode is written synchronously under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local list gets the mode first, so the comparison with the service's list below
            // sees any new order.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist list;

        if (audioService != null) {
            list = audioService.getPlaylist();
        } else {
            list = null;
        }

        if (list != null) {
            list.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!list.hasSameOrder(playlist)) {
                        list.shuffle();
                    }
                } else {
                    list.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // loadShuffleMode reads this key, so the indicator and the options menu follow the value
        // written here.
        SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and show no toast. Button clicks pass a message.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS use the accent, while OFF and
     * unknown modes use the plain icon with tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service, the local list, the indicator and the REPEAT_MODE preference are kept in step.
     * A null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // loadRepeatMode reads this preference, so the next click or menu opening starts from the
        // mode written here.
        SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button argument. Backing out
     * of the dialog calls cancelListener instead of either button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog builder;

        builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();

        builder.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button only shows when playing and the service is on this list. Exactly one of
        // play and pause is visible.
        boolean isPlaying = playing && isPlayingThisPlaylist();

        // The button is looked up once and then cached. A layout without it only skips the
        // visibility change.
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
     * True when the URL is non-null and differs from errorHtml. Example: with errorHtml equal to a
     * stream's URL, onPrepareDialog skips the fetch and shows empty Shoutcast info.
     */
    private boolean hasNewHtml(String html) {
        return (html != null) && (!html.equals(errorHtml));
    }

    /**
     * Saves the pending sound request and offers the system write-settings screen for this
     * package. The return lands in onActivityResult as request 50, which retries trySetSound if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int permissionRequest, int trackIndex) {
        permissionRequestCode = permissionRequest;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE: // Configure
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                                startActivityForResult(intent, 50);
                                break;

                            default: // Cancel, etc.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing changes, not even the service's start index.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.prepare();

                // If current.matches(playlist) holds, no index lookup is done. Only the playback
                // state is copied.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        // A service playing a list that doesn't match the new one keeps its own
                        // list. Nothing is handed over and pendingTrackIndex is left alone.
                        return;
                    }

                    // Example: if index 4 of the service list holds the item the service is on, 4
                    // is used directly. If not, that item is looked up in the new list, say at 2,
                    // and 2 becomes the new list's current index.
                    int index = current.getCurrentIndex();

                    // The service list's index is used only when it points at the item the service
                    // is really on. Otherwise the service's current item is searched in the new
                    // list, first as an item and then by its URL.
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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

                    // An index of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state, so it reflects playing or
                // paused before it replaces the old list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist in this class is followed by pendingTrackIndex = 0. Keep the two
            // together.
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing and does not create the toast.
        if ((text != null) && (text.length() > 0)) {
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
     * menuColor -1 means the accent comes from the toolbar theme's primary color. With no toolbar
     * theme the accent keeps its current value. Accent colors the transport controls and times,
     * and tint colors the mode indicators.
     */
    private void applyThemeColors(int menuColor) {
        if (menuColor == -1) {
            int toolbarThemeId;

            toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = menuColor;
        }

        // The tint starts equal to the accent. When a toolbar theme exists it is replaced by that
        // theme's secondary text color, which is derived from the accent.
        tintColor = accentColor;

        int toolbarThemeId;

        toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        ImageView imageView;
        TextView textView;

        // Each control is looked up afresh and skipped if the layout lacks it, so a partial layout
        // still gets colored where it can.
        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A sound can only be set with external storage mounted, a playlist, and a valid index. Live
     * streams are refused. A ringtone needs telephony. The result comes back as a
     * SetRingtoneService broadcast.
     */
    private void setAsSound(int trackIndex, int soundType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without telephony is refused only for ringtones. Notification
                        // and alarm sounds still go ahead.
                        if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets only the item, the playlist folder and the sound
                            // type, and reports back through its RINGTONE_SET or ERROR broadcast.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Looked up once and cached. A layout without the view leaves the text unset.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // Stored even when the view is missing, so the text still reaches saved state and the
        // no-track checks.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects position locally, hands the whole list to the service, and asks it to play that
     * index. It does nothing until the service is connected or when the adapter has no row at
     * position.
     */
    private void playTrackAt(int position) {
        AudioItem currentItem = null;

        if (playlist != null) {
            // The local selection moves even when nothing plays, for example before the service is
            // connected.
            playlist.setCurrentIndex(position);
        }

        // recyclerView is dereferenced without a check, so this relies on onCreate having found
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(position);
        }

        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // Autoplay is turned off. The track to play is named by TRACK_INDEX in the intent
                // sent next.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached view makes updateSeekBar fetch it again and set the new
                // track title. It only does that while trackTitleView is null.
                trackTitleView = null;

                // When not yet bound, the play intent is also used to bind. onServiceConnected
                // then updates the seek bar.
                if (!this.serviceBound) {
                    this.serviceStarted = true;
                    bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looked up once and cached, like the other time and title views.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The timer's runnable hides and shows the current time on each tick. stopBlinking halts it
     * and leaves the time visible.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Returns the seek bar and the current time to zero, as a Stopped broadcast needs.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Indicators follow the stored preferences rather than the playlist fields, so they match what
     * the menu will check.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Request 50 is the return from the write-settings screen. The pending sound is retried only
     * if that access was granted and the request is still pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be pending. A cancel in the explanation dialog has
                // already reset them to -1, and then nothing is retried.
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    trySetSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks from the transport buttons and mode indicators registered in onCreate,
     * telling them apart by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    int trackIndex;

                    // Without a playlist, track 0 is requested.
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    // The local list is handed over before the play intent, so TRACK_INDEX refers
                    // to a position in this list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go straight to the service, whatever list it is playing.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on another list, previous and next only move the local
                // selection and redraw. Nothing plays.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button flips between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode mode = loadShuffleMode();

                // Any stored mode other than SEQUENTIAL counts as on, so the next click turns
                // shuffle off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();

                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Context menu items carry the track index as item id and the action as group id; see
        // onCreateTrackContextMenu.
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            AudioItem audioItem;

            switch (item.getGroupId()) {
                case 6: { // Track info
                    // Showing dialog 3 makes onPrepareDialog start the fetch for
                    // pendingTrackInfoItem, so the item has to be set first.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 4: { // Share
                    // A share with no playlist or no item only shows a toast. The chooser opens
                    // only when an intent was built.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String trackName = describeTrack(audioItem);

                                if (trackName.length() == 0) {
                                    trackName = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Ringtone, notification and alarm first need WRITE_SETTINGS through the system
                // settings screen (request 50). trySetSound then checks storage permission. The
                // group id doubles as the permission request code.
                case 1: { // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            trySetSound(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }

                    break;
                }

                case 2: { // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            trySetSound(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }

                    break;
                }

                case 3: { // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            trySetSound(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }

                    break;
                }

                // Play and play cached both go through playTrackAt, which plays the local list
                // from this row.
                case 14: { // Play
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 15: { // Play cached
                    playTrackAt(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16: { // Pause
                    if ((audioService != null) && (playlist != null)) {
                        // Pause acts only on the row the service is on, within this same list.
                        // Other rows are ignored but still count as handled.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }

                case 17: { // Stop
                    if ((audioService != null) && (playlist != null)) {
                        // Stop follows the same rule as pause: only the service's current track on
                        // this list.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;
                }

                // With the service on this list and the track playable, playback seeks to 0 and
                // the cached progress resets. Otherwise only the cached progress resets, and only
                // when the cache service is bound.
                case 18: { // Rewind
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }

                            needUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                needUpdate = true;
                            }
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter;

                            adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                case 19: { // Delete cached file
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(trackIndex);

                        if (cachedItem != null) {
                            // Uses the bound cache service when there is one; otherwise the same
                            // request goes as an intent that starts the service.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(cachedItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", cachedItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }

                case 11: { // Download and play
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);

                        // Live streams and non-cacheable items are never downloaded. AUTOPLAY true
                        // plays the file when the download ends.
                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // The third argument matches the AUTOPLAY extra on the intent
                                // path: true here, false for download only.
                                cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", downloadItem.uri);
                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;
                }

                case 12: { // Download only
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);

                        if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Download only sends the same request as download and play, with
                                // autoplay false.
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", downloadItem.uri);
                                serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }

                // Cancelling only works through a bound cache service. Without one this does
                // nothing.
                case 13: { // Cancel download
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem downloadItem = playlist.getItem(trackIndex);

                            if (downloadItem != null) {
                                cacheService.cancelDownload(downloadItem.uri);
                            }
                        }
                    }

                    break;
                }

                // Unknown groups return here without setting handled, so the base class decides.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            // Every known group counts as handled, even when a guard skipped the action.
            handled = true;
        } else {
            // Item id -1 carries no track index, so the base class decides.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state, and then gets a
     * playlist, from the manager when it is expandable or straight from resources when it is not.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The views looked up below come from the content layout, so super.onCreate has to run
        // first.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282815_activity_title);

        // The controls come from a stub in the main layout. If inflation gives nothing back the
        // stub is hidden so no empty space remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control sends its clicks to this activity, and onClick tells them apart by view id.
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

        ImageButton imageButton;

        imageButton = (ImageButton) findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler. Several handlers call getAdapter() on it without
        // a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no theme color was set, so the scheme default is used.
        if (themeColor == -1) {
            themeColor = ColorUtils.getAppNameResId(this);
        }

        boolean expanded = false;

        // Restores state written by onSaveInstanceState. The keys have to match there, including
        // LastBad7Html.
        if (savedInstanceState != null) {
            boolean value;

            value = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = value;
            errorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pending track-info request is treated like an open dialog when choosing
            // the playlist age.
            if (pendingTrackInfoItem != null) {
                expanded = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            // 0 is the fallback when the dialog was not showing at save time and the key was never
            // written.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The title shows the restored text at once instead of waiting for the next service
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Starts false on every create, restored or not.
        needsRefresh = false;

        // While the manager is already loading or expanding, no new load starts. Its broadcast
        // delivers the list. The expandable flag is only recomputed on a fresh start.
        if (Audio282815_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282815_track_types, R.array.Audio282815_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio282815_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282815_track_types, R.array.Audio282815_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge;

                // maxAge is in milliseconds: 0 while track info is open or pending, otherwise 24 *
                // 60 * 60 * 1000 = 86,400,000.
                if (showingTrackInfo || expanded) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                }

                loadPlaylistFromFile(maxAge);
            } else {
                // A non-expandable playlist is built directly from the resource arrays, with
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same key string also serves as the fallback asset folder in onPrepareDialog
                // and as the expander key in expandPlaylist.
                expander.key = "Audio282815/playlist_768762_703316_282815";
                expander = expander.fromResources(this, R.array.Audio282815_track_files, R.array.Audio282815_track_titles, R.array.Audio282815_track_descriptions, R.array.Audio282815_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                // Built synchronously, so the list appears without waiting for a manager
                // broadcast.
                playlist = expander.build();

                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad goes into the contentAdLayout container of this layout.
        AdHelper.loadContentAd(this, adLayout);

        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: { // Track info
                // Inflated with no parent because the dialog owns it. onPrepareDialog refills it
                // on every show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both mark track info as closed, so
                                // onSaveInstanceState records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: { // Getting track info
                ProgressDialog progressDialog;

                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so its result never opens dialog 2.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running task is cancelled. The pending item is dropped with it,
                        // so a saved state does not start the fetch again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // An enabled share item is always shown as an action with its icon. A disabled one is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item;

            item = menu.findItem(R.id.share);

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

        // The refresh item exists only for expandable playlists. An animation requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            // The item is kept so startRefreshAnimation and stopRefreshAnimation can expand or
            // collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater goes to the base class's three-argument version, which decides the return
        // value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The running info fetch is cancelled and the service reference dropped. Any callback that
     * still arrives finds no pending item.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Goto current track
            case R.id.goto_current_track: {
                // This screen has no current-track jump, so it only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            // Refresh
            case R.id.refresh: {
                // The list position is saved first, so refreshPlaylistView scrolls back to it when
                // the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // Stop
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Shuffle mode - Off
            case R.id.shuffle_mode_off: {
                // Menu paths pass null, so no toast appears. handled stays false, and the base
                // class also sees these items.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // Shuffle mode - On
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat mode - Off
            case R.id.repeat_mode_off: {
                // Repeat modes change only when a playlist exists. Otherwise the item is passed on
                // to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            // Repeat mode - Repeat single track
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            // Repeat mode - Repeat all tracks
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            // Share
            case R.id.share: {
                // Prefers the service's title while prepared, skipping the no-track placeholder,
                // and adds the URL for remote items. It falls back to the playlist's current item,
                // then to the theme color name.
                String trackName = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.hasShareableUri()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }

                        trackName += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackName = describeTrack(currentItem);
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        // Unhandled items, and handled ones that reach this line as false, are passed to the base
        // class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and current track are saved whenever the screen leaves the
        // foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For id 2 it fills the info view from the track fields, and for id
     * 3 it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // With showingTrackInfo false the view is not touched, so it keeps whatever it showed
            // last.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty title shows the no-title text rather than a blank heading.
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View tableRow;
                tableRow = trackInfoView.findViewById(R.id.artist_heading);
                View tableRow2;
                tableRow2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, line and text are shown together only when its value is
                // non-empty, and are all hidden otherwise.
                if ((trackArtist != null) && (trackArtist.length() > 0)) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                tableRow = trackInfoView.findViewById(R.id.album_heading);
                tableRow2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                tableRow = trackInfoView.findViewById(R.id.year_heading);
                tableRow2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackYear != null) && (trackYear.length() > 0)) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                tableRow = trackInfoView.findViewById(R.id.shoutcast_heading);
                tableRow2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                tableRow = trackInfoView.findViewById(R.id.description_heading);
                tableRow2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackDescription != null) && (trackDescription.length() > 0)) {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.VISIBLE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView;

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // The post lets the scroll run after layout, once the new text has a
                        // height, so a restored position is not cut short.
                        if (scrollView != null) {
                            // Delayed scrolling.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (tableRow != null) {
                        tableRow.setVisibility(View.GONE);
                    }

                    if (tableRow2 != null) {
                        tableRow2.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Showing dialog 3 is what starts the fetch. Live streams ask for Shoutcast metadata,
            // assets are read from the APK, and other items use RemoteInfoTask. Each path ends in
            // dialog 2.
            final AudioItem item;

            item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URL equals errorHtml is not fetched again and gets empty
                    // Shoutcast info.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio282815_StreamInfoCallback(this, item));

                        // Kept so cancelling dialog 3 or onDestroy can stop the fetch.
                        trackInfoTask = task;

                        task.execute(item.uri);
                    } else {
                        displayTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoCallback listener = new Audio282815_TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        try {
                            String assetFileName;

                            assetFileName = item.uri;

                            // Asset paths are relative to the playlist folder. Example: folder
                            // "music" and url "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : "Audio282815/playlist_768762_703316_282815";
                            // An empty folder leaves the URL as a path from the asset root.
                            if ((folder != null) && !("".equals(folder))) {
                                assetFileName = folder + "/" + assetFileName;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
                            task.execute(descriptor);
                        } catch (IOException e) {
                            // The fetch is dropped and the item-only runnable is posted. It
                            // therefore runs after this prepare has returned and dialog 3 has been
                            // shown.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio282815_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No pending item, for example after a restore with nothing in flight, so the
                // progress dialog just closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // Shuffle mode
        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                int itemId;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;

                    // Any mode other than SEQUENTIAL checks the "on" item.
                    default: // Shuffle
                        itemId = R.id.shuffle_mode_on;
                        break;
                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    default: // Off
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(itemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match trySetSound's request codes. Pending state is cleared after every result,
     * including codes passed to super. An empty grantResults counts as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // pendingTrackIndex still holds the track saved by trySetSound, because it is
                    // cleared only after this switch.
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists resync on restart: an expanded status re-expands, and a saved
        // one reloads with a 24 hour limit.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282815_PlaylistManager.getStatus(this);

            // An expanded status expands again, a saved one reloads, and any other status does
            // nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000); // 24 hours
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
     * retainingInstance is true across a configuration change until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        boolean value;

        // Saved only while a fetch is pending. onCreate treats its presence as a pending request
        // and loads the playlist with no age limit.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Keys must match those read in onCreate, "LastBad7Html" included.
        savedInstanceState.putString("LastBad7Html", errorHtml);
        value = showingTrackInfo;
        savedInstanceState.putBoolean("ShowingTrackInfo", value);

        // Save the scroll position in the track info dialog.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView;

            scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        value = startProgressWhenReady;
        savedInstanceState.putBoolean("StartProgressWhenActionReady", value);
        value = needRefreshAction;
        savedInstanceState.putBoolean("NeedRefreshAction", value);
        value = playlistExpandable;
        savedInstanceState.putBoolean("PlaylistIsExpandable", value);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter filter;

        // The default play mode is read again on every start, so a changed preference takes effect
        // after returning to the screen.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // serviceStarted blocks a second bind while the first is pending. onStop clears both flags
        // so the next start binds again.
        if (!serviceBound && !serviceStarted) {
            Intent serviceIntent;

            serviceStarted = true;
            // The START action binds with BIND_AUTO_CREATE, and onServiceConnected completes the
            // setup.
            serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop. The null check
        // prevents double registration.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the bind completes audioService may be null, which leaves the seek bar disabled
        // until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is busy saving or expanding it.
        if (playlistExpandable && !Audio282815_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling here makes onPostExecute skip the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here lets the service outlive the screen while playback continues.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears any deferred start, so a later screen shows no
        // stale spinner.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the controls background is left as is. textColor still
        // reaches applyThemeColors, where -1 means use the theme.
        if (color != -1) {
            toolbarColor = color;

            // Music controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while registered between
     * onStart and onStop.
     */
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
     * Handles the manager's replies. A loaded or expanded list replaces the local one and goes to
     * the service, a failed load triggers an expand, and an expand error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean sameList;

                // sameList is computed before the local playlist is replaced. It is true when the
                // service has no list, and false when no service is bound.
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();

                    if (playlist != null) {
                        sameList = playlist.isSameAs(Audio282815.this.playlist);
                    } else {
                        sameList = true;
                    }
                } else {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                // The manager hands the list over through a static getter. A null list leaves the
                // screen unchanged.
                Playlist list = Audio282815_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    // The loaded list gets the repeat and shuffle modes stored in preferences, not
                    // the ones saved with it.
                    Audio282815.this.playlist = list;
                    Audio282815.this.playlist.repeatMode = repeatMode;
                    Audio282815.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio282815.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // A loaded list is written back at once through the playlist manager.
                    savePlaylist();

                    // sameList is only true with a bound service, so audioService is non-null
                    // here. The service switches to the freshly loaded instance.
                    if (sameList) {
                        audioService.setPlaylist(Audio282815.this.playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshed after the service has the new list, since updateSeekBar checks
                    // isPlayingThisPlaylist.
                    updateSeekBar();

                    if (audioService != null) {
                        // A paused service on this list resumes the blinking time, as after a
                        // Paused broadcast.
                        if (isPlayingThisPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                // PLAYLIST_EXPANDED arrives when that is done.
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList;

                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();

                    if (playlist != null) {
                        sameList = playlist.isSameAs(Audio282815.this.playlist);
                    } else {
                        sameList = true;
                    }
                } else {
                    sameList = false;
                }

                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;

                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                // The same handoff as for a loaded list. The manager fills the seed list from
                // expandPlaylist.
                Playlist list = Audio282815_PlaylistManager.getCurrentPlaylist();

                if (list != null) {
                    Audio282815.this.playlist = list;
                    Audio282815.this.playlist.repeatMode = repeatMode;
                    Audio282815.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio282815.this.playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The expand request asks the manager to save afterwards, so no savePlaylist
                    // call is made here.
                    if (sameList) {
                        audioService.setPlaylist(Audio282815.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops whether or not a list came back.
                stopRefreshAnimation();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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
     * Drives the controls from AudioService broadcasts. State changes set the play and pause
     * buttons, blinking and title, position updates move the seek bar, and text or error messages
     * go to the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service holds a list matching this
            // one. Another screen's playback leaves this UI untouched.
            if (isPlayingThisPlaylist()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString;

                    stateString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state;
                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws on anything else, null included.
                    state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state) {
                        case Playing: {
                            // Playing refreshes the seek bar, which restarts the once-a-second
                            // update loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }

                        case Paused: {
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        }

                        case Stopped: {
                            // Stopped zeroes the bar and the time, so a later play starts from a
                            // clean display.
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop the title is cleared, unless it already shows the no-track
                            // text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }

                        // Preparing already shows the pause button and a zeroed position, before
                        // the track can report its duration.
                        case Preparing: {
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
                        }

                        default: {
                            break;
                        }
                    }

                    // Rows are redrawn after every state change so the playing and paused markers
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra counts as position 0.
                        int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");

                    // An empty now-playing text becomes the no-track string. Non-empty text is
                    // blanked while the service is stopped, unless the title already shows
                    // no-track.
                    if ((text != null) && (text.length() != 0)) {
                        if (audioService != null) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }

                    setTrackTitle(text);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");

                    // A null error message leaves the title unchanged.
                    if (text != null) {
                        setTrackTitle(text);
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

    /**
     * Reconciles cache entries for every track in the list with the files on disk and with what
     * the service is playing. The activity field must be set before execute. The result is true
     * when any entry changed, which triggers a list redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio282815 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean done;

            // Needs both a list and a connected cache service. Otherwise it reports no change.
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Example: with autoDelete false, a downloaded entry never reaches the exists
                // check, so fileExists stays false and the entry is marked not downloaded.
                boolean autoDelete = CacheSettings.isStorageAvailable();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    if (playingList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service is on another list, an empty item is compared, so no
                        // track counts as the current one.
                        currentItem = AudioItem.empty();
                    }

                    done = false;
                    int itemCount = activity.playlist.size();

                    // isCancelled is checked for every item, so onStop can end the loop early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean sameItem = item.isSameTrack(currentItem);

                            // If it is in the cache, update the cache item from the file status.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;

                                    if (autoDelete && (url != null) && (url.length() > 0)) {
                                        String filePath = activity.cacheService.getFilePath(url);
                                        File audioDataFile = new File(filePath);

                                        if (audioDataFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // A downloaded entry without a confirmed file on disk is
                                    // marked not downloaded.
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        done = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are only downloaded when auto-queue is on, and
                                // never for live or non-cacheable items.
                                if (autoQueue && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING mark left on a track the service is
                                    // not on is reset to STOPPED.
                                    if (!playingList || !sameItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        done = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while sound is
                            // running, or PAUSED. A stopped service leaves its mark unchanged.
                            if (playingList && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }

                                    done = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    done = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file check runs; playback marks are left as they
                    // are.
                    done = false;
                    int itemCount = activity.playlist.size();

                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            // If it is in the cache, update the cache item from the file status.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;

                                    // The same file check as the branch above, with the same
                                    // dependence on autoDelete.
                                    if (autoDelete && (url != null) && (url.length() > 0)) {
                                        String filePath = activity.cacheService.getFilePath(url);
                                        File audioDataFile = new File(filePath);

                                        if (audioDataFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        done = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                done = false;
            }

            // Boxed because the raw AsyncTask result is an Object. onPostExecute casts it back.
            return new Boolean(done);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean done = (Boolean) result;

            // A task cancelled in onStop never touches the list.
            if (!isCancelled()) {
                if (done) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The adapter is created once, and later loads only swap its playlist. The scroll position
     * comes from this activity's preferences.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            SharedPreferences preferences;

            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter;

                adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282815);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity and separate from the shared mode
            // preferences.
            preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                // listIndex is written by savePlaylistPosition and is 0 before the first save.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (needsRefresh && (playlist != null) && (audioService != null)) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // Deferred autoplay of track 0 runs only while the service is stopped, or paused
                // on a different list.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }

                needsRefresh = false;
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids set here are the action codes read in onContextItemSelected, and the item id is
     * the track index. The ringtone entry appears only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item;
                item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    // A null item still gets the sound and share entries, just no info entry and
                    // no title.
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
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the "material" key to the shared navigation checker.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are listed by class name in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282815_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Finds the seek bar again on every call because onStop clears it. It is enabled only while
     * the service is on this list. Max and progress are in the service's duration and position
     * units.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Max is set before progress, because SeekBar clamps progress to the current
                    // max and an older, shorter duration would cut it.
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled only when the cached view was dropped, as playTrackAt
                    // and onStop do.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position;

                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();

                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second refresh loop, which stops itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on every call and replaces the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on the list the service is playing. The
                        // time label still follows the drag otherwise.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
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

                // updatePlayPauseButtons also requires this list, so both checks apply.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled when the service is on another list or not connected, so drags cannot
                // seek it.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The manager's current playlist is set before the SAVE intent goes out, since the save works
     * from that list.
     */
    private void savePlaylist() {
        Intent serviceIntent;
        serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.action.SAVE", null, this, Audio282815_PlaylistManager.class);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282815_playlist.json");
        Audio282815_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the stored modes. The manager fills it
     * from the resource ids, saves the result and broadcasts PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent serviceIntent;
        serviceIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282815.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282815_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio282815/playlist_768762_703316_282815";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist saved = expander.build();
        Audio282815_PlaylistManager.setCurrentPlaylist(saved);

        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282815_track_files);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282815_track_titles);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282815_track_descriptions);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282815_track_types);
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282815_playlist.json");
        serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Before the menu exists, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The stored name must be a RepeatMode constant; valueOf throws otherwise. The fallbacks below
     * run only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences;

        preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            // OFF is the default when the key has never been written.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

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
     * The stored name must be a ShuffleMode constant; valueOf throws otherwise. It defaults to
     * SEQUENTIAL when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences;

        preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);

        if (preferences != null) {
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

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
     * -1 from the layout manager (no fully visible row) is stored as 0. Track and state are saved
     * only when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Example: while the list is scrolled so no row is fully visible, 0 is stored and the
            // next restore scrolls to the top.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences;

            preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor;

                editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // currentTrack can be -1 when the list has no selection.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one, whether playing, paused or
     * stopped.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing;

        playing = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist audioServiceList = audioService.getPlaylist();

                if (playlist.isSameAs(audioServiceList)) {
                    playing = true;
                }
            }
        }

        return playing;
    }

    /**
     * Reports telephony unless the manager exists and says PHONE_TYPE_NONE. A missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean retValue = true;

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            retValue = false;
        }

        return retValue;
    }
}
