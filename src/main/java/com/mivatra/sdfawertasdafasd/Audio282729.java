/*
 * Runs one playlist screen: it builds or loads the playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService. onCreate wires the controls and picks the playlist
 * source: either built at once from resource arrays, or loaded or expanded by
 * Audio282729_PlaylistManager, which answers by broadcast. onStart binds the service and registers
 * receivers that keep the buttons, seek bar and title in step; onStop undoes both and saves. The
 * activity's playlist and the service's playlist are reconciled whenever either side changes.
 * Track info uses managed dialogs: 3 waits while a task fetches tags or stream data, and 2 shows
 * the result.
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

/**
 * Listens for clicks on the control buttons and, through PlaylistAdapter, for row taps and row
 * context menus; each is routed to a handler further down.
 */
public class Audio282729 extends AndromoActivity implements 
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Shared by all instances; it keeps no state, so one copy serves every call to
     * isParentReachable.
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

    // Toolbar color taken from the swatch
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state and compared with R.string.no_track to decide whether a stop should blank the
     * title.
     */
    private String statusText;

    /**
     * Set when the binding connects and cleared only in onDestroy. Binding is asynchronous, so
     * every use checks for null first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered, from onStart to onStop; the same holds for the two
     * receivers below.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * When null, the cache actions of the context menu fall back to starting AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Reusable views
    private View trackInfoView;

    // Data to display in track info dialog box
    int trackInfoScrollY;
    /**
     * Package-private so the track-info callback classes can set them. They are saved in
     * onSaveInstanceState, restored in onCreate and read by onPrepareDialog(2), where a null or
     * empty value hides that section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog(3)
     * to start the fetch, and cleared when the result or an error arrives. It is saved as a
     * Parcelable, so onPrepareDialog(3) can start the fetch again after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, if any. It is cancelled when the wait dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set from the stream metadata callback and compared with a url by isNewHtml; volatile, so
     * every thread reads the latest write. It is saved under the key LastBad7Html, which onCreate
     * must read back with the same spelling.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list must be expanded by Audio282729_PlaylistManager. It
     * selects the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist are ready.
     * Whichever of onServiceConnected and refreshPlaylistView acts on it clears it.
     */
    private boolean pendingPlaylistRestore;

    // Set when onRetainCustomNonConfigurationInstance() has been called, cleared in onPause()
    private boolean retainingInstance;

    // Main list view
    protected RecyclerView playlistView;
    /**
     * Used to save the first fully visible row in onPause and to scroll back to it in
     * refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu exists or when the item was removed. While it
     * is null, showRefreshButton falls back to startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress that came before the menu was built.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel. It is saved so a
     * recreated activity knows the dialog is up, and it is package-private for the callback
     * classes.
     */
    boolean showingTrackInfo;

    /**
     * This screen's list. After onServiceConnected or a playlist broadcast it can be the very
     * object the service plays, so index and mode changes made here reach playback directly.
     */
    private Playlist playlist;

    private CacheSession cacheListener;

    private SeekBar seekBar;
    /**
     * Looked up lazily. playTrackAt and onStop set trackTitleView back to null, and
     * updatePlayPauseButtonsFromService treats null as a title not filled since then and reloads
     * it from the service.
     */
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;

    /**
     * -1 until onCreate asks ColorUtils for the app name resource; it is used for the share-text
     * fallback.
     */
    int appNameResId = -1;

    // Sound type and track index waiting for a permission result
    private int pendingSoundType = -1;
    /**
     * Both -1 means nothing is pending. pendingSoundType is 1, 2 or 3 and also serves as the
     * permission request code.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing after it.
     */
    private Toast toast = null;

    // Colors of the active and inactive indicators
    private int activeColor = 0xdfffffff;
    /**
     * Both start equal. applyThemeColors replaces them in onCreate and again when
     * onToolbarSwatchReady runs.
     */
    private int inactiveColor = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. serviceBinding is
     * set when bindService is called and reset only in onStop. onStart binds only when both are
     * false, so a bind already in flight is not doubled.
     */
    private boolean serviceBinding = false;
    /**
     * Gate both the context menu entries and their handlers in onContextItemSelected.
     * shareActionEnabled decides whether the toolbar share action is shown.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true, shareActionEnabled = true;

    /**
     * The visibility applied on the next blink tick. It flips after each tick, so the first tick
     * hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted to it run on that thread
     * and can touch views.
     */
    private final Handler handler = new Handler();

    // Rotation of the screen when the activity was created
    private int lastRotation = -1;

    /**
     * On connect it takes the service, refreshes the controls and reconciles playlists: a
     * non-empty service list that isSameAs ours replaces ours, while an empty or missing one
     * receives ours.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The binder hands the service back through serviceReference; this cast assumes the
            // bound service is AudioService.
            audioService = (AudioService) ((ServiceBinder) iservice).serviceReference.get();
            serviceBound = true;

            // Update play/pause buttons
            updatePlayPauseButtonsFromService();

            // Make sure we're blinking
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist apl = audioService.getPlaylist();

                // If the service has no playlist yet, give it ours
                if (apl != null && apl.size() != 0) {
                    // If the service playlist is the same as our playlist, take the service's one
                    if (playlist.isSameAs(apl)) {
                        // Adopting the service's object makes later index and mode changes here
                        // act on the list being played. The adapter is pointed at the same object,
                        // so the rows show the service's state.
                        playlist = apl;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(apl);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it gets ours at start index 0
                    // with autoplay off, the same settings as the branch above.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;    // start at the top, no auto-play
                    audioService.setAutoPlay(false);
                }

                // Acted on only when a playlist already exists; otherwise refreshPlaylistView
                // handles it once the playlist arrives.
                if (pendingPlaylistRestore) {
                    playTrackAt(0);
                    pendingPlaylistRestore = false;
                }
            }

            // The indicators come from the saved preferences, so they are correct even when no
            // playlist was reconciled above.
            updateIndicatorsFromService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag drops; audioService keeps its reference and serviceBinding is
            // left as it is.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            cacheService = (AudioCacheService) ((ServiceBinder) iservice).serviceReference.get();
            cacheServiceBound = true;
            // Asks the cache service to load this screen's saved cache state from
            // Audio282729_cache.dat.
            cacheService.queueLoad("Audio282729_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // cacheService keeps its last value; only the bound flag and the listener are cleared.
            cacheListener = null;
        }
    };

    // Toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so successive ticks go hidden, shown, hidden.
                // stopBlinking forces the view visible again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update current progress
                    int currentPosition = audioService.getPosition();
                    // -1 means the service has no position. ProgressBar clamps the -1 to 0, and
                    // the label shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    // Post again, this creates the loop
                    if (audioService.isPlaying()) {
                        // Reposted only while playing, so the loop ends by itself on pause or
                        // stop; updatePlayPauseButtonsFromService starts it again.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then album, artist and year in brackets joined by commas, then
     * the uri if shareable, all passed through R.string.listening_to. Example: title Song, no
     * album, artist Band and year 2001 give "Song (Band, 2001)" before formatting. With no title
     * the uri alone is used and no brackets are added; a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            // Get track name
            if (item.title != null && item.title.length() > 0) {
                nowPlayingText = item.title;

                // Add Album, Artist, Year, whatever's there
                String album = item.album, artist = item.artist, year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0)),
                        hasArtist = ((artist != null) && (artist.length() > 0)),
                        hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    // Start with track title, then start a list
                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    // Close the list
                    nowPlayingText += ")";
                }

                // Now the link
                if (item.hasShareableUri()) {
                    // The uri is appended only to a titled item; an untitled item has already used
                    // its uri as the whole text.
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += ' ';
                    }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlayingText = item.uri;
            }
        }
        nowPlayingText = getString(com.mivatra.sdfawertasdafasd.R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Stores the request first, so the rationale dialog, the permission result and
     * onActivityResult can all read it. If storage permission is already granted, the sound is set
     * at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Keep the sound parameters while we are
        // waiting for the permission request to return.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivatra.sdfawertasdafasd.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored pendingSoundType as the request code, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio282729.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Reset pending variables
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset pending variables
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // We already have permission, so set the sound.
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm.
            switch (soundType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear the pending variables now that we're done with them
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Audio282729_PlaylistManager to load the saved playlist file. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and NOT_LOADED triggers
     * an expansion. maxAgeMillis is passed on unchanged: onCreate passes 0 while track info is
     * shown or being restored, and a day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.action.LOAD",
                null, this, Audio282729_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282729_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The fetch is over, so the task and the pending item are dropped before anything else. The UI
     * work is posted to the main-thread handler because this method can be reached from a fetch
     * callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Get rid of "please wait" dialog
                    removeDialog(3);

                    String separator = System.getProperty("line.separator");
                    // Stream title, then the stream status, listeners and bit rate
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online, and each following figure goes on its
                        // own line through the metadata_* format strings.
                        trackInfoShoutcast = (info.status != 0 ?
                                getString(com.mivatra.sdfawertasdafasd.R.string.metadata_status_online) :
                                    getString(com.mivatra.sdfawertasdafasd.R.string.metadata_status_offline)) +
                                separator + getString(com.mivatra.sdfawertasdafasd.R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                separator + getString(com.mivatra.sdfawertasdafasd.R.string.metadata_peak_listeners,
                                        info.peakListeners) +
                                separator + getString(com.mivatra.sdfawertasdafasd.R.string.metadata_max_listeners,
                                        info.maxListeners) +
                                separator + getString(com.mivatra.sdfawertasdafasd.R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fresh info always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog(2) so that onPrepareDialog fills the views.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Called by the stream metadata callback (Audio282729_StreamInfoCallback)
    static void showTrackInfo(Audio282729 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    // The tag callbacks (Audio282729_TrackInfoCallback, Audio282729_ShowTrackInfoRunnable) call these three around filling the track info fields.

    // The fetch is over: no task to cancel, no item to fetch again after a restart
    static void hideRefreshMenu(Audio282729 activity) {
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
    }

    // The new track info starts at the top of its box
    static void setupAdapter(Audio282729 activity) {
        activity.trackInfoScrollY = 0;
    }

    // The track info dialog reads the fields when it is prepared, so there is nothing to update here
    static void updateTrackInfoViews(Audio282729 activity) {
    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable is set; every other mode resets
     * the icon and uses the inactive tint. SRC_IN replaces the icon's colour with the tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.indicator_shuffle);
        if (btn != null) {
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(
                            com.mivatra.sdfawertasdafasd.R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(
                            com.mivatra.sdfawertasdafasd.R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set mode and show toast if message is not null and length > 0
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set our current playlist
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles the local list every time, even if it was already
            // shuffled.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the audio service playlist too
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // The service list gets the same mode. It is reshuffled only when hasSameOrder reports
            // an order different from the local list, or when there is no local list.
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Show the new mode in the indicator
        updateShuffleIndicator(mode);

        // Save this mode as the global preferred shuffle mode
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Show the toast
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(com.mivatra.sdfawertasdafasd.R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivatra.sdfawertasdafasd.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain icon
                // and differ only in tint.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivatra.sdfawertasdafasd.R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivatra.sdfawertasdafasd.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttributeColor(
                            this, com.mivatra.sdfawertasdafasd.R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            com.mivatra.sdfawertasdafasd.R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set mode and show toast if message is not null and length > 0
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Pushed to the service, the local list and REPEAT_MODE in the shared preferences so all
        // three stay equal; getRepeatMode reads the preference first.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument.
        // Dismissing with Back goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    // How the UI changes:
    //
    // Button          canPause == false      canPause == true
    // pause           hidden                 shown
    // play            shown                  hidden
    //
    private void updatePlayPauseButtons(boolean canPause) {
        // The pause button is shown only when this screen's own list is what the service plays;
        // playback started from another list shows play here.
        canPause = (canPause && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(canPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(canPause ? View.VISIBLE : View.GONE);
        }
    }

    // True if the cached file of this url exists
    private boolean isCachedFileAvailable(String url) {
        // False whenever the cache service is unset or the url is empty; otherwise it checks the
        // file at the path the cache service gives for the url.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getFilePath(url)).exists();
    }

    private boolean isNewHtml(String html) {
        // True for any non-null value that differs from lastBadHtml, so while nothing is recorded
        // every non-null input counts as new.
        boolean result = (html != null && !html.equals(lastBadHtml));
        return result;
    }

    /**
     * Asks the user first. OK opens the system write-settings screen for this package with request
     * code 50, and onActivityResult(50) replays the stored sound request if access was granted.
     * Refusal or cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(com.mivatra.sdfawertasdafasd.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Reset pending variables
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset pending variables
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and newPlaylist exist. If the service has no
        // list, newPlaylist is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service plays something other than the current playlist, the service is
                // left alone unless newPlaylist isSameAs its list; in that case the service's
                // current track is carried over. Example: service index 4 no longer holds the
                // current item, the item is found at 2 in newPlaylist by identity or by uri, so
                // newPlaylist's index becomes 2.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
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
                    // A -1 from a failed lookup is rejected by isValidIndex, which leaves
                    // newPlaylist's own index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so that the rows show the service's real state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored. The toast is created once and only its text is
        // replaced, so a new message replaces the one on screen.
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
     * -1 means take the text colour of the theme named by R.attr.toolbar_theme; any other value is
     * used as it is. With -1 and no toolbar theme, activeColor keeps its previous value. The
     * transport controls, title and times get the active colour and shuffle and repeat get the
     * inactive one, which updateShuffleIndicator and updateRepeatIndicator may later overwrite per
     * mode.
     */
    private void applyThemeColors(int swatchTextColor) {
        int colorId;

        // Use the toolbar theme's text color, unless the swatch gave us one
        if (swatchTextColor == -1) {
            colorId = ThemeUtils.getAttributeResourceId(this, com.mivatra.sdfawertasdafasd.R.attr.toolbar_theme);
            if (colorId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, colorId));
            }
        } else {
            activeColor = swatchTextColor;
        }

        // The inactive color is derived from the active one when there is a toolbar theme
        inactiveColor = activeColor;
        colorId = ThemeUtils.getAttributeResourceId(this, com.mivatra.sdfawertasdafasd.R.attr.toolbar_theme);
        if (colorId != 0) {
            // The secondary text colour of the toolbar theme, computed from activeColor; without a
            // toolbar theme both colours are equal.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, colorId), activeColor);
        }

        // Apply the theme-based colors to the playlist indicators
        ImageView playBtn = (ImageView) findViewById(com.mivatra.sdfawertasdafasd.R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(com.mivatra.sdfawertasdafasd.R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackName = (TextView) findViewById(com.mivatra.sdfawertasdafasd.R.id.track_title);
        if (trackName != null) {
            trackName.setTextColor(activeColor);
        }

        TextView playTime = (TextView) findViewById(com.mivatra.sdfawertasdafasd.R.id.time_current);
        if (playTime != null) {
            playTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(com.mivatra.sdfawertasdafasd.R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(com.mivatra.sdfawertasdafasd.R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(com.mivatra.sdfawertasdafasd.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(com.mivatra.sdfawertasdafasd.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(com.mivatra.sdfawertasdafasd.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * a phone radio when the sound is a ringtone. Each failure shows its own toast. Otherwise
     * SetRingtoneService does the work with the item, the playlist folder and the type, and
     * reports back through SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int trackIndex, int audioType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivatra.sdfawertasdafasd.R.string.unable_to_set_live_stream, getSoundTypeName(audioType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                com.mivatra.sdfawertasdafasd.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Call service to set ringtone
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            com.mivatra.sdfawertasdafasd.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.mivatra.sdfawertasdafasd.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivatra.sdfawertasdafasd.R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivatra.sdfawertasdafasd.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The index is set on the local list first, so the row shows as current even if playback
     * cannot start. The item is read from the adapter at the same index, so the adapter must hold
     * this playlist.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Make sure the track can be played
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // We need to be able to control this same playlist later on.
            audioService.setPlaylist(playlist);
            // startIndex goes to 0 and autoplay is turned off; the explicit TRACK_INDEX extra
            // below chooses the track.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start playing the service with an explicit track index.
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Makes updatePlayPauseButtonsFromService fetch the new track's title from the
            // service.
            trackTitleView = null;

            // Bind to the audio service
            if (!serviceBound) {
                serviceBinding = true;
                // The play intent doubles as the bind intent, and serviceBinding keeps onStart
                // from binding a second time.
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Update play/pause buttons
                updatePlayPauseButtonsFromService();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivatra.sdfawertasdafasd.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving audio_event.
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase()+'_'+"event";
    }

    // Returns the sound type name for the "unable to set" messages
    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, so callers must map sound codes 1 to 3 to these types first.
        String soundTypeString;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeString = getString(com.mivatra.sdfawertasdafasd.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeString = getString(com.mivatra.sdfawertasdafasd.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeString = getString(com.mivatra.sdfawertasdafasd.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundTypeString;
    }

    private void setTrackTitle(String title) {
        // statusText is kept even when the view cannot be found, so it can be saved and shown
        // after recreation.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.mivatra.sdfawertasdafasd.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist descriptor with this screen's key, preferred modes and owner class and
     * publishes it through setCurrentPlaylist. It then starts the manager with the four resource
     * arrays and the output file, asking it to save after expanding. The reply comes back as
     * PLAYLIST_EXPANDED or ERROR; EXPANDED, and ERROR with status ERROR_EXPANDING, stop the
     * refresh progress started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio282729_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio282729/playlist_768762_703316_282729";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio282729_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
                com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
                com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282729_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh icon animation
        showRefreshButton();
    }

    /**
     * Creates the adapter the first time and only swaps its playlist afterwards, then scrolls to
     * the row saved by saveListPosition. A pending restore plays the first track when the service
     * is stopped, or when it is paused on a different list; the flag is then cleared in every
     * case.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(
                        this,                   // ItemClickListener
                        this,                   // ContextMenuListener
                        this,                   // Context
                        playlist,
                        com.mivatra.sdfawertasdafasd.R.layout.audio_list_row_audio282729));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore our previous scroll position
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // getPreferences is this activity's own file, separate from the shared mode
            // preferences.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingPlaylistRestore && playlist != null && audioService != null) {
                boolean playlistsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                    // Start at the top
                    playTrackAt(0);
                }

                pendingPlaylistRestore = false;
            }
        }
    }

    // Get repeat mode using the following order:
    // 1) from the preferences
    // 2) from the currently loaded playlist
    // 3) from the audio service
    private Playlist.RepeatMode getRepeatMode() {
        // The preference is read with OFF as its default, so whenever a preferences object exists
        // its value wins and the playlist and service are not consulted. A stored name that is not
        // a RepeatMode constant makes valueOf throw IllegalArgumentException.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    // Get shuffle mode using the following order:
    // 1) from the preferences
    // 2) from the currently loaded playlist
    // 3) from the audio service
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode with SEQUENTIAL as the default; an unknown stored name makes
        // valueOf throw.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void saveListPosition() {
        // Does nothing before the layout manager exists.
        if (layoutManager != null) {
            // Get the first completely-visible item
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or a row taller than the screen, is
            // saved as 0.
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    // The playback state name and current index are stored beside the scroll row
                    // when a playlist exists.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False while the service is unbound or no playlist is loaded; the playlists are compared
        // with isSameAs, not by reference.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below Android M apps may write system settings without asking, so only M and later query
        // Settings.System.canWrite.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    private void stopBlinking() {
        // The view is made visible again, so a stop during the hidden phase does not leave the
        // time blank.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        // Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE, as on a
        // tablet without a radio, counts as no telephony.
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private void showRefreshButton() {
        // Expanding the refresh item's action view shows progress. With no item yet, the request
        // is stored and onCreateOptionsMenu replays it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when there is no item, so a deferred request is dropped too.
        startProgressWhenReady = false;
    }

    // Resets the seek bar and the current time
    private void updateSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivatra.sdfawertasdafasd.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtonsFromService() {
        // The seek bar is looked up on every call. When the service is not playing this list, the
        // bar is disabled and the play/pause buttons are left as they are. Otherwise the bar gets
        // the duration as its maximum and the current position, the times are set, the
        // once-a-second updater starts if playing, and the buttons follow isPlaying.
        seekBar = (SeekBar) findViewById(com.mivatra.sdfawertasdafasd.R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Disable the seek bar and don't update it
                seekBar.setEnabled(false);
            } else {
                // Make the seek bar active and update it
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // Tell seek bar its limits
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title to the track name, if we don't have one yet
                    if (trackTitleView == null) {
                        // Fills the title only after playTrackAt or onStop has cleared the cached
                        // view.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();

                    // Update current progress
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Update total progress
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Start the progress updater if the audio is playing
                    if (audioService.isPlaying()) {
                        // Each call made while playing posts another run of the updater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Add the listener so we get notified when the player is seeked by the user
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user count. The label follows the thumb even when no
                        // seek is sent because another list is playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        // Nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        // Nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        // Publishes the current playlist through setCurrentPlaylist and asks the manager to write
        // it to Audio282729_playlist.json; the PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.action.SAVE",
                null, this, Audio282729_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282729_playlist.json");
        Audio282729_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void updateIndicatorsFromService() {
        // Despite the name, both modes come from getShuffleMode and getRepeatMode, which read the
        // saved preferences first.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // PlaylistAdapter.ItemClickListener methods

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // We must have a valid playlist
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Group 6: track info
                menu.add(6, position, 0, com.mivatra.sdfawertasdafasd.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivatra.sdfawertasdafasd.R.string.audio_context_menu_title);
            }

            // Sounds menu: groups 1 to 3
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.mivatra.sdfawertasdafasd.R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, com.mivatra.sdfawertasdafasd.R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, com.mivatra.sdfawertasdafasd.R.string.audio_context_menu_alarm_sound);
            }

            // Share menu: group 4
            if (shareMenuEnabled) {
                menu.add(4, position, 0, com.mivatra.sdfawertasdafasd.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivatra.sdfawertasdafasd.R.string.Audio282729_activity_title);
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
        // The first class in this array is the target of Up and the one NavigationChecker looks
        // up.
        return getResources().getStringArray(com.mivatra.sdfawertasdafasd.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up appears only when that first class is registered as an activity of this package.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // 50 is the request code used by requestWriteSettingsPermission. If access is now granted
        // and both pending values are set, the request goes through setSoundWithPermission, which
        // may still ask for storage permission; otherwise the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingSoundType == -1 || pendingTrackIndex == -1)) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                // Clear the pending variables now that we're done with them
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our list to the service and starts it at the current index. Prev and next go to
     * the service when it plays our list and otherwise only move the local index. Shuffle toggles,
     * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Unknown ids return at once.
     */
    @Override
    public void onClick(View view) {
        if (view == null) { return; }
        switch (view.getId()) {
            default:
                return;
            case com.mivatra.sdfawertasdafasd.R.id.play:
                if (audioService != null) {
                    // We need to be able to control this same playlist later on.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Start playing the service at the current index of our playlist,
                    // or at 0 if we have no playlist.
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // getCurrentIndex returns -1 when nothing is current, and that value is sent
                    // as it is.
                    playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case com.mivatra.sdfawertasdafasd.R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case com.mivatra.sdfawertasdafasd.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case com.mivatra.sdfawertasdafasd.R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // We're not playing the current playlist, so just move the index
                    playlist.previous();
                    // A full redraw moves the current-row highlight to the new index.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivatra.sdfawertasdafasd.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                }
                break;
            case com.mivatra.sdfawertasdafasd.R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // We're not playing the current playlist, so just move the index
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            com.mivatra.sdfawertasdafasd.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case com.mivatra.sdfawertasdafasd.R.id.indicator_shuffle:
                // Shuffle/unshuffle when user presses the shuffle indicator
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.mivatra.sdfawertasdafasd.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.mivatra.sdfawertasdafasd.R.string.audio_shuffle_is_off));
                }
                break;
            case com.mivatra.sdfawertasdafasd.R.id.indicator_repeat:
                // Cycle through off, one track and all tracks
                Playlist.RepeatMode repeatMode = getRepeatMode();   // load the mode we're changing from
                switch(repeatMode) {
                    case OFF:
                        // Advance to ONE_TRACK
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.mivatra.sdfawertasdafasd.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Advance to ALL_TRACKS
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.mivatra.sdfawertasdafasd.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Advance to OFF
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.mivatra.sdfawertasdafasd.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;

        // The group is the context menu group ID.
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        // Item id -1 carries no row position and goes straight to the framework.
        if (itemId == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (groupId) {
                case 1:
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            // With write-settings access the request moves on to the storage
                            // permission, and the break skips the write-settings dialog. Without
                            // access, the dialog asks first.
                            setSoundWithPermission(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {

                        Intent intent = null;
                        // Get the item whose context menu appeared
                        if (playlist != null) {
                            // getItem is called without an index check; a null item gives an error
                            // toast and nothing is shared.
                            AudioItem item_ = playlist.getItem(itemId);
                            if (item_ != null) {
                                String nowPlayingText = buildNowPlayingText(item_);
                                // Falls back to sharing the app name when the built text is empty.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(com.mivatra.sdfawertasdafasd.R.string.listening_to, ColorUtils.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        com.mivatra.sdfawertasdafasd.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivatra.sdfawertasdafasd.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(itemId);
                        if (item_ != null) {
                            item_.type.isLiveStream();
                            // Stored for onPrepareDialog(3), which starts the fetch each time the
                            // wait dialog is shown.
                            pendingTrackInfoItem = item_;
                            showDialog(3);  // "please wait" dialog
                        }
                    }
                    break;

                case 11:
                    // Cache and play
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(itemId);
                        // Only downloadable, non-live items are cached. With cacheService set the
                        // call goes direct; otherwise an AudioCacheService DOWNLOAD intent carries
                        // the uri with AUTOPLAY true.
                        if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item_.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item_.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Cache only
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(itemId);
                        // As in group 11 but with AUTOPLAY false; the break inside skips the
                        // intent fallback.
                        if (item_ != null && item_.isDownloadable() && !item_.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(item_.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item_.uri);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;

                case 13:
                    // Cancel caching
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs cacheService; without it nothing happens.
                        AudioItem item_ = playlist.getItem(itemId);
                        if (item_ != null) {
                            cacheService.cancelDownload(item_.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Play
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // We must be playing this playlist and the selection must be the selectable
                    // track in the list
                    boolean canResume = (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)));
                    // Only the current row of the playing list can be paused; other rows do
                    // nothing.
                    if (canResume) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pausePlayingIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pausePlayingIntent);
                    }
                    break;

                case 17:
                    // We must be playing this playlist and the selection must be the selectable
                    // track in the list
                    boolean canStop = (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)));
                    // Same condition as group 16, sending the stop action instead.
                    if (canStop) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopCacheIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopCacheIntent);
                    }
                    break;

                case 18:
                    // Reset to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean handledSeekToStartAudio;
                        // Seeks the service to 0 when the row is current in the playing list, and
                        // resets the cached progress for the row's uri whenever cacheService is
                        // set. The list is redrawn only if one of these happened.
                        canResume = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId));
                        if (canResume) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            handledSeekToStartAudio = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            handledSeekToStartAudio = true;
                        } else {
                            handledSeekToStartAudio = false;
                        }

                        if (handledSeekToStartAudio) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem item_ = playlist.getItem(itemId);
                        if (item_ != null) {
                            // With cacheService set the file is deleted directly and the break
                            // skips the intent; otherwise a DELETE intent carries the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item_.uri);
                                break;
                            }
                            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item_.uri);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    // Unknown groups return the framework's answer directly, skipping handled =
                    // true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }

        return handled;
    }

    /**
     * super.onCreate has already set the layout and toolbar, so the views below exist. After that
     * come the controls, the list and the restored state, then the playlist source, because
     * choosing the source depends on restored flags such as showingTrackInfo.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.mivatra.sdfawertasdafasd.R.string.Audio282729_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(com.mivatra.sdfawertasdafasd.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.mivatra.sdfawertasdafasd.R.layout.music_controls);
            // NO_ID keeps the id declared by the root of R.layout.music_controls instead of giving
            // it a new one.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.mivatra.sdfawertasdafasd.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(com.mivatra.sdfawertasdafasd.R.id.recycler);
        // setHasFixedSize tells the list that its own size does not depend on the adapter
        // contents.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = ColorUtils.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores the track-info state. restoringTrackInfo is true when a fetch was pending
            // or the dialog was showing, and in that case the saved playlist is loaded below with
            // age 0.
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key spelling matches onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Any pending restore is dropped at creation.
        pendingPlaylistRestore = false;
        // If the manager is idle, the playlist is started here. If it is still loading or
        // expanding for an earlier instance, its broadcast will deliver the result, so only the
        // flags are set.
        if (!Audio282729_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_types,
                    com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist, allowing a day of age unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built at once from the four resource arrays with the
                // preferred modes, without a trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio282729/playlist_768762_703316_282729";
                Playlist.PlaylistExpander loadedBuilder = builder.fromResources(this, com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_files,
                        com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_titles,
                        com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_descriptions,
                        com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_types);
                loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flags are computed fresh; with saved state they were
                // already restored above.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_types,
                        com.mivatra.sdfawertasdafasd.R.array.Audio282729_track_files);
            }
            // Resumes the refresh progress for an expansion that is still running.
            if (Audio282729_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.mivatra.sdfawertasdafasd.R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colours for now; onPostCreate later calls onToolbarSwatchReady, which applies them
        // again with the toolbar's text colour.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog. Id 2 inflates the
     * track-info view into trackInfoView, and both OK and cancel clear showingTrackInfo. Id 3 is
     * an indeterminate progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Show the track info in a scrollable box
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.mivatra.sdfawertasdafasd.R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivatra.sdfawertasdafasd.R.string.audio_context_menu_track_info)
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
                        });
                dialog = dialogBuilder.create();
                break;
            case 3:
                // "please wait" dialog
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(com.mivatra.sdfawertasdafasd.R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch is running; removeDialog(3) makes the next
                        // request build a fresh dialog.
                        if (trackInfoTask != null) {
                            // The user bailed on the "please wait" dialog box
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivatra.sdfawertasdafasd.R.menu.audio_list_options_menu, menu);

        // When enabled, share stays on the toolbar as an always-shown icon; otherwise it is
        // removed.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(com.mivatra.sdfawertasdafasd.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(com.mivatra.sdfawertasdafasd.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivatra.sdfawertasdafasd.R.id.share);
        }
        // The refresh item is kept only for expandable lists, and a progress request that came
        // before the menu is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.mivatra.sdfawertasdafasd.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.mivatra.sdfawertasdafasd.R.id.refresh);
        }

        // The base class adds the preferences entry after these items; false is passed because no
        // item here was handled.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink and any fetch. The service was already unbound in onStop, so only the
     * reference is dropped here.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        blinkTimer.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * goto_current_track only shows a toast, refresh saves the scroll row and then expands, the
     * repeat items need a playlist, and stop sends the stop action. The shuffle items leave
     * handled false, so the base class also sees them; it acts only on preferences and Home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case com.mivatra.sdfawertasdafasd.R.id.goto_current_track:
                Toast.makeText(this,
                        getString(com.mivatra.sdfawertasdafasd.R.string.no_current_track),
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivatra.sdfawertasdafasd.R.id.refresh:
                saveListPosition(); // Remember where we are
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivatra.sdfawertasdafasd.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.mivatra.sdfawertasdafasd.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.mivatra.sdfawertasdafasd.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.mivatra.sdfawertasdafasd.R.id.share:
                String m = "";
                // With a track in the service, the share text is its now-playing text, unless that
                // is the no_track placeholder, plus the item's shareable uri. Otherwise the
                // playlist's current item goes through buildNowPlayingText, and the app name is
                // the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(com.mivatra.sdfawertasdafasd.R.string.no_track))) {
                        m = getString(com.mivatra.sdfawertasdafasd.R.string.listening_to, trackName);
                    }

                    AudioItem item_ = audioService.getCurrentItem();
                    if (item_ != null && item_.hasShareableUri()) {
                        if (m.length() > 0) {
                            m = m + " ";
                        }
                        m = m + item_.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    m = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = m.length() == 0
                        ? getString(com.mivatra.sdfawertasdafasd.R.string.listening_to, ColorUtils.getAppName(this, appNameResId))
                        : m;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            case com.mivatra.sdfawertasdafasd.R.id.shuffle_mode_off:
                // Off (set to sequential, not random)
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.mivatra.sdfawertasdafasd.R.id.shuffle_mode_on:
                // On (set to random, not sequential)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.mivatra.sdfawertasdafasd.R.id.stop:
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
     * Saving the row here stores it before the activity can be stopped or destroyed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save location in list so we can restore it when we come back
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Runs on every showDialog, not just on creation, so it fills dialog 2 and starts the fetch
     * for dialog 3 each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Apart from the title, each section has a heading, a line and a text view, all
                // shown when the value is non-empty and all hidden otherwise. The title falls back
                // to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleText.setText(getString(com.mivatra.sdfawertasdafasd.R.string.track_has_no_title));
                        } else {
                            titleText.setText(trackInfoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.artist_text);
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

                    View albumHeading = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.year_text);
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


                    View shoutcastHeading = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)    shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.description_text);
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

                            // Scroll to the saved position "trackInfoScrollY"
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after layout, when the content height
                                // is known; it happens only when a description is shown.
                                scroll.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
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
                break;
            case 3:
                // It's okay for this to be null if the user canceled the dialog
                final AudioItem item_ = pendingTrackInfoItem;
                // Live streams use MetadataFetchTask, unless isNewHtml says the url matches
                // lastBadHtml, in which case empty info is shown at once. Other items read tags:
                // assets through AssetInfoTask, everything else through RemoteInfoTask.
                if (item_ != null) {
                    final String url = item_.uri;

                    if (item_.type.isLiveStream()) {
                        // Get shoutcast info for a live stream
                        if (isNewHtml(url)) {
                            pendingTrackInfoItem = item_;

                            MetadataFetchTask.LoadCallback getterListener = new Audio282729_StreamInfoCallback(this, item_);

                            MetadataFetchTask getter = new MetadataFetchTask(getterListener);
                            trackInfoTask = getter;
                            // Runs asynchronously; its callback either calls showTrackInfo or
                            // records lastBadHtml.
                            getter.execute(url);
                        } else {
                            // Same HTML as before, so show the track info without shoutcast data
                            ShoutcastInfo info = ShoutcastInfo.empty();
                            showTrackInfo(item_, info);
                        }
                    } else {
                        pendingTrackInfoItem = item_;

                        // Gets the metadata of a local asset or a remote file
                        TrackInfoCallback getterListener = new Audio282729_TrackInfoCallback(this, item_);

                        if (item_.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(getterListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Get the full asset path from the url and the playlist folder
                                String url_ = item_.uri;
                                // The asset path is folder/uri; for example, folder F and uri
                                // a.mp3 give F/a.mp3. An empty or null folder leaves the uri
                                // alone, and without a playlist the playlist key string is used as
                                // the folder.
                                String folder = playlist != null ? playlist.folder : "Audio282729/playlist_768762_703316_282729";
                                String path = (folder != null && !"".equals(folder)) ? (folder + '/' + url_) : url_;
                                // openFd throws IOException when the asset is missing or stored
                                // compressed; AssetInfoTask closes the descriptor.
                                assetInfoTask.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // Clears the fetch state as a finished fetch would, then posts the
                                // dialog removal and a toast so they run after onPrepareDialog
                                // returns.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Get rid of "please wait" dialog
                                            removeDialog(3);

                                            Toast.makeText(Audio282729.this, getString(com.mivatra.sdfawertasdafasd.R.string.error_could_not_find_the_file, item_.uri), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(getterListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item_.uri);
                        }

                    }
                } else {
                    // No item, for example after the user cancelled the wait dialog, closes the
                    // dialog with an error toast.
                    if (handler != null) {
                        // Get rid of "please wait" dialog, with a toast
                        handler.post(new Audio282729_TrackInfoErrorRunnable(this));
                    }
                }

                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Shuffle menu options are changed depending on the current shuffle mode
        SubMenu subMenu;
        MenuItem modeMenuItem = menu.findItem(com.mivatra.sdfawertasdafasd.R.id.shuffle_mode);
        if (modeMenuItem != null) {
            subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        com.mivatra.sdfawertasdafasd.R.id.shuffle_mode_off : com.mivatra.sdfawertasdafasd.R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(modeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Repeat mode options are changed based on the last selected repeat mode
        modeMenuItem = menu.findItem(com.mivatra.sdfawertasdafasd.R.id.repeat_mode);
        if (modeMenuItem != null) {
            subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                int modeItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        modeItemId = com.mivatra.sdfawertasdafasd.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        modeItemId = com.mivatra.sdfawertasdafasd.R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        modeItemId = com.mivatra.sdfawertasdafasd.R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(modeItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission. A denied or empty result sets
     * nothing, and the pending values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending variables now that we're done with them
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists do anything here: an EXPANDED status expands again, SAVED reloads the
     * file with a day's age limit, and other statuses are left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio282729_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll position is read from the live
     * view only while dialog 2 is showing; otherwise no TrackInfoScrollY is written and onCreate
     * uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivatra.sdfawertasdafasd.R.id.scrollview);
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
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service until we unbind from it in onStop()
        if (!serviceBound && !serviceBinding) {
            // The bind intent carries the START action and PLAYER_TYPE 0.
            serviceBinding = true;
            Intent playIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and nulls
        // the field.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update play/pause buttons for the current state of the audio service
        updatePlayPauseButtonsFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved only for expandable lists, and not while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio282729_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only after a completed connection. Both flags are reset so onStart binds again,
        // while audioService keeps its reference.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Views are looked up again after we're restarted
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh progress and drops any deferred request.
        hideRefreshButton();
    }

    /**
     * Called from onPostCreate. A plain toolbar colour also becomes the background of the music
     * controls, and the text colour, or -1 for the theme colour, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        if (rgb != -1) {
            // Change the color of the music controls
            toolbarColor = rgb;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivatra.sdfawertasdafasd.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Make sure indicators are the right color for the toolbar
        applyThemeColors(textRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * R.layout.audio_main must contain R.id.recycler, since onCreate uses that view without a null
     * check.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivatra.sdfawertasdafasd.R.layout.audio_main);
    }

    /**
     * Registered in onStart for the set-ringtone outcome broadcasts; both actions are received and
     * have no effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing
            } else if ("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action)) {
                // Nothing
            }
        }

    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED take the manager's playlist, apply the
     * preferred modes, sync it to the service, and redraw the list and indicators; LOADED also
     * saves it and refreshes the controls. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service only if the service has none or the same one
                boolean isPlayingCurrentStation = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio282729_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateIndicatorsFromService();

                    savePlaylist();

                    // The service receives the reloaded list only if it had none or the same one.
                    if (isPlayingCurrentStation) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayPauseButtonsFromService();

                    // Make sure we're blinking if we're paused
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the expanded playlist to the service only if the service has none or the same one
                boolean isPlayingCurrentStation = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio282729_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateIndicatorsFromService();

                    if (isPlayingCurrentStation) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the progress even when the manager had no playlist.
                hideRefreshButton();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing
            } else if ("com.mivatra.sdfawertasdafasd.Audio282729.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Hide the spinning 'refresh' icon if expanding failed
                String statusString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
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

    // The audio service reports events whether it's managing the selected playlist or not,
    // so treat them as valid only if they are playing the selected playlist.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Preparing shows the service's title, the pause button and a zeroed seek bar. Stopped
         * resets the bar, shows play and blanks the title unless it already reads no_track.
         * Playing refreshes everything from the service, and Paused shows play and blinks the
         * time. Any state change then redraws the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(state)) {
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
                        case Stopped:
                            updateSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            if (statusText != null && !statusText.equals(getString(com.mivatra.sdfawertasdafasd.R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updatePlayPauseButtonsFromService();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track placeholder. Text that arrives after a stop,
                    // while a real title is shown, blanks the title instead.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(com.mivatra.sdfawertasdafasd.R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(com.mivatra.sdfawertasdafasd.R.string.no_track))) {
                        // Stopped after playing something: blank the title
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    // Errors replace the title only when a message is present.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Syncs the cache status of every item in the list with the services
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * off the main thread. For each row it clears stale downloaded flags, starts queued
         * downloads when CacheSettings allows, resets PLAYING or STREAMING rows that are not the
         * current track to STOPPED, and gives the current track its live state. The result tells
         * onPostExecute whether to redraw.
         */
        Audio282729 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean autoCacheEnabled = CacheSettings.isStorageAvailable();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean runningSameStation = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared with
                    // AudioItem.empty(), and the status block further down is skipped because
                    // runningSameStation is false.
                    AudioItem currentItem = runningSameStation ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each row, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean isCurrentUrl = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cI = activity.cacheService.getItem(url);

                                // Clear the downloaded flag unless the cached file is there
                                if (cI.downloaded && !(autoCacheEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cI.state;
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Download the queued track
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!runningSameStation || !isCurrentUrl)) {
                                    // A row marked as playing or streaming that is not the
                                    // service's current track in this list is reset, so only one
                                    // row shows a live state.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // If the service is playing this track, update its status
                            if (runningSameStation && isCurrentUrl) {
                                // Streaming and local playback get different states; a stopped
                                // current track keeps whatever state it had.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flags are checked.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url) && activity.cacheService.getItem(url).downloaded
                                    && !(autoCacheEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
            // Nothing
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && changed.booleanValue() && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
