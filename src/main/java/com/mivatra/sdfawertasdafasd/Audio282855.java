/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, sending it play, pause, stop, previous and next actions with startService. An
 * expandable playlist is loaded or expanded by Audio282855_PlaylistManager and arrives through
 * PlaylistManagerReceiver; otherwise it is built from resource arrays. onStart binds the service
 * and registers three receivers, which onStop unregisters. Shuffle and repeat modes live in shared
 * preferences and are copied onto both the local and the service playlist. A per-track context
 * menu shares tracks, shows fetched track info in managed dialogs and sets tracks as system sounds
 * once permissions allow.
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
 * The activity is its own click listener for the control buttons, and also the PlaylistAdapter's
 * item-click and context-menu listener; refreshAdapter wires both by passing this when it creates
 * the adapter.
 */
public class Audio282855 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
    protected RecyclerView recyclerView;
    /**
     * The trackInfo fields hold what the Track Info dialog shows. They are filled either by
     * showTrackInfo (live streams) or by the tag callback built in onPrepareDialog, read back by
     * onPrepareDialog for TRACK_INFO_DIALOG, and saved and restored through the instance-state
     * bundle so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched. onContextItemSelected sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the fetch. If it is non-null in the
     * saved state, onCreate treats a fetch as in progress and passes a max age of 0 to
     * startPlaylistLoad instead of one day.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; kept so cancelling the progress dialog or destroying the activity
     * can cancel it with interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because the metadata error callback may write it from another thread.
     * isDifferentFromLastBad compares stream URLs against it, and for an equal URL onPrepareDialog
     * shows empty info instead of starting a fetch.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the Track Info dialog is open. It is saved with the instance state; the dialog's
     * OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTitleText. It is kept even when the title view is missing, saved
     * across recreation, and compared with the no_track string when playback stops.
     */
    private String statusText;
    private int swatchColor;
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable selects the playlist-manager path over building from resources.
     * needRefresh keeps the refresh menu item. progressStarted asks onCreateOptionsMenu to start
     * the refresh animation once the menu exists. refreshPending makes the next service connection
     * or adapter refresh play track 0.
     */
    private boolean playlistExpandable;
    private boolean needRefresh;
    private boolean progressStarted;
    private boolean refreshPending;
    private boolean retainingInstance;
    private Playlist playlist;
    private AudioService audioService;
    private CacheSession pendingLoader;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheStatusTask cacheTask;
    /**
     * -1 means not yet resolved; onCreate replaces it with ColorUtils.getAppNameResId, and the
     * result is later passed to ColorUtils.getAppName for the fallback share text.
     */
    int defaultColor = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Both -1 means no pending system-sound request. They carry the sound type and the track
     * position across the asynchronous permission dialog or the settings-screen round trip, and
     * every path that finishes or abandons a request resets them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyToolbarColors, called at the end of onCreate, overwrites both values. textColor tints
     * active controls and tintColor tints the shuffle and repeat indicators when their mode is
     * off.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected. serviceStarted prevents onStart from calling
     * bindService a second time while a bind is issued but not yet connected. onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Feature switches that decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them; shareMenuEnabled controls the share item in the options
     * menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; task callbacks use it to change dialogs and views from the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Connection used by onStart and playTrackAt. On connect it reconciles the local playlist with
     * whatever the service already holds, so returning to a screen whose list is already playing
     * shows the live state instead of replacing it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder that holds the service; the cast throws
            // if another binder type arrives.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Seek bar, times and play/pause buttons can only reflect the service once it is
            // connected, so they are refreshed here as well as in onStart.
            updateSeekBar();
            // Check if currently on a paused state
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // Three cases: the service has no list, so it takes the local one without auto-play;
            // the service holds a list equal to the local one, so the activity adopts the
            // service's instance and the adapter shows the service's current track and state; or
            // the service holds some other list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Service has no playlist - give it the local one
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // Playlist in service is same as local playlist - switch to the service's playlist
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // A refresh that was waiting for the service starts the first track now that
                // playTrackAt has a service to talk to.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // Update mode indicators
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service and asks it to queue a load of the
     * Audio282855_cache.dat data. On disconnect it also drops pendingLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio282855_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Adapter callback for a tapped row; negative positions, such as -1, are ignored so nothing
     * plays for an invalid row.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the share text for one item. With a title, details are appended in parentheses in
     * album, artist, year order, skipping empty parts: album "A", artist "", year "1999" gives
     * "Song (A, 1999)", artist "B" with no album gives "Song (B)". A shareable uri is appended
     * after a space. Without a title the uri alone is used, or an empty string. The result is
     * always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Check what detail info exists. For this app, "detail" means album, artist or year
                boolean hasDetails = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasDetails || hasArtist || hasYear) {
                    title += " (";
                    if (hasDetails) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // Include link, if any
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                // Title is missing or empty
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    // There is a link - use that if there is no alternative
                    title = item.uri;
                } else {
                    title = "";
                }
            }
            nowPlayingText = title;
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_TRACK_GROUP_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282855_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dispatches the control-strip buttons by view id. Play hands the local playlist to the
     * service and asks it to play the local current index (0 with no playlist). Pause, stop,
     * previous and next send the matching service action. Shuffle and repeat cycle the persisted
     * modes. A null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // The play action goes to the service as an explicit Intent through startService, not as a
        // broadcast; PLAYER_TYPE is always sent as 0 here.
        if (id == R.id.play) {
            if (audioService != null) {
                // Send the Intent to play current track
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, Audio282855.this, audioService.getClass());
                broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                startService(broadcastIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Send the Intent to pause/resume playback
                Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, Audio282855.this, audioService.getClass());
                startService(broadcastIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Send the Intent to stop
                Intent broadcastIntent = new Intent(audioService.getStopAction(), null, Audio282855.this, audioService.getClass());
                startService(broadcastIntent);
            }
        } else if (id == R.id.prev) {
            // Only when the service is playing this playlist does the service move tracks.
            // Otherwise only the local pointer moves and the list is redrawn, so the highlighted
            // row changes without starting playback.
            if (isPlayingPlaylist()) {
                // Send the Intent to go to previous track
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio282855.this, audioService.getClass());
                startService(prevIntent);
            } else {
                // Not playing a playlist - just move pointer
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio282855.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                // Send the Intent to go to next track
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio282855.this, audioService.getClass());
                startService(nextIntent);
            } else {
                // Not playing a playlist - just move pointer
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio282855.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            Playlist.ShuffleMode mode = loadShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Turn shuffle on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Turn shuffle off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for the new
            // mode each time.
            Playlist.RepeatMode mode = loadRepeatMode();
            switch (mode) {
                case OFF:
                    // Repeat just current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Repeat all
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                        requestStoragePermission(pendingRequestType, pendingRequestTrack);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in tintColor and SHUFFLE uses textColor; SHUFFLE keeps
     * whatever drawable the button already has. A layout without the indicator is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist first and then to the service's playlist. When the
     * service's list already has the same order as the local one, for instance because it is the
     * same instance adopted in onServiceConnected and was just shuffled, it is not shuffled a
     * second time; that keeps both orders identical. The mode is then drawn, persisted and
     * toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String text) {
        // If mode is random, make sure playlist items are shuffled
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = false;
                if (playlist == null) {
                    needsShuffle = true;
                } else {
                    needsShuffle = !serviceList.hasSameOrder(playlist);
                }
                if (needsShuffle) {
                    // Shuffle the service's list unless it matches the local one
                    serviceList.shuffle();
                }
            }
        }
        // Update displayed modes
        updateShuffleIndicator(mode);
        // Persist for this app
        final String PREFS_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";
        // PREFS_NAME and the PLAYLIST_MODE key must match loadShuffleMode, which reads the stored
        // enum name back with valueOf. commit writes synchronously, so the value is stored before
        // the method returns.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Use toast, if possible
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor and ONE_TRACK shows the repeat-one icon in
     * textColor; the active modes are drawn in the foreground color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(accentColor);
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated before the local playlist, and the enum name is stored under
     * REPEAT_MODE in the same preferences file that loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        // Persist for this app
        final String PREFS_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Use toast, if possible
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the playlist position, because onCreateTrackContextMenu passes the
        // position as itemId. The group id selects the action, and -1 goes straight to the
        // superclass.
        final int position = item.getItemId();
        boolean handled = false;
        Intent intent = null;
        if (position != -1) {
            switch (item.getGroupId()) {
                // For system sounds, write-settings permission is checked first; without it the
                // user is sent through requestWriteSettingsPermission, and onActivityResult
                // resumes with the storage permission afterwards. These cases report handled even
                // when the feature is off, so the superclass never sees the click.
                case RINGTONE_GROUP_ID:
                    // Check if functionality is enabled
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE, position);
                        }
                    }
                    handled = true;
                    break;
                case NOTIFICATION_SOUND_GROUP_ID:
                    // Check if functionality is enabled
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND, position);
                        }
                    }
                    handled = true;
                    break;
                case ALARM_SOUND_GROUP_ID:
                    // Check if functionality is enabled
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND, position);
                        }
                    }
                    handled = true;
                    break;
                // Shares the item's now-playing text as plain text through the system chooser
                // flow. A missing playlist or item produces an error toast and no Intent.
                case SHARE_TRACK_GROUP_ID:
                    // Check if functionality is enabled
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio282855.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio282855.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                // Downloads are refused for live streams and non-downloadable items. With the
                // cache service bound, the call goes to it directly; otherwise an explicit
                // DOWNLOAD Intent with FROM_URI and AUTOPLAY extras starts AudioCacheService. This
                // case asks for auto-play and the next case does not.
                case DOWNLOAD_QUEUED_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Download and auto-play
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case DOWNLOAD_DO_NOT_PLAY_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Download without auto-play
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no Intent fallback as there
                // is for download and delete.
                case CANCEL_DOWNLOAD_ID:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case PLAY_NOW_ID:
                    // Play immediately
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case PLAY_LATER_ID:
                    // Play immediately
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Acts only when the service is playing this same playlist and the chosen row is
                // its current track; the pause action is what the service uses to pause or resume.
                case RESUME_AUDIO_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                // Same playlist and selected track is current
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                Intent broadcastIntent = new Intent(audioService.getPauseAction(), null, Audio282855.this, audioService.getClass());
                                startService(broadcastIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case STOP_AUDIO_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())) {
                            if (playlist.isCurrentIndex(position)) {
                                // Same playlist and selected track is current
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                // Tell it to stop
                                Intent broadcastIntent = new Intent(audioService.getStopAction(), null, Audio282855.this, audioService.getClass());
                                startService(broadcastIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // For the current track of the playing list, the service seeks to 0 and the cached
                // saved progress is cleared. For any other row only the saved progress is cleared,
                // and only when the cache service is bound. The list is redrawn only if one of
                // these changes happened.
                case RESTART_AUDIO_ID:
                    if (audioService != null && playlist != null) {
                        boolean adapterChanged = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            // Same playlist, selected song is current one - seek
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            // Clear saved position
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            adapterChanged = true;
                        } else {
                            // Reset seek position for item that is not current
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                adapterChanged = true;
                            }
                        }
                        if (adapterChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached file through the bound cache service, or through an explicit
                // DELETE Intent when it is not bound.
                case DELETE_AUDIO_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Only stores the item and opens the progress dialog; the fetch itself starts in
                // onPrepareDialog for UPDATE_TRACK_INFO_DIALOG, which is also where a recreated
                // activity restarts it from the saved pendingItem.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Get track info
                            pendingItem = audioItem;
                            // Display progress indicator
                            showDialog(UPDATE_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the control strip and list, restores saved fields, then chooses the playlist source.
     * If the playlist manager is busy, its broadcast delivers the list later. If it is idle and
     * the playlist is expandable, a saved playlist is loaded. Otherwise the list is built right
     * away from resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call parent first
        super.onCreate(savedInstanceState);
        // Set title
        setToolbarTitle(R.string.Audio282855_activity_title);
        // Initialize views
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated music_controls layout has on its root, so later
            // lookups find the layout's own views.
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                // No controls to inflate
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are found only when not cached, since updatePlayPauseButtons also fills these
        // fields lazily.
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this to improve performance if changes in content do not change layout size of recycler view
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ColorUtils.getAppNameResId(this);
        }

        // Restore fields
        boolean updatingTrackInfo = false;
        // Only fields written by onSaveInstanceState are read back. A non-null pendingItem marks a
        // track-info fetch that was under way when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                updatingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When a load or expansion is already running, no new one is started. On a fresh start the
        // expandable flags are computed from the resource arrays; on recreation the saved flags
        // are kept. Only expansion, not loading, shows the refresh animation.
        if (Audio282855_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is being loaded or expanded - playlistReceiver will pick up the result
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio282855_track_types, R.array.Audio282855_track_files);
            }
            if (Audio282855_PlaylistManager.isExpanding(this)) {
                // Show progress wheel for expanding playlist
                startRefreshAnimation();
            }
        } else {
            // Playlist manager is idle
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282855_track_types, R.array.Audio282855_track_files);
            if (playlistExpandable) {
                // Set attributes to display progress wheel
                needRefresh = true;
                // Load saved playlist, accepting any age if the Track Info dialog was just displayed
                startPlaylistLoad((!showingTrackInfo && !updatingTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // Build playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio282855/playlist_768762_703316_282855";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio282855_track_files, R.array.Audio282855_track_titles, R.array.Audio282855_track_descriptions, R.array.Audio282855_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = loadShuffleMode();
                tracks.repeatMode = loadRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        }

        // Volume buttons adjust music volume even when no audio is playing
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Looks up R.id.contentAdLayout as a LinearLayout and hands it to the ad helper.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a real color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface arg0, int where) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case UPDATE_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            // Cancel track info request
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // Remove progress dialog
                            removeDialog(UPDATE_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /** Inflate options menu for Action Bar */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Check if need to restart progress animation
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Let parent add its own items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressBlinker.stop();
        // Release task and service references
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save list position
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Set shuffle to off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // Set shuffle to on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Set repeat to off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                // Set repeat to current track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                // Set repeat to all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Send the now playing text to share dialog
                String message = "";
                // With a loaded track, the service's now-playing text is used unless it is empty
                // or equals the no_track string, followed by a space and the current item's
                // shareable uri. Without one, the text is rebuilt from the local current item. If
                // nothing is left, the text falls back to the listening_to string with the app
                // name.
                if (audioService != null && audioService.hasTrack()) {
                    // Playing track
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Reconstruct title
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                // Send the Intent to stop
                if (audioService != null) {
                    Intent broadcastIntent = new Intent(audioService.getStopAction(), null, Audio282855.this, audioService.getClass());
                    startService(broadcastIntent);
                }
                handled = true;
                break;
        }
        // Pass unhandled items to superclass
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and the playlist's playback state to the activity's preferences each
     * time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save list position and playback state
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View hrule = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                hrule = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                hrule = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                hrule = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                hrule = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting runs the scroll after the dialog has laid out its text, so
                            // the saved trackInfoScrollY can be reached; scrolling at once would
                            // act on an unmeasured view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (hrule != null) {
                        hrule.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == UPDATE_TRACK_INFO_DIALOG) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                // Live streams get Shoutcast metadata, other items get their tags
                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingItem = audioItem;
                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onResult(ShoutcastInfo result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String text, int code) {
                                if (code == -3 || code == -1) {
                                    lastBadHtml = text;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        // Just retrieved metadata with bad HTML. No retry.
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (info != null) {
                                onItemInfoLoaded(info.title, info.album, info.artist, info.year);
                            } else {
                                onItemInfoLoaded(null, "", "", "");
                            }
                        }

                        // Clears the task and pendingItem before posting, so a recreation between
                        // the two does not start the fetch again. The posted step closes the
                        // progress dialog, fills the fields and opens the info dialog. With a null
                        // result the title falls back to the item's title and album, artist and
                        // year become empty.
                        public void onItemInfoLoaded(final String title, final String album, final String artist, final String year) {
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(UPDATE_TRACK_INFO_DIALOG);
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    };
                    // Asset paths are resolved inside the playlist folder: folder "music" with uri
                    // "a.mp3" opens "music/a.mp3". Without a playlist the fixed playlist key is
                    // used as the folder, and an empty or null folder leaves the uri unchanged.
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        metadataTask = task;
                        try {
                            String path = audioItem.uri;
                            // Add folder, if applicable
                            String folder = playlist != null ? playlist.folder : "Audio282855/playlist_768762_703316_282855";
                            if (folder != null && ! "".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // Remove progress spinner
                                        removeDialog(UPDATE_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No pending item - remove progress spinner
                if (handler != null) {
                    handler.post(new Runnable(){
                        @Override
                        public final void run() {
                            removeDialog(UPDATE_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check Shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Find selected item
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem selected = submenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        // Check Repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Find selected item
                int menuItemId = -1;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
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
                MenuItem selected = submenu.findItem(menuItemId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check if we're responding to a request for a specific permission
        int result;
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0) {
                    result = grantResults[0];
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // Call method requiring permission
                        setAsSystemSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    result = grantResults[0];
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // Call method requiring permission
                        setAsSystemSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case ALARM_SOUND:
                if (grantResults.length > 0) {
                    result = grantResults[0];
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        // Call method requiring permission
                        setAsSystemSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                // Let superclass handle it
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            // Check playlist manager status
            PlaylistStatus status = Audio282855_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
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

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user's current state
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Bind to AudioService (if not already bound)
        if (! serviceBound && ! serviceStarted) {
            serviceStarted = true;
            Intent bindIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, Audio282855.this, AudioService.class);
            bindIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Register receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver,  filter);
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
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Audio282855_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // Unbind from audio service
            unbindService(playerConnection);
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
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchLightColor, int textColor) {
        // Set background color for views
        if (swatchLightColor != -1) {
            swatchColor = swatchLightColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Set main content view
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isDifferentFromLastBad(String url) {
        // Do not reload using same URL that had bad HTML
        boolean different = false;
        if (url != null && ! url.equals(lastBadHtml)) {
            different = true;
        }
        return different;
    }

    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to expand, so progressStarted records
        // the request and onCreateOptionsMenu starts it. The flag is also saved across recreation.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        } else {
            // Refresh MenuItem animation after action created
            progressStarted = true;
        }
    }

    void stopRefreshAnimation() {
        // Collapsing the action view ends the animation; progressStarted is cleared even without a
        // menu item so a later menu creation does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    private void savePlaylist() {
        // The playlist reaches the manager through its static current-playlist slot, not through
        // the Intent, so the slot must be set before the service handles the SAVE action.
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.action.SAVE", null, this, Audio282855_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282855_playlist.json");
        Audio282855_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles AudioService broadcasts only while the service is playing this activity's playlist;
     * while another list plays, all of them are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts about some other playlist
            if (! isPlayingPlaylist()) {
                return;
            }
            if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                // Check intent extras
                String stateString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                int playerTypeValue = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing and Playing show the pause button and stop the blinker with the
                    // time visible; Preparing also resets progress to 0:00 and refreshes the
                    // title. Stopped resets progress, shows play, and blanks the title unless it
                    // already shows no_track. Paused shows play and starts blinking the elapsed
                    // time.
                    case Preparing:
                        // Update title in case a pending change has occurred
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // Show pause button, hiding play button
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            // Stop blinker
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        // Show pause button, hiding play button
                        updatePlayPauseButtons(true);
                        // Stop progress blinker
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        // Show play button, hiding pause button
                        updatePlayPauseButtons(false);
                        // Stop progress blinker
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clear playing text
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Paused:
                        // Show play button, hiding pause button
                        updatePlayPauseButtons(false);
                        // Start progress blinker
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
                // Force RecyclerView to update the selected track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 and is used both as seek bar progress and as the
                // formatted elapsed time.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = null;
                nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped and the
                // title is not no_track, the incoming text is replaced with an empty title so a
                // stopped player does not show the old track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if (! "com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; TRACK_CHANGED is registered but produces no
                // change.
                String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * With -1, textColor comes from the toolbar theme's primary text color, and stays unchanged if
     * the theme attribute is 0; otherwise the given color is used. tintColor starts equal to
     * textColor and becomes the theme's secondary text color when a toolbar theme exists. Both are
     * then applied to the control-strip views.
     */
    private void applyToolbarColors(int color) {
        // Set colors for other views
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            textColor = color;
        }

        // Set color for secondary controls that can be disabled
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(textColor);
        }
    }

    /**
     * A single Toast is created once and reused, so repeated mode taps replace its text instead of
     * queueing toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                // Empty text
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean hasCellularRadio() {
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as no
        // radio.
        TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
        boolean hasCellular = (telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return hasCellular;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is shown to the user
            if (! "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time, then reposts itself on the seek bar every 1000 ms while
     * the service is playing; once playback stops it is not reposted. A position of -1 is shown as
     * 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        // Show elapsed time
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // Assume track is done or an error occurred
                        seekBar.setProgress(currentPosition);
                        // Show 0:00
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips blinkOn and shows or hides the elapsed time, so the time blinks while
     * paused; stopping it elsewhere is always paired with making the view visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Stores the request first so the asynchronous callbacks can find the track. Without the
     * storage permission, a rationale dialog is shown when the system asks for one, and the
     * permission request uses the sound type as its request code. With the permission granted, the
     * sound is set at once. Example: a ringtone request for row 4 ends in setAsSystemSound(4,
     * TYPE_RINGTONE).
     */
    private void requestStoragePermission(int requestType, int position) {
        pendingRequestType = requestType;
        pendingRequestTrack = position;
        // Check whether permission was previously requested, and whether user denied it
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Check which button user clicked
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Audio282855.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear request
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Clear request
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        } else {
            // Permission already granted - call method requiring permission
            switch (requestType) {
                case RINGTONE:
                    setAsSystemSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setAsSystemSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setAsSystemSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private void requestWriteSettingsPermission(int requestType, int position) {
        // Introductory dialog to notify user why permission is necessary
        pendingRequestType = requestType;
        pendingRequestTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Check which button user clicked
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // System Settings screen does not return permission result - it simply returns user to app
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        Audio282855.this.startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear request
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Clear request
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); on older releases write access is treated
     * as granted.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        } else {
            // Permission is automatically granted if app targets Android 5.1 or lower
            allowed = true;
        }
        return allowed;
    }

    /**
     * The same click listener gets both buttons and tells them apart with the which argument; back
     * or outside-touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Returns "audio_event", the lower-cased type name plus a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws, so
     * callers pass only the types listed.
     */
    private String getSoundTypeName(final int soundType) {
        String soundName = null;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() { }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * The parameter, not the field of the same name, selects the track. External storage must
     * report "mounted". Live streams and ringtones on devices without a phone radio are refused
     * with a toast; otherwise SetRingtoneService gets the item, the playlist folder and the sound
     * type.
     */
    private void setAsSystemSound(int pendingRequestTrack, final int ringtoneType) {
        // Get the item
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(pendingRequestTrack)) {
                    audioItem = playlist.getItem(pendingRequestTrack);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Audio282855.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (! hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio282855.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio282855.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio282855.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio282855.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /** Hands a newly loaded playlist to the service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newList) {
        // If the service holds a list that matches neither the local list nor newList, it returns
        // without touching the service, so an unrelated list keeps playing. Otherwise the
        // service's current track is carried over: its index is used when it still points at the
        // service's current item, else the item is searched for in newList by equality and then by
        // uri. The service's playback state is copied before newList is handed over.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.matches(playlist)) {
                    if (! servicePlaylist.isSameAs(newList)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns playlist-manager broadcasts into a new local playlist, a service hand-off, or a change
     * to the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service has no playlist or this one
                boolean wasServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Get existing modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Refresh display
                Playlist newList = Audio282855_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is saved back at once through the same manager.
                    savePlaylist();

                    // Update player
                    if (wasServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Restore state and position of stream
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist from resources
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service has no playlist or this one
                boolean wasServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Get existing modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Refresh display
                Playlist newList = Audio282855_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Update player
                    if (wasServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check status
                String status = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws when the status names no PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner; other errors leave it as it is.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            // Hide progress wheel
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
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int UPDATE_TRACK_INFO_DIALOG = 3;

    /**
     * Activity request code for the write-settings screen, distinct from the sound-type codes 1 to
     * 3 used for permission requests.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Sound types, also used as permission request codes and stored in pendingRequestType, where
     * -1 means none.
     */
    private final static int RINGTONE = 1;
    private final static int NOTIFICATION_SOUND = 2;
    private final static int ALARM_SOUND = 3;

    /**
     * Context-menu group ids, all offsets from ContextMenu.FIRST and distinct from one another;
     * onContextItemSelected switches on them while the item id carries the row position.
     */
    private final static int RINGTONE_GROUP_ID = ContextMenu.FIRST;
    private final static int NOTIFICATION_SOUND_GROUP_ID = ContextMenu.FIRST + 1;
    private final static int ALARM_SOUND_GROUP_ID = ContextMenu.FIRST + 2;
    private final static int SHARE_TRACK_GROUP_ID = ContextMenu.FIRST + 3;
    private final static int TRACK_INFO_GROUP = ContextMenu.FIRST + 5;
    private final static int DOWNLOAD_QUEUED_ID = ContextMenu.FIRST + 10;
    private final static int DOWNLOAD_DO_NOT_PLAY_ID = ContextMenu.FIRST + 11;
    private final static int CANCEL_DOWNLOAD_ID = ContextMenu.FIRST + 12;
    private final static int PLAY_NOW_ID = ContextMenu.FIRST + 13;
    private final static int PLAY_LATER_ID = ContextMenu.FIRST + 14;
    private final static int RESUME_AUDIO_ID = ContextMenu.FIRST + 15;
    private final static int STOP_AUDIO_ID = ContextMenu.FIRST + 16;
    private final static int RESTART_AUDIO_ID = ContextMenu.FIRST + 17;
    private final static int DELETE_AUDIO_ID = ContextMenu.FIRST + 18;

    /**
     * Short-circuits so getFilePath is asked only for a non-empty uri while the cache service is
     * bound; true only when that file exists.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with the service's playback state. The activity field must be set before execute. Both
     * loops stop early once the task is cancelled, as onStop does, and the Boolean result tells
     * onPostExecute whether any row changed.
     */
    final class CacheStatusTask extends AsyncTask {

        Audio282855 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean adapterChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Names are used as they stand: the first flag comes from isStorageAvailable, the
                // second from isAutoDownloadEnabled.
                final boolean autoCacheEnabled = CacheSettings.isStorageAvailable();
                final boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                int size = activity.playlist.size();
                // Check whether service is playing this playlist
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() takes the place of the
                    // service's current item for the isSameTrack test.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlaying = audioItem.isSameTrack(currentItem);
                            // Check if changed
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Mark as not downloaded unless auto caching is on and the file still exists
                                if (cacheItem.downloaded && ! (autoCacheEnabled && activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    adapterChanged = true;
                                }
                                // Check against existing cache state
                                CacheItem.CacheState currentState = cacheItem.state;
                                // Queued downloads restart only when the second flag is on, and
                                // never for live streams or non-downloadable items.
                                if (resumeQueued && currentState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading again (not for live streams)
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                        // Download without auto-play
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                    // A row left in PLAYING or STREAMING that is not the service's
                                    // current track, or not in the service's list, is reset to
                                    // STOPPED.
                                    if ((! sameList) || (! isPlaying)) {
                                        // Clear playing - may have been stopped
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        adapterChanged = true;
                                    }
                                }
                            }
                            // If current one, restore playing state
                            if (sameList && isPlaying) {
                                // Check whether service is currently playing
                                if (activity.audioService.isPlaying()) {
                                    // Check if known to be live stream
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        adapterChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        adapterChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    adapterChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; playback states are
                    // left as they are.
                    for (int i = 0; i < size && ! isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Mark as not downloaded unless auto caching is on and the file still exists
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded
                                    && ! (autoCacheEnabled && activity.hasCachedFile(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                adapterChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(adapterChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean adapterChanged = (Boolean) o;
            // Update icons
            if (! isCancelled() && adapterChanged.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call, since onStop nulls it. It is enabled only while
     * the service plays this playlist. With a track loaded, max and total time come from the
     * duration, an unknown position (-1) shows as 0, and progressUpdater is scheduled while
     * playing. The title is refreshed when titleView has been nulled, as playTrackAt does for a
     * new track.
     */
    private void updateSeekBar() {
        // Sets up seekbar and updates it starting at current playback point
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    // Update progress
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        // Show elapsed time
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // Assume track is done or an error occurred
                        seekBar.setProgress(0);
                        // Show 0:00
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        // Show total time
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the elapsed
                // time follows the thumb either way; programmatic progress changes are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true) {
                            if (audioService != null) {
                                // Check whether service is currently playing this playlist
                                boolean audioServiceControlsPlaying = isPlayingPlaylist();
                                if (audioServiceControlsPlaying) {
                                    // Set current position
                                    audioService.seekTo(progress);
                                }
                                // Update display
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when both the service and the local playlist exist and the service's list is the
     * same as the local one; most UI updates depend on this check.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * The pause button is shown only when show is true and the service is playing this playlist;
     * in every other case the play button is shown. Example: show true while another list plays
     * still shows play.
     */
    private void updatePlayPauseButtons(boolean show) {
        // Show pause button while playing, play button otherwise
        // ...always play button if this is not the playlist being played
        boolean isPlaying = false;
        if (show == true && isPlayingPlaylist()) {
            isPlaying = true;
        }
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

    /** Starts playback of the track at the given position. */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = adapter == null ? null : (AudioItem) adapter.getItem(position);
        // Send the Intent to play current track
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent broadcastIntent = new Intent(audioService.getPlayAction(), null, Audio282855.this, audioService.getClass());
            broadcastIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", position);
            startService(broadcastIntent);
            // Clear title view to accept new value
            titleView = null;
            if (! serviceBound) {
                serviceStarted = true;
                bindService(broadcastIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as both listeners, and later only
     * swaps its playlist. It then scrolls to the "listIndex" that savePlaybackState wrote to the
     * activity's own preferences, 0 when absent. A pending refresh plays track 0 if the service is
     * stopped, or if it is paused on another list.
     */
    private void refreshAdapter() {
        // Notify adapter
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Create adapter for track list
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282855));
            } else {
                // Update adapter with current playlist
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore saved scroll position
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int cacheIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    // Scroll to position
                    layoutManager.scrollToPosition(cacheIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused() && ! sameList){
                    playTrackAt(0);
                }
                // Clear flag
                refreshPending = false;
            }
        }
    }

    /**
     * Registers an empty expandable playlist, carrying the key and persisted modes, in the
     * manager's static slot, then sends the resource array ids for files, titles, descriptions and
     * types. SAVE_AFTER_EXPANDING asks the manager to save the result, and it arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // Expand playlist
        Intent expandIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282855_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio282855.this);
        expander.key = "Audio282855/playlist_768762_703316_282855";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = Audio282855.this.getClass().getName();
        Playlist expandablePlaylist = expander.build();
        Audio282855_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282855_track_files);
        expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282855_track_titles);
        expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282855_track_descriptions);
        expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282855_track_types);
        expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282855_playlist.json");
        expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Show progress wheel for expanding playlist
        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        // Load saved playlist if it is not older than maxAgeMs
        Intent i = new Intent("com.mivatra.sdfawertasdafasd.Audio282855.PlaylistManager.action.LOAD", null, Audio282855.this, Audio282855_PlaylistManager.class);
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282855_playlist.json");
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        // Start service
        startService(i);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file that setRepeatMode writes, defaulting to
     * OFF. valueOf throws if the stored name matches no RepeatMode. The fallback chain through the
     * local playlist, the service and OFF is used only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        final String PREFS_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            String modeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Check in-use playlists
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
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; setPlaylistMode
     * writes this key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final String PREFS_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        // Check in-use playlists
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
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible
     * (-1), plus the playlist's playback-state name and current index. refreshAdapter reads
     * "listIndex" back from the same activity preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int cacheIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible item - use first
            if (cacheIndex == -1) {
                cacheIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", cacheIndex);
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
     * The task and pending item are cleared before posting, so a recreation that happens in
     * between does not start the fetch again.
     */
    // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
    // trackInfo fields.
    void fetchTrackArtwork() {
    }

    void clearButtons() {
    }

    /**
     * Clears the task and pendingItem at once, then does all dialog and field work in a posted
     * runnable on the main thread. A result other than empty adds the song after two line
     * separators ("Radio" and "Tune" give "Radio", a blank line, "Tune") and builds a five-line
     * status block: online or offline from a non-zero status, current and unique listeners, peak,
     * maximum and bitrate. Artist, album and year are always cleared.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        metadataTask = null;
        pendingItem = null;
        // Remove progress dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Ensure dialog is removed
                    removeDialog(UPDATE_TRACK_INFO_DIALOG);
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder shoutcastInfo = new StringBuilder();
                        shoutcastInfo.append(result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = shoutcastInfo.toString();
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
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Each text setter finds its view once and caches it; a missing view skips the update without
     * error.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is stored before the view lookup so the text survives in saved state even when
     * the title view is absent; onStop nulls titleView so the next call finds it again.
     */
    private void setTitleText(String titleText) {
        // Save status text
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

}
