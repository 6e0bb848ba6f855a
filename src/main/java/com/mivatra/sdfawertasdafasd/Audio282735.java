/*
 * Drives a music-player screen that lists one playlist, mirrors the state of a bound AudioService
 * and offers per-track actions such as ringtone setting, sharing and track details. The playlist
 * comes from the playlist manager service: a LOAD request whose reply reaches
 * PlaylistManagerReceiver, with EXPAND as the fallback. A non-expandable playlist is built
 * straight from resource arrays instead. onStart binds the player and registers the receivers, and
 * onStop saves, unbinds and unregisters them. Player broadcasts update the title, seek bar,
 * buttons and blinking time only while the service plays this playlist. Shuffle and repeat live in
 * named preferences; list position lives in the activity's own preferences.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own listener for three sources: control-bar clicks arrive in onClick, adapter row
 * taps in onTrackSelected and row long-presses in onCreateTrackContextMenu, with the chosen
 * context entry coming back through onContextItemSelected.
 */
public class Audio282735 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean sFirstRun = true;
    private static AndromoActivity.NavigationChecker sActivityHelper = new AndromoActivity.NavigationChecker();

    // Interface to AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless isPlayingThisPlaylist() holds, so a service busy with
         * another playlist never changes this screen. STATE_CHANGED turns the state extra into a
         * PlaybackState with valueOf, which throws IllegalArgumentException for an unknown name
         * and NullPointerException when the extra is missing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    int playerType = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading: the title is taken from the service, the pause
                        // button is shown, and progress and time reset to zero until
                        // POSITION_CHANGED broadcasts arrive.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // seekBar may have been cleared by onStop, so it is looked up again before
                        // being reset. The title is blanked unless it currently shows the no-track
                        // string, so that message stays visible after a stop.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // updateSeekBar re-reads max, position and duration from the service and
                        // schedules progressUpdater, so the bar advances on its own between
                        // POSITION_CHANGED broadcasts.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // The play button returns and the current time starts blinking; Preparing,
                        // Stopped and Playing each call stopBlinking, which forces the time
                        // visible again.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Every row is rebound after each state change, whatever the new state is;
                    // recyclerView is not null-checked here and relies on onCreate having set it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra is used both as bar progress and as formatted time,
                        // on the same scale that updateSeekBar takes the bar's max from
                        // getDuration; a missing extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(formatTime(seekPosition));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // Picks the title text: a missing or empty text becomes the no-track string;
                    // while the service is stopped a non-empty text is replaced by an empty one
                    // unless the title already shows the no-track string; otherwise the text is
                    // shown as sent.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title text; a broadcast without a message
                    // leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Interface to AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Interface to SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Interface to PlaylistManager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies: LOADED and EXPANDED swap in the playlist the
         * manager stored, NOT_LOADED falls back to expandPlaylist, and an ERROR with status
         * ERROR_EXPANDING stops the refresh spinner. PLAYLIST_SAVED is matched and changes nothing
         * on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; a service holding no playlist at all also counts as playing this one
                // and is handed the new list below.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read from preferences before the swap and written onto the new
                // playlist, so whatever modes the loaded file carried are replaced by the current
                // saved choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // getCurrentPlaylist() hands over the playlist the manager stored. When it returns null this
                // broadcast changes nothing.
                Playlist newPlaylist = Audio282735_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // When bound, syncServicePlaylist already hands the new list to the service
                    // while keeping its current track; the setPlaylist further down repeats that
                    // for the playingThisPlaylist case, again with startIndex reset to 0.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Sends the new list back to the manager with a SAVE request, so the stored
                    // copy carries the modes applied just above.
                    savePlaylist();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is refreshed for the new list, and blinking restarts only when
                    // the service holds this list and is paused.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // expandPlaylist also starts the refresh spinner, which EXPANDED or an
                // ERROR_EXPANDING status stops.
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for LOADED, except that no SAVE is sent here and the seek bar is
                // not refreshed; expandPlaylist already asked the manager to save after expanding.
                boolean playingThisPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282735_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh animation stops even when getCurrentPlaylist() returned null, so the spinner does
                // not stay on after an expand.
                stopRefreshAnimation();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local hides the statusText field, so the title text is untouched.
                // PlaylistStatus.valueOf throws for an unknown status name; only ERROR_EXPANDING
                // has an effect, ending the spinner started by expandPlaylist.
                String statusText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, which nulls it; the null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * View inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved across recreation and applied through a
     * posted scrollTo in onPrepareDialog; every fresh result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, set by the fetch callbacks or showTrackInfo and saved in
     * onSaveInstanceState. A null or empty value hides that section, except the title, which falls
     * back to the no-title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog is up, saved as a
     * Parcelable across recreation, and cleared on completion, error, cancel and in onDestroy.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; completion paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch reported status -3 or -1; isNewErrorHtml
     * compares against it so that stream is not queried again. volatile makes a write from any
     * thread visible to later reads.
     */
    volatile String lastBadHtml;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; nearly every
     * method null-checks it because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The list shown by the adapter. After onServiceConnected adopts the service's equivalent list
     * this field holds the very object the service plays, so changes to it reach the player
     * directly.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, even when no title view exists; compared with the
     * no-track string by AudioServiceReceiver and saved across recreation.
     */
    private String statusText;

    private CacheSession playlistLoader;
    /**
     * Background pass that reconciles cache records with disk and player state; onStop cancels it
     * and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refresh action item; null before the menu exists or when the refresh action was removed, in
     * which case the animation methods fall back to the refreshAnimating flag.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means not resolved yet; onCreate replaces it with ColorUtils.getAppNameResId, and the
     * value is then passed to ColorUtils.getAppName when share text needs a fallback.
     */
    int themeColor = -1;
    /**
     * True while the track info dialog is open; its OK button and cancel clear it, and a saved
     * true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * When set, the next refreshPlaylistView or service connection starts playback at track 0 and
     * clears it; onCreate starts it false.
     */
    private boolean pendingRefresh;
    private boolean retainedForConfigChange;
    /**
     * Remembers a refresh animation requested while refreshMenuItem was null; onCreateOptionsMenu
     * starts it once the item exists, and it is saved under StartProgressWhenActionReady.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu action is kept; onCreate sets it true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager has to expand; it gates saving
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * A ringtone action waiting for a permission or settings screen: the request code (1 to 3)
     * and, in pendingRingtoneType, the playlist item index that onContextItemSelected passed. -1
     * in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private android.widget.Toast toast = null;

    /**
     * selectedColor tints active controls and shuffle or repeat when on, unselectedColor tints
     * them when off; both start equal, and applyToolbarColors replaces them from the toolbar theme
     * or the swatch text colour.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;

    private int toolbarColor;

    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect;
     * serviceBindRequested keeps onStart from calling bindService a second time while a bind is
     * still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility the next blink tick applies to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so runnables posted to it run on the thread that constructed the
     * activity, where the dialogs are removed and shown.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Finishes the bind started in onStart or playTrackAt: the service instance comes from the
     * binder's serviceReference, then the seek bar, blink state, playlist and mode indicators are
     * brought in line with it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // Keep the time display blinking while the player is paused
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two lists: a service with no or an empty list receives ours with
            // startIndex 0 and autoplay off; a service already holding an equivalent list keeps
            // it, and the activity and adapter switch to that same instance; any other non-empty
            // list is left in place.
            if (playlist != null && audioService != null) {
                // Check to see if the service still has the same playlist.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // The service has no playlist; send it the one we have.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(activePlaylist)) {
                        playlist = activePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // Make sure our adapter is also referencing it
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(activePlaylist);
                        }
                    }
                }

                // A refresh that became pending before the bind completed starts playback from the
                // first track now and is then cleared.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Indicators follow the preference values rather than the service's own modes, so they
            // always show the saved choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it queues the load of the cache data file, and
     * on disconnect it drops the bound flag and playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.queueLoad("Audio282735_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    // Toggles the visibility of the current time while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the current-time view and then flips it, so two ticks
        // make one hidden/visible cycle; stopBlinking stops the timer and forces the view visible.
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

    /**
     * Turns a service position or duration into label text through TimeFormatter; callers show the
     * literal 0:00 instead whenever the service reports -1.
     */
    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Ids of the two managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog; preparing the fetching dialog starts the request and the info dialog shows
     * its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    // Permission request
    private void requestRingtonePermission(int requestCode, final int ringtoneType) {
        // The request is stored first so the dialog listener and onRequestPermissionsResult can
        // finish it later. Callers pass the playlist item index as the second argument, and it is
        // forwarded as setAsRingtoneOfType's item index; request codes 1, 2 and 3 map to types 1,
        // 2 and 4.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog gives this one listener to both buttons, so it branches: the
                // positive button starts the system request with the stored code, and any other
                // button drops the pending request.
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio282735.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Storage access is already granted, so the action runs at once. Example: request code
            // 3 with item index 5 calls setAsRingtoneOfType(5, 4). An unknown code does nothing
            // but still clears the pending state.
            switch (requestCode) {
                case 1:
                    setAsRingtoneOfType(ringtoneType, 1);
                    break;
                case 2:
                    setAsRingtoneOfType(ringtoneType, 2);
                    break;
                case 3:
                    setAsRingtoneOfType(ringtoneType, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Writing system settings needs an explicit grant only from API 23 on; earlier versions always
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    // Permission request
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        // Stores the request, then offers the system write-settings screen for this package. That
        // screen returns through onActivityResult with request code 50, which re-checks
        // canWriteSettings and resumes with the stored values.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * Keeps a single Toast, created on first use, and swaps its text for each message; null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns audio_event, the lowercased type name plus a suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A textColor of -1 means no swatch colour: the toolbar theme's primary text colour is used,
     * and if that theme attribute is absent selectedColor keeps its previous value.
     * unselectedColor is the theme's secondary text colour, with selectedColor as fallback;
     * shuffle and repeat get it until their indicator updates run.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarTextStyleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTextStyleResId != 0) {
                this.selectedColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTextStyleResId));
            }
        } else {
            this.selectedColor = textColor;
        }

        // Repeat and shuffle buttons use their own color when not selected
        unselectedColor = this.selectedColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            unselectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.selectedColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(selectedColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(selectedColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            shuffleIndicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            repeatIndicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(selectedColor);
        }
    }

    /**
     * Share text for one item: title, then artist, album and year joined by commas in brackets,
     * then the URI when shareable, all wrapped in listening_to. Example: title Song, artist A, no
     * album, year 1999 gives Song (A, 1999). An item without title uses its URI; a null item wraps
     * an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artist;

                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                nowPlayingText = "";
                String filenameText = item.uri;

                if (filenameText != null && filenameText.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Names a ringtone type for messages: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Counts the device as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
     * telephony service also counts as available. The context menu hides the ringtone entry and
     * setAsRingtoneOfType refuses type 1 without a phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyService != null) {
            int phoneType = telephonyService.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                phoneAvailable = false;
            }
        }
        return phoneAvailable;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282735_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * for type 1 a phone, each failure ending in a long toast. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type, and answers with the actions
     * SetRingtoneReceiver listens for.
     */
    private void setAsRingtoneOfType(final int itemIndex, final int ringtoneType) {
        // Are we mounted?
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The index is set on the playlist, but the item comes from the adapter, so both must describe
     * the same list. Nothing is sent to the service when the adapter has no item at that index or
     * the service is not bound yet.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(listIndex);
        }
        if (item != null && audioService != null) {
            // If we have just made changes to the playlist, make sure
            // that the audio service knows about it
            audioService.setPlaylist(playlist);

            // Rewind the queue so that we start from the first item
            audioService.startIndex = 0;

            audioService.setAutoPlay(false);

            // The intent uses the service's own play action and class and carries the track index;
            // when not yet bound, the same intent is reused for bindService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Force the title to be re-fetched
            titleView = null;

            // Clearing titleView above makes updateSeekBar set the title again from the service,
            // since it does so only while titleView is null. When unbound, that update comes from
            // onServiceConnected instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; if the layout has no such view the text is
     * dropped. onStop clears the cached title and seek bar but not the time views.
     */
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

    /**
     * Records the text in statusText even when no view exists, so the receivers and
     * onSaveInstanceState see the last requested title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, subject to maxAgeMillisecs; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 while
     * restoring track info and otherwise 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.action.LOAD", null, this, Audio282735_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282735_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Seeds the manager's stored playlist with an expander build carrying the key, source, current
     * modes and owner class, then sends the resource array ids with a request to save after
     * expanding. The spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.mivatra.sdfawertasdafasd.Audio282735_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

        playlistExpander.key = "Audio282735/playlist_768762_703316_282735";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio282735_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282735_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282735_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282735_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282735_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282735_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as row-click and context-menu listener,
     * or points the existing adapter at the current playlist, then scrolls to the listIndex that
     * saveListState stored (0 if none).
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282735));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh restarts playback at track 0 only when the service is stopped or
            // is paused on another list; a service already playing keeps going. The flag is
            // cleared either way.
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    // We were stopped; reset to beginning
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    // Hands the new playlist to the service, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service's old list has index 3, but the service's current item sits at
        // index 5 of the new list. If old index 3 no longer holds that item, it is searched in the
        // new list, first as an item and then by URI, and 5 becomes current. An old list that
        // matches needs no mapping; one that neither matches nor isSameAs returns without handing
        // over.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();

                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newPosition = oldPlaylist.getCurrentIndex();

                    if (newPosition == -1 || !AudioItem.areSame(oldPlaylist.getItem(newPosition), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPosition = newPlaylist.indexOf(currentItem);

                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }

                // The new list inherits the service's playback state whenever the service already
                // held a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset every time a playlist is handed to the service, as at every
            // other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with selectedColor; SEQUENTIAL and any other
     * value reset the drawable and use unselectedColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain one, both in selectedColor;
     * OFF and any other value show the plain drawable in unselectedColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // Repeat indicator
        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicatorView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the named preferences with OFF as default; valueOf throws
     * IllegalArgumentException if the stored name is not a RepeatMode. The playlist, service and
     * OFF fallbacks apply only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Load settings from Android Preferences
        SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Reads PLAYLIST_MODE from the same named preferences with SEQUENTIAL as default; an unknown
     * stored name makes valueOf throw. The fallbacks below apply only when no preferences object
     * comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Load settings from Android Preferences
        SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Applies the mode to the service, the local playlist and the indicator, writes it with a
     * synchronous commit, and shows a toast only for non-empty text; the options menu passes null
     * to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save settings in Android Preferences
        SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Turning shuffle on reorders the local list, then the service's list only if its order still
     * differs. Example: after onServiceConnected both fields hold one object, so the first shuffle
     * already reordered it, hasSameOrder is true and it is not shuffled twice. Turning shuffle off
     * only changes the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = true;

                if (playlist != null) {
                    doShuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (doShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save settings in Android Preferences
        SharedPreferences settings = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION becoming 0, plus the playlist's
     * playback state name and current index, in the activity's own preferences;
     * refreshPlaylistView scrolls back to listIndex. Does nothing before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save Preferences
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * False when the service or the local list is missing; otherwise Playlist.isSameAs decides,
     * with the service's list, which may be null, as argument.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThisPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    playingThisPlaylist = true;
                }
            }
        }
        return playingThisPlaylist;
    }

    /**
     * True only with a bound cache service and a non-empty URI whose cache path exists on disk.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it also forces the time
     * visible, since the last tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the service position into the bar and time label, showing 0:00 when the position is
     * -1, and reposts itself on the seek bar every 1000 ms while the service is playing; once
     * playback stops the chain ends until updateSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist. Example: true while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent carries only the filename; the playlist goes into the manager's static slot
     * first, the same slot that PLAYLIST_LOADED and PLAYLIST_EXPANDED read back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.action.SAVE", null, this, Audio282735_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282735_playlist.json");
        Audio282735_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One click listener serves both OK and Cancel, so it has to branch on the button; a back
     * press or outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * With the menu item present the action view expands at once and the deferred flag is cleared;
     * without it the flag is set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Always clears the deferred flag, so an animation requested before the menu existed is
     * dropped as well.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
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
     * Looks the seek bar up on every call, since onStop clears it. The bar is disabled unless the
     * service plays this list; otherwise max, position, total time and buttons come from the
     * service, progressUpdater is scheduled while playing, and a new change listener is installed.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(formatTime(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Only changes made by the user seek; the service is told only while it plays
                    // this list, but the time label follows the drag as long as a service is
                    // bound.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekPosition, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(seekPosition);
                                }
                                setCurrentTime(formatTime(seekPosition));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; null is never new.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Adapter row tap; negative positions are ignored and any other position starts playback there
     * through playTrackAt.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row: each entry's item id is the playlist index and its
     * group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected reads back. The ringtone entry needs a phone; an invalid index leaves
     * the menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each row's cache record with disk and
     * player state and reports whether anything changed, so rows are redrawn only when needed; it
     * reaches the activity through its activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio282735 activity;

        /**
         * The result is the Boolean from doInBackground; a cancelled task or an unchanged cache
         * leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheChange = ((Boolean) result);
            if (!isCancelled() && cacheChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * With a service: cached rows lose their downloaded flag unless automatic caching is on
         * and the file exists, queued rows download when auto-download is on and the item is
         * downloadable and not live, and PLAYING or STREAMING rows not belonging to the player
         * become STOPPED. The player's row then gets STREAMING, PLAYING or PAUSED. Without a
         * service only the downloaded check runs.
         */
        @Override
        protected final Object doInBackground(Object[] parms) {
            boolean cacheChange = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheAutomatically = CacheSettings.isStorageAvailable();
                boolean cacheQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThisLibrary = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // rowIsPlayer is only used together with playingThisLibrary, so the item
                    // compared when another list plays never affects the outcome.
                    AudioItem playerItem = playingThisLibrary ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int trackCount = activity.playlist.size();

                    // Cancellation is checked before each row, so a cancelled task stops mid-list
                    // and onPostExecute ignores its result.
                    for (int row = 0; row < trackCount && !isCancelled(); row++) {
                        AudioItem rowItem = activity.playlist.getItem(row);
                        if (rowItem != null) {
                            String tag = rowItem.uri;
                            boolean rowIsPlayer = rowItem.isSameTrack(playerItem);

                            if (activity.cacheService.hasItem(tag)) {
                                CacheItem cacheItem = activity.cacheService.getItem(tag);
                                // A downloaded item stays downloaded only with automatic caching and the file present
                                if (cacheItem.downloaded && !(cacheAutomatically && activity.isCachedFileOnDisk(tag))) {
                                    activity.cacheService.setDownloaded(tag, false);
                                    cacheChange = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                if (cacheQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (rowItem.isDownloadable() && !rowItem.type.isLiveStream()) {
                                        activity.cacheService.download(rowItem.uri, false, false);
                                    }
                                } else if (
                                        (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisLibrary || !rowIsPlayer)) {
                                    activity.cacheService.setStatus(tag, CacheItem.CacheState.STOPPED);
                                    cacheChange = true;
                                }
                            }
                            if (playingThisLibrary && rowIsPlayer) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(tag, CacheItem.CacheState.STREAMING);
                                        cacheChange = true;
                                    } else {
                                        activity.cacheService.setStatus(tag, CacheItem.CacheState.PLAYING);
                                        cacheChange = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(tag, CacheItem.CacheState.PAUSED);
                                    cacheChange = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int row = 0; row < trackCount && !isCancelled(); row++) {
                        AudioItem rowItem = activity.playlist.getItem(row);
                        if (rowItem != null) {
                            String tag = rowItem.uri;
                            if (activity.cacheService.hasItem(tag)
                                    && activity.cacheService.getItem(tag).downloaded
                                    && !(cacheAutomatically && activity.isCachedFileOnDisk(tag))) {
                                activity.cacheService.setDownloaded(tag, false);
                                cacheChange = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChange);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Play hands our playlist to the service and starts its current index, or 0 without a
     * playlist. Prev and next go through the service only when it plays this list; otherwise they
     * just move our current index and redraw. Shuffle toggles, repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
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
            } else if (id == R.id.next) {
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * Dispatches on the group id; any handled group returns true even when its action was skipped,
     * and unknown groups go to the superclass. Groups 1 to 3 first ensure system settings may be
     * written, then storage permission, passing the group as request code together with the item
     * index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The item id is the playlist index set in onCreateTrackContextMenu. An id of -1, or any unknown
        // group, goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            playlistItem.type.isLiveStream();
                            // Stores the item and shows the progress dialog; preparing that dialog
                            // in onPrepareDialog is what starts the fetch.
                            gettingTrackInfo = playlistItem;
                            showDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent;

                        if (playlist != null) {
                            // Share for one row: its now-playing text goes into a plain-text send
                            // intent, with the app name in listening_to if the text came out
                            // empty; a missing item or playlist shows a toast and sends nothing.
                            AudioItem item1 = playlist.getItem(itemIndex);
                            if (item1 != null) {
                                String nowPlayingText = buildNowPlayingText(item1);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;
                // Download and play: through the bound cache service if there is one, otherwise by
                // a DOWNLOAD intent to AudioCacheService with the URI and AUTOPLAY true. Live
                // streams and non-downloadable items are skipped.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download only: the same routes as group 11 but with autoplay off, and the same
                // skip for live or non-downloadable items.
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling a download works only through a bound cache service; without it
                // nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            cacheService.cancelDownload(playlistItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback at the item.
                case 14:
                    playTrackAt(itemIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause here and stop in group 17 act only when the service plays this list and
                // the item is its current index; both reset startIndex and autoplay first.
                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingThisItem = playingThisList && playlist.isCurrentIndex(itemIndex);

                        if (playingThisItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingThisItem = playingThisList && playlist.isCurrentIndex(itemIndex);

                        if (playingThisItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewind seeks the playing item to 0 and, with a bound cache service, resets its
                // stored progress for any item; rows are redrawn whenever either happened.
                case 18:
                    // Rewind
                    if (audioService != null && playlist != null) {
                        boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                        boolean playingThisItem = playingThisList && playlist.isCurrentIndex(itemIndex);

                        boolean needsProgressUpdate = false;
                        if (playingThisItem) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            needsProgressUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                                needsProgressUpdate = true;
                            }
                        }

                        if (needsProgressUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or with a DELETE intent
                // to AudioCacheService when not bound.
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemIndex);
                        if (playlistItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(playlistItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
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

    /**
     * Returns handled or the superclass result; the shuffle items leave handled false, so the
     * superclass also sees them after the mode changes. Repeat items count as handled only with a
     * playlist. Refresh saves the list position before re-expanding so refreshPlaylistView can
     * scroll back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh playlist
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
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
            // Prefers the service's now-playing text, skipping the no-track string, plus its
            // item's shareable URI; without a track it builds the text from our current item. An
            // empty result falls back to the app name in listening_to.
            case R.id.share:
                String nowPlayingText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += item1.uri;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(item1);
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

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
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it copies the trackInfo fields
     * into trackInfoView, hiding the heading, divider and text of every empty section. For the
     * fetching dialog it starts the request for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set and onCreateDialog has inflated the view.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Make sure we don't scroll before the view is ready.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            final AudioItem playlistItem = gettingTrackInfo;

            if (playlistItem != null) {
                // Live streams: a URI equal to lastBadHtml skips the network and shows the dialog
                // with empty stream info; any other URI starts MetadataFetchTask, whose result
                // goes to showTrackInfo.
                if (playlistItem.type.isLiveStream()) {
                    if (isNewErrorHtml(playlistItem.uri)) {
                        gettingTrackInfo = playlistItem;

                        // Show the info once the task has finished
                        MetadataFetchTask.LoadCallback cb = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                showTrackInfo(playlistItem, result);
                            }

                            @Override
                            public void onError(String badHtml, int status) {
                                // Only statuses -3 and -1 mark the URL, so that isNewErrorHtml skips it next time.
                                if (status == -3 || status == -1) {
                                    lastBadHtml = badHtml;
                                }
                            }
                        };

                        MetadataFetchTask task = new MetadataFetchTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{playlistItem.uri});
                    } else {
                        showTrackInfo(playlistItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items: AssetInfoTask reads bundled assets and RemoteInfoTask fetches
                    // by URI; both report to one callback that closes the progress dialog and
                    // shows artist, album and year, or empty strings when the result is null.
                    gettingTrackInfo = playlistItem;

                    // Show the info once the task has finished
                    TrackInfoCallback cb = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                            trackInfoTitle = playlistItem.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = result != null ? result.artist : "";
                            trackInfoAlbum = result != null ? result.album : "";
                            trackInfoYear = result != null ? result.year : "";
                            trackInfoDescription = playlistItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (playlistItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String uri = playlistItem.uri;
                            // The asset path is folder, slash, URI, with the fixed playlist key as
                            // folder when there is no playlist. Example: folder F and URI a.mp3
                            // open F/a.mp3; an empty folder opens a.mp3 alone.
                            String folder = playlist != null ? playlist.folder : "Audio282735/playlist_768762_703316_282735";
                            String filename = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Close the loading dialog
                                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                        Toast.makeText(Audio282735.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{playlistItem.uri});
                    }
                }
            } else {
                // Without an item to fetch, the progress dialog is simply closed from the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Close the loading dialog
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs each time the menu opens and checks the submenu entries that match the saved modes; an
     * unexpected repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                // Turn on or off
                int shuffleMenuId = savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(shuffleMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Repeat mode
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();

                // Off, single, or all
                int repeatMenuId;
                switch (savedRepeatMode) {
                    case OFF:
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatMenuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds a managed dialog once per id until removeDialog discards it. The info dialog inflates
     * trackInfoView for onPrepareDialog to fill and clears showingTrackInfo on OK or cancel.
     * Cancelling the progress dialog cancels the task and removes the dialog so the next show
     * builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

                break;
            case DIALOG_FETCHING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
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
     * The share action becomes an always-visible icon when enabled and is removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and keeping it starts any animation
     * deferred while the item did not exist.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get the standard menu options
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keep the refresh action only when it is needed
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blinker, cancels a running fetch and drops the fetch item and the service
     * reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Request 50 returns from the write-settings screen: if the grant is now present the stored
     * ringtone request resumes through requestRingtonePermission, otherwise it is dropped. Every
     * result also goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 finish the stored request with types 1, 2 and 4 when the first result is
     * granted; an empty result array does nothing. Pending state is cleared afterwards in every
     * case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingRingtoneType, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Saves fetch and dialog state, the track info texts, the refresh flags and the title; the
     * keys must match those read in onCreate, LastBad7Html included. The scroll offset is read
     * from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being retained for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the controls and list, restores saved state, then obtains the playlist. If the
     * manager is idle, an expandable playlist is loaded with max age 0 while track info is
     * restored or one day otherwise, and a fixed one is built from the resource arrays; if the
     * manager is busy, its broadcasts deliver the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282735_activity_title);

        // The stub is inflated with the music controls layout; a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View stubContent = stub.inflate();
            if (stubContent == null) {
                stub.setVisibility(View.GONE);
            }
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
        // recyclerView is used without null checks here and in several handlers, so the layout
        // must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ColorUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restored values feed the dialogs and the title; restoringTrackInfo is true when a fetch
        // was in progress or the info dialog was open.
        if (savedInstanceState != null) {
            // Restore earlier instance
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = gettingTrackInfo != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        if (!Audio282735_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282735_track_types, R.array.Audio282735_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio282735/playlist_768762_703316_282735";
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio282735_track_files, R.array.Audio282735_track_titles, R.array.Audio282735_track_descriptions, R.array.Audio282735_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }

        } else {
            // On a fresh start expandability is computed here; after recreation the saved flags
            // are kept. The spinner resumes only while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282735_track_types, R.array.Audio282735_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio282735_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume buttons control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies colours.
        applyToolbarColors(-1);
    }

    /**
     * Saves the list position and playback index whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Coming back from stopped, an expandable playlist is re-expanded when the manager status is
     * EXPANDED or reloaded with a one-day max age (86,400,000 ms) when it is SAVED; other statuses
     * leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio282735_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Receives the stream fetch result; clears the fetch state at once and does the dialog work on
     * the handler. For info that is non-null and not ShoutcastInfo.empty(), the title gains two
     * line breaks and the current song, and a block lists online state, listener counts and
     * bitrate. Artist, album and year are always emptied here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Close the loading dialog
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);

                    // Fill layout fields with the stream metadata
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String trackInfoFmt =
                                (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = trackInfoFmt;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * A primary colour of -1 leaves the controls' background alone; the text colour, -1 included,
     * goes to applyToolbarColors, which uses the theme colours for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // Tint the music controls with the toolbar color
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds, unregisters each receiver and drops the cached
     * title view and seek bar so later calls look them up again. Stopping the spinner also clears
     * refreshAnimating.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist so that it can be loaded the next time
        if (playlistExpandable && !Audio282735_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Reads the default play mode, binds AudioService with a START intent unless a bind exists or
     * is pending, registers the receivers for player, ringtone and playlist-manager broadcasts,
     * and refreshes the seek bar. Each registration here is paired with an unregistration in
     * onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (stateReceiver == null) {
            // Set up to get callbacks from the AudioService
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up to get callbacks from the SetRingtoneService
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Set up to get callbacks from the PlaylistManager
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282735.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }
}
