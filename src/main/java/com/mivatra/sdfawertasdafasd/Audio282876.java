/*
 * Runs a playlist screen on top of an audio playback service. It builds or loads the track list,
 * shows it in a RecyclerView, and turns button, menu and seek-bar input into intents for the audio
 * service, the cache service and Audio282876_PlaylistManager. onStart binds the audio service and
 * registers three broadcast receivers, and onStop unbinds and unregisters them, so their handlers
 * only run between those two calls. The activity's playlist and the service's playlist are kept in
 * step by the connection callback, playTrackAt, syncServicePlaylist and the playlist-manager
 * receiver, each of which compares the two with isSameAs. Shuffle and repeat modes live in a named
 * preferences file and are read back on every getShuffleMode or getRepeatMode call, while scroll
 * position and playback state go to the activity's own preferences.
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
import android.graphics.drawable.Drawable;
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

public class Audio282876
        extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
    // Settings
    private static boolean showLoadingHint = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.NavigationChecker activityHelper = new AndromoActivity.NavigationChecker();

    // Request
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode above, this remembers a sound-setting request while a
     * rationale dialog, the system permission prompt or the write-settings screen is up; -1 in
     * either field means nothing is pending. Despite the field name, pendingRequestType holds the
     * playlist index of the chosen track, and the sound type is worked out from the request code
     * later.
     */
    private int pendingRequestType = -1;

    // Shared preferences
    private static final String AUDIO_PREFS_NAME = "com.mivatra.sdfawertasdafasd.AudioActivity";
    /**
     * PREF_LIST_INDEX, PREF_PLAYER_STATE and PREF_CURRENT_TRACK are written to the activity's own
     * getPreferences file by savePlaybackState. The two mode keys below go to the AUDIO_PREFS_NAME
     * file instead, so the two groups of keys never share a file.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Holds a ShuffleMode constant name; getShuffleMode parses it with Enum.valueOf, which throws
     * IllegalArgumentException for a string that is not a constant name.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    // Intent actions and extras
    private static final String AUDIO_EXTRA_TRACK_INDEX = "com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX";
    /**
     * The play button and the bind in onStart put 0 here; playTrackAt sends its play intent
     * without this extra.
     */
    private static final String PLAYER_EXTRA_PLAYER_TYPE = "com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE";
    private static final String AUDIO_START_ACTION = "com.mivatra.sdfawertasdafasd.audio.action.START";
    /**
     * The five actions from here down to AUDIO_ERROR_ACTION are the ones onStart registers
     * AudioServiceReceiver for, and that receiver acts on them only while the service plays this
     * activity's playlist.
     */
    private static final String AUDIO_STATE_CHANGED_ACTION = "com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED";
    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION = "com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_POSITION_CHANGED_ACTION = "com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGED_ACTION = "com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR_ACTION = "com.mivatra.sdfawertasdafasd.broadcast.ERROR";
    private static final String AUDIO_EXTRA_STATE = "com.mivatra.sdfawertasdafasd.extra.STATE";
    private static final String AUDIO_EXTRA_SEEK_POSITION = "com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION";
    private static final String AUDIO_EXTRA_NOW_PLAYING_TEXT = "com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT";
    private static final String AUDIO_EXTRA_ERROR_MESSAGE = "com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = "com.mivatra.sdfawertasdafasd.extra.FROM_URI";
    private static final String CACHE_EXTRA_AUTOPLAY = "com.mivatra.sdfawertasdafasd.extra.AUTOPLAY";
    /**
     * These two actions are used only when cacheService is null. The download and delete menu
     * entries then start AudioCacheService with the track uri in EXTRA_FROM_URI instead of calling
     * the service object directly.
     */
    private static final String CACHE_DOWNLOAD_ACTION = "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE_ACTION = "com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE";
    /**
     * Passed to cacheService.queueLoad as soon as the cache service connection comes up.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio282876_cache.dat";
    /**
     * Every load, expand and save request to the playlist manager carries this name in
     * EXTRA_FILENAME, so all three requests work on the same file.
     */
    private static final String AUDIO_PLAYLIST_FILENAME = "Audio282876_playlist.json";
    /**
     * Used as the key of every playlist built here, and in onPrepareDialog as the asset folder
     * when the playlist field is still null.
     */
    private static final String AUDIO_PLAYLIST_ID = "Audio282876/playlist_768762_703316_282876";
    /**
     * Requests to Audio282876_PlaylistManager: loadPlaylist sends LOAD, expandPlaylist sends
     * EXPAND and savePlaylist sends SAVE.
     */
    private static final String PLAYLIST_LOAD_ACTION = "com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION = "com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION = "com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.action.SAVE";
    /**
     * Replies that PlaylistManagerReceiver is registered for. LOADED and EXPANDED carry no
     * playlist in the intent; the receiver fetches the list from
     * Audio282876_PlaylistManager.getCurrentPlaylist.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = "com.mivatra.sdfawertasdafasd.Audio282876.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME";
    /**
     * loadPlaylist puts its argument here: ONE_DAY_IN_MILLISECS on ordinary starts and on
     * onRestart, and 0 when onCreate finds the info dialog showing or a track-info fetch pending.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * expandPlaylist sends the resource ids of the four parallel track arrays under these keys,
     * not the array contents, so the manager reads the arrays itself.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * expandPlaylist always sets this to true.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * On an error broadcast this holds a PlaylistStatus constant name, which the receiver parses
     * with valueOf.
     */
    private static final String PLAYLIST_EXTRA_STATUS = "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS";
    /**
     * onStart registers SetRingtoneReceiver for these two actions; the three RINGTONE_EXTRA keys
     * below are the ones setRingtoneFromItem puts on the intent it sends to SetRingtoneService.
     */
    private static final String RINGTONE_SET_ACTION = "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR";
    private static final String RINGTONE_EXTRA_AUDIO_ITEM = "com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM";
    private static final String RINGTONE_EXTRA_AUDIO_FOLDER = "com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER";
    private static final String RINGTONE_EXTRA_RINGTONE_TYPE = "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms; this is the maximum age onCreate and
     * onRestart pass to loadPlaylist.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    /**
     * -1 means unset. onCreate replaces it with ColorUtils.getAppNameResId.
     */
    int stationId = -1;

    /**
     * onStart overwrites this with PodcastPreferences.getDefaultPlayMode, so STREAM holds only
     * until the first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Color tint
    private int normalTint = -536870913;
    /**
     * Both tints start at the same constant until applyThemeColors replaces them from the toolbar
     * theme or from the swatch foreground colour. normalTint paints play, pause, prev, next and
     * the time and title texts, while activeTint paints the shuffle and repeat icons while their
     * mode is off.
     */
    private int activeTint = -536870913;

    // Service connection
    private boolean serviceBound = false;
    /**
     * Set before bindService and cleared together with serviceBound in onStop, so onStart does not
     * send a second bind while the first connection is still pending.
     */
    private boolean serviceStartRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy, so most handlers test
     * it for null before sending anything to the service.
     */
    private AudioService audioService;
    /**
     * When the service connects, the seek bar, blinker and playlist are brought in line with
     * whatever the service is already doing. Then the indicators are repainted from the stored
     * modes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is cast to ServiceBinder, and the object from its serviceReference is
            // cast to AudioService; a binder of any other type fails with ClassCastException.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // The seek bar is refreshed before the playlist handoff, so it shows the service's
            // current track as soon as the connection exists.
            updateSeekBar();
            // A service that is already paused at connect time starts the blinker here; later
            // pauses start it from the Paused broadcast instead.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes the activity's list with
                // autoplay turned off, so binding alone does not ask the service to play.
                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When the service already holds an equivalent list, the service's instance
                    // replaces the activity's one and the adapter is pointed at it, so both sides
                    // then work on one object. A different list in the service is left untouched,
                    // and the activity keeps its own.
                    if (playlist.isSameAs(newPlaylist))
                    {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter an_adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (an_adapter != null)
                        {
                            an_adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are painted from the stored preferences after the handoff, not from the
            // service or playlist fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    // Cache service connection
    private boolean cacheBound = false;
    /**
     * Stays null until cacheConnection connects. Each cache action in onContextItemSelected checks
     * it and either calls the service object or falls back to a startService intent; cancelling a
     * download has no fallback.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheSession;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;
            // Loading the saved cache state from AUDIO_CACHE_FILENAME is queued as soon as the
            // connection is up.
            cacheService.queueLoad(AUDIO_CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The cache session is dropped together with the connection.
            cacheSession = null;
        }
    };

    // Blinker
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick applies blinkOn and then flips it, so the current-time text alternates
            // between shown and hidden. The blinker is started on Paused states and stopped on
            // Preparing, Playing and Stopped, which also force the text visible again.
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

    // Updater
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-posts itself on the seek bar every 1000 ms while the service reports isPlaying,
            // and stops re-posting as soon as it does not, so one post from updateSeekBar keeps
            // the bar moving through a whole playback. A position of -1 is still passed to
            // setProgress, with 0:00 as the label. onStop sets seekBar to null, which ends the
            // chain at the next tick.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called by PlaylistAdapter for a tapped row; a negative position is ignored and any other
     * goes to playTrackAt.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            // Analytics hooks
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry gets the track's playlist index as its item id and its action as its group id,
     * and onContextItemSelected reads both back. For example, long-pressing row 3 with every flag
     * on, on a device that isGsmPhone accepts, adds (TRACK_INFO_MENU, 3), (RINGTONE_MENU, 3),
     * (NOTIFICATION_SOUND_MENU, 3), (ALARM_SOUND_MENU, 3) and (SHARE_MENU, 3). The track-info
     * entry appears only when getItem returns an item, and an invalid index builds no menu at all.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem an_item = playlist.getItem(position);
            if (an_item != null)
            {
                menu.setHeaderTitle(an_item.title);
                menu.add(TRACK_INFO_MENU, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isGsmPhone())
            {
                menu.add(RINGTONE_MENU, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(NOTIFICATION_SOUND_MENU, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(ALARM_SOUND_MENU, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(SHARE_MENU, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio282876_activity_title);
    }

    /**
     * Only the write-settings round trip is handled here. If the user comes back from the system
     * screen with the permission now granted and a request still pending, the storage-permission
     * step resumes with the saved code and playlist index. If the permission is still missing, the
     * pending pair is cleared. The superclass sees every result, this one included.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                {
                    requestPermissionForType(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play hands the activity's playlist to the service and
     * starts it at the playlist's current index, while pause and stop only send their actions.
     * Prev and next go through the service when it plays this playlist; otherwise they move the
     * local list's cursor and redraw the rows without starting playback.
     */
    @Override
    public void onClick(View clickedView)
    {
        if (clickedView != null)
        {
            int viewId = clickedView.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given the playlist on every press, even if it already holds
                    // it, so the index sent below refers to this list; a null playlist sends index
                    // 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent =
                        new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX, playlist != null ?
                                                                      playlist.getCurrentIndex() :
                                                                      0);
                    startIntent.putExtra(PLAYER_EXTRA_PLAYER_TYPE, 0);
                    startService(startIntent);
                    // Analytics hooks
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent startIntent =
                        new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Without a matching service list only the local current index moves, and
                // notifyDataSetChanged redraws every row against that index. With no playlist at
                // all, a long toast reports it.
                if (isServicePlayingPlaylist())
                {
                    Intent prevIntent =
                        new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter an_adapter = recyclerView.getAdapter();
                    if (an_adapter != null)
                    {
                        an_adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    Intent nextIntent =
                        new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter an_adapter = recyclerView.getAdapter();
                    if (an_adapter != null)
                    {
                        an_adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // The button flips between the two modes from the stored value. Any mode other
                // than SEQUENTIAL goes back to SEQUENTIAL, and each change shows its toast.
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
            else if (viewId == R.id.indicator_repeat)
            {
                // Each press advances the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF, stores the new
                // mode and shows its label as a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
     * The item ID is the playlist index and the group ID is the action (see onCreateTrackContextMenu).
     * An item ID of -1, or a group not listed here, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled;
        int playlistIndex = item.getItemId();
        if (playlistIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Row taps in the TRACK_GROUP_ID group and the explicit play entry both start the
                // chosen index.
                case TRACK_GROUP_ID:
                case PLAY_MENU:
                    playTrackAt(playlistIndex);
                    // Analytics hooks
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current index; for any other row the entry does nothing but still counts
                // as handled.
                case PAUSE_MENU:
                    if (audioService != null && playlist != null)
                    {
                        boolean is_playlist_playing =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                        if (is_playlist_playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case STOP_MENU:
                    if (audioService != null && playlist != null)
                    {
                        boolean is_playlist_playing =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                        if (is_playlist_playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent startIntent =
                                new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;
                // Rewinding the track that is playing seeks the service to 0 and also resets its
                // saved cache progress. For any other track only the cache progress is reset, and
                // only while cacheService is connected. The rows are redrawn only if one of those
                // changes happened.
                case REWIND_MENU:
                    if (audioService != null && playlist != null)
                    {
                        boolean is_playlist_playing =
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex);
                        boolean list_changed = false;
                        if (is_playlist_playing)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            }
                            list_changed = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                            list_changed = true;
                        }
                        if (list_changed)
                        {
                            RecyclerView.Adapter an_adapter = recyclerView.getAdapter();
                            if (an_adapter != null)
                            {
                                an_adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both download entries skip live streams and items that report they cannot be
                // downloaded. They differ only in the last argument to download and in
                // CACHE_EXTRA_AUTOPLAY, which are true here and false for ADD_TO_CACHE_MENU. With
                // no connected cache service, the same request goes out as a startService intent.
                case DOWNLOAD_MENU:
                    if (playlist != null)
                    {
                        AudioItem an_item = playlist.getItem(playlistIndex);
                        if (an_item != null)
                        {
                            boolean should_download = an_item.isDownloadable() && !an_item.type.isLiveStream();
                            if (should_download)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(an_item.uri, false, true);
                                }
                                else
                                {
                                    Intent downloadIntent =
                                        new Intent(CACHE_DOWNLOAD_ACTION, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, an_item.uri);
                                    downloadIntent.putExtra(CACHE_EXTRA_AUTOPLAY, true);
                                    startService(downloadIntent);
                                }
                                // Analytics hooks
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case ADD_TO_CACHE_MENU:
                    if (playlist != null)
                    {
                        AudioItem an_item = playlist.getItem(playlistIndex);
                        if (an_item != null)
                        {
                            boolean should_download = an_item.isDownloadable() && !an_item.type.isLiveStream();
                            if (should_download)
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(an_item.uri, false, false);
                                }
                                else
                                {
                                    Intent downloadIntent =
                                        new Intent(CACHE_DOWNLOAD_ACTION, null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, an_item.uri);
                                    downloadIntent.putExtra(CACHE_EXTRA_AUTOPLAY, false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the connected cache service; there is no intent fallback, so
                // with cacheService null the entry does nothing.
                case CANCEL_DOWNLOAD_MENU:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem an_item = playlist.getItem(playlistIndex);
                        if (an_item != null)
                        {
                            cacheService.cancelDownload(an_item.uri);
                        }
                    }
                    break;
                // Deleting the cached copy follows the same pattern as downloading: a direct call
                // when connected, otherwise a CACHE_DELETE_ACTION intent carrying the uri.
                case DELETE_MENU:
                    if (playlist != null)
                    {
                        AudioItem an_item = playlist.getItem(playlistIndex);
                        if (an_item != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(an_item.uri);
                            }
                            else
                            {
                                Intent deleteIntent =
                                    new Intent(CACHE_DELETE_ACTION, null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra(EXTRA_FROM_URI, an_item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                // The three sound entries share one flow. If the app may already write system
                // settings, it goes straight to the storage-permission step; otherwise it explains
                // and sends the user to the system screen first. In both cases the playlist index
                // travels as the second argument.
                case RINGTONE_MENU:
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionForType(REQUEST_CODE_SET_RINGTONE_PERMISSION, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, playlistIndex);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_MENU:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionForType(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, playlistIndex);
                        }
                    }
                    break;
                case ALARM_SOUND_MENU:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestPermissionForType(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, playlistIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, playlistIndex);
                        }
                    }
                    break;
                // Shares the chosen track's display text as plain text. An empty text is replaced
                // by the listening_to string with the app name. A missing item or playlist shows a
                // toast instead, and no share intent is started.
                case SHARE_MENU:
                    if (shareMenuEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem r = playlist.getItem(playlistIndex);
                            if (r != null)
                            {
                                String status = getTrackDisplayText(r);
                                if (status.length() == 0)
                                {
                                    status = getString(R.string.listening_to, ColorUtils.getAppName(this, stationId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                            }
                            else
                            {
                                Toast.makeText(Audio282876.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio282876.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // The item is stored before showDialog because onPrepareDialog for
                // GETTING_TRACK_INFO_DIALOG is what starts the fetch, and it reads
                // pendingTrackInfoItem.
                case TRACK_INFO_MENU:
                    if (playlist != null)
                    {
                        AudioItem an_item = playlist.getItem(playlistIndex);
                        if (an_item != null)
                        {
                            an_item.type.isLiveStream();
                            pendingTrackInfoItem = an_item;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Unknown groups return the superclass result directly and skip setting handled to
                // true.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the controls and the list, restores the track-info and refresh-action state, then
     * decides how the playlist arrives. While the playlist manager is busy nothing is requested
     * here, and the manager's broadcast delivers the list later. Otherwise an expandable playlist
     * is loaded through the manager, and a fixed one is built right here from the four resource
     * arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282876_activity_title);
        // The controls layout is inflated into the stub. View.NO_ID leaves the inflated root's id
        // as the layout defines it instead of replacing it.
        ViewStub audioControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (audioControlsStub != null)
        {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            audioControlsStub.setInflatedId(View.NO_ID);
            View controlsView = audioControlsStub.inflate();
            if (controlsView == null)
            {
                audioControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not cached yet, and every lookup tolerates null because
        // the controls may not have been inflated.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // R.id.recycler must exist in audio_main: it is used without a null check here, in
        // playTrackAt and in the receivers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationId == -1)
        {
            stationId = ColorUtils.getAppNameResId(this);
        }
        // need_metadata records that a track-info fetch was in flight before recreation; together
        // with showingTrackInfo it makes the load below ask for a max age of 0 instead of one day.
        boolean need_metadata = false;
        if (savedInstanceState != null)
        {
            // The track-info fields and flags restored here let onPrepareDialog rebuild either
            // dialog after a rotation without fetching again.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_BAD_METADATA_HTML);
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO_ITEM);
            if (pendingTrackInfoItem != null)
            {
                need_metadata = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }
        pendingRefresh = false;
        // A true result means a request from an earlier instance is still running, so this
        // instance waits for its broadcast instead of sending another.
        if (!Audio282876_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282876_track_types,
                                                       R.array.Audio282876_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Worked cases: on a plain start neither flag is set and the max age is
                // ONE_DAY_IN_MILLISECS (86,400,000); with the info dialog showing or a fetch
                // pending, it is 0.
                loadPlaylist(!showingTrackInfo && !need_metadata ?
                                 ONE_DAY_IN_MILLISECS : 0);
            }
            else
            {
                // A playlist that cannot be expanded is built synchronously from the four parallel
                // resource arrays. It is keyed by AUDIO_PLAYLIST_ID and carries the stored shuffle
                // and repeat modes and this class's name as owner.
                Playlist.PlaylistExpander an_expander = new Playlist.PlaylistExpander(this);
                an_expander.key = AUDIO_PLAYLIST_ID;
                Playlist.PlaylistExpander track_expander =
                    an_expander.fromResources(this, R.array.Audio282876_track_files, R.array.Audio282876_track_titles,
                                           R.array.Audio282876_track_descriptions, R.array.Audio282876_track_types);
                track_expander.source = Playlist.PlaylistSource.AUTOMATIC;
                track_expander.shuffleMode = getShuffleMode();
                track_expander.repeatMode = getRepeatMode();
                track_expander.ownerClassName = getClass().getName();
                playlist = track_expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy there is no bundle to restore the flags
            // from, so they are computed here; after recreation the restored values stand.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282876_track_types,
                                                           R.array.Audio282876_track_files);
                needRefreshAction = playlistExpandable;
            }
            // showRefreshAction only sets startProgressWhenReady when the menu item does not exist
            // yet, and onCreateOptionsMenu acts on that flag later.
            if (Audio282876_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        // rotation stays -1 when the default display is null.
        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyThemeColors take the tint from the toolbar theme;
        // onToolbarSwatchReady repaints later with the swatch colour.
        applyThemeColors(-1);
    }

    /**
     * Creates the two track-info dialogs. Their contents are filled in onPrepareDialog, which the
     * platform calls each time showDialog displays one.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case METADATA_DIALOG_ID:
            {
                LayoutInflater an_inflater = LayoutInflater.from(this);
                // trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach
                // its child views.
                trackInfoView = an_inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both OK and cancel clear showingTrackInfo, so the next recreation does
                        // not restore the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress_dialog = new ProgressDialog(this);
                dialog = progress_dialog;
                progress_dialog.setMessage(getString(R.string.getting_track_info));
                progress_dialog.setIndeterminate(true);
                progress_dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog cancels the fetch and removes the
                            // dialog, so the next request builds a fresh one. With no task running
                            // the cancel does nothing further.
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * The share item is made always visible with its icon, or removed when disabled. The refresh
     * item is kept only when needRefreshAction is set; if an expansion asked for the action view
     * before the menu existed, startProgressWhenReady makes it expand now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled)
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
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The service binding is released in onStop. Here only the blinker is stopped, and the
        // in-flight fetch and the stored references are dropped.
        blinker.stop();
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // With a loaded service track, the text is listening_to with the now-playing title,
            // followed by the item's uri when it is shareable; a title equal to no_track is left
            // out. For example, "Song A" and a shareable uri u give listening_to("Song A") + " " +
            // u. Without a service track, the local playlist's current item is described instead.
            case R.id.share:
                String status = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    String current_string = getString(R.string.no_track);
                    if (title != null && title.length() > 0 && !title.equals(current_string))
                    {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem an_item = audioService.getCurrentItem();
                    if (an_item != null && an_item.hasShareableUri())
                    {
                        if (status.length() > 0)
                        {
                            status = status + " ";
                        }
                        status = status + an_item.uri;
                    }
                }
                else if (playlist != null)
                {
                    int current_index = playlist.getCurrentIndex();
                    if (current_index != -1)
                    {
                        status = getTrackDisplayText(playlist.getCurrentItem());
                    }
                }
                if (status.length() == 0)
                {
                    status = getString(R.string.listening_to, ColorUtils.getAppName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            // The shuffle picks leave result false, so the superclass also receives them. The
            // repeat picks return true only when a playlist exists.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Saves scroll and playback state, then asks the manager to expand the playlist again;
            // the new list comes back through PlaylistManagerReceiver.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                // Analytics hooks
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Scroll position and playback state are written on every pause. retainingConfig is reset
        // here and set again by onRetainCustomNonConfigurationInstance during a configuration
        // change.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * For METADATA_DIALOG_ID it copies the trackInfo fields into the dialog's views. Each optional
     * group is hidden when its value is null or empty. For GETTING_TRACK_INFO_DIALOG it starts the
     * fetch for pendingTrackInfoItem: live streams use MetadataFetchTask, asset tracks use
     * AssetInfoTask on an opened descriptor, and any other uri uses RemoteInfoTask.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == METADATA_DIALOG_ID)
        {
            // Nothing is filled unless showingTrackInfo is set, so a dialog shown before any fetch
            // has finished keeps its previous contents.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    // Artist, album, year, trackInfoShoutcast and description all follow one
                    // pattern: heading, divider line and text are shown together when the value is
                    // non-empty, and all three are GONE otherwise.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a post so that it runs after the layout
                            // pass for the newly set text. trackInfoScrollY comes from
                            // onSaveInstanceState, or is 0 for a fresh fetch.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG)
        {
            // The item is copied into a final local so the callbacks below keep the item they were
            // started for, even after the field is cleared.
            final AudioItem running_item = pendingTrackInfoItem;
            if (running_item != null)
            {
                if (running_item.type.isLiveStream())
                {
                    // isDifferentFromLastBad compares the uri with lastBadHtml, which the error
                    // callback below sets for codes -3 and -1. A null uri or a match skips the
                    // network fetch and shows the dialog with empty stream data.
                    if (isDifferentFromLastBad(running_item.uri))
                    {
                        pendingTrackInfoItem = running_item;
                        MetadataFetchTask.LoadCallback metadata_update = new MetadataFetchTask.LoadCallback()
                        {
                            public void onResult(ShoutcastInfo metadata)
                            {
                                showTrackInfo(running_item, metadata);
                            }

                            public void onError(String text, int code)
                            {
                                if (code == -3 || code == -1)
                                {
                                    lastBadHtml = text;
                                }
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(metadata_update);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { running_item.uri });
                    }
                    else
                    {
                        ShoutcastInfo metadata = ShoutcastInfo.empty();
                        showTrackInfo(running_item, metadata);
                    }
                }
                else
                {
                    pendingTrackInfoItem = running_item;
                    // The callback moves to handler before touching fields or dialogs. A null info
                    // falls back to showTrackInfo with empty stream data, which uses the item's
                    // own title and description.
                    TrackInfoCallback info_update = new TrackInfoCallback()
                    {
                        public void onTrackInfo(final TrackInfo info)
                        {
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        if (info != null)
                                        {
                                            // On this path the text comes from the file's tags:
                                            // title, artist, album and year are taken from info,
                                            // and the stream-status text is emptied.
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            trackInfoShoutcast = "";
                                            trackInfoTitle = info.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoDescription = running_item.description;
                                            trackInfoTask = null;
                                            pendingTrackInfoItem = null;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(METADATA_DIALOG_ID);
                                        }
                                        else
                                        {
                                            showTrackInfo(running_item, ShoutcastInfo.empty());
                                        }
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read through a descriptor opened from the APK's assets; any
                    // other non-stream uri is handed to RemoteInfoTask as a string.
                    if (running_item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(info_update);
                        trackInfoTask = assetTask;
                        try
                        {
                            String uri = running_item.uri;
                            String folder = playlist != null ? playlist.folder : AUDIO_PLAYLIST_ID;
                            // An asset inside a folder is opened as folder/uri. For example,
                            // folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                            // folder uses the uri alone. Before the playlist has loaded (after a
                            // rotation) its id, which is its folder, is used.
                            String track_name = uri;
                            if (folder != null && !"".equals(folder))
                            {
                                track_name = folder + "/" + uri;
                            }
                            // AssetManager.openFd throws when the asset is missing or stored
                            // compressed. The catch clears the pending fetch and shows the item
                            // without tag data.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(track_name) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(running_item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(info_update);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { running_item.uri });
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to fetch, so a handler post removes the
                // progress dialog and shows an error toast.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                            Toast.makeText(Audio282876.this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, this checks the submenu entry that matches the stored shuffle and
     * repeat modes; an unknown repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = shuffleSubMenu.findItem(menuItemId);
                if (itemToCheck != null)
                {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItem_id;
                switch(repeatMode)
                {
                    case OFF:
                        repeatMenuItem_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatMenuItem_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItem_id = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatMenuItem_id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(repeatMenuItem_id);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage-permission step. A grant for one of the three sound codes calls
     * setRingtoneFromItem with the saved playlist index and the matching RingtoneManager type. For
     * example, a grant for REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION with pendingRequestType
     * 4 sets playlist item 4 as the notification sound. The pending pair is cleared for every
     * code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED status read from the manager triggers a fresh
     * expansion, and a SAVED status triggers a reload with a one-day max age; any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refreshAds();
            PlaylistStatus current_status = Audio282876_PlaylistManager.readStatus(this);
            if (current_status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (current_status == PlaylistStatus.SAVED)
            {
                loadPlaylist(ONE_DAY_IN_MILLISECS);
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

    /**
     * Set while the platform retains state across a configuration change; the next onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog shows; otherwise no scroll key is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch is in flight, and its presence is what
        // makes onCreate set need_metadata.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable(STATE_GETTING_TRACK_INFO_ITEM, pendingTrackInfoItem);
        }
        outState.putString(STATE_BAD_METADATA_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Reads the default play mode, binds the audio service at most once per start/stop cycle,
     * registers the three receivers and refreshes the seek bar. A null receiver field means that
     * receiver is not registered, which keeps the register calls here paired with the unregister
     * calls in onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStartRequested)
        {
            serviceStartRequested = true;
            // Bind to the audio service
            Intent startIntent =
                new Intent(AUDIO_START_ACTION, null, this, AudioService.class);
            startIntent.putExtra(PLAYER_EXTRA_PLAYER_TYPE, 0);
            // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
            // then does the playlist handoff.
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each filter adds CATEGORY_DEFAULT, so only broadcasts whose categories are all matched
        // by the filter reach the receiver.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED_ACTION);
            filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(AUDIO_POSITION_CHANGED_ACTION);
            filter.addAction(AUDIO_TRACK_CHANGED_ACTION);
            filter.addAction(AUDIO_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // audioService may still hold the reference from an earlier start, so the bar can be
        // filled before the new connection arrives.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache status task, unbinds, unregisters the three receivers and drops cached views. Clearing
     * seekBar ends the progressUpdater chain. Clearing trackTitleView lets updateSeekBar set the
     * title from the service again on the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio282876_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbind from the service
        if (serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Unregister broadcast receiver
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Unregister broadcast receiver
        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Unregister broadcast receiver
        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A primary colour of -1 leaves the controls background alone. The foreground colour always
     * goes to applyThemeColors, where -1 again means that the toolbar theme is used.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The layout must contain R.id.recycler and the music_controls stub that onCreate inflates.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lowercases the type label and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the result is true; from
     * M on, Settings.System.canWrite decides.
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
     * True only with a connected cache service, a non-empty uri and an existing file at the path
     * the service gives for that uri.
     */
    private boolean isCachedFilePresent(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 &&
               new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Maps the three RingtoneManager types to labels for toasts. Any other value throws, so
     * callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts, and wraps it in
     * listening_to. For example, title T, album B and year 1999 with no artist give "T (B, 1999)",
     * and a title alone gives "T". With no title, the uri is used, or "" when the uri is empty
     * too. A null item also yields listening_to with "".
     */
    private String getTrackDisplayText(AudioItem item)
    {
        String display_text = "";
        if (item != null)
        {
            display_text = item.title;
            if (display_text != null && display_text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String audio_year = item.year;
                boolean have_artist = artist != null && artist.length() > 0;
                boolean have_album = album != null && album.length() > 0;
                boolean have_year = audio_year != null && audio_year.length() > 0;
                if (have_artist || have_album || have_year)
                {
                    display_text = display_text + " (";
                    if (have_artist)
                    {
                        display_text = display_text + artist;
                        if (have_album)
                        {
                            display_text = display_text +
                                ", " + album;
                        }
                        if (have_year)
                        {
                            display_text = display_text +
                                ", " + audio_year;
                        }
                    }
                    else if (have_album)
                    {
                        display_text = display_text + album;
                        if (have_year)
                        {
                            display_text = display_text +
                                ", " + audio_year;
                        }
                    }
                    else if (have_year)
                    {
                        display_text = display_text + audio_year;
                    }
                    display_text = display_text + ")";
                }
                // The shareable uri is appended only on the titled path; the untitled path already
                // uses the uri as its whole text.
                if (item.hasShareableUri())
                {
                    if (display_text.length() > 0)
                    {
                        display_text = display_text + " ";
                    }
                    display_text = display_text + item.uri;
                }
            }
            else
            {
                display_text = item.uri;
                if (display_text == null || display_text.length() <= 0)
                {
                    display_text = "";
                }
            }
        }
        return getString(R.string.listening_to, display_text);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for the ringtone type a device that isGsmPhone accepts. Each failure shows its own
     * toast. On success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item;
                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
                        ringtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER, playlist.folder);
                        ringtoneIntent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of setting a sound, after write-settings. It records the code and playlist
     * index. If storage permission is already granted, it calls setRingtoneFromItem at once and
     * clears the pending pair. If the platform wants a rationale, it shows one and requests on OK.
     * Otherwise it requests directly, and onRequestPermissionsResult finishes the job.
     */
    private void requestPermissionForType(int request_code, int ringtone_type)
    {
        pendingRequestCode = request_code;
        pendingRequestType = ringtone_type;
        // Check for permission to write to external storage
        if (ContextCompat.checkSelfPermission(Audio282876.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio282876.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String explanation_text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            // The request after the rationale uses the pendingRequestCode field at
                            // click time, so onRequestPermissionsResult receives the same code
                            // that was recorded above.
                            case DialogInterface.BUTTON_POSITIVE:
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio282876.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(explanation_text, ok_listener, cancel_listener);
            }
            else
            {
                //Show the system permission request dialog which handles callback via onRequestPermissionsResult()
                ActivityCompat.requestPermissions(Audio282876.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request_code);
            }
        }
        else
        {
            // Permission has already been granted
            switch (request_code)
            {
                case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                    setRingtoneFromItem(ringtone_type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
                    setRingtoneFromItem(ringtone_type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
                    setRingtoneFromItem(ringtone_type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver answers with
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent(PLAYLIST_LOAD_ACTION, null, Audio282876.this, Audio282876_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, AUDIO_PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String current_uri)
    {
        return (current_uri != null && !current_uri.equals(lastBadHtml));
    }

    /**
     * Returns true when the telephony manager is unavailable or reports any phone type other than
     * PHONE_TYPE_NONE; a device without telephony gives false.
     */
    private boolean isGsmPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the service is connected, a local playlist exists and the service's playlist
     * isSameAs it. This test gates the service receiver, the seek bar, prev/next and the
     * play/pause buttons.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * First step of setting a sound. It records the code and playlist index, explains, and on OK
     * opens the system write-settings screen for this package with
     * REQUEST_WRITE_SETTINGS_PERMISSION, so onActivityResult resumes from there. Negative, any
     * other button and cancel clear the pending pair.
     */
    private void requestWriteSettingsPermission(final int request_code, int full_type)
    {
        pendingRequestCode = request_code;
        pendingRequestType = full_type;
        String explanation_text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener ok_listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };
        showConfirmDialog(explanation_text, ok_listener, cancel_listener);
    }

    /**
     * One click listener serves both OK and Cancel, so each listener passed in must switch on the
     * button argument.
     */
    private void showConfirmDialog(String dialog_text, DialogInterface.OnClickListener ok_listener, DialogInterface.OnCancelListener cancel_listener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(dialog_text).setPositiveButton(android.R.string.ok, ok_listener).setNegativeButton(android.R.string.cancel, ok_listener).setOnCancelListener(cancel_listener).create().show();
    }

    /**
     * With -1, the normal tint becomes the primary text colour of the toolbar theme when that
     * attribute resolves; otherwise the given colour is used. The active tint starts equal to it
     * and becomes the theme's secondary text colour when the attribute resolves. Shuffle and
     * repeat get the active tint here until their indicator methods repaint them.
     */
    private void applyThemeColors(int tint_color)
    {
        if (tint_color == -1)
        {
            int toolbar_theme_attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme_attr != 0)
            {
                normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_attr));
            }
        }
        else
        {
            normalTint = tint_color;
        }
        activeTint = normalTint;
        int toolbar_theme_attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme_attr != 0)
        {
            activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbar_theme_attr), normalTint);
        }
        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null)
        {
            trackView.setTextColor(normalTint);
        }
        TextView curTimeView = (TextView)findViewById(R.id.time_current);
        if (curTimeView != null)
        {
            curTimeView.setTextColor(normalTint);
        }
        ImageView prevImageView = (ImageView)findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView)findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView durationView = (TextView)findViewById(R.id.time_total);
        if (durationView != null)
        {
            durationView.setTextColor(normalTint);
        }
    }

    /**
     * Sets a playlist built from an expander that carries only the key, source, modes and owner as
     * the manager's current playlist. It then sends the four resource ids, the file name and the
     * save-after-expanding flag. The action view is expanded at once, and the EXPANDED or
     * ERROR_EXPANDING broadcast collapses it again.
     */
    private void expandPlaylist()
    {
        Intent loadIntent = new Intent(PLAYLIST_EXPAND_ACTION, null, getApplicationContext(), Audio282876_PlaylistManager.class);
        Playlist.PlaylistExpander an_expander = new Playlist.PlaylistExpander(this);
        an_expander.key = AUDIO_PLAYLIST_ID;
        an_expander.source = Playlist.PlaylistSource.AUTOMATIC;
        an_expander.shuffleMode = getShuffleMode();
        an_expander.repeatMode = getRepeatMode();
        an_expander.ownerClassName = getClass().getName();
        Audio282876_PlaylistManager.setCurrentPlaylist(an_expander.build());
        loadIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio282876_track_files);
        loadIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio282876_track_titles);
        loadIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio282876_track_descriptions);
        loadIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio282876_track_types);
        loadIntent.putExtra(EXTRA_FILENAME, AUDIO_PLAYLIST_FILENAME);
        loadIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(loadIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the same adapter
     * and listeners survive every reload.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                                            R.layout.audio_list_row_audio282876));
            }
            else
            {
                PlaylistAdapter an_adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (an_adapter != null)
                {
                    an_adapter.setPlaylist(playlist);
                }
            }
            // Scrolls to the first fully visible row that savePlaybackState stored in the
            // activity's own preferences, or to 0 when nothing was saved.
            SharedPreferences player_prefs = getPreferences(MODE_PRIVATE);
            if (player_prefs != null)
            {
                int scroll_position = player_prefs.getInt(PREF_LIST_INDEX, 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(scroll_position);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null)
            {
                boolean is_same_playlist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !is_same_playlist))
                {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Sets the local current index. If the adapter has an item at that index and the service is
     * connected, it then hands the playlist to the service with autoplay off and sends the play
     * action with the index. trackTitleView is nulled so updateSeekBar takes the title from the
     * service.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter an_adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = an_adapter != null ? (AudioItem) an_adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX, index);
                startService(startIntent);
                trackTitleView = null;
                // After onStop has unbound, the same play intent is used to bind again, and
                // serviceStartRequested marks that bind as pending.
                if (!serviceBound)
                {
                    serviceStartRequested = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the first completely visible row (0 when no row is fully visible) plus the playlist's
     * playback-state name and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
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
            SharedPreferences player_prefs = getPreferences(MODE_PRIVATE);
            if (player_prefs != null)
            {
                SharedPreferences.Editor prefs_editor = player_prefs.edit();
                if (prefs_editor != null)
                {
                    prefs_editor.putInt(PREF_LIST_INDEX, index);
                    if (playlist != null)
                    {
                        prefs_editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        prefs_editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefs_editor.commit();
                }
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist to save is published through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist()
    {
        Intent saveIntent =
            new Intent(PLAYLIST_SAVE_ACTION, null,
                Audio282876.this, Audio282876_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, AUDIO_PLAYLIST_FILENAME);
        Audio282876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Moves the service's current track and playback state over to the given playlist, then hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds the activity's playlist instance (matches), its
                // current index is left alone. Only a different instance needs its position
                // carried over.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service list that is a different playlist altogether ends the sync here,
                    // and the service keeps its own list and state.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service list's index is trusted only if its item there is the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. For example, if the service is playing X at a
                    // stale index 2 and X is found at 5 in the new list, the new list's index
                    // becomes 5; if X is not found, the index is -1 and nothing is set.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever the service had a list, whether
                // or not the index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The stored preference decides, with OFF when nothing has been stored; the playlist and
     * service values are consulted only when no mode was read.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preference, in
     * that order, then shows a non-empty message. Menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain icon in the active tint. ONE_TRACK uses the repeat-one
     * icon and ALL_TRACKS the plain icon, both in the normal tint, so ALL_TRACKS differs from OFF
     * only by colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick successive mode changes replace its text instead of queueing
     * separate toasts.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The stored preference decides, with SEQUENTIAL when nothing has been stored; the playlist
     * and service values are consulted only when no mode was read.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);

        if (settings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Every switch to SHUFFLE reshuffles the local list, even if it was already shuffled. The
     * service's list gets the same mode, and the result is stored and shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled separately only when hasSameOrder reports different
                // tracks, or when there is no local playlist.
                boolean needs_shuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;
                if (needs_shuffle)
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getSharedPreferences(AUDIO_PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the active tint. SHUFFLE keeps whatever icon is set and
     * only switches to the normal tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    Drawable shuffleDrawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(shuffleDrawable);
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Clears the pending fetch at once, then builds the dialog text on the handler. Only null or
     * the shared ShoutcastInfo.empty() instance counts as no stream data, because it is compared by
     * identity.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                final AudioItem fItem = item;
                final ShoutcastInfo fInfo = info;
                public void run()
                {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    if (fInfo == null || fInfo == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = fItem.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String lsep = System.getProperty("line.separator");
                        // Example: an item titled "Radio" with song "Tune" gives "Radio", two line
                        // separators and then "Tune"; an empty song title leaves just "Radio".
                        if (fInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = fItem.title + lsep + lsep +
                                                 fInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = fItem.title;
                        }
                        // status != 0 reads as online. The listener counts, peak, maximum and
                        // bitrate follow, one per line.
                        trackInfoShoutcast = fInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                              getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += lsep +
                                getString(R.string.metadata_current_listeners, fInfo.currentListeners,
                                        fInfo.uniqueListeners) +
                                lsep +
                                getString(R.string.metadata_peak_listeners, fInfo.peakListeners) +
                                lsep +
                                getString(R.string.metadata_max_listeners, fInfo.maxListeners) +
                                lsep +
                                getString(R.string.metadata_bitrate, fInfo.bitrate);
                    }
                    // This path carries no tag fields, so artist, album and year are emptied and
                    // onPrepareDialog hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = fItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG_ID);
                    isDifferentFromLastBad(fItem.uri);
                }
            });
        }
    }

    /**
     * Re-finds the seek bar on every call because onStop clears the field. When the service plays
     * this playlist and has a track, the bar's max and position follow the service, a duration of
     * -1 shows 0:00, and the title is set only if none is cached yet. While the service plays,
     * progressUpdater is posted. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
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
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service still plays this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isServicePlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * At most one of play and pause is shown. Pause is visible only when isPlaying is true and the
     * service plays this playlist; in every other case play is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isServicePlayingPlaylist = isPlaying && isServicePlayingPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isServicePlayingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isServicePlayingPlaylist)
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
     * statusText mirrors the last title so onSaveInstanceState can keep it and the receiver can
     * compare it with no_track.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * The cached currentTimeView is also the view the blinker toggles, so the blinker does nothing
     * until the first lookup here or in the receiver.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise startProgressWhenReady
     * makes onCreateOptionsMenu expand it once the menu is built.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
    // trackInfo fields.
    void savePlayerState()
    {
    }

    void saveCommunicatingState()
    {
    }

    /**
     * Collapses the action view when the item exists and always clears the deferred request, so a
     * menu built later does not expand it.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private boolean retainingConfig;

    /**
     * Menu group ids that onContextItemSelected switches on. The context menu built in this class
     * uses RINGTONE, NOTIFICATION_SOUND, ALARM_SOUND, SHARE and TRACK_INFO; the item id always
     * holds the playlist index.
     */
    private static final int RINGTONE_MENU = 1;

    private static final int NOTIFICATION_SOUND_MENU = 2;

    private static final int ALARM_SOUND_MENU = 3;

    private static final int SHARE_MENU = 4;

    private static final int TRACK_INFO_MENU = 6;

    private static final int DOWNLOAD_MENU = 11;

    private static final int ADD_TO_CACHE_MENU = 12;

    private static final int CANCEL_DOWNLOAD_MENU = 13;

    private static final int TRACK_GROUP_ID = 14;

    private static final int PLAY_MENU = 15;

    private static final int PAUSE_MENU = 16;

    private static final int STOP_MENU = 17;

    private static final int REWIND_MENU = 18;

    private static final int DELETE_MENU = 19;

    /**
     * Managed dialog ids for showDialog; onCreateDialog builds each one and onPrepareDialog fills
     * or starts it.
     */
    private static final int METADATA_DIALOG_ID = 2;

    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the three permission
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * These three are the runtime-permission request codes, and onRequestPermissionsResult and
     * requestPermissionForType map them to the ringtone, notification and alarm types.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;

    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION = 2;

    private static final int REQUEST_CODE_SET_ALARM_SOUND_PERMISSION = 3;

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back.
     */
    private static final String STATE_BAD_METADATA_HTML = "LastBad7Html";

    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String STATE_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";

    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATE_STATUS_TEXT = "StatusText";

    private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    // Status text
    private String statusText;

    /**
     * Vertical scroll of the info dialog's ScrollView; it is saved only while the dialog shows and
     * reset to 0 for each new fetch.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings are the only source for the metadata dialog: fetch callbacks write
     * them, onPrepareDialog reads them, and the bundle carries them across recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Non-null from choosing track info until the fetch completes, fails or is cancelled.
     * onPrepareDialog fetches for this item.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Declared volatile, so a write from the fetch callback is visible to later reads on any
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays need the manager. It decides
     * between loading through the manager and building in onCreate, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private boolean pendingRefresh;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and set back to null when that item
     * is removed.
     */
    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;

    /**
     * Decides whether the refresh item stays in the options menu; it is carried in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the metadata dialog is meant to show; onSaveInstanceState saves the scroll offset
     * only while this is set.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Null until it is built or loaded. onServiceConnected may replace it with the service's
     * instance, and the manager receiver may replace it with the manager's.
     */
    private Playlist playlist;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private SeekBar seekBar;

    /**
     * Each receiver field is non-null exactly while its receiver is registered between onStart and
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private int toolbarColor;

    /**
     * The running fetch, kept so that a dialog cancel or onDestroy can stop it; each completion
     * path sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    private CacheStatusTask cacheStatusTask;

    /**
     * These five flags gate the share option and the four context-menu entries; both the menu
     * builder and the item handler check them.
     */
    private boolean shareOptionEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean ringtoneMenuEnabled = true;

    private boolean blinkOn = false;

    /**
     * Created on the main thread with the activity, so fetch callbacks that post here run their
     * dialog and field updates on that thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Walks the playlist in the background and brings the cache entries in line with the service.
     * Downloaded marks whose files are gone are cleared, queued items are downloaded when
     * auto-download is on, and the playing, streaming or paused state moves to the track the
     * service is on. activity must be set before execute. The Boolean result tells onPostExecute
     * whether to redraw.
     */
    final class CacheStatusTask extends AsyncTask
    {
        /**
         * Must be set before execute; both background methods dereference it without a null check.
         */
        Audio282876 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean list_changed;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean verifyFilesOnResume = CacheSettings.isStorageAvailable();
                boolean autoDownloadQueue = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean is_service_same_playlist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead. The marks below also require is_service_same_playlist.
                    AudioItem serviceCurrentItem = is_service_same_playlist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int num_tracks = activity.playlist.size();
                    list_changed = false;
                    for (int i = 0; i < num_tracks && !isCancelled(); i++)
                    {
                        AudioItem current_item = activity.playlist.getItem(i);
                        if (current_item != null)
                        {
                            String uri = current_item.uri;
                            boolean is_same_track = current_item.isSameTrack(serviceCurrentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A downloaded mark is kept only when verifyFilesOnResume is true
                                // and the file exists. With verification off, !(false && …) is
                                // true, so every downloaded mark is cleared.
                                if (item.downloaded && !(verifyFilesOnResume && activity.isCachedFilePresent(uri)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    list_changed = true;
                                }
                                CacheItem.CacheState status = item.state;
                                // Queued items are sent to download. Otherwise an item still
                                // marked PLAYING or STREAMING that is not the service's current
                                // track in this playlist is set to STOPPED.
                                if (autoDownloadQueue && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (current_item.isDownloadable() && !current_item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(current_item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                         (!is_service_same_playlist || !is_same_track))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    list_changed = true;
                                }
                            }
                            // The service's current track then gets STREAMING, PLAYING or PAUSED
                            // from the service state; a stopped service leaves its mark unchanged.
                            if (is_service_same_playlist && is_same_track)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        list_changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        list_changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    list_changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service connection only stale downloaded marks are cleared, by the
                    // same rule as above.
                    int num_tracks = activity.playlist.size();
                    list_changed = false;
                    for (int i = 0; i < num_tracks && !isCancelled(); i++)
                    {
                        AudioItem current_item = activity.playlist.getItem(i);
                        if (current_item != null)
                        {
                            String uri = current_item.uri;
                            if (activity.cacheService.hasItem(uri) && activity.cacheService.getItem(uri).downloaded &&
                                !(verifyFilesOnResume && activity.isCachedFilePresent(uri)))
                            {
                                activity.cacheService.setDownloaded(uri, false);
                                list_changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                list_changed = false;
            }
            return new Boolean(list_changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean list_changed = (Boolean)result;
            // A cancelled task never redraws, even if its loop had finished.
            if (!isCancelled() && list_changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter an_adapter = activity.recyclerView.getAdapter();
                if (an_adapter != null)
                {
                    an_adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist, so playback of
     * another list does not touch these controls.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isServicePlayingPlaylist())
            {
                if (AUDIO_STATE_CHANGED_ACTION.equals(action))
                {
                    String state_string = intent.getStringExtra(AUDIO_EXTRA_STATE);
                    intent.getIntExtra(PLAYER_EXTRA_PLAYER_TYPE, 0);
                    // The state extra must be a PlaybackState constant name; valueOf throws on any
                    // other string and on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(state_string);
                    switch (state)
                    {
                        // Preparing shows the new title, switches to pause, stops the blinker and
                        // resets the bar and time label to zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused switches back to play and starts the blinker, which toggles the
                        // time label until the next state change.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        // Stopped resets the bar and time label, stops the blinker, and blanks the
                        // title unless it already shows the no_track text.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                !statusText.equals(Audio282876.this.getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so the per-row play state follows the
                    // service.
                    RecyclerView.Adapter an_adapter = recyclerView.getAdapter();
                    if (an_adapter != null)
                    {
                        an_adapter.notifyDataSetChanged();
                    }
                }
                else if (AUDIO_POSITION_CHANGED_ACTION.equals(action))
                {
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra(AUDIO_EXTRA_SEEK_POSITION, 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if (AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action))
                {
                    // Empty text becomes no_track. While the service is stopped, a non-empty text
                    // is replaced by "" unless the current title is null or already no_track.
                    String new_status = intent.getStringExtra(AUDIO_EXTRA_NOW_PLAYING_TEXT);
                    if (new_status == null || new_status.length() == 0)
                    {
                        new_status = Audio282876.this.getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                             audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                             statusText != null &&
                             !statusText.equals(Audio282876.this.getString(R.string.no_track)))
                    {
                        new_status = "";
                    }
                    setTrackTitle(new_status);
                }
                else if (AUDIO_TRACK_CHANGED_ACTION.equals(action))
                {

                }
                else if (AUDIO_ERROR_ACTION.equals(action))
                {
                    // An error message replaces the title; a null message leaves the title as it
                    // is.
                    String error_message = intent.getStringExtra(AUDIO_EXTRA_ERROR_MESSAGE);
                    if (error_message != null)
                    {
                        setTrackTitle(error_message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action))
            {
            }
            else if (RINGTONE_ERROR_ACTION.equals(action))
            {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes, sync it
     * into the service and redraw the list. LOADED also saves the list back and refreshes the seek
     * bar and blinker, and EXPANDED collapses the refresh action. NOT_LOADED falls back to
     * expanding, and an ERROR_EXPANDING status collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_ACTION.equals(action))
            {
                // This is computed against the old playlist before it is replaced: true when the
                // service has no list or an equivalent one. In that case the service is given the
                // new instance after the sync.
                boolean is_service_same_playlist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist publishes this instance as the manager's current playlist and
                    // asks for it to be written under AUDIO_PLAYLIST_FILENAME.
                    savePlaylist();
                    if (is_service_same_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isServicePlayingPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if (PLAYLIST_NOT_LOADED_ACTION.equals(action))
            {
                // A load that finds no usable file falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED_ACTION.equals(action))
            {
                boolean is_service_same_playlist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282876_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (is_service_same_playlist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh action is collapsed even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if (PLAYLIST_SAVED_ACTION.equals(action))
            {
            }
            else if (PLAYLIST_ERROR_ACTION.equals(action))
            {
                String result = intent.getStringExtra(PLAYLIST_EXTRA_STATUS);
                if (result != null)
                {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws;
                    // only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
}
