/*
 * Shows one playlist of audio tracks with a control bar, and drives playback through a bound
 * AudioService that it addresses with start intents and hears back from through broadcasts. The
 * playlist is either built at once from resource arrays or loaded and expanded by
 * Audio282885_PlaylistManager, whose result broadcast replaces the playlist field and is pushed
 * into the service through syncServicePlaylist. onStart binds the player service and registers
 * three receivers that onStop unregisters again, and most screen updates first check with isSameAs
 * that the service is playing this activity's playlist. Shuffle and repeat modes persist in shared
 * preferences, while per-track context-menu actions fetch track info through a progress dialog,
 * share text, manage the audio cache, or set a track as a system sound after a write-settings step
 * and a storage-permission step.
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
import android.graphics.Color;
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
 * The activity is also the click listener of the control bar and the row and context-menu listener
 * of PlaylistAdapter, so control input from the screen ends in this class.
 */
public class Audio282885 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * The saved-state keys below carry the track-info dialog contents, the refresh-progress flags,
     * expandability and the title text across recreation; onSaveInstanceState writes each one and
     * onCreate reads it back under the same key.
     */
    private static final String SAVED_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD7_HTML_KEY = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_KEY = "NeedRefreshAction";
    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT_KEY = "StatusText";

    /**
     * Shared-preferences file for the shuffle and repeat modes, read on every getShuffleMode or
     * getRepeatMode call, so the stored value rather than the playlist decides which mode is
     * shown.
     */
    static final String APP_PREFERENCES_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";
    /**
     * saveListPosition writes the list index, playback state and current track under these keys,
     * and updateAdapter reads the list index back to restore the scroll position.
     */
    static final String PREF_LIST_INDEX = "listIndex";
    static final String PREF_PLAYER_STATE = "playerState";
    static final String PREF_CURRENT_TRACK = "currentTrack";

    static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * The same file name goes into every load, save and expand request, so a playlist saved by
     * onStop or after expanding is the one a later load finds.
     */
    private static final String PLAYLIST_FILENAME = "Audio282885_playlist.json";

    /**
     * Queued for loading as soon as the cache service connects, through cacheConnection.
     */
    private static final String CACHE_FILENAME = "Audio282885_cache.dat";

    /**
     * Request code of the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to continue the pending request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Permission request codes for the three kinds of sound that can be set
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes go to ActivityCompat.requestPermissions as the request code, so
     * onRequestPermissionsResult can map each one back to its RingtoneManager type; they share the
     * values 1 to 3 with the first menu groups, but the two sets are matched in different places.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * Track info takes two dialogs: showing the progress dialog makes onPrepareDialog start the
     * lookup, and the lookup's callback removes it and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The group id tells onContextItemSelected which action a menu entry means;
     * onCreateTrackContextMenu adds entries for the track-info, ringtone, notification, alarm and
     * share groups.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_QUEUE_PLAYING_CACHE = 11;
    private static final int MENU_GROUP_QUEUE_CACHE = 12;
    private static final int MENU_GROUP_STOP_CACHING = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_ALL = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    private static boolean firstLaunch = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether a parent activity can be reached.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    private int toolbarColor;

    /**
     * Last text given to setTrackTitle, kept even while the title view is missing, so
     * onSaveInstanceState can save it and the receivers can compare it with the no-track string.
     */
    private String statusText;

    /**
     * Assigned in onServiceConnected and cleared only in onDestroy, so it can still point at the
     * service after onStop unbinds; serviceBound tells whether the binding is live.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Assigned when the cache service connects; the context-menu cache actions send start intents
     * instead while it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Reconciliation task whose reference onStop cancels and drops.
     */
    private CacheCleanupTask cacheCleanupTask;

    /**
     * View of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's description, reset to 0 for each new lookup and restored
     * after recreation by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the info dialog; a null or empty value hides that section together
     * with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before the progress dialog shows and cleared by each
     * completion path, and a saved non-null value lets onCreate load the playlist with a zero age
     * limit.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last stream whose metadata fetch failed with an error other than unreachable;
     * volatile so a write from another thread is seen when onPrepareDialog checks it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that the playlist manager must expand; it
     * gates the load in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next updateAdapter or service connection that finds a playlist starts track 0
     * and clears the flag; onCreate sets it to false.
     */
    private boolean playlistRefreshPending;

    /**
     * Set when the system asks for a retained non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item doubles as a progress indicator while the playlist expands; it is null
     * whenever the options menu was built without it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was requested before the menu existed, so onCreateOptionsMenu can
     * expand the refresh item once it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists.
     */
    private boolean needsRefresh;

    /**
     * True while the info dialog is up; onPrepareDialog fills the dialog only when it is set, and
     * it is saved so a recreated dialog is filled again.
     */
    boolean showingTrackInfo;

    /**
     * Starts as Color.WHITE, which onCreate treats as unset and replaces before the share fallback
     * text uses it.
     */
    int fallbackTitleColor = Color.WHITE;

    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession cacheLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The ringtone request held across a permission dialog or the settings screen; -1 in both
     * means nothing is pending, and the granted, denied and cancelled ends of the flow each reset
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;

    /**
     * One Toast reused by showToast, so quick mode changes replace the visible message instead of
     * queueing more toasts.
     */
    private Toast toast;

    /**
     * Tints for the control bar set by applyToolbarColors: the primary for buttons, times and
     * active shuffle or repeat icons, the secondary for inactive ones.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * serviceStarted is set before bindService so onStart does not bind a second time while the
     * connection is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean serviceStarted;

    /**
     * All true from the constructor; they decide which context-menu entries are added and are
     * checked again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * When true the options menu shows share as an always-visible action icon; when false the
     * share item is removed.
     */
    private boolean shareInMenu;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; the track-info callbacks post their dialog changes through it.
     */
    private final Handler handler;

    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation;

    private ServiceConnection playerConnection;

    private ServiceConnection cacheConnection;

    /**
     * Toggles the current-time text while playback is paused; blinkVisible holds the visibility
     * the next tick applies.
     */
    private BlinkTimer blinkRunner;
    private boolean blinkVisible;

    /**
     * Polls the service for the playback position once a second while playing.
     */
    private Runnable progressUpdater;

    /**
     * Sets the defaults and builds the connections and runnables; they capture this instance and
     * use whatever its fields hold when they run.
     */
    public Audio282885() {
        super();

        playerType = PlayerType.STREAM;

        toast = null;
        primaryColor = 0xdfffffff;
        secondaryColor = primaryColor;
        serviceBound = false;
        serviceStarted = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareInMenu = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;

        playerConnection = new ServiceConnection() {
            // Runs when the player binding completes: it takes the service, marks it bound and
            // brings the seek bar, blinking and playlist in line with what the service is doing.
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Both services hand back a ServiceBinder whose serviceReference yields the
                // service object; the cast fails if any other binder arrives.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                // Position and duration can only be read once the service is known, so the bar is
                // refreshed here.
                updateSeekBar();
                // Reconnecting to a paused service resumes the blinking time, as the Paused
                // broadcast does.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                // Three cases follow: a service without a playlist gets this one without autoplay;
                // a service already on an equivalent playlist keeps it, and the activity and
                // adapter adopt that instance so both share one object; any other playlist stays
                // in the service untouched.
                if (playlist != null &&
                    audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null ||
                        serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                    // A refresh that finished before the service connected starts playing from the
                    // first row now.
                    if (playlistRefreshPending) {
                        playTrack(0);
                        playlistRefreshPending = false;
                    }
                }
                updateModeIcons();
            }
        
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag changes; audioService keeps its reference, which is why playTrack
                // and onStart test serviceBound before binding again.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;

                // The load is queued here because the service object is only available from this
                // point.
                audioCacheService.queueLoad(CACHE_FILENAME);
            }
        
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Drops the cache session along with the binding.
                cacheLoader = null;
            }
        };

        // Each tick flips the time view; since blinkVisible starts false, the first tick hides the
        // text and the second shows it again, and nothing happens while the view has not been
        // found.
        blinkRunner = new BlinkTimer(new Runnable() { public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        } });

        // Reads the position once, updates the bar and label, and reposts itself after 1000 ms
        // only while the service reports playing, so the loop ends by itself on pause or stop.
        progressUpdater = new Runnable() { @Override public final void run() {
            if (audioService != null &&
                seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        } };
    }

    /**
     * Builds the share text for one item. Example: title "T", artist "A", no album and year "Y"
     * give "T (A, Y)"; with album "B" it is "T (A, B, Y)"; a shareable URI follows after a space.
     * Without a title the text is the URI alone, and with neither, the empty text still goes
     * through the listening_to format.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null &&
                title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only non-empty parts go inside the parentheses, joined by commas, so no empty
                // "()" or stray comma appears.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            }
            else {
                String url = item.uri;
                if (url != null &&
                    url.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Records the request as pending first, since the answer comes later in
     * onRequestPermissionsResult under requestType; if permission is missing it shows a rationale
     * dialog or asks directly, and if it is already granted it sets the sound at once and clears
     * the pending state.
     */
    private void requestStoragePermission(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case Dialog.BUTTON_POSITIVE: {
                            // pendingRequestCode here still holds the requestType stored on entry.
                            ActivityCompat.requestPermissions(Audio282885.this,
                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingRequestCode);
                            break;
                        }
                        // Declining, or any other button, clears the pending request so a later
                        // permission result cannot act on an old row.
                        case Dialog.BUTTON_NEGATIVE: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                        }
                    } },
                    new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    } });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestType);
            }
        }
        else { // Storage permission already granted
            // Maps each request code to its RingtoneManager type; an unknown code does nothing and
            // still clears the pending state.
            switch (requestType) {
                case REQUEST_SET_RINGTONE: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND: {
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Keeps the request pending while the user visits the system settings screen; onActivityResult
     * continues with requestStoragePermission if writing settings was allowed, and declining or
     * cancelling the dialog clears the request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingRequestCode = requestType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case Dialog.BUTTON_POSITIVE: {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings screen open on this app's own entry.
                    intent.setData(Uri.parse("package:" + "com.mivatra.sdfawertasdafasd"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    break;
                }
                case Dialog.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
                default: {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
                }
            } },
            new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            } });
    }

    @Override
    public final void onTrackSelected(int itemIndex) {
        // A negative index means no row, so nothing is played.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry uses the row index as its item id, which onContextItemSelected reads back; an
        // invalid index gives no entries, and the ringtone entry also needs a device with a phone
        // radio.
        if (playlist != null &&
            playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (item != null)
                menu.add(MENU_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            if (ringtoneMenuEnabled &&
                isCellularDevice())
                menu.add(MENU_GROUP_SET_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(MENU_GROUP_SET_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282885_activity_title);
    }

    /**
     * Compares with isSameAs rather than by reference, so a playlist loaded as a separate object
     * still counts when it matches the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission to write system settings is granted at install, so the answer
     * is true; from API 23 on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= 23)
            retval = Settings.System.canWrite(this);

        return retval;
    }

    /**
     * A missing TelephonyManager counts as cellular; only an explicit PHONE_TYPE_NONE marks a
     * device without a phone radio. Both the ringtone menu entry and the ringtone path in
     * setAsRingtone depend on it.
     */
    private boolean isCellularDevice() {
        boolean retval = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        retval = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return retval;
    }

    /**
     * Expands the refresh item's action view as a progress indicator; when the menu has not been
     * built yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the remembered request, so a menu built afterwards does not show progress.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Looks the seek bar up again on each call because onStop clears the field. The bar is enabled
     * only while the service plays this playlist; with a track it takes the duration as maximum,
     * shows position and total time, and starts the one-second updater if playing. The change
     * listener is replaced on every call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null before the first lookup and after playTrack or onStop
                    // clear it, so the title is taken from the service at those points and left
                    // alone otherwise.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    // -1 means the duration is not known yet.
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and the
                        // receivers report fromUser false and so never feed back into seekTo.
                        if (fromUser &&
                            audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            // The label follows the drag even when the service is on another
                            // playlist and the seek itself is skipped.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text even when the title view is missing, so onSaveInstanceState can still save
     * it; the view is looked up once and cached.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * The time views are looked up on first use and cached; when the layout has no such view the
     * text is dropped without error.
     */
    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    /**
     * Used when playback stops: position 0 and a 0:00 label.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkRunner != null)
            blinkRunner.start();
    }

    // Stops blinking the current time and leaves it visible
    private void stopBlinking() {
        if (blinkRunner != null &&
            currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes come from preferences, so the icons show the stored modes even before a playlist
     * exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Installs a newly loaded playlist in the service while keeping the service on the track it
     * was playing. When the service list does not match the activity's previous playlist but is
     * the same as the new one, the service's current index is kept if it still points at the
     * service's current item, or else the item is searched in the new list by identity and then by
     * URI. A service list that matches neither returns without change.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null &&
            newPlaylist != null) {
            Playlist currentServiceList = audioService.getPlaylist();
            if (currentServiceList != null) {
                Playlist.prepare();
                if (!currentServiceList.matches((Object)playlist)) {
                    if (!currentServiceList.isSameAs(newPlaylist))
                        return;
                    // Example: the service list's index 3 holds the item being played, so the new
                    // list is set to 3; if the index is -1 and the item sits at 5 in the new list,
                    // 5 is used; if neither item nor URI is found, -1 leaves the new list's index
                    // as it was.
                    int index = currentServiceList.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(currentServiceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state so the new list reports what the service is
                // doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this activity's own
     * playlist, play otherwise, even when the service plays another list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isAvailable = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isAvailable)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isAvailable)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the playlist's current index, and if the row has an item and the service is known,
     * installs the playlist in the service and sends the play action with the row index.
     * playlistView must exist already, as it is used without a check.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(itemIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(itemIndex);
        // Without a service nothing plays, although the current index has already moved.
        if (item != null &&
            audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), (android.net.Uri)null,
                this, audioService.getClass());
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", itemIndex);
            // Starting the service, and not only binding it, keeps it running after onStop
            // unbinds, so playback continues.
            startService(intent);
            // Clearing the cached view makes the next updateSeekBar take the title from the
            // service.
            trackTitleView = null;
            // audioService can stay set after onStop unbinds, so the binding is renewed here; its
            // onServiceConnected then refreshes the bar.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads the mode stored by setShuffleMode, SEQUENTIAL when none is stored; the playlist and
     * service fallbacks run only if getSharedPreferences returns null, since valueOf never yields
     * null. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            retval = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (retval == null) {
            if (playlist != null)
                retval = playlist.shuffleMode;
            else if (audioService != null)
                retval = audioService.getShuffleMode();
            else
                retval = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return retval;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other mode reset
     * the shuffle drawable and tint it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
            case SEQUENTIAL: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each when
     * shuffle is turned on, then updates the icon, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service list is shuffled on its own only when there is no activity list or its
            // order differs from the one the activity's list now has, so an order already shared
            // is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ||
                    !serviceList.hasSameOrder(playlist))
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the next getShuffleMode already reads the new
                // value.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null &&
            toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Same scheme as getShuffleMode, with OFF as the default when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            retval = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        if (retval == null) {
            if (playlist != null)
                retval = playlist.repeatMode;
            else if (audioService != null)
                retval = audioService.getRepeatMode();
            else
                retval = Playlist.RepeatMode.OFF;
        }
        return retval;
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted primary, OFF
     * and any other mode secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
            case OFF: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    /**
     * The service gets the mode through its setter and the activity's list directly; the icon,
     * stored value and optional toast follow as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null &&
            toastText.length() > 0)
            showToast(toastText);
    }
    
    /**
     * Checks in order: external storage mounted, a playlist, an item at the index, not a live
     * stream, and for ringtones a phone radio; each failure shows a long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
     * outcome arrives as a broadcast for SetRingtoneReceiver.
     */
    private void setAsRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds are allowed on any device; only the
                        // ringtone needs a phone radio.
                        if (isCellularDevice() ||
                            type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, 
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, 
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, 
                getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name of the sound type for the error toasts; any value other than the three RingtoneManager
     * types throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String retval = "";

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            retval = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            retval = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            retval = getString(R.string.alarm_sound);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }

        return retval;
    }

    /**
     * Asks the playlist manager to read the saved playlist file, allowing the given maximum age;
     * the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.action.LOAD",
            (android.net.Uri)null, this, Audio282885_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
     * so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.action.SAVE",
            (android.net.Uri)null, this, Audio282885_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio282885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager receives a template playlist carrying key, source, modes and owner class through
     * setCurrentPlaylist, and the resource ids of the track arrays in the intent.
     * SAVE_AFTER_EXPANDING makes it save the result itself; the reply comes as PLAYLIST_EXPANDED
     * or ERROR, and the progress indicator shows until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.action.EXPAND",
            (android.net.Uri)null, getApplicationContext(), Audio282885_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio282885/playlist_768762_703316_282885";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio282885_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282885_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282885_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282885_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282885_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once; afterwards only its playlist is swapped. The scroll position
     * comes from the activity's own preferences via getPreferences, not from APP_PREFERENCES_NAME
     * where the modes live.
     */
    // The track-info helpers' last step: onPrepareDialog fills the dialog from the trackInfo
    // fields.
    void refreshTrackInfo() {
    }

    void updateAdapter() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio282885));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(position);
            }

            // A pending refresh starts track 0 only when the service is stopped, or paused on
            // another playlist; a playing service, or one paused on this list, is left as it is,
            // and the flag is cleared either way.
            if (playlistRefreshPending &&
                playlist != null &&
                audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                    !isSamePlaylist))
                    playTrack(0);
                playlistRefreshPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible and the call returns -1,
     * with the playlist's playback state and current index when a playlist exists.
     */
    private void saveListPosition() {
        int position = 0;

        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, position);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the shared Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null &&
            text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * "Audio" lowercased gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        boolean found = false;
        found = parentChecker.isReachable(this, "material");
        return found;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        boolean retval = false;
        return retval;
    }


    /**
     * Both buttons share one click listener, which tells them apart by its which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this))
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, so a stream
     * without a URI goes straight to the basic info.
     */
    private boolean isDifferentFromLastBadHtml(String html) {
        boolean retval = false;
        retval = html != null &&
            !html.equals(lastBadHtml);
        return retval;
    }

    /**
     * A null info or the ShoutcastInfo.empty() instance gives the basic view built from the item.
     * The test compares references, so only the instance returned by empty() counts as empty.
     * Artist, album and year are always blank here; only the tag lookup's callback fills them in
     * afterwards.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        if (shoutcastInfo == null ||
            shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
        }
        else {
            // Example: song title "S" makes the title the item title, a blank line, then "S". The
            // stream block has one line each for online or offline (status 0 means offline),
            // current and unique listeners, peak, maximum and bitrate, separated by the platform
            // line separator.
            String newline = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newline +
                                 newline +
                                 shoutcastInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = (shoutcastInfo.status != 0 ?
                getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners) + newline +
                getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners) + newline +
                getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);
            trackInfoDescription = item.description;
        }
    }

    /**
     * Clears the task state at once, then posts the dialog switch to the handler so the dialogs
     * change on the handler's thread whichever thread calls this; scrolling starts at the top for
     * the new info.
     */
    void onTrackInfoReady(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() { public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                setTrackInfo(item, shoutcastInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isDifferentFromLastBadHtml(item.uri);
            } });
        }
    }

    /**
     * Used for live streams. A server that answers without metadata records the URL in
     * lastBadHtml, so the next request for that stream skips the network and shows the basic
     * info. The task then ends with onResult.
     */
    private class MetadataCallback implements MetadataFetchTask.LoadCallback {
        MetadataCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo shoutcastInfo) {
            onTrackInfoReady(item, shoutcastInfo);
        }

        @Override
        public final void onError(String text, int responseCode) {
            // Unreachable errors are not remembered, so a later request for the same stream tries
            // the network again.
            if (responseCode != MetadataFetchTask.ERROR_UNREACHABLE)
                lastBadHtml = item.uri;
        }

        /**
         * Falls back to the basic info built from the item alone.
         */
        public final void onError(Throwable throwable) {
            if (throwable != null) {
                throwable.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null)
                    handler.post(new AssetErrorCallback(item));
            }
        }

        private AudioItem item;
    }

    /**
     * Used for items that are not streams. The dialog shows the item's own fields and the artist,
     * album and year that were read.
     */
    private class AssetCallback implements TrackInfoCallback {
        AssetCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Starts from the item-only fields, then overlays artist, album and year when the
            // reader returned info.
            setTrackInfo(item, ShoutcastInfo.empty());
            if (info != null) {
                trackInfoArtist = info.artist;
                trackInfoAlbum = info.album;
                trackInfoYear = info.year;
            }
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }

        /**
         * Only a non-null throwable leads to the basic-info dialog; the task reference is cleared
         * in both cases.
         */
        public final void onError(Throwable throwable) {
            trackInfoTask = null;
            if (throwable != null) {
                throwable.printStackTrace();
                gettingTrackInfoItem = null;
                if (handler != null)
                    handler.post(new AssetErrorCallback(item));
            }
        }
    
        private AudioItem item;
    }

    // Shows the basic track info when no further details could be read
    private class AssetErrorCallback implements Runnable {
        AssetErrorCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            setTrackInfo(item, null);
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }

        private AudioItem item;
    }

    /**
     * Posted when the progress dialog is prepared without an item; it closes the dialog and
     * reports that the track could not be read.
     */
    private class MissingTrackCallback implements Runnable {
        @Override
        public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio282885.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // pending, it moves on to the storage-permission step; otherwise the pending request is
        // dropped. Every result still reaches the superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingItemIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar clicks, dispatched on the id of the clicked view.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewID = v.getId();
            if (viewID == R.id.play) {
                if (audioService != null) {
                    // The service gets the activity's playlist first, so the index sent refers to
                    // that list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), (android.net.Uri)null,
                        this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), (android.net.Uri)null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), (android.net.Uri)null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewID == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move the playlist's current index and redraw the rows, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), (android.net.Uri)null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), (android.net.Uri)null,
                        this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                }
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist row index and the group id selects the action, both
     * set up in onCreateTrackContextMenu. An id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retval = false;

        int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
            default: {
                retval = super.onContextItemSelected(item);
                break;
            }
            case MENU_GROUP_SET_RINGTONE: {
                // The flag is checked again on selection; the entry returns true either way so it
                // is not passed on.
                if (ringtoneMenuEnabled) {
                    // Write-settings comes first and storage second. Example on API 23 without
                    // write access: the settings screen opens, onActivityResult calls
                    // requestStoragePermission, and once storage is granted
                    // onRequestPermissionsResult sets the sound.
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_RINGTONE, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
                }
                retval = true;
                break;
            }
            case MENU_GROUP_SET_NOTIFICATION_SOUND: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
                }
                retval = true;
                break;
            }
            case MENU_GROUP_SET_ALARM_SOUND: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                    else
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, itemIndex);
                }
                retval = true;
                break;
            }
            case MENU_GROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    String text = "";
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            text = getListeningToText(trackItem);
                            // Falls back to text naming the app when the built text is empty.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ColorUtils.getAppName(this, fallbackTitleColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                retval = true;
                break;
            }
            case MENU_GROUP_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog of the
                        // progress dialog reads it to start the lookup.
                        gettingTrackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                retval = true;
                break;
            }
            case MENU_GROUP_PLAY: {
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            }
            case MENU_GROUP_PLAY_ALL: {
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            }
            case MENU_GROUP_PAUSE: {
                // Pause and stop act only when the row is the service's current track on this same
                // playlist.
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), (android.net.Uri)null,
                        this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            }
            case MENU_GROUP_STOP: {
                if (audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), (android.net.Uri)null,
                        this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;
            }
            case MENU_GROUP_RESTART: {
                if (audioService != null &&
                    playlist != null) {
                    boolean redraw = false;

                    boolean isCurrentPlaylist = false;
                    // For the service's current track the service seeks to 0 and the cached
                    // progress is reset; for other rows only the cached progress is reset, which
                    // needs the cache service. Rows are redrawn only when something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex))
                        isCurrentPlaylist = true;
                    if (isCurrentPlaylist) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        redraw = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        redraw = true;
                    }

                    if (redraw) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                retval = true;
                break;
            }
            case MENU_GROUP_QUEUE_PLAYING_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    // Only downloadable items that are not live streams are fetched; without a
                    // bound cache service the same request goes out as a start intent whose
                    // AUTOPLAY extra matches the third argument of download.
                    if (trackItem != null &&
                        trackItem.isDownloadable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                    (android.net.Uri)null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                retval = true;
                break;
            }
            case MENU_GROUP_QUEUE_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null &&
                        trackItem.isDownloadable()) {
                        if (!trackItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Same as the entry above, but without autoplay in either form.
                                audioCacheService.download(trackItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                    (android.net.Uri)null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                retval = true;
                break;
            }
            case MENU_GROUP_STOP_CACHING: {
                // Cancelling needs the bound cache service; there is no intent form for it here.
                if (playlist != null &&
                    audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }

                retval = true;
                break;
            }
            case MENU_GROUP_DELETE_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        // Deletion uses the bound service when available, otherwise a DELETE start
                        // intent with the item's URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
                                (android.net.Uri)null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }

                retval = true;
                break;
            }
            }
        }
        else {
            retval = super.onContextItemSelected(item);
        }

        return retval;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282885_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of receiving
            // a new one.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            // If nothing was inflated, the stub is hidden.
            if (view == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The recycler view is required; it is used without a null check here and in later
        // methods.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Color.WHITE is 0xFFFFFFFF, which as a Java int is -1. So on a fresh instance this test
        // is always true, and the field is replaced by ColorUtils.getAppNameResId. Opaque white in this
        // field always counts as unset.
        if (fallbackTitleColor == -1) {
            fallbackTitleColor = ColorUtils.getAppNameResId(this);
        }
        boolean hasTrackInfo = false;
        // Restores the dialog state and flags; hasTrackInfo records that a lookup was running,
        // which sets the load's age limit below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD7_HTML_KEY);
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO_KEY);
            if (gettingTrackInfoItem != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT_KEY);
            // Putting the saved title back at once avoids a blank title until the service reports
            // again.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY_KEY);
            needsRefresh = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        playlistRefreshPending = false;

        // While the manager is already loading or expanding, no new request is sent; its result
        // still arrives through the receiver registered in onStart.
        boolean isBusy = Audio282885_PlaylistManager.isLoadingOrExpanding(this);

        if (!isBusy) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282885_track_types, R.array.Audio282885_track_files);
            if (playlistExpandable) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a restored dialog or running lookup
                // passes 0 instead.
                long ageLimitMillisecs = 86400000L;
                if (showingTrackInfo || hasTrackInfo)
                    ageLimitMillisecs = 0L;
                needsRefresh = true;
                loadPlaylist(ageLimitMillisecs);
            }
            else {
                // A playlist that needs no expansion is built at once from the resource arrays
                // with the stored modes and shown without going through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio282885/playlist_768762_703316_282885";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio282885_track_files,
                    R.array.Audio282885_track_titles, R.array.Audio282885_track_descriptions,
                    R.array.Audio282885_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        }
        else {
            // On a fresh start while the manager is busy, expandability and the refresh item are
            // worked out here; after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282885_track_types, R.array.Audio282885_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio282885_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null)
            displayRotation = disp.getRotation();

        // -1 makes applyToolbarColors take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Each dialog is created once per id and reused until removeDialog; the info view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retval = null;

        switch (id) {
        case DIALOG_TRACK_INFO: {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            retval = (new android.support.v7.app.AlertDialog.Builder(this))
                   .setTitle(R.string.audio_context_menu_track_info)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public final void onClick(DialogInterface dlg, int mode) {
                       // Closing the dialog either way clears showingTrackInfo, so it is neither
                       // refilled nor saved as open.
                       showingTrackInfo = false;
                   } })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dlg) {
                       showingTrackInfo = false;
                   } })
                   .create();
            break;
        }
        case DIALOG_GETTING_TRACK_INFO: {
            ProgressDialog dialog = new ProgressDialog(this);
            retval = dialog;
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the running lookup and discards the dialog, so the next request
            // creates it afresh.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public final void onCancel(DialogInterface dialog) {
                if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    gettingTrackInfoItem = null;
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            } });
            break;
        }
        default: {
            retval = super.onCreateDialog(id);
            break;
        }
        }

        return retval;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer, cancels any lookup and drops the service reference as the
        // activity goes away.
        blinkRunner.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needsRefresh is set, and shows progress at once if
        // expansion began before the menu was built.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            retval = true;
            break;
        }
        // The list position is saved before expanding, so updateAdapter can scroll back to it when
        // the new list arrives.
        case R.id.refresh: {
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            retval = true;
            break;
        }
        case R.id.repeat_mode_off: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                retval = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                retval = true;
            }
            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                retval = true;
            }
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        }
        case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        }
        case R.id.share: {
            String text = "";
            // Share prefers the service's now-playing text, unless it is the no-track string, plus
            // the current item's shareable URI; otherwise the playlist's current row; and if all
            // are empty, a line naming the app.
            if (audioService != null &&
                audioService.hasTrack()) {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null &&
                    trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, trackName);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null &&
                    currentItem.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            }
            else if (playlist != null &&
                     playlist.getCurrentIndex() != -1) {
                text = getListeningToText(playlist.getCurrentItem());
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, ColorUtils.getAppName(this, fallbackTitleColor));
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(intent);
            retval = true;
            break;
        }
        case R.id.stop: {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), (android.net.Uri)null,
                    this, audioService.getClass());
                startService(intent);
            }
            retval = true;
            break;
        }
        }

        // Items not handled here, and those that leave retval false, go on to the superclass.
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the position for the next updateAdapter.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For the info dialog it fills every section from the trackInfo
     * fields, hiding heading, divider and text together when a value is empty; for the progress
     * dialog it starts the lookup suited to the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0)
                            titleTextView.setText(trackInfoTitle);
                        else
                            titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the view has laid out the new
                            // text.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } });
                            }
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The field is read once into a local, and that local is what the lookup uses.
            AudioItem localGettingTrackInfoItem = gettingTrackInfoItem;
            if (localGettingTrackInfoItem != null) {
                // A live stream fetches server metadata unless its URI matches lastBadHtml, in
                // which case the basic info shows at once.
                if (localGettingTrackInfoItem.type.isLiveStream()) {
                    if (isDifferentFromLastBadHtml(localGettingTrackInfoItem.uri)) {
                        gettingTrackInfoItem = localGettingTrackInfoItem;
                        MetadataFetchTask.LoadCallback callback = new MetadataCallback(localGettingTrackInfoItem);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { localGettingTrackInfoItem.uri });
                    }
                    else {
                        ShoutcastInfo errorInfo = ShoutcastInfo.empty();
                        onTrackInfoReady(localGettingTrackInfoItem, errorInfo);
                    }
                }
                else {
                    gettingTrackInfoItem = localGettingTrackInfoItem;
                    TrackInfoCallback callback = new AssetCallback(localGettingTrackInfoItem);
                    // A packaged asset is opened from the assets with the folder prefix, so folder
                    // "F" and URI "x" give "F/x"; other items are read from their URI by
                    // RemoteInfoTask.
                    if (localGettingTrackInfoItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String assetName = localGettingTrackInfoItem.uri;
                            // Without a playlist the folder is the playlist key string.
                            String folder = playlist != null ? playlist.folder : "Audio282885/playlist_768762_703316_282885";
                            if (folder != null &&
                                !"".equals(folder))
                                assetName = folder + "/" + assetName;
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[] { fd });
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the task state is cleared and the
                            // basic info is posted instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            Runnable runnable = new AssetErrorCallback(localGettingTrackInfoItem);
                            if (handler != null)
                                handler.post(runnable);
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[] { localGettingTrackInfoItem.uri });
                    }
                }
            }
            else {
                Runnable runnable = new MissingTrackCallback();
                if (handler != null)
                    handler.post(runnable);
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeID;
                MenuItem modeItem;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    modeID = R.id.shuffle_mode_off;
                else
                    modeID = R.id.shuffle_mode_on;
                modeItem = subMenu.findItem(modeID);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                int modeID;
                MenuItem modeItem;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF: {
                    modeID = R.id.repeat_mode_off;
                    break;
                }
                case ONE_TRACK: {
                    modeID = R.id.repeat_mode_single;
                    break;
                }
                case ALL_TRACKS: {
                    modeID = R.id.repeat_mode_all;
                    break;
                }
                default: {
                    modeID = R.id.repeat_mode_off;
                    break;
                }
                }
                modeItem = subMenu.findItem(modeID);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first result is checked, as one permission is requested. The row comes from
     * pendingItemIndex, and the pending state is cleared after every code, including those passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case REQUEST_SET_RINGTONE: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case REQUEST_SET_NOTIFICATION_SOUND: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case REQUEST_SET_ALARM_SOUND: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return to an expandable playlist: status EXPANDED expands again, SAVED reloads with the
     * one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282885_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is running; after recreation it lets onCreate load
        // with a zero age limit.
        if (gettingTrackInfoItem != null)
            outState.putParcelable(SAVED_GETTING_TRACK_INFO_KEY, gettingTrackInfoItem);
        outState.putString(SAVED_LAST_BAD7_HTML_KEY, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is written only while the info dialog is showing; otherwise onCreate
        // falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_KEY, needsRefresh);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds unless already bound or a bind is pending; each receiver is registered only if its
     * field is null, pairing with onStop, which unregisters it and clears the field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound &&
            !serviceStarted) {
            serviceStarted = true;
            // BIND_AUTO_CREATE creates the service if it is not running; this intent is only
            // bound, not started.
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", (android.net.Uri)null,
                this, AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the bar up to date with whatever the service is doing now.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, then releases
     * the task, binding and receivers; cached views are cleared so the next start looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
            !Audio282885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheCleanupTask != null) {
            cacheCleanupTask.cancel(true);
            cacheCleanupTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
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

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, so the bar keeps its background; the text and icon
     * colors are applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int primaryColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(primaryColor);
    }

    /**
     * With -1 the primary color comes from the toolbar theme's primary text color, and keeps its
     * earlier value when no toolbar theme is set; the secondary is derived from the theme and the
     * primary. Buttons and times take the primary tint, shuffle and repeat the secondary.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);

        ImageView view = null;
        TextView textView = null;

        view = (ImageView)findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(this.primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState state;

            // Broadcasts are ignored unless the service plays this activity's playlist, so events
            // from another playlist do not change this screen.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String json = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

                    // The state extra carries an enum constant name; a null or unknown name makes
                    // valueOf throw.
                    state = AudioService.PlaybackState.valueOf(json);
                    switch (state) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Preparing shows the pause button and resets the time while the track starts.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track
                        // string.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    }

                    // Rows are redrawn after every state change so each shows its current state.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String json = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a real text is blanked while the
                    // service is stopped, unless the title shows the no-track string.
                    if (json == null ||
                        json.length() == 0) {
                        json = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                            json = "";
                    }

                    setTrackTitle(json);
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    // Errors replace the title text.
                    String error = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    if (error != null)
                        setTrackTitle(error);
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
            }
            else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, since it compares the service's
                // list with the previous playlist.
                boolean syncToService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override those carried by the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist newList = Audio282885_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    // The loaded list is saved again straight away.
                    savePlaylist();
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }

                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expanding.
                expandPlaylist();
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled as a load, except that no save follows, because SAVE_AFTER_EXPANDING
                // already asked the manager to save, and the progress indicator is hidden.
                boolean syncToService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio282885_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateModeIcons();
                    if (syncToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    hideRefreshAction();
                }
                else {
                    hideRefreshAction();
                }
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivatra.sdfawertasdafasd.Audio282885.PlaylistManager.broadcast.ERROR".equals(action)) {
                String json = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (json != null) {
                    // Only an expansion error hides the progress indicator; other statuses are
                    // ignored, and an unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(json);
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

    /**
     * Brings the cache records in line with the playlist in the background and reports whether
     * anything changed, so onPostExecute redraws the rows only then; it reads the fields of the
     * activity held in activity.
     */
    final class CacheCleanupTask extends AsyncTask {
        Audio282885 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                boolean usePlaylistPreloading = CacheSettings.isStorageAvailable();
                boolean enablePlaylistPreloading = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    AudioItem currentItem = null;
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isCurrentPlaylist)
                        currentItem = activity.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    int numItems = activity.playlist.size();

                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // loop between items.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A downloaded flag stays only if storage is available and the
                                // cached file exists; example: with storage unavailable every
                                // downloaded entry is reset and counted as a change.
                                if (cacheItem.downloaded &&
                                    !(usePlaylistPreloading &&
                                     activity.audioCacheService != null &&
                                     url != null &&
                                     url.length() > 0 &&
                                     new File(activity.audioCacheService.getFilePath(url)).exists())) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not streams start downloading; playing or streaming marks on
                                // anything but the service's current track are reset to STOPPED.
                                if (enablePlaylistPreloading &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri, false, false);
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist ||
                                        !isCurrentItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its mark as it is.
                            if (isCurrentPlaylist &&
                                isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player service only the downloaded flags are checked.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded &&
                                    !(usePlaylistPreloading &&
                                    activity.audioCacheService != null &&
                                    url != null &&
                                    url.length() > 0 &&
                                    new File(activity.audioCacheService.getFilePath(url)).exists())) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null)
                    if (activity.audioCacheService == null) { }
            }

            // Returned boxed as the task's Object result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the result of doInBackground; a cancelled task redraws nothing.
            boolean changed = (boolean)result;
            if (!isCancelled()) {
                if (changed &&
                    activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
