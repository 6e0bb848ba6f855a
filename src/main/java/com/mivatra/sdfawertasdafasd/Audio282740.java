/*
 * Runs a screen that lists audio tracks and controls a bound AudioService. It builds the playlist
 * from resource arrays or has Audio282740_PlaylistManager load or expand it, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to the service as intents.
 * Playback changes come back as broadcasts that update the seek bar, the play/pause buttons, the
 * title and a blinking time label; playlist broadcasts swap in newly loaded lists. Shuffle and
 * repeat modes are stored in shared preferences and copied into both the local and the service
 * playlist on each change. Long-press menus set a track as a ringtone, notification or alarm sound
 * after permission prompts, share it, or fetch its metadata into a track-info dialog.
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
import android.content.res.AssetManager;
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

/**
 * The activity is its own listener for the player buttons and for the adapter's row taps and long
 * presses, so one instance routes all user input through onClick, onTrackSelected,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio282740 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Constants and variables
    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it
     * this activity and the string "material".
     */
    private static NavigationChecker parentChecker = new NavigationChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils.getAppNameResId, and the share
     * paths pass it to ColorUtils.getAppName for their fallback text.
     */
    int themeIndex = -1;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a set-as-sound request that is
     * waiting on a permission prompt, or -1 when none is waiting; it also serves as the permission
     * request code, so onRequestPermissionsResult can map the answer back to a sound type.
     */
    private int pendingGroup = -1;
    /**
     * Playlist position of the track waiting with pendingGroup, or -1; onActivityResult resumes a
     * request only when both fields are not -1, and every decline or finished request resets both.
     */
    private int pendingArg = -1;
    /**
     * Set only by onToolbarSwatchReady when the swatch is not white, and then used as the music
     * controls' background.
     */
    private int toolbarColor;
    /**
     * Reloaded from PodcastPreferences on every onStart, so the initial STREAM value only holds
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle; it survives rotation through the saved state and the
     * Stopped handlers compare it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * One Toast kept for the activity's lifetime so that showToast replaces the text of a visible
     * message instead of queueing a new one per tap.
     */
    private Toast toast = null;
    /**
     * Tint for the player controls and time labels until applyThemeColors replaces it with a theme
     * or swatch colour.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Flipped on every blinker tick; the tick shows the current-time label when it is true and
     * hides it when false, so the label blinks while playback is paused.
     */
    private boolean blinkOn;
    /**
     * Whether the track list has entries that must be expanded by the playlist manager; it decides
     * between loading a saved playlist and building one straight from resources, and whether
     * onStop and onRestart save or reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingExpand;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes that item
     * and refreshItem stays null.
     */
    private boolean refreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause sets it back to
     * false.
     */
    private boolean retainingConfig;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null only while registered: onStart registers one only when its
     * field is null, and onStop unregisters it and nulls the field, so registrations never double
     * up.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    // Player components
    private ImageButton playButton, pauseButton;
    /**
     * Looked up again on each updateSeekBar and nulled in onStop, which also stops progressUpdater
     * from touching it after the screen is hidden.
     */
    private SeekBar seekBar;
    /**
     * Views are fetched lazily by their setters; titleView is also nulled by playTrack and onStop
     * so the next updateSeekBar reloads the title from the service.
     */
    private TextView currentTimeView, totalTimeView, titleView;

    // Binding
    private boolean serviceBound, serviceStarted;
    private boolean cacheBound;

    // Configuration data
    private boolean ringtoneEnabled = true, soundEnabled = true,
        alarmEnabled = true, shareEnabled = true, shareMenuVisible = true;

    // Shared Preference variables
    private static final String AUDIO_ACTIVITY = "com.mivatra.sdfawertasdafasd.AudioActivity";
    /**
     * Key for the stored shuffle mode, kept as the enum's name() string and parsed back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    // Service components
    private AudioService audioService;
    /**
     * Set by cacheConnection; cache menu actions use it directly when present and otherwise send
     * intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private CacheSession downloader;

    /**
     * Background pass that reconciles each playlist item's cache record with the files on disk and
     * the service's live state, then redraws the list if anything changed. The activity field must
     * be set before execute, since every step dereferences it, and the loops stop early once
     * cancel has been called.
     */
    final class CacheScanTask extends AsyncTask {
        Audio282740 activity;
        @Override
        protected final Object doInBackground(Object[] args) {
            // Becomes true on any record change; the result is boxed and handed to onPostExecute,
            // which redraws only when it is true.
            boolean listChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When this is false every downloaded flag is cleared below; when true a flag is
                // cleared only if the key is empty or its file is missing.
                boolean deleteUnused = CacheSettings.isStorageAvailable();
                // Only with automatic download on are QUEUED records turned into real downloads
                // during the scan.
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current track is compared only when the service plays this same
                    // playlist; otherwise the comparison uses AudioItem.empty() so no row is
                    // treated as the service's current track.
                    boolean matches = (activity.playlist.isSameAs(activity.audioService.getPlaylist()));
                    AudioItem currentItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    // isCancelled is checked on every item, so onStop's cancel(true) ends a long
                    // scan between items.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String key = nextItem.uri;
                            boolean isPlaylistItem = (nextItem.isSameTrack(currentItem));
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cItem = activity.cacheService.getItem(key);
                                // Example: a downloaded record whose file is gone from
                                // getFilePath(key) is flagged not downloaded, so the list stops
                                // showing it as cached.
                                if (cItem.downloaded && (!deleteUnused || activity.cacheService == null || key == null || key.length() <= 0 || !new File(activity.cacheService.getFilePath(key)).exists())) {
                                    activity.cacheService.setDownloaded(key, false);
                                    listChanged = true;
                                }
                                CacheItem.CacheState state = cItem.state;
                                // A queued record is downloaded only if the item allows download
                                // and is not a live stream; live streams stay queued.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (nextItem.isDownloadable() && !nextItem.type.isLiveStream()) {
                                        activity.cacheService.download(nextItem.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // service's current track is reset to STOPPED.
                                    if (!matches || !isPlaylistItem) {
                                        // Previous state was not cleared. Set to stopped.
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }
                            // The service's current track takes its status from the live service:
                            // playing and streaming gives STREAMING, playing gives PLAYING, paused
                            // gives PAUSED; a stopped service leaves the record as it is.
                            if (matches && isPlaylistItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                        listChanged = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                        listChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no bound player, only the downloaded flags are checked, using the same
                    // rule as above.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem nextItem = activity.playlist.getItem(i);
                        if (nextItem != null) {
                            String key = nextItem.uri;
                            if (activity.cacheService.hasItem(key)) {
                                if (activity.cacheService.getItem(key).downloaded && (!deleteUnused || activity.cacheService == null || key == null || key.length() <= 0 || !new File(activity.cacheService.getFilePath(key)).exists())) {
                                    activity.cacheService.setDownloaded(key, false);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return Boolean.valueOf(listChanged);
        }
        @Override
        protected final void onCancelled() {}
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled scan leaves the list alone even if it found changes, since the activity
            // may already be stopped.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheScanTask cacheTask;

    // Dialogs
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so a rotation keeps a long description where the user left it.
     */
    int trackInfoScrollY;
    /**
     * Content of track-info dialog 2; onPrepareDialog hides the heading, divider and text of any
     * section whose value is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose information is being fetched while progress dialog 3 shows; it is saved as a
     * parcelable so the fetch restarts after rotation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for dialog 3; cancelling the progress dialog or onDestroy cancels it, and each
     * completion path clears it.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the track-info dialog should be visible; restored in onCreate and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Last stream URI whose metadata fetch failed with status -3 or -1; hasNewHtml compares
     * against it so that stream is not fetched again. Volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastHtml;

    // List components
    private boolean progressPending;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;
    /**
     * Null until onCreateOptionsMenu, and null again when the refresh item is removed.
     */
    private MenuItem refreshItem;
    private int iconColor = accentColor;
    /**
     * Display rotation recorded in onCreate; -1 until then or if no display is returned.
     */
    int rotation = -1;

    /**
     * Hands one track to SetRingtoneService to become a ringtone, notification or alarm sound,
     * after checking that external storage is mounted, that a playlist and a valid item exist, and
     * that the type is allowed. Every rejection ends in a long toast; the outcome of the service
     * is reported by broadcast.
     */
    private void setAsSound(int position, int ringtoneType) {
        final String stateKeyExternal = Environment.MEDIA_MOUNTED;
        final String stateExternal = Environment.getExternalStorageState();
        // Storage must be in the MEDIA_MOUNTED state; any other state, such as read-only, is
        // refused with the storage toast.
        if (stateKeyExternal.equals(stateExternal)) {
            AudioItem source = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    source = playlist.getItem(position);
                }
                if (source != null) {
                    // A live stream has no single file to use, so it is refused for every sound
                    // type.
                    if (source.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent dlIntent = new Intent(this, SetRingtoneService.class);
                        dlIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", source);
                        // The playlist folder travels with the item so the service can locate the
                        // file.
                        dlIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        dlIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(dlIntent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // soundTypeName throws for any type other than the three ringtone constants, so
            // callers must pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    // Methods
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // Without a toolbar theme attribute the accent keeps its previous value.
            if (toolbarTheme != 0) {
                Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
                accentColor = ThemeUtils.getPrimaryTextColor(themeColor);
            }
        }
        else {
            accentColor = color;
        }

        // The icon colour starts as the accent and, when a toolbar theme exists, becomes that
        // theme's secondary text colour computed against the accent; it tints only the shuffle and
        // repeat indicators.
        iconColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeColor = ThemeUtils.getThemedContext(this, toolbarTheme);
            iconColor = ThemeUtils.getSecondaryTextColor(themeColor, accentColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Returns "audio_event": the literal "Audio" lower-cased plus the suffix.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Asks Audio282740_PlaylistManager to build the full playlist from the resource arrays and
     * save it afterwards; the result arrives as a PLAYLIST_EXPANDED or ERROR broadcast. The
     * refresh spinner starts here and is stopped by hideRefreshAction when either arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282740_PlaylistManager.class);
        // The expander carries the key, source, stored modes and owner class but no tracks; the
        // service fills it from the resource ids sent in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio282740/playlist_768762_703316_282740";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Must be set before startService, because the service reads the current playlist from
        // this static slot rather than from the intent.
        Audio282740_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282740_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282740_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282740_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282740_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282740_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Null gives false, so a null URI never triggers a fetch; any other value is new unless it
     * equals the last failed URI.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so ringtone options stay available
     * when the service cannot be read.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Clearing progressPending keeps a later onCreateOptionsMenu from restarting the spinner.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Discards the track info dialog, so that the next showDialog builds it with the new fields.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf either returns a constant or throws
     * on an unknown name, so the fallback below runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVITY, 0);
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as loadRepeatMode for the shuffle mode, defaulting to SEQUENTIAL under the
     * PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVITY, 0);
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is younger than timeToLive
     * milliseconds; the answer is a PLAYLIST_LOADED broadcast or PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist. Example: 86400000 ms is 24 hours.
     */
    private void loadPlaylist(long timeToLive) {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.action.LOAD", null, this, Audio282740_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282740_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", timeToLive);
        startService(intent);
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist matches the activity's current one, the index search
                // is skipped and only the playback state is copied.
                if (!servicePlaylist.matches((Object) playlist)) {
                    // A service playing some other list keeps it: the method returns before
                    // handing the new playlist over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused only if it still points at the
                    // service's current item; otherwise the item is looked up in the new list by
                    // identity, then by URI, and -1 means not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, matched the old one, or held the same
            // list; in each case the service switches to the new instance and starts from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the scroll position saved by savePlaybackState. When
     * pendingExpand is set and the service is bound, it also starts track 0 and clears the flag.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282740)
                );
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                // "listIndex" is the first fully visible row written by savePlaybackState; 0 is
                // used when nothing was saved.
                int startIndex = sp.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(startIndex);
                }
            }

            if (pendingExpand && playlist != null && audioService != null) {
                final boolean isSavedList = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or paused on a different playlist;
                // a paused session of this same list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isSavedList)) {
                    playTrack(0);
                }
                pendingExpand = false;
            }
        }
    }

    /**
     * Remembers the request, then checks WRITE_EXTERNAL_STORAGE. Without it, it shows a rationale
     * dialog or asks directly, using the group as request code so onRequestPermissionsResult can
     * map 1, 2 and 3 back to a sound type; with it, it sets the sound at once and clears the
     * pending fields.
     */
    private void requestPermissionForSound(final int group, final int trackId) {
        pendingGroup = group;
        pendingArg = trackId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingGroup is read when the button is pressed, which is the group
                            // stored at the top of this method.
                            ActivityCompat.requestPermissions(
                                Audio282740.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingGroup
                            );
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Declining or dismissing drops the pending request so a later
                            // permission result cannot act on it.
                            pendingGroup = -1;
                            pendingArg = -1;
                            break;
                        default:
                            pendingGroup = -1;
                            pendingArg = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroup = -1;
                        pendingArg = -1;
                    }
                };
                showChoiceDialog(
                    getString(R.string.file_save_permission_request),
                    clickListener,
                    cancelListener
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    group);
            }
        } else {
            // Permission has already been granted
            switch (group) {
            // Group 1 maps to a ringtone, 2 to a notification sound and 3 to an alarm sound, the
            // same mapping as onRequestPermissionsResult.
            case 1:
                setAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackId, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingGroup = -1;
            pendingArg = -1;
        }
    }

    /**
     * Explains the need for the write-settings permission and, on OK, opens the system screen with
     * request code 50; onActivityResult then continues with requestPermissionForSound when the
     * permission was granted.
     */
    private void requestWriteSettingsPermission(final int group, final int trackId) {
        pendingGroup = group;
        pendingArg = trackId;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI chooses which app's toggle the settings screen shows.
                    intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingGroup = -1;
                    pendingArg = -1;
                    break;
                default:
                    pendingGroup = -1;
                    pendingArg = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingGroup = -1;
                pendingArg = -1;
            }
        };
        showChoiceDialog(
            getString(R.string.write_settings_permission_request),
            clickListener,
            cancelListener
        );
    }

    /**
     * Saves the first fully visible row (0 when none is), plus the playlist's playback state name
     * and current index, into this activity's preferences. commit writes synchronously, so the
     * values are on disk before onPause returns. Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (listLayoutManager != null) {
            int firstPosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION) {
                firstPosition = 0;
            }
            SharedPreferences sp = getPreferences(0);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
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
     * Hands the playlist to the manager through its static slot before sending SAVE, since the
     * service reads the playlist from there; the file name matches the one used by LOAD and
     * EXPAND.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.action.SAVE", null, this, Audio282740_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282740_playlist.json");
        Audio282740_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the indicator icon and the
     * preferences; the stored value is what loadRepeatMode returns on the next tap. An empty or
     * null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        AudioService service = audioService;
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVITY, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local and service playlists, the icon and the preferences.
     * Choosing SHUFFLE shuffles the local list; choosing SEQUENTIAL only changes the mode field
     * and does not reorder either list here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            // The service playlist is shuffled only if its order differs from the local one, or
            // there is no local one; a service list already in the same order as the freshly
            // shuffled local one is not shuffled a second time.
            boolean shouldShuffle = (
                playlist != null ? currentPlaylist.hasSameOrder(playlist) == false : true
            );
            if (mode == Playlist.ShuffleMode.SHUFFLE && shouldShuffle) {
                currentPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences sp = getSharedPreferences(AUDIO_ACTIVITY, 0);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Maps a RingtoneManager type to its user-facing name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        String name;
        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show()
        ;
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressPending and
     * onCreateOptionsMenu calls this again once it does.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Ignores null or empty messages; the single toast is created lazily with empty text and then
     * reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                final int duration = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills dialog 2 for a stream from its metadata result and shows it, on the main thread
     * through handler. With metadata, the title gets the current song after a blank line and the
     * stream section lists status, listeners and bitrate; without it, only the item title and
     * description are shown. Example: item "Radio" and song "Tune" give "Radio", a blank line,
     * then "Tune".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        final String fItemTitle = item.title;
        // Cleared before posting so onSaveInstanceState no longer saves a finished fetch.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes progress dialog 3 before the info dialog opens.
                    removeDialog(3);
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as having no metadata.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = fItemTitle + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = fItemTitle;
                        }
                        trackInfoShoutcast =
                            (
                                info.status != 0 ?
                                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)
                            ) + lineSeparator +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = fItemTitle;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the fields instead of
                    // skipping them.
                    Audio282740.this.showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Selects a track, hands the playlist to the service without autoplay and sends the play
     * action with the index. If the service is not yet bound, the same intent is used to bind and
     * onServiceConnected updates the UI; otherwise the seek bar is refreshed now. recyclerView
     * must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read from the adapter, so an index the adapter cannot resolve stops here
        // without starting playback.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                audioService.getPlayAction(), null,
                this, audioService.getClass()
            );
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling the cached title view makes updateSeekBar reload the title from the
            // service's now-playing text.
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this screen's;
     * broadcasts, seeking and the pause button are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        final AudioService service = audioService;
        return (
            service != null &&
            playlist != null &&
            playlist.isSameAs(service.getPlaylist())
        );
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * plays this playlist, otherwise play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in iconColor, ALL_TRACKS the same icon in the accent colour,
     * ONE_TRACK the repeat-one icon in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
            case OFF: {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Syncs the seek bar with the service: enabled only when the service plays this playlist, with
     * its maximum set to the duration and the time labels filled in, and disabled otherwise. While
     * playing it schedules progressUpdater after 1000 ms, and it installs the listener that turns
     * user drags into seeks.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is loaded from the service only when no title view is cached,
                    // which playTrack and onStop arrange by nulling it.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 and puts the bar at the start; the same rule
                    // applies to the duration label below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is playing; the time
                        // label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // Called here so the buttons agree with the state just read into the bar.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE only re-tints the current drawable in the accent colour; the other modes reset the
     * drawable and use iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
            case SHUFFLE: {
                ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SEQUENTIAL: {
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                ib.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    // ContextMenuListener
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int groupIdInfo = 6;
                final int orderIdInfo = 0;
                int menuIdInfo = R.string.audio_context_menu_track_info;
                menu.add(groupIdInfo, position, orderIdInfo, menuIdInfo);
            }
            else {
                int resid = R.string.audio_context_menu_title;
                menu.setHeaderTitle(resid);
            }

            if (ringtoneEnabled && hasTelephony()) {
                int groupId = 1;
                final int orderId = 0;
                int menuId = R.string.audio_context_menu_ringtone;
                menu.add(groupId, position, orderId, menuId);
            }
            if (soundEnabled) {
                int groupId = 2;
                final int orderId = 0;
                int menuId = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, position, orderId, menuId);
            }
            if (alarmEnabled) {
                int groupId = 3;
                final int orderId = 0;
                int menuId = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, position, orderId, menuId);
            }
            if (shareEnabled) {
                int groupId = 4;
                final int orderId = 0;
                int menuId = R.string.audio_context_menu_share;
                menu.add(groupId, position, orderId, menuId);
            }
        }
    }

    // AndromoActivity overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282740_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached, passing the
        // string "material".
        String packageName = "material";
        NavigationChecker checker = parentChecker;
        return checker.isReachable(this, packageName);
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
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyColor) {
        // A white swatch, 0xffffffff, keeps the previous toolbar colour and leaves the controls'
        // background alone; the body colour is still applied, and a body colour of -1 takes the
        // theme-derived accent.
        if (toolbarColor != 0xffffffff) { // White
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // ItemClickListener
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // OnClickListener
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the playlist to the service and starts at the playlist's current index,
            // or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass()
                    );
                    int startIndex = 0;
                    if (playlist != null) {
                        startIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                AudioService service = audioService;
                if (service != null) {
                    startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
                }
            }
            else if (id == R.id.stop) {
                AudioService service = audioService;
                if (service != null) {
                    startService(new Intent(service.getStopAction(), null, this, service.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise they only move the local selection and redraw the list without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode newMode = null;
                // The toggle reads the stored mode rather than the playlist's field, so it flips
                // whatever loadShuffleMode reports.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                }
                else { // SHUFFLE
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode = null;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF.
                switch (repeatMode) {
                case OFF: {
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                }
                }
            }
        }
    }

    /**
     * Runs a long-press action, with the group id choosing the action and the item id giving the
     * track position set by onCreateTrackContextMenu. Handled groups return true even when their
     * feature switch is off, so super does not see them; unknown groups and item id -1 go to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        final int groupId = (itemId != -1) ? item.getGroupId() : -1;
        boolean handled = false;
        switch (groupId) {
        case 1:
            if (ringtoneEnabled) {
                // The write-settings permission is settled first, because
                // requestWriteSettingsPermission returns through onActivityResult, which then
                // requests storage access.
                if (canWriteSettings()) {
                    requestPermissionForSound(1, itemId);
                }
                else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            handled = true;
            break;
        case 2:
            if (soundEnabled) {
                if (canWriteSettings()) {
                    requestPermissionForSound(2, itemId);
                }
                else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            handled = true;
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestPermissionForSound(3, itemId);
                }
                else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            handled = true;
            break;
        case 4:
            if (shareEnabled) {
                boolean ready = false;
                String message = null;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        // describeTrack always wraps its text in listening_to, so the message
                        // carries the title, or the URI when the title is empty.
                        message = describeTrack(item2);
                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, ColorUtils.getAppName(this, themeIndex));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        ready = true;
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG
                        ).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (ready) {
                    startActivity(shareIntent);
                }
            }
            handled = true;
            break;
        case 6:
            if (playlist != null) {
                final AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null) {
                    item2.type.isLiveStream();
                    // Storing the item before showDialog(3) matters: onPrepareDialog reads
                    // pendingItem to start the fetch.
                    pendingItem = item2;
                    showDialog(3);
                }
            }
            handled = true;
            break;
        case 14: {
            playTrack(itemId);
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case 15: {
            playTrack(itemId);
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        case 16: {
            // Pause (16) and stop (17) act only if this playlist is the service's and the
            // long-pressed row is its current track; otherwise they are no-ops.
            final boolean isCurrentPlaylistAndTrack = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)
            ;
            if (isCurrentPlaylistAndTrack) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case 17: {
            final boolean isCurrentPlaylistAndTrack = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(itemId)
            ;
            if (isCurrentPlaylistAndTrack) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        }
        case 18: {
            if (audioService != null && playlist != null) {
                boolean updated = false;
                // Restarting the current track seeks the service to 0 and zeroes the cached
                // progress; for any other row only the cached progress is reset, which needs a
                // bound cache service.
                final boolean isCurrentPlaylistAndTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                if (isCurrentPlaylistAndTrack) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                    }
                    updated = true;
                }
                else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(itemId), 0);
                    updated = true;
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;
        }
        case 11:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null) {
                    // Downloads start only for downloadable, non-live items, through the bound
                    // cache service or, when it is not bound, a DOWNLOAD intent whose AUTOPLAY
                    // extra is true here and false in group 12.
                    if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, true);
                        }
                        else {
                            Intent dlIntent = new Intent(
                                "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class
                            );
                            dlIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                            dlIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                            startService(dlIntent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            handled = true;
            break;
        case 12:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null) {
                    if (item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, false);
                        }
                        else {
                            Intent dlIntent = new Intent(
                                "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class
                            );
                            dlIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                            dlIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
            }
            handled = true;
            break;
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null) {
                    // Cancelling a download needs the bound cache service; there is no intent
                    // route for it.
                    cacheService.cancelDownload(item2.uri);
                }
            }
            handled = true;
            break;
        case 19:
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(itemId);
                if (item2 != null) {
                    if (cacheService != null) {
                        // Deletes the cached file through the bound cache service, or through a
                        // DELETE intent when it is not bound.
                        cacheService.deleteCachedFile(item2.uri);
                    }
                    else {
                        Intent dlIntent = new Intent(
                            "com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class
                        );
                        dlIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                        startService(dlIntent);
                    }
                }
            }
            handled = true;
            break;
        case -1: {
            handled = super.onContextItemSelected(item);
            break;
        }
        default: {
            handled = super.onContextItemSelected(item);
            break;
        }
        }
        return handled;
    }

    // Activity methods
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 50:
            if (canWriteSettings()) {
                if (pendingGroup != -1 && pendingArg != -1) {
                    requestPermissionForSound(pendingGroup, pendingArg);
                }
            }
            else {
                pendingGroup = -1;
                pendingArg = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Wires up the player controls and list, restores the saved dialog and title state, then gets
     * a playlist: if the manager is idle, an expandable list is loaded from its saved file and any
     * other list is built straight from resources; if it is busy, its broadcast will deliver the
     * list and the spinner is shown while expanding.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282740_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so no empty space is left in the
            // layout.
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler view; every later list call dereferences
        // recyclerView.
        recyclerView.setHasFixedSize(true);

        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        if (themeIndex == -1) {
            themeIndex = ColorUtils.getAppNameResId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            // The restore keys mirror those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still in progress also counts as a dialog to show, which affects the load
            // age chosen below.
            showTrackInfo = pendingItem != null ? true : showTrackInfo;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingExpand = false;
        if (Audio282740_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio282740_track_types, R.array.Audio282740_track_files
            );
            if (playlistExpandable) {
                refreshAction = true;
                // Example: a fresh start passes 86400000 ms, so a saved list up to 24 hours old is
                // used; with a track-info dialog being restored, 0 is passed.
                loadPlaylist(!showTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            }
            else {
                String className = getClass().getName();
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio282740/playlist_768762_703316_282740";
                builder = builder.fromResources(
                    this,
                    R.array.Audio282740_track_files,
                    R.array.Audio282740_track_titles,
                    R.array.Audio282740_track_descriptions,
                    R.array.Audio282740_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = className;
                // Building from resources needs no service round trip, so the list is shown at
                // once.
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // On a fresh creation during a load, expandability is computed here; after a rotation
            // the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio282740_track_types, R.array.Audio282740_track_files
                );
                refreshAction = playlistExpandable;
            }
            if (Audio282740_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // 0xffffffff is -1 as an int, so this takes the toolbar-theme branch of applyThemeColors.
        applyThemeColors(0xffffffff);
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (fetch progress); the fields are filled later in
     * onPrepareDialog. The inflated view is kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children, and OK or cancel clears showingTrackInfo so the
     * dialog is not shown again after a rotation.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create()
            ;
            break;
        case 3:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog stops the running fetch and forgets the item,
                    // and removeDialog discards the dialog instance.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        Audio282740.this.removeDialog(3);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins the share action when enabled or removes it, and keeps the
     * refresh item only while refreshAction is set, starting its spinner if a start was requested
     * before the menu existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        boolean handled = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    int icon = R.drawable.ic_share_black_24dp;
                    shareItem.setIcon(icon);
                }
            }
        }
        else {
            int menuId = R.id.share;
            menu.removeItem(menuId);
        }
        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            int menuId = R.id.refresh;
            menu.removeItem(menuId);
        }
        handled = super.onCreateOptionsMenu(inflater, menu, handled);
        return handled;
    }

    /**
     * Stops the blinker, cancels any metadata fetch and drops the service reference; the binding
     * itself is released earlier in onStop.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        blinker.stop();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position before expanding; the repeat items
     * need a playlist; share builds its text from the service's now-playing title and shareable
     * URI, else from the playlist's current item, else the app name. The result is true when
     * handled, otherwise super decides.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        final int id = item.getItemId();
        switch (id) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.refresh:
            savePlaybackState();

            expandPlaylist();

            analyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
        case R.id.repeat_mode_all: {
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_off: {
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        }
        case R.id.share: {
            String message = "";
            if (audioService == null || !audioService.hasTrack()) {
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
            }
            else {
                String title = audioService.getNowPlayingText();
                // A now-playing title equal to the no_track string is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                final AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null) {
                    if (item2.hasShareableUri()) {
                        // Example: with now-playing text t and a shareable URI u, the message is
                        // listening_to filled with t, then a space, then u.
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                }
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, ColorUtils.getAppName(this, themeIndex));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle items return false after applying the mode, so
            // super.onOptionsItemSelected also receives them.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
        case R.id.stop: {
            handled = true;
            AudioService service = audioService;
            if (service != null) {
                startService(new Intent(service.getStopAction(), null, this, service.getClass()));
            }
            break;
        }
        default: {
            handled = false;
            break;
        }
        }
        return handled == true || super.onOptionsItemSelected(item);
    }

    @Override protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and current track up to date for the next
        // refreshList.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, hiding each empty section, and restores the
     * description's scroll. For dialog 3 it starts the fetch for pendingItem: stream metadata for
     * live streams, asset tags for bundled files, remote tags otherwise. Each path ends by closing
     * dialog 3 and showing dialog 2.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Without the flag or the inflated view the dialog keeps whatever it showed before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;

                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to the track_has_no_title string instead of hiding
                    // the line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections follow one rule: a
                // non-empty value shows its heading, divider and text; null or empty hides all
                // three.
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
                }
                else {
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

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                }
                else {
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

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                }
                else {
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

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                }
                else {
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

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // before layout the scroll view cannot move that far.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                    }
                }
                else {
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
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals the last failed one skips the network and shows
                    // the dialog with empty metadata.
                    final boolean newHtml = hasNewHtml(item.uri);
                    if (newHtml) {
                        pendingItem = item;
                        MetadataFetchTask.LoadCallback infoCallback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onResult(final ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(final String badHtml, final int status) {
                                // Only statuses -3 and -1 mark the URL, so that hasNewHtml skips it next time.
                                if (status == -3 || status == -1) {
                                    lastHtml = badHtml;
                                }
                            }
                        };
                        metadataTask = new MetadataFetchTask(infoCallback);
                        ((MetadataFetchTask)metadataTask).execute(item.uri);
                    }
                    else {
                        final ShoutcastInfo info = ShoutcastInfo.empty();
                        showTrackInfo(item, info);
                    }
                }
                else {
                    pendingItem = item;
                    // The callback closes the progress dialog and shows dialog 2 with the artist,
                    // album and year from the result, or empty strings when the result is null.
                    TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);

                        }
                    };
                    if (item.isAsset()) {
                        metadataTask = new AssetInfoTask(infoCallback);
                        AssetInfoTask task = (AssetInfoTask)metadataTask;
                        try {
                            String filename = item.uri;
                            // The asset path is the playlist folder plus the URI, with the string
                            // literal as the folder when there is no playlist. Example: folder "f"
                            // and URI "a.mp3" give "f/a.mp3"; an empty folder leaves the URI
                            // alone.
                            final String folder = playlist != null ? playlist.folder : "Audio282740/playlist_768762_703316_282740";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetManager assets = getAssets();
                            AssetFileDescriptor afd = assets.openFd(filename);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        metadataTask = new RemoteInfoTask(infoCallback);
                        RemoteInfoTask task = (RemoteInfoTask)metadataTask;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
     * reflects the preferences rather than a playlist's fields.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.shuffle_mode_on;
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                case OFF: {
                    id = R.id.repeat_mode_off;
                    break;
                }
                case ALL_TRACKS: {
                    id = R.id.repeat_mode_all;
                    break;
                }
                case ONE_TRACK: {
                    id = R.id.repeat_mode_single;
                    break;
                }
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu groups, and the track is the stored
     * pendingArg; a denied or empty result sets nothing. The pending fields are cleared for every
     * code, including ones passed to super.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingArg, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroup = -1;
        pendingArg = -1;
    }

    /**
     * For expandable lists, coming back refreshes the ads and reloads the playlist: EXPANDED runs
     * a fresh expansion, SAVED loads the file if younger than 24 hours, and other statuses leave
     * the list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282740_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the scroll offset is taken from the live view only
     * while the info dialog is showing.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService, registers the three broadcast receivers and syncs the seek bar. The
     * bind uses BIND_AUTO_CREATE, which creates the service if needed; the UI fills in once
     * onServiceConnected runs.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags are checked so a bind already requested by playTrack, but not yet connected,
        // is not repeated.
        if (serviceBound == false && serviceStarted == false) {
            serviceStarted = true;
            Intent intent = new Intent(
                "com.mivatra.sdfawertasdafasd.audio.action.START", null,
                this, AudioService.class
            );
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache scan,
     * unbinds and resets both flags so onStart binds again, unregisters every receiver and drops
     * cached views. The spinner is hidden because its menu item may not survive.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio282740_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    // Service connection
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder)binder;
            audioService = (AudioService)playerBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means later index and order changes made
                        // by either side are seen by both.
                        playlist = servicePlaylist;
                        final AudioService service = audioService;
                        service.startIndex = 0;
                        service.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending autoplay waits for this connection, because playTrack needs the bound
                // service.
                if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, keeps the cache service and asks it to queue a load of this screen's cache data
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService)cacheBinder.serviceReference.get();
            cacheBound = true;
            final String cacheVarName = "Audio282740_cache.dat";
            cacheService.queueLoad(cacheVarName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            downloader = null;
        }
    };

    /**
     * Each tick flips the current-time label's visibility; the player code starts it on Paused and
     * stops it on Playing, Preparing and Stopped, then forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn ? true : false;
            }
        }
    });

    // Handler
    private final Handler handler = new Handler();

    // Runnables
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing already shows the pause button and resets the bar and time to
                    // 0:00, so a slow start looks like playback has begun.
                    case Preparing:
                        if (audioService != null) {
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
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Stopping blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A real text is blanked when the service is
                    // stopped and the title shows something other than no_track, so a stopped
                    // player does not display a stale track name.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    // Player errors are shown in the title slot rather than as a toast.
                    String message = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it tests whether the service had no
                // playlist or played the old one.
                boolean canContinue = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loaded = Audio282740_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded list is written back to its file at once.
                    savePlaylist();
                    if (canContinue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinker when the loaded list is the one the service has paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean canContinue = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist expanded = Audio282740_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (canContinue) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282740.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws on a status name that the enum does not define; only
                    // ERROR_EXPANDING acts here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    // SetRingtoneReceiver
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
     * Builds the share line. For example, title "Song", album "A" and year "1970" give "Song (A,
     * 1970)", and with hasShareableUri " " plus the URL is appended. An empty title falls back to the
     * URL, skips the album, artist and year part, and never appends the URL a second time. The
     * result is always wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
                else {
                    title = "";
                }
            }
            else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: artist "B" and year "1970" without an album give "Song (B, 1970)"; only
                // a year gives "Song (1970)".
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
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI is added only when the item has a title and its URI is shareable,
                // separated by one space.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }
}
