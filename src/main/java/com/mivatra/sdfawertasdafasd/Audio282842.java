/*
 * Drives one playlist screen: it builds or loads a playlist from resource arrays, lists it in a
 * RecyclerView, and binds to AudioService so the transport buttons, seek bar and title follow
 * playback. Commands go to the service as Intents through startService. State comes back through
 * the bound service object and three broadcast receivers that live only between onStart and
 * onStop. Audio282842_PlaylistManager loads, expands and saves the list and reports through its
 * own broadcasts. Repeat and shuffle modes are kept in a shared preferences file and pushed to
 * both the local and the service playlists. Context-menu actions cover track info, sharing,
 * offline caching and setting a track as a system sound, the last gated by write-settings and
 * storage permissions.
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
import android.text.format.DateUtils;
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
 * The activity is its own click, track-selection and context-menu listener, which is why
 * refreshList passes this three times when it builds the PlaylistAdapter.
 */
public class Audio282842 extends AndromoActivity
                     implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed-dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO shows a spinner while metadata
     * loads; the lookup callbacks then remove it and show DIALOG_TRACK_INFO with the fetched text.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A value of -1 means not yet resolved. onCreate then fills it from
     * ColorUtils.getAppNameResId, and the share fallbacks pass it to ColorUtils.getAppName to name
     * the app.
     */
    int themeColor = -1;
    /**
     * Body colour from the last toolbar swatch. onToolbarSwatchReady also paints it onto the music
     * controls bar.
     */
    private int toolbarColor;

    // Permission request types
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These values, together with RINGTONE_PERMISSION_REQUEST above, play three roles: the pending
     * request type, the request code given to ActivityCompat.requestPermissions, and the case
     * labels in onRequestPermissionsResult. They must therefore stay distinct from one another.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    /**
     * Request code for the system write-settings screen. It is kept apart from 1 to 3 so
     * onActivityResult can tell this result from the storage permission codes.
     */
    private static final int SYSTEM_SETTINGS_CHANGE_REQUEST = 50;
    /**
     * A value of -1 means no request is pending. Type and index are stored together before any
     * permission prompt and cleared together on deny, cancel or completion. A later grant
     * therefore knows both which row and which sound slot to set.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the dialog's
     * ScrollView and onPrepareDialog reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog. The lookup callbacks fill these fields, onPrepareDialog
     * copies them into the views, and onSaveInstanceState keeps them so a recreated dialog shows
     * the same content. A null or empty artist, album, year, server or description hides that row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null only between the context-menu request
     * and the result. It is saved across recreation so that preparing the restored progress dialog
     * can start the lookup again.
     */
    AudioItem pendingTrackInfoItem;

    // Metadata lookups
    TrackInfoTask trackInfoTask;
    /**
     * Error text recorded when a live-stream metadata fetch fails with code -1 or -3. isNewBadHtml
     * compares a stream's uri with it to decide whether to fetch again. The value is saved across
     * recreation.
     */
    volatile String lastBadHtml;


    // Playlist
    private static boolean autoStartEnabled = true;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding by the playlist
     * manager. Only then do onRestart, onStop and the refresh action load, expand or save the list
     * through the manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or refreshList starts playback from track 0 and then
     * clears the flag, so playback starts at most once. onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
     * expands the refresh item as soon as it finds it. The flag is saved across recreation so a
     * rotation keeps the spinner.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. When false, onCreateOptionsMenu removes the
     * item and leaves refreshMenuItem null, so showRefreshAction can only set the deferred flag.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until OK or cancel. It gates filling the
     * dialog in onPrepareDialog and reading its scroll position on save, and it makes onCreate
     * treat the screen as waiting for track info.
     */
    boolean showingTrackInfo;

    /**
     * Local playlist behind the list. It can be replaced by the service's instance on connect, or
     * by the manager's list after a load or expand. Code therefore reads the field each time
     * rather than keeping a copy.
     */
    private Playlist playlist;
    private CacheSession pendingRequest;
    /**
     * Default play mode from PodcastPreferences, read again on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * Starting tint for the controls. applyToolbarTheme replaces it, both at the end of onCreate
     * and on every toolbar swatch, and the shuffle and repeat indicators read it afterwards.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * serviceBound is true only while playerConnection is connected. serviceBindRequested blocks a
     * second bindService in onStart while the first bind has not yet connected. onStop resets both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    /**
     * Feature switches for the context-menu entries and the share action. Each switch is checked
     * when the menu is built and again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    /**
     * Shared by all instances. isParentReachable asks it, under the key "material", whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    // Music controls
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background cache reconciliation. onStop cancels it and drops the reference.
     */
    private CacheRefreshTask cacheCheckTask;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread. Runnables that task callbacks
     * post here therefore run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Receives the AudioService instance through the ServiceBinder's serviceReference. It then
     * reconciles the local playlist with whatever the service already holds, so a screen reopened
     * during playback shows the service's list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The binder must be a ServiceBinder; the cast fails for any other binder.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // This runs after audioService is assigned, because setupSeekBar leaves the bar
            // disabled while no service is known.
            setupSeekBar();

            // Do any additional UI changes for paused playback
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist service is running but has no playlist.
                    // Update it with our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // startIndex is reset to 0 with every hand-over of a list to the service. The
                    // same pairing with setAutoPlay(false) appears in playTrackAt and in the
                    // context-menu pause and stop cases.
                    audioService.setAutoPlay(false);
                } else {
                    // Update local playlist if service has a new one
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // recyclerView is set in onCreate, which always runs before the onStart
                        // bind that leads here, so the getAdapter call needs no null check on the
                        // view.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // playTrackAt(0) runs and then the flag is cleared, so a pending refresh plays
                // once. refreshList does the same if it sees the flag first.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Once the playlists are settled, the indicators are redrawn from getShuffleMode and
            // getRepeatMode, which prefer the stored preference values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared. audioService keeps its last value until onDestroy nulls
            // it, so a non-null audioService does not by itself show that the service is still
            // connected.
            serviceBound = false;
        }
    };
    /**
     * Captures AudioCacheService the same way as the player connection and, as soon as it
     * connects, asks it to queueLoad the file "Audio282842_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.queueLoad("Audio282842_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            // The pending cache request is dropped together with the bound flag when the cache
            // service goes away.
            pendingRequest = null;
        }
    };

    // Blinks the current time display
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // Each tick applies the current flag and then flips it, so the time text alternates
            // between visible and invisible. blinkTimer.start() is called for paused playback.
            // Every other state calls stop() and forces the text back to VISIBLE, so the blink
            // cannot freeze it hidden.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays. It reschedules itself only when
     * isPlaying is true, so the loop ends on pause or stop; setupSeekBar and the Playing broadcast
     * start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // getPosition returns -1 when there is no position. The bar is still given -1,
                    // which ProgressBar clamps to its minimum, and the label shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));

                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Tap handler from the adapter. Negative indices are ignored; any other index plays that row
     * through playTrackAt.
     */
    @Override
    public final void onTrackSelected(int index)
    {
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action and item ids carry the list index, and onContextItemSelected
     * decodes both: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Example: long-pressing
     * row 5 adds the items (6,5), (2,5) and so on, and each reads listIndex 5 back from getItemId.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {

            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Setting a ringtone needs telephony hardware, so on a device whose phone type is NONE
            // the entry is left out.
            if (ringtoneMenuEnabled && hasVoiceHardware())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Stores the top fully visible row, plus the playlist's state name and current index, in this
     * activity's private preferences. refreshList reads listIndex back to restore the scroll after
     * a refresh or recreation.
     */
    private void savePosition()
    {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();;
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or
            // the list is empty. 0 is stored instead so that scrollToPosition later gets a usable
            // index.
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause or the
                    // refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio282842_activity_title);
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
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Only the write-settings screen result is handled here. Its resultCode is not used;
     * canWriteSettings is asked again, because the outcome shows in the permission itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SYSTEM_SETTINGS_CHANGE_REQUEST) {

            if (canWriteSettings()) {

                // User granted permission, fulfill request
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                    saveWithPermission(pendingRequestType, pendingRequestIndex);

            } else {

                // User denied permission, cancel
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons of the music controls. Commands are sent with
     * startService to the bound service's class, using the action strings the service supplies, so
     * they arrive as start commands even while the activity is bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {

            final int id = view.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    // Play first hands the local list to the service. It then asks the service to
                    // play the local current index, or 0 when there is no playlist, with
                    // PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));

            } else if (id == R.id.stop) {

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

            } else if (id == R.id.prev) {

                // Prev and next go to the service only when it is playing this screen's playlist.
                // Otherwise only the local cursor moves, and the list is redrawn to mark the new
                // current row without starting playback.
                if (isPlayingCurrentPlaylist()) {

                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                } else if (playlist != null){

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingCurrentPlaylist()) {

                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                } else if (playlist != null){

                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // The button toggles between the two modes, and the toast names the new one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {

                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF. setRepeatMode
                // persists the new mode and shows its toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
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
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateTrackContextMenu and uses the item id as the
     * playlist index. Every known group reports handled even when its feature switch is off or the
     * item is missing, so only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int listIndex = item.getItemId();

        if (listIndex != -1) {
            switch (item.getGroupId()) {

                case 1: // Ringtone

                    if (ringtoneMenuEnabled) {

                        // With write-settings access, the storage-permission step runs at once.
                        // Without it, the type and index are parked and the system settings screen
                        // is offered; the request resumes in onActivityResult.
                        if (canWriteSettings())
                            saveWithPermission(RINGTONE_PERMISSION_REQUEST, listIndex);
                        else
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, listIndex);
                    }
                    handled = true;
                    break;

                case 2: // Notification sound

                    if (notificationMenuEnabled) {

                        if (canWriteSettings())
                            saveWithPermission(NOTIFICATION_PERMISSION_REQUEST, listIndex);
                        else
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, listIndex);
                    }
                    handled = true;
                    break;

                case 3: // Alarm sound

                    if (alarmMenuEnabled) {

                        if (canWriteSettings())
                            saveWithPermission(ALARM_PERMISSION_REQUEST, listIndex);
                        else
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, listIndex);
                    }
                    handled = true;
                    break;

                case 4: // Share

                    if (shareMenuEnabled) {
                        Intent intent = null;

                        if (playlist != null) {

                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                // An empty description falls back to the listening_to text with
                                // the app name.
                                String message = buildTrackDescription(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    handled = true;
                    break;

                case 6: // Track info

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {

                            selectedItem.type.isLiveStream();

                            // The item is parked and the spinner shown. The lookup itself starts
                            // in onPrepareDialog for DIALOG_GETTING_TRACK_INFO, which also lets a
                            // recreated spinner restart it.
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;

                case 11: // Download for offline use with autoplay

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {

                            // Live streams and items that are not downloadable are never
                            // downloaded; the action then does nothing.
                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                                // A bound cache service is called directly. Without one, the same
                                // request goes as a DOWNLOAD Intent carrying the uri and an
                                // AUTOPLAY flag, which group 11 sets true and group 12 sets false.
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, true);

                                } else {
                                    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12: // Download for offline use

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {

                            if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // Cancel download

                    // Cancelling needs a bound cache service. Unlike download and delete, there is
                    // no Intent route when none is bound.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {

                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    handled = true;
                    break;

                case 14: // Start playing with autoplay

                    playTrackAt(listIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15: // Start playing without autoplay

                    playTrackAt(listIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16: // Pause

                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing. For any other row, or with no service, they
                    // do nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17: // Stop

                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 18: // Zap

                    // Resets the saved progress of the chosen track to 0. For the service's
                    // current track it also seeks the player to 0 and then resets the cache record
                    // if a cache service exists. For other tracks the reset needs the cache
                    // service. The list is redrawn only when one of these paths ran.
                    if (audioService != null && playlist != null) {
                        boolean updatePlaylist = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(listIndex), 0);

                            updatePlaylist = true;

                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listIndex), 0);
                                updatePlaylist = true;
                            }
                        }

                        if (updatePlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;

                case 19: // Delete local file

                    // Removes the cached copy of the track. The call goes directly to a bound
                    // cache service, or otherwise as a DELETE Intent to AudioCacheService carrying
                    // the uri.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(listIndex);
                        if (selectedItem != null) {

                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        if (!handled)
            handled = super.onContextItemSelected(item);

        return handled;
    }

    /**
     * Builds the controls and the list and restores dialog and menu state from the Bundle. It then
     * takes one of three paths: ask the playlist manager to load an expandable playlist, build a
     * fixed playlist at once, or, when a load is already under way, only restore flags and wait
     * for the manager's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282842_activity_title);

        // Inflate the music controls
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {

            // setInflatedId(NO_ID) makes ViewStub keep the id of the inflated layout's root
            // instead of overwriting it with a new id.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View c = stub.inflate();

            if (c == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility often. The other controls only need their click listener.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imgButton = (ImageButton)findViewById(R.id.prev);
        if (imgButton != null)
            imgButton.setOnClickListener(this);

        imgButton = (ImageButton)findViewById(R.id.next);
        if (imgButton != null)
            imgButton.setOnClickListener(this);

        imgButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imgButton != null)
            imgButton.setOnClickListener(this);

        imgButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imgButton != null)
            imgButton.setOnClickListener(this);


        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter updates do not change its own size, so
        // item changes do not relayout the parent.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = ColorUtils.getAppNameResId(this);

        boolean waitingForTrackInfo = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending lookup or an open info dialog both count as waiting. That later makes the
            // load pass 0 instead of one day as the maximum age.
            waitingForTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle also writes the text back into statusText, so the next save keeps it.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Create and load playlist
        refreshPending = false;

        // isLoading tells whether the manager is already loading this screen's playlist. A
        // recreated activity then does not start a second load and only waits for the broadcast.
        if (!Audio282842_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282842_track_types,
                            R.array.Audio282842_track_files);

            if (playlistExpandable) {

                // The playlist needs expanding, so try to load it from a disk file
                needRefreshAction = true;
                // Normally the load accepts data up to DateUtils.DAY_IN_MILLIS old (86,400,000
                // ms). While a track info dialog is open or pending, 0 is passed instead.
                long maxAgeMillis = (!showingTrackInfo && !waitingForTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);

            } else {
                // All the urls in the playlist are specific to individual
                // files, so we don't need to expand anything
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same string is the expander key in expandPlaylist and the asset folder
                // fallback in onPrepareDialog.
                playlistExpander.key = "Audio282842/playlist_768762_703316_282842";

                // fromResources reads four resource arrays: files, titles, descriptions and types.
                // The source, modes and owner class are set on the result before build.
                Playlist.PlaylistExpander trackExpander = playlistExpander.fromResources(this, R.array.Audio282842_track_files,
                        R.array.Audio282842_track_titles,
                        R.array.Audio282842_track_descriptions,
                        R.array.Audio282842_track_types);

                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;

                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = getClass().getName();

                // The list is built synchronously, so refreshList can show it right away without
                // waiting for any manager broadcast.
                playlist = trackExpander.build();
                refreshList();
            }

        } else {    // Load is in progress

            // Only without saved state are the flags recomputed here; with saved state they were
            // restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282842_track_types,
                        R.array.Audio282842_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While the manager is expanding, the refresh spinner is shown, or deferred until the
            // menu exists.
            if (Audio282842_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }


        // While this screen is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add standard banner ad
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();


        // Apply default toolbar theme
        applyToolbarTheme(-1);
    }

    /**
     * Each managed dialog is created once per id. Activity reuses it on later showDialog calls
     * until removeDialog drops it. onPrepareDialog runs before every showing and does the filling
     * and the lookups.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id)
                    {
                        // OK and cancel both clear showingTrackInfo, so a later save does not
                        // restore the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the spinner cancels the running task with interruption and removes
                // the dialog, so the next request creates a fresh one. If no task is running, the
                // cancel changes nothing.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Stop the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);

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
     * refreshMenuItem is captured here so showRefreshAction can expand it later. A spinner
     * requested before the menu existed is started now through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshAction();

        } else {

            // Remove refresh action if there are no URLs to get
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink timer, cancels any metadata task, and drops the pending item and the service
     * reference, so neither the timer nor the task keeps working for this instance.
     */
    @Override
    protected void onDestroy()
    {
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {

            // The share text prefers the service's now-playing text followed by the current item's
            // uri when that uri is shareable. Without an active track it describes the local
            // current track, and if the result is empty it names the app. Example: now playing
            // "Station X" with a shareable uri gives the listening_to text for "Station X", a
            // space, then the uri.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {

                    // Currently playing station
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is left out of the share text.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.hasShareableUri()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentAudioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Current track description
                    message = buildTrackDescription(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                    message = getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor));

                // ACTION_SEND with type text/plain offers every app that accepts plain text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                handled = true;
                break;

            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle cases change the mode without a toast. They leave handled false, so the
            // item also goes to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:

                // These repeat entries act only when a local playlist exists, and they pass null
                // so no toast is shown.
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

            case R.id.refresh:

                // Refresh saves the scroll position first. It then asks the manager to expand the
                // playlist again, and the spinner stays until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING broadcast arrives.
                savePosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:

                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause lets refreshList return to the same row after a refresh or
        // recreation.
        savePosition();

        // onRetainCustomNonConfigurationInstance sets this during a configuration change, and
        // every pause clears it again.
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the metadata lookup for the
     * spinner. The five optional rows follow one rule: a non-empty value shows the heading, the
     * divider line and the text, and an empty or null value hides all three.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // The title row is never hidden. An empty title shows track_has_no_title
                    // instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                View line = (View) trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Example: an artist of "A" shows the artist heading, line and text "A"; a null or
                // empty artist sets all three to GONE, so the album row moves up.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.album_heading);
                line = (View) trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.year_heading);
                line = (View) trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = (View)trackInfoView.findViewById(R.id.description_heading);
                line = (View)trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // The scroll is posted so it runs after the dialog lays out the text.
                            // ScrollView clamps scrollTo to the current content height, so an
                            // earlier call could land short.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    // Restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The field is copied into a final local so the callbacks keep the item even after the
            // field is cleared.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // Live streams get server metadata from MetadataFetchTask. Other items get a
                // TrackInfo from AssetInfoTask or RemoteInfoTask.
                if (pendingItem.type.isLiveStream()) {

                    // A stream whose uri equals lastBadHtml is not fetched again. It gets
                    // ShoutcastInfo.empty(), which shows only the title and the description.
                    if (isNewBadHtml(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;

                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onResult(ShoutcastInfo metadata)
                            {
                                showTrackInfo(pendingItem, metadata);
                            }

                            @Override
                            public final void onError(String text, int code)
                            {
                                // Only codes -3 and -1 record the error text; other errors leave
                                // lastBadHtml unchanged.
                                if (code == -3 || code == -1)
                                    lastBadHtml = text;
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        // The task is kept in trackInfoTask so the spinner's cancel listener and
                        // onDestroy can cancel it.
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});

                    } else {

                        // We've already tried this and got bad HTML
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }

                } else {
                    pendingTrackInfoItem = pendingItem;

                    // Shared by the asset and remote tasks. It clears the task state at once and
                    // then posts the UI work. Artist, album and year come from the TrackInfo,
                    // empty when it is null, and the server row is blank.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo metadata)
                        {
                            // The state is cleared before posting, so a spinner cancel that lands
                            // in between finds no task to cancel.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            // The lookup ends and the item's own info is shown. Dialog removal is
                            // posted so it runs on the UI thread.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        // removeDialog rather than dismissDialog drops the cached
                                        // spinner, so the next showDialog calls onCreateDialog
                                        // again with fresh listeners.
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = pendingItem.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = metadata != null ? metadata.artist : "";
                                        trackInfoAlbum = metadata != null ? metadata.album : "";
                                        trackInfoYear = metadata != null ? metadata.year : "";
                                        trackInfoDescription = pendingItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened as an AssetFileDescriptor from the app's assets,
                    // relative to the playlist folder. Example: folder "a/b" and uri "x.mp3" open
                    // "a/b/x.mp3"; an empty or null folder leaves the uri as it is.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String fileName = pendingItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : "Audio282842/playlist_768762_703316_282842";
                            if (audioFolder != null && !"".equals(audioFolder))
                                fileName = audioFolder + "/" + fileName;
                            AssetFileDescriptor afd = getAssets().openFd(fileName);

                            assetTask.execute(new AssetFileDescriptor[]{afd});

                        } catch (IOException ex) {
                            // When the asset cannot be opened, the lookup ends quietly: the state
                            // is cleared and the spinner removed, and no info dialog appears.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }

                    } else {

                        // Any other uri goes to RemoteInfoTask as a one-element array.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else {

                // With no pending item there is nothing to look up, so the spinner is only
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each time the menu opens, the radio entries in the shuffle and repeat submenus are checked
     * to match the stored modes. A repeat value outside the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(itemId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type that saveWithPermission passed, so a grant maps
     * straight to a sound type, using the index parked in pendingRequestIndex. The pending pair is
     * cleared afterwards in every case, granted or denied, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {

            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * When the screen returns from the stopped state, an expandable playlist is refreshed
     * according to the manager's saved status. EXPANDED starts a new expansion, SAVED reloads from
     * the file with a one-day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refreshAds();

            PlaylistStatus status = Audio282842_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match the reads in onCreate, or the restored dialog and menu
     * state is lost.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read from the live view only while the dialog is open. Otherwise no
        // TrackInfoScrollY is written, and onCreate then uses 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once, registers the three receivers and refreshes the controls.
     * onStop undoes each of these steps, so the receivers are live only between onStart and
     * onStop.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Start the service if it is not running
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed. This Intent, with its START action
            // and PLAYER_TYPE extra, reaches the service through onBind, not as a start command.
            Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register audio broadcast receiver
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

        // Register set ringtone broadcast receiver
        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        // Register playlist manager broadcast receiver
        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Update the music controls
        setupSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds the service and unregisters the receivers. trackTitleView and seekBar are dropped so
     * that setupSeekBar and setTrackTitle look them up again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist information in a file
        if (playlistExpandable && !Audio282842_PlaylistManager.isSaving(this))
            savePlaylist();

        // Destroy the cache comparison task
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        // Disconnect audio service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Don't hold references to the views during onStop()
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bodyColor, int titleColor)
    {
        // A bodyColor of -1 leaves the controls background unchanged. titleColor is passed on, and
        // -1 there makes applyToolbarTheme use the theme's text colour.
        if (bodyColor != -1) {
            toolbarColor = bodyColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // "Private" methods

    private void applyToolbarTheme(int toolbarTitleColor)
    {

        // primaryColor comes from the given title colour, or for -1 from the primary text colour
        // of the toolbar_theme attribute. With no such theme it keeps its previous value.
        if (toolbarTitleColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        } else {
            this.primaryColor = toolbarTitleColor;
        }

        // secondaryColor defaults to primaryColor and is replaced by the theme's secondary text
        // colour when a toolbar theme exists. The shuffle and repeat indicators use it for their
        // off state.
        secondaryColor = primaryColor;     // Use primary color as default

        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);

        // Apply theme to controls

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out, appends the uri when it is
     * shareable, and wraps the result in the listening_to string. Example: title "Song", no
     * artist, album "Live", year "2001" gives "Song (Live, 2001)". A null item gives the
     * listening_to text with an empty argument.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String message = "";

        if (audioItem != null) {

            message = audioItem.title;

            // With no title, the uri or an empty string is used alone. The artist, album, year and
            // shareable-uri parts are then skipped.
            if (message == null || message.length() == 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    message = audioItem.uri;
                else
                    message = "";
            } else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // Add artist, album and year info if there is any
                if (haveArtist || haveAlbum || haveYear) {

                    message += " (";

                    if (haveArtist) {

                        message += artist;

                        if (haveAlbum)
                            message += ", " + album;

                        if (haveYear)
                            message += ", " + year;

                    } else if (haveAlbum) {

                        message += album;

                        if (haveYear)
                            message += ", " + year;

                    } else if (haveYear) {

                        message += year;
                    }

                    message += ")";
                }

                if (audioItem.hasShareableUri()) {
                    if (message.length() > 0)
                        message += " ";

                    message += audioItem.uri;
                }
            }
        }

        message = getString(R.string.listening_to, message);

        return message;
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true. From
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this))
                canWriteSettings = false;
        }

        return canWriteSettings;
    }

    /**
     * Asks Audio282842_PlaylistManager to build the playlist from the four resource arrays and
     * save it to Audio282842_playlist.json afterwards. A fresh Playlist carrying key, source,
     * modes and owner class is stored with setCurrentPlaylist before the Intent is sent. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, which the receiver handles.
     */
    private void expandPlaylist()
    {
        // Send an intent to the playlist manager to expand a raw set of URLs
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282842_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.key = "Audio282842/playlist_768762_703316_282842";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        Audio282842_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282842_track_files);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282842_track_titles);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282842_track_descriptions);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282842_track_types);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282842_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh action item
        showRefreshAction();
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The stored REPEAT_MODE wins and defaults to OFF when never set; Enum.valueOf throws if the
     * stored name is not a constant. The playlist-then-service fallback below is reached only if
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences audioPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL, read from the
     * file that setShuffleMode writes.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences audioPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null)
            playlistMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName = null;

        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * True only when a cache service exists, the url is non-empty, and a file exists at the path
     * the cache service gives for that url. CacheRefreshTask calls it from its background thread,
     * and it touches no views.
     */
    private boolean hasCachedFile(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getFilePath(url)).exists();
    }

    /**
     * Voice hardware is assumed unless TelephonyManager reports PHONE_TYPE_NONE. With no
     * TelephonyManager the result stays true.
     */
    private boolean hasVoiceHardware()
    {
        boolean hasVoiceHardware = true;
        TelephonyManager telefonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (telefonyManager != null) {

            if (telefonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasVoiceHardware = false;
        }

        return hasVoiceHardware;
    }

    /**
     * Collapses the refresh item's action view and clears any deferred start, so a menu built
     * later does not show the spinner.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    // The track-info helpers call these around filling the fields; onPrepareDialog shows them.
    void updateTrackInfoViews()
    {
    }

    void prepareTrackInfoDialog()
    {
    }

    /**
     * True when the service is known and its playlist isSameAs the local one. The transport,
     * receiver and seek code use it to decide whether service state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The manager's answer comes back as a broadcast. PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.action.LOAD", null, this, Audio282842_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282842_playlist.json");
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Moves the local cursor first. If the adapter has an item at that index and the service is
     * known, it hands over the list and sends PLAY with TRACK_INDEX; otherwise only the cursor
     * moves. recyclerView is used without a check, so this needs onCreate to have run.
     */
    private void playTrackAt(int listIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(listIndex);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(listIndex) : null;

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", listIndex);
            startService(intent);

            // Clearing trackTitleView makes setupSeekBar take the title from the service's
            // now-playing text.
            trackTitleView = null;

            // Update the music controls
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * On first use, creates the adapter with this activity as all three listeners and the row
     * layout audio_list_row_audio282842; later calls only swap in the current playlist. The scroll
     * then returns to the stored listIndex, or 0 if none was stored.
     */
    private void refreshList()
    {
        if (recyclerView != null) {

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282842));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restore the saved list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or when
                // it is paused on a different playlist; a pause on this same playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * Parks the request, then asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50. Negative, any other button, or a cancel clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int listIndex)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = listIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_CHANGE_REQUEST);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * The second gate after write settings, checking WRITE_EXTERNAL_STORAGE. If the permission is
     * missing, it either explains first in a confirm dialog or asks at once, with requestType as
     * the request code, and onRequestPermissionsResult finishes the job. If it is granted, the
     * sound is set now and the pending pair is cleared.
     */
    private void saveWithPermission(int requestType, int listIndex)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = listIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code read here is the pending type at the
                                        // moment OK is tapped.
                                        ActivityCompat.requestPermissions(Audio282842.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });

            } else {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {

            // An unknown request type sets nothing, but the pending pair is still cleared.
            switch (requestType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Puts the local playlist in the manager's static holder and then asks the manager to write
     * Audio282842_playlist.json. The PLAYLIST_SAVED broadcast that follows changes nothing on this
     * screen.
     */
    private void savePlaylist()
    {
        // Start the playlist manager to save this playlist to a file
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.action.SAVE", null, this, Audio282842_PlaylistManager.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282842_playlist.json");

        Audio282842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and voice hardware for ringtones. Each failure shows a toast. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int listIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem selectedItem = playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null;
                if (selectedItem != null) {

                    // Make sure it is not a live stream
                    if (selectedItem.type.isLiveStream()) {

                        String error = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();

                    } else if (!hasVoiceHardware() && soundType == RingtoneManager.TYPE_RINGTONE) {

                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", soundType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {

            String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up once and then reused from the field.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, and persists
     * the mode under REPEAT_MODE with a synchronous commit. A toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences audioPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Turning shuffle on shuffles the local list. Turning it off only changes the mode field, so
     * the current order is kept.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage)
    {
        boolean changePlaylist = false;

        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = playlistMode;
                // The service list is reshuffled only when hasSameOrder reports that its order
                // differs from the local list, or when there is no local list.
                if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                    changePlaylist = (playlist != null ?
                            !servicePlaylist.hasSameOrder(playlist) : true);
                    if (changePlaylist)
                        servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences audioPrefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The text is also kept in statusText. onSaveInstanceState saves it, and the Stopped handling
     * compares it with no_track.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks the bar up fresh each call, because onStop clears the field. The bar is enabled only
     * while the service plays this screen's playlist. Then the max becomes the duration, the
     * labels show position and duration (0:00 for -1), the one-second updater starts if playing,
     * and the play and pause buttons follow.
     */
    private void setupSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view field was cleared, as
                    // onStop and playTrackAt do. A title set since then by a broadcast is left
                    // alone.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));

                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on the service's own playlist.
                        // setProgress calls from the updater arrive with fromUser false and change
                        // nothing here.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Play and pause visibility is updated only on this enabled path.
                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * One listener serves both buttons, so it must switch on which, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back or a touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Expands the refresh item's action view now if the item exists. Otherwise it sets
     * progressWhenReady so that onCreateOptionsMenu does it.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // set a flag to start it when the item becomes available
            progressWhenReady = true;
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String toastMessage)
    {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Ends a live-stream lookup. It clears the task state and posts the dialog work to handler, so
     * the work runs on the UI thread. The title and server rows are filled, artist, album and year
     * are blanked, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // metadata is compared by reference with ShoutcastInfo.empty(). That instance,
                    // or null, gives just the item title and an empty server row.
                    if (metadata != null && metadata != ShoutcastInfo.empty()) {

                        String newLine = System.getProperty("line.separator");

                        // Example: item "Radio" and song "Tune" give "Radio", a blank line, then
                        // "Tune". An empty song title leaves only "Radio".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A status of 0 shows the offline text and any other value the online
                        // text. The listener, peak, max and bitrate lines follow, one per line.
                        trackInfoShoutcast =
                                (metadata.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);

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

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml. A null url gives false, and so does a
     * url equal to the recorded value.
     */
    private boolean isNewBadHtml(String url)
    {
        if (url != null && !url.equals(lastBadHtml))
            return true;
        else
            return false;
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the service on its
     * current track. If the service's list matches neither the current local list nor the new one,
     * the method returns early and the service keeps its own list.
     */
    private void syncWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.prepare();

                if (!servicePlaylist.matches((Object) playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // Find the track the service is on in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service index is used only if that slot still holds the service's
                    // current item. Otherwise the item is looked up in the new list by equality
                    // and then by uri. Example: service index 4 holds a different item, and the
                    // new list has the current item's uri at 2, so index 2 becomes current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // The playback state is copied only when the service had a list to copy it from.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This is also reached when the service had no playlist; the new list is then handed
            // over unchanged. startIndex is reset every time the service receives a list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Show the pause button while the current playlist is playing,
        // otherwise show the play button

        boolean isPlayingCurrent = isPlaying && isPlayingCurrentPlaylist();

        // When both buttons are found, exactly one of them is visible after this call.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayingCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayingCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor. Colour, not the icon, tells OFF
     * from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {

            switch (repeatMode) {

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE only recolours to primaryColor and keeps whatever drawable is set. SEQUENTIAL and
     * other values set the shuffle icon again in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {

            switch (playlistMode) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Walks the playlist on a background thread and brings the cache service's records in line
     * with the files on disk and with current playback. owner must be set before execute, because
     * doInBackground reaches the activity only through it. It returns whether any record changed,
     * and onPostExecute redraws the list only then.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio282842 owner;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheModified = false;

            if (owner.playlist != null && owner.cacheService != null) {

                // Storage availability and the auto-download setting are read once per run.
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {

                    boolean playingCurrentList = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no row matches as current.
                    AudioItem currentItem = playingCurrentList ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    final int NUM_FILES = owner.playlist.size();

                    // The loop checks isCancelled on each step, so a cancel from onStop stops it
                    // between items.
                    for (int fileIndex = 0; fileIndex < NUM_FILES && !isCancelled(); ++fileIndex) {

                        AudioItem audioItem = owner.playlist.getItem(fileIndex);
                        if (audioItem != null) {

                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameTrack(currentItem);

                            if (owner.cacheService.hasItem(fromUri)) {

                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                boolean pinned = cacheItem.downloaded;
                                boolean cacheAvailable = cacheEnabled && owner.hasCachedFile(fromUri);

                                // A record marked downloaded whose file is missing, or whose
                                // storage is unavailable, is unmarked.
                                if (pinned && !cacheAvailable) {
                                    owner.cacheService.setDownloaded(fromUri, false);
                                    cacheModified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, QUEUED entries start downloading unless
                                // they are live streams or not downloadable. PLAYING or STREAMING
                                // entries that are not the current track are reset to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        owner.cacheService.download(audioItem.uri, false, false);

                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {

                                    if (!playingCurrentList || !isCurrentItem) {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheModified = true;
                                    }
                                }
                            }

                            // The current track's record is then set to STREAMING, PLAYING or
                            // PAUSED to match the service. A stopped service changes nothing.
                            if (playingCurrentList && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        cacheModified = true;
                                    } else {
                                        owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        cacheModified = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service, only the downloaded-flag check runs.
                    final int NUM_FILES = owner.playlist.size();

                    for (int fileIndex = 0; fileIndex < NUM_FILES && !isCancelled(); ++fileIndex) {

                        AudioItem audioItem = owner.playlist.getItem(fileIndex);
                        if (audioItem != null) {

                            String fromUri = audioItem.uri;

                            if (owner.cacheService.hasItem(fromUri)) {

                                CacheItem cacheItem = owner.cacheService.getItem(fromUri);
                                boolean pinned = cacheItem.downloaded;
                                boolean cacheAvailable = cacheEnabled && owner.hasCachedFile(fromUri);

                                if (pinned && !cacheAvailable) {
                                    owner.cacheService.setDownloaded(fromUri, false);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheModified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. A cancelled task or an unchanged cache leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object data)
        {
            Boolean cacheModified = (Boolean)data;
            if (!isCancelled() && cacheModified) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Broadcast receivers

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service plays this screen's
     * playlist. Broadcasts about any other playlist are dropped entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {

                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {

                    String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws
                    // for null or unknown names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {

                        // Preparing shows the pause button early and resets the bar and the time
                        // to zero, since no position exists yet.
                        case Preparing:

                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());

                            updatePlayPauseButtons(true);

                            // Update UI for elapsed time
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");
                            break;

                        case Playing:

                            // Playing reruns setupSeekBar to take the new duration and restart the
                            // one-second updater.
                            setupSeekBar();

                            updatePlayPauseButtons(true);

                            // Update UI for elapsed time
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the time blink; every other state stops it and forces the
                        // time visible.
                        case Paused:

                            updatePlayPauseButtons(false);

                            // Update UI for paused playback
                            if (blinkTimer != null)
                                blinkTimer.start();
                            break;

                        case Stopped:

                            // Update the UI
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            // Update UI for elapsed time
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop, the title is cleared unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                    }

                    // Notify the listview adapter to update the track indicator
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        // Pushed positions update the bar and time only while the bar field is
                        // set, that is, between setupSeekBar and onStop.
                        int seekPosition = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text is replaced by the no_track string.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {

                        // When playback is stopped, clear the text unless it
                        // already shows the "no track" message
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);

                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {

                    String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager. A loaded or expanded list replaces the local one
     * with the current modes carried over, is synced with the service and shown. A failed load
     * falls back to expansion, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // audioActive is computed against the old list, before it is replaced. It is true
                // when the service has no list or is on the list this screen showed.
                boolean audioActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Get the current playback settings before updating the playlist
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                // The new list comes from the manager's static holder. A null leaves the screen as
                // it was.
                Playlist newList = Audio282842_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    // Restore original settings
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // If the service was idle or on this screen's list, it receives the new
                    // instance again after syncWithService.
                    if (audioActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Update the music controls
                    setupSeekBar();

                    // Update UI for paused playback
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }

            } else if ("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as LOADED, except that there is no savePlaylist, since the EXPAND
                // request already asked the manager to save afterwards. The spinner is hidden even
                // when no list came back.
                boolean audioActive = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // Get the current playback settings before updating the playlist
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist newList = Audio282842_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {

                    playlist = newList;

                    // Restore original settings
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Hide the refresh action item
                hideRefreshAction();

            } else if ("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivatra.sdfawertasdafasd.Audio282842.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name, and only ERROR_EXPANDING has an
                // effect here.
                String statusName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
