/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle
 * and repeat controls and a seek bar. Playback runs by sending action intents to a bound
 * AudioService, and its state comes back through broadcasts. The playlist is either built straight
 * from four resource arrays or loaded, expanded and saved by the Audio282818_PlaylistManager
 * service, which passes the Playlist object through a static getter and setter and reports through
 * broadcasts to PlaylistManagerReceiver. The playlist field and audioService are shared by every
 * path; playerConnection and syncServicePlaylist reconcile the two lists, onStart binds and
 * registers receivers, and onStop undoes both. Long-pressing a row sets it as ringtone,
 * notification or alarm sound after write-settings and storage permission steps, shares it, or
 * opens track info dialogs whose text survives recreation through saved instance state.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio282818 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Last text given to setTrackTitle. It is saved under "StatusText" and compared with the
     * no_track string, so a Stopped broadcast blanks only a real title, never the placeholder.
     */
    private String statusText;
    /**
     * Set by showRefreshButton when the options menu does not exist yet, so onCreateOptionsMenu
     * can expand the refresh item once it does. hideRefreshButton clears it, and it survives
     * recreation through instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; follows
     * playlistExpandable and is saved in instance state.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable over the track types and files arrays. When true the list
     * goes through the playlist manager (load in onCreate, save in onStop, reload or re-expand in
     * onRestart) instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList that finds a connected service, or the next service
     * connection, starts track 0; both places set it back to false after acting.
     */
    private boolean pendingRefresh;

    /**
     * -1 means not resolved yet; onCreate fills it from ColorUtils.getAppNameResId, and both share
     * paths pass it to ColorUtils.getAppName for the fallback text.
     */
    int themeId = -1;
    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
     * permission step; -1 in either means nothing is pending. The grant, refusal and cancel
     * branches all put both back to -1, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast shared by showToast, created on first use, so quick mode toggles reuse it instead
     * of creating a new Toast per message.
     */
    private Toast toast = null;
    /**
     * Tints for the control icons and time texts: primaryColor marks active controls,
     * secondaryColor the inactive shuffle and repeat states. applyToolbarColors, called at the end
     * of onCreate and from onToolbarSwatchReady, overwrites both initial values.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the connection callbacks; serviceStarted is set as soon as a bind is
     * requested, so onStart does not request a second bind before onServiceConnected arrives.
     * onStop clears both after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each flag gates both adding its entry in onCreateTrackContextMenu and acting on it in
     * onContextItemSelected; shareInActionBar decides whether the options menu share item is
     * pinned to the action bar or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInActionBar = true;

    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private CacheSession pendingCacheState;
    private boolean blinkOn = false;

    private static boolean loaded = true;
    /**
     * Static, so every instance of this activity shares one checker for isParentReachable.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    private boolean retainingInstance;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it; showRefreshButton and hideRefreshButton check it before expanding or collapsing the
     * action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks touch dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Background cache status pass; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheTask;
    private int rotation = -1;
    /**
     * View lookups cached lazily by the setters below. playTrack and onStop set titleView back to
     * null, which makes the next updateSeekBar rewrite the title from the service.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private int toolbarColor;
    /**
     * Inflated when dialog 2 is created and filled by onPrepareDialog; onSaveInstanceState reads
     * its scroll position while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Running track info lookup, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * Values shown by the track info dialog (id 2). They are set on the main thread right before
     * showDialog(2) and round-trip through instance state, so the dialog can be refilled after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up while progress dialog 3 is up. It is saved as a
     * parcelable, and finding it on restore can make onCreate pass 0 as the maximum age of the
     * playlist load.
     */
    AudioItem gettingTrackInfo;
    /**
     * Written from the metadata task's error callback, possibly off the main thread, and read by
     * isNewBadHtml: a live stream whose uri equals this text skips the network fetch. Saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show; its OK button and its cancel listener both clear it.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Runs on the main thread once the AudioService bind completes. If the service already has a
     * non-empty list that isSameAs with ours, the activity adopts the service's instance, so
     * the adapter shows the service's index and state. If the service has no list or an empty one,
     * ours is handed over. A non-empty different list is left untouched.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Takes the service instance out of the binder's serviceReference; the cast requires
            // the service's onBind to return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar now that audioService is set; the call in onStart may have
            // run with no service and left the bar disabled.
            updateSeekBar();
            // A service that is already paused at connect time gets the blinking time display,
            // just as a Paused broadcast would start it.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // After adopting the service's instance, index changes made here land in
                        // the very list the service plays.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Starting track 0 waits for the service because playTrack sends nothing while
                // audioService is null.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Icons are refreshed once the service is known; getShuffleMode and getRepeatMode read
            // the stored preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps pointing at the last instance until
            // onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder rawBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            // Queues loading of the cache state file named here as soon as the cache service
            // connects.
            cacheService.queueLoad("Audio282818_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Losing the connection also drops any pendingCacheState.
            pendingCacheState = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, giving the blinking elapsed
     * time while paused. It is started on Paused and when connecting to a paused service, stopped
     * on Preparing, Playing and Stopped (each of which makes the view visible again), and stopped
     * in onDestroy.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while playback runs: each run reads the position and reposts
     * itself on the seek bar only if the service still reports playing, so the loop ends on its
     * own after pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title with any of artist, album and year in parentheses,
     * then a space and the uri when hasShareableUri says so. Example: title "T", artist "A", no
     * album, year "Y" gives "T (A, Y)". Without a title the uri alone is used, and with neither
     * the part is empty. The result always goes through the listening_to format string, so callers
     * get formatted text rather than the bare part.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText;
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = nowPlayingText + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    nowPlayingText = details + ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                } else {
                    nowPlayingText = "";
                }
            }
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second permission step for setting a sound: checks external storage write access. Already
     * granted: menu group 1, 2 or 3 goes to setAsSound as type 1, 2 or 4 and the pending pair is
     * cleared. Not granted: asks, either after a rationale dialog or directly, with the group as
     * request code so onRequestPermissionsResult can map it the same way.
     */
    private void checkPermissionAndSetSound(final int menuId, final int itemId) {
        pendingRequestCode = menuId;
        pendingRequestArg = itemId;
        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog attaches this listener to both buttons, so the switch on which
                // tells them apart; only the positive button goes on to the system request, and it
                // reuses the stored group as request code.
                showConfirmDialog(getString(R.string.file_save_permission_request), (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio282818.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                    return;
                }, (dialog) -> {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                    return;
                });
                return;
            }
            // The request code is the menu group, which onRequestPermissionsResult switches on;
            // pendingRequestArg keeps the row position until the answer arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, menuId);
            return;
        }
        // Group 3 (alarm) maps to sound type 4, matching getSoundTypeName and the same mapping in
        // onRequestPermissionsResult.
        switch (menuId) {
            case 1:
                setAsSound(itemId, 1);
                break;
            case 2:
                setAsSound(itemId, 2);
                break;
            case 3:
                setAsSound(itemId, 4);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282818_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound types 1, 2 and 4 to their label strings for toasts; any other value throws.
     * setAsSound is only called with 1, 2 or 4 in this class.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName;
        if (type == 1) {
            soundTypeName = getString(R.string.ringtone);
        } else if (type == 2) {
            soundTypeName = getString(R.string.notification_sound);
        } else if (type == 4) {
            soundTypeName = getString(R.string.alarm_sound);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundTypeName;
    }

    /**
     * Collapses the refresh action view and cancels any expand that was waiting for the menu to
     * exist.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * True only when the service is set and plays a list isSameAs ours; most controls and
     * broadcasts are ignored or handled locally otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Starts playback of a row: records it as current, hands the whole playlist to the service and
     * sends its play action with the position as TRACK_INDEX. Nothing is sent unless the adapter
     * returns an item at that position and audioService is set. Needs recyclerView, which onCreate
     * assigns.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing titleView makes the next updateSeekBar rewrite the title from the service's
            // now-playing text.
            titleView = null;
            // If the connection dropped, the same play intent is used to bind again and
            // onServiceConnected refreshes the seek bar later; otherwise the bar is refreshed now.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(i, playerConnection, 1);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Ignores null or empty messages; the one Toast instance is created on first use and reused.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The "REPEAT_MODE" preference in the shared AudioActivity file wins, defaulting to OFF. The
     * playlist, the service and OFF are consulted, in that order, only when no preferences object
     * comes back, because valueOf never returns null; it throws IllegalArgumentException if the
     * stored name matches no constant. setRepeatMode writes the same key.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, on the key "PLAYLIST_MODE" with SEQUENTIAL as default;
     * setPlaylistMode writes that key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Expands the refresh action view as a progress indicator; if the menu is not built yet,
     * records the request in startProgressWhenReady so onCreateOptionsMenu can replay it.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Re-syncs the seek bar, time labels, title and play/pause buttons with the service. The bar
     * is enabled only while the service plays this activity's list; max is the duration and
     * progress the position, with -1 from either shown as "0:00". While playing it schedules
     * progressUpdater, which keeps the bar moving afterwards.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Only when titleView was cleared, so a title set by broadcasts is not
                    // overwritten on every refresh.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // A service without a track leaves the bar enabled at 0 and the labels
                    // unchanged.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int position,
                                                        boolean fromUser) {
                        // fromUser filters out the calls caused by progressUpdater and broadcasts
                        // setting progress, so only drags seek. Seeking also needs the service to
                        // be on this list, though the time label follows the drag either way.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // Buttons follow the service's isPlaying; updatePlayPauseButtons also re-checks
                // that this list is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it still reaches instance
     * state and the Stopped checks.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the four track resource arrays and
     * save it to Audio282818_playlist.json afterwards. The Playlist, carrying key, source, the
     * stored shuffle and repeat modes and the owner class, travels through the static
     * setCurrentPlaylist, not the intent. The receiver's PLAYLIST_EXPANDED branch picks up the
     * result; the refresh action shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282818_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio282818/playlist_768762_703316_282818";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio282818_PlaylistManager.setCurrentPlaylist(builder.build());
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282818_track_files);
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282818_track_titles);
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282818_track_descriptions);
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282818_track_types);
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282818_playlist.json");
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshButton();
    }

    /**
     * Hands the current playlist to the manager through the static setter and asks it to write
     * Audio282818_playlist.json; the receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.action.SAVE", null, this, Audio282818_PlaylistManager.class);
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282818_playlist.json");
        Audio282818_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Binds the list view to the playlist field: creates the adapter the first time and afterwards
     * swaps its playlist. It then scrolls to the "listIndex" saved by saveListPosition in this
     * activity's own preferences, a different file from the one holding the modes.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio282818));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Auto-starts track 0 when a refresh was requested and the service is either stopped,
            // or paused on a different list; a service paused on this list is left alone. The flag
            // is cleared only once both playlist and service exist.
            if (pendingRefresh) {
                if ((playlist != null) && (audioService != null)) {
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!isSame))) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible, as in an empty list)
     * stored as 0, plus the playlist's playbackState name and current index. commit writes
     * synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editPrefs = prefs.edit();
                if (editPrefs != null) {
                    editPrefs.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editPrefs.putString("playerState", playlist.playbackState.name());
                        editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editPrefs.commit();
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no list in the service, the new list is handed over directly without any index
            // matching.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // Both callers pass the playlist field itself, so this compares the service list
                // with the new list. When they differ and are not isSameAs either, the method
                // returns and the service keeps its own list.
                if (!serviceList.matches((Object) playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item, then by uri. Example: service index 3 but the current item sits at
                    // position 5 of the new list gives 5.
                    int serviceIndex = serviceList.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state before the handover.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other value
     * reset the shuffle drawable with secondaryColor, the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the inactive tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both ending with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry's item id is the row position and its group
     * id the action, which onContextItemSelected reads back. An invalid position or missing
     * playlist adds nothing; the track info entry appears only when the item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Group ids are handled in onContextItemSelected.
            if (ringtoneMenuEnabled && hasTelephony()) {
                // The ringtone entry also needs hasTelephony; setAsSound repeats that check for
                // type 1.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * permission is re-checked instead of reading resultCode; when granted and a request is
     * pending, the flow continues to the storage step with the saved group and position.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            } else if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                checkPermissionAndSetSound(pendingRequestCode, pendingRequestArg);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons act only through the service: play hands the playlist over and starts from
     * its current index, or 0 without a playlist. With audioService null, play, pause and stop do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    i.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else {
                if (id == R.id.pause) {
                    if (audioService != null) {
                        Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                } else {
                    if (id == R.id.stop) {
                        if (audioService != null) {
                            Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(i);
                        }
                    } else {
                        // Previous and next go through the service when it plays this list;
                        // otherwise they only move the local current index and redraw the rows,
                        // without starting playback.
                        if (id == R.id.prev) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                                startService(i);
                            } else if (playlist != null) {
                                playlist.previous();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                        } else if (id == R.id.next) {
                            if (isPlayingCurrentPlaylist()) {
                                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(i);
                            } else if (playlist != null) {
                                playlist.advance(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                        } else if (id == R.id.indicator_shuffle){
                            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            } else {
                                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            }
                        } else if (id == R.id.indicator_repeat) {
                            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step
                            // with its toast.
                            Playlist.RepeatMode repeatMode = getRepeatMode();
                            switch (repeatMode) {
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
                                default: {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches context menu selections by group id, with the item id holding the row position.
     * Handled groups return true even when their preconditions fail and nothing happens; unknown
     * groups and an item id of -1 fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Sound groups 1 to 3 first need write-settings access (API 23 and up), then
                // external storage; requestWriteSettingsPermission keeps the group and position so
                // onActivityResult can resume.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, itemId);
                        } else {
                            checkPermissionAndSetSound(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, itemId);
                        } else {
                            checkPermissionAndSetSound(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, itemId);
                        } else {
                            checkPermissionAndSetSound(3, itemId);
                        }
                    }
                    break;
                // Shares the row's text as plain text; a missing playlist or item shows a toast
                // and no activity is started.
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                // Falls back to the app name, resolved through themeId, when the
                                // built text is empty.
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info: remembers the item and shows progress dialog 3, whose
                // onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 download a downloadable, non-live item with autoplay true and
                // false respectively, through the bound cache service when present, otherwise with
                // a DOWNLOAD intent to AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent i = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent i = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one the selection
                // does nothing.
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 16 and 17 pause or stop only when the row is the current item of the list
                // the service plays.
                case 16:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = (this.playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));
                        if (isPlaying) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlaying = (this.playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));
                        if (isPlaying) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(i);
                        }
                    }
                    break;
                // Restart from the beginning: for the playing row the service seeks to 0; the
                // cached progress is zeroed for any row when the cache service is bound, and rows
                // are redrawn after either change.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean isChanged = false;
                        boolean isPlaying = (this.playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));
                        if (isPlaying) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            isChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                            isChanged = true;
                        }
                        if (isChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound cache service, or with a DELETE
                // intent when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent i = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores dialog and menu state, then picks how to get the
        // playlist: a manager load when the playlist is expandable and the manager is idle, a
        // direct build from resources when it is not expandable, or waiting for the manager's
        // broadcasts when it is already busy.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio282818_activity_title);
        ViewStub mediaControls = (ViewStub)findViewById(R.id.music_controls);
        if (mediaControls != null) {
            mediaControls.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated layout keeps the id from its own XML instead of taking one from
            // the stub.
            mediaControls.setInflatedId(-1);
            View inflated = mediaControls.inflate();
            if (inflated == null) {
                mediaControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them; the other
        // buttons only need this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler: it is used here without a null check, and
        // playTrack and the receivers read its adapter later.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);
        if (themeId == -1) {
            themeId = ColorUtils.getAppNameResId(this);
        }
        boolean dialogRestored = false;
        // Restores the dialog state, title and refresh-menu flags written by onSaveInstanceState
        // under the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem audioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (audioItem != null) {
                gettingTrackInfo = (audioItem);
                dialogRestored = true;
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // With the manager idle, an expandable playlist is loaded from the saved file, passing 0
        // as maximum age when a track info dialog is being restored and 60*60*24*1000 = 86,400,000
        // ms otherwise. The receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches take it
        // from there.
        if (!Audio282818_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio282818_track_types, R.array.Audio282818_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad((showingTrackInfo || dialogRestored) ? 0L : 60 * 60 * 24 * 1000L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio282818/playlist_768762_703316_282818";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio282818_track_files, R.array.Audio282818_track_titles, R.array.Audio282818_track_descriptions, R.array.Audio282818_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Manager busy: a fresh start computes the flags itself while a recreation keeps the
            // restored ones, and an ongoing expansion shows progress in the refresh item.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio282818_track_types, R.array.Audio282818_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio282818_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        setVolumeControlStream(3);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Id 2 is the track info dialog and id 3 the indeterminate progress shown while a lookup
        // runs; other ids go to super.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not saved as open.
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
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling progress stops the lookup and removes dialog 3 so it is built
                        // fresh next time; with no task running the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pins share to the action bar or removes it, and keeps refresh only when
        // needRefreshAction, replaying an expand requested by showRefreshButton before the item
        // existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the blink timer, cancels any lookup and drops the service reference; the binding
        // is released in onStop.
        blinkHelper.stop();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            // This item always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshList can restore it
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // Repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // Share prefers the service's now-playing text, skipped when empty or equal to the
                // no_track placeholder, plus the service's current uri if shareable. Without a
                // service track it uses the playlist's current item, and with no text at all the
                // app name.
                String nowPlayingText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasShareableUri())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ColorUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Stop is consumed even when no service is set.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            default:
                break;
        }
        return (consumed) || (super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position every time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each display of a managed dialog. For id 2 it copies the trackInfo fields
        // into the layout, hiding each heading, divider and text trio whose value is null or
        // empty. For id 3 it starts the lookup for gettingTrackInfo, whose result later removes
        // dialog 3 and shows dialog 2.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        // A missing title shows the track_has_no_title string rather than hiding
                        // the row.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after layout. trackInfoScrollY is either
                        // restored from saved state or reset to 0 when a lookup's result is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            // Live streams fetch metadata through MetadataFetchTask; other items read tags from
            // the asset file or from the remote uri and report through TrackInfoCallback.
            final AudioItem audioItem = this.gettingTrackInfo;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // The fetch is skipped and empty info shown when the uri is null or equals
                    // lastBadHtml.
                    if (isNewBadHtml(audioItem.uri)) {
                        this.gettingTrackInfo = audioItem;
                        MetadataFetchTask.LoadCallback listener = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public void onResult(ShoutcastInfo trackInfo) {
                                showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String text, int code) {
                                // The task still ends with onResult, which shows the item without
                                // metadata.
                                if (code == -3 || code == -1) {
                                    // Codes -3 and -1 store the text, so a later lookup whose uri
                                    // equals it skips the fetch.
                                    lastBadHtml = text;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    this.gettingTrackInfo = audioItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            // The task and item are cleared at callback time; fields and dialogs
                            // are updated in a runnable posted to the main thread.
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = audioItem.title;
                                        trackInfoShoutcast = "";
                                        // A null trackInfo leaves artist, album and year empty;
                                        // the description comes from the playlist item and the
                                        // scroll starts at the top.
                                        trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                        trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                        trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.uri;
                            // Asset path example: folder "F" and uri "x.mp3" give "F/x.mp3", while
                            // a null or empty folder gives "x.mp3". Without a playlist the folder
                            // is the playlist key string.
                            String folder = playlist != null ? playlist.folder : "Audio282818/playlist_768762_703316_282818";
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // An unreadable asset still ends in the info dialog, with empty
                            // metadata.
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // No item to look up: dialog 3 is removed in a posted runnable, after this
                // preparation returns.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the stored shuffle and repeat modes each time the
        // menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private boolean isNewBadHtml(String badHtml) {
        // True for a non-null string that differs from lastBadHtml.
        return (badHtml != null) && (!badHtml.equals(lastBadHtml));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage request from checkPermissionAndSetSound: request codes 1, 2 and 3 set
        // the sound at pendingRequestArg as type 1, 2 or 4 when the first result is 0. An empty
        // result array sets nothing. The pending pair is cleared for every request code, including
        // those passed to super.
        switch (requestCode) {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == 0)){
                    setAsSound(pendingRequestArg, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == 0)){
                    setAsSound(pendingRequestArg, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == 0)){
                    setAsSound(pendingRequestArg, 4);
                }
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background, an expandable list follows the manager's stored status:
        // EXPANDED triggers another expansion and SAVED a load with maximum age 86,400,000 ms;
        // other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audio282818_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(60 * 60 * 24 * 1000L);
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
        // Marks that a configuration change is retaining the instance; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate reads back, under the same keys. The scroll position is read from
        // the dialog only while it shows; otherwise "TrackInfoScrollY" is not written and restore
        // falls back to 0.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds the service if no bind is pending, registers the three receivers (each once
        // between start and stop), then syncs the seek bar. Without a connected service that sync
        // leaves the bar disabled until onServiceConnected runs updateSeekBar again.
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if ((!this.serviceBound) && (!this.serviceStarted)) {
            this.serviceStarted = true;
            // The bind intent carries the START action and player type 0; the connection callback
            // does the rest.
            Intent i = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Mirror of onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache pass, unbinds, unregisters all three receivers and drops
        // cached views. audioService itself stays set until onDestroy.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio282818_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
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
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primaryColor of -1 leaves the controls background untouched; the secondary color goes
        // to applyToolbarColors, where -1 means theme colors.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores every broadcast unless the service plays this activity's list. STATE_CHANGED
            // drives buttons, seek bar, blinking and title and redraws the rows; POSITION_CHANGED
            // moves the bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message
            // as the title; TRACK_CHANGED changes nothing here.
            String action = intent.getAction();
            boolean isSamePlaylist = isPlayingCurrentPlaylist();
            if (isSamePlaylist) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a missing STATE extra or a name that is no PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing already shows the pause button and resets the time to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // Stopped clears the title unless it already shows the no_track
                        // placeholder.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing re-runs updateSeekBar, which picks up the duration and restarts
                        // the once-a-second progress loop.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinkHelper != null) && (currentTimeView != null)) {
                                blinkHelper.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused starts the blinking elapsed time.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder; while the service is stopped,
                    // other text is blanked unless the title already shows the placeholder.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if (!"com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            // Applies results from the playlist manager. LOADED and EXPANDED adopt the manager's
            // Playlist with the stored modes, reconcile it with the service and redraw; LOADED
            // also saves it and refreshes the seek bar, EXPANDED ends the refresh progress.
            // NOT_LOADED falls back to expansion, and an ERROR with status ERROR_EXPANDING ends
            // the progress.
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service had no list or one
                // isSameAs the old playlist, and then the new list is handed over below. True also
                // implies audioService is non-null.
                isPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
                        isPlaying = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // A null from the manager leaves the current playlist and views unchanged.
                Playlist newPlaylist = Audio282818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // The blinking time follows a service paused on the new list.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))) {
                        isPlaying = true;
                    }
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio282818_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Hidden even when the manager returned no playlist.
                hideRefreshButton();
            } else if (!"com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus, or valueOf throws.
                String statusCode = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshButton();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        // Applies the mode to the service and the playlist, updates the icon and stores it under
        // "REPEAT_MODE" so getRepeatMode returns it from then on; msg is shown only when
        // non-empty, and the options menu passes null.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", repeatMode.name());
                editPrefs.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Row tap from the adapter; negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastText) {
        // Sets the mode on the local and the service's list, shuffling when SHUFFLE is chosen,
        // stores it under "PLAYLIST_MODE" and shows toastText when non-empty.
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            // The service list is shuffled only when there is no local list or hasSameOrder
            // reports an order different from the one just shuffled.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playlistMode);
        SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("PLAYLIST_MODE", playlistMode.name());
                editPrefs.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below API 23 no check is made and writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettingsPermission(int menuId, int itemId) {
        // First permission step for setting a sound on API 23 and up: stores group and position,
        // then offers to open the system write-settings screen for this app. Returning from it
        // lands in onActivityResult with request code 50.
        pendingRequestCode = menuId;
        pendingRequestArg = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Both buttons share this listener; only which == -1
                // (DialogInterface.BUTTON_POSITIVE) opens the settings screen, and every other
                // value, like a cancel, clears the pending pair.
                switch (which) {
                    case -2: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri must name this app's package for the settings screen to
                        // show its toggle.
                        intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }

    protected void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        // Finishes a live-stream lookup: clears the task and item at once, then on the main thread
        // removes the progress dialog, fills the trackInfo fields and shows dialog 2. Artist,
        // album and year are always blank on this path.
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // The comparison with ShoutcastInfo.empty() is by reference.
                    if ((trackInfo != null) && (trackInfo != ShoutcastInfo.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "T" and song title "S" give "T", two line
                        // separators, then "S"; an empty song title leaves "T".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The trackInfoShoutcast block reads online for any nonzero status, then
                        // listener, peak, maximum and bitrate lines, joined with the platform line
                        // separator.
                        trackInfoShoutcast = new StringBuilder()
                                .append(trackInfo.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(newLine)
                                .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newLine)
                                .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newLine)
                                .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newLine)
                                .append(getString(R.string.metadata_bitrate, trackInfo.bitrate)).toString();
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
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load Audio282818_playlist.json, passing the allowed age in
        // milliseconds; the receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the
        // outcome.
        Intent i = new Intent("com.mivatra.sdfawertasdafasd.Audio282818.PlaylistManager.action.LOAD", null, this, Audio282818_PlaylistManager.class);
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282818_playlist.json");
        i.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    private void applyToolbarColors(int secondaryColor) {
        // With -1 the primary tint is the toolbar theme's primary text color, or the previous
        // value if the theme attribute is unset; otherwise it is the given color. The secondary
        // tint is derived from it through the theme, or equals it without one.
        if (secondaryColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            this.primaryColor = secondaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }
        // Play, pause, prev, next and the texts take the primary tint, shuffle and repeat the
        // secondary one until updateShuffleIcon and updateRepeatIcon retint them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    private void setAsSound(int itemIndex, int type) {
        // Last step of setting a sound: needs mounted external storage, a playlist and a valid
        // position. Live streams are refused, ringtones (type 1) also need telephony, and
        // otherwise SetRingtoneService gets the item, the playlist folder and the type. Each
        // failure shows a toast naming its reason.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                    } else if ((hasTelephony()) || (type != 1)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            // getSoundTypeName throws for types other than 1, 2 and 4.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
        }
    }

    /**
     * Background pass that reconciles cache records with files on disk and with the service's
     * playback, reading activity fields from the worker thread. activity must be set before
     * execute, since doInBackground reads it without a check. A true result means records changed,
     * and onPostExecute then redraws the rows unless cancelled.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio282818 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CacheSettings.isStorageAvailable();
                boolean isQueueEnabled = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                String url;
                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing against AudioItem.empty()
                    // makes no row the current track.
                    currentItem = isSamePlaylist ? (AudioItem)activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // Cancellation is checked before each row, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = (AudioItem)activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean sameTrack = item.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    // A downloaded record whose file is missing, whose uri is
                                    // empty, or that is seen while storage is unavailable is
                                    // marked not downloaded.
                                    boolean fileExists = (cacheEnabled) && (activity.cacheService != null) && (itemUrl != null) && (itemUrl.length() > 0) && (new File(activity.cacheService.getFilePath(itemUrl)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download enabled, queued downloadable non-live items
                                // are started; a row marked PLAYING or STREAMING that is no longer
                                // the service's current track goes to STOPPED.
                                if ((isQueueEnabled) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if ((!isSamePlaylist) || (!sameTrack)) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // is.
                            if ((isSamePlaylist) && (sameTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded-file check runs.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = (cacheEnabled) && (activity.cacheService != null) && (url != null) && (url.length() > 0) && (new File(activity.cacheService.getFilePath(url)).exists());
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean result) {
            if ((!isCancelled()) && (result.booleanValue()) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only while playing this activity's list,
        // so a service playing another list still shows play.
        boolean playPauseOn = ((isPlaying) && (isPlayingCurrentPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPauseOn) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPauseOn) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony, and otherwise any phone type other than
        // 0 does; this gates the ringtone menu entry and setAsSound type 1.
        TelephonyManager telephony = (TelephonyManager)getSystemService("phone");
        return (telephony == null) || (telephony.getPhoneType() != 0);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share yesListener, so callers switch on which; cancelListener handles a
        // dialog dismissed without a button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener).setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener).create().show();
    }
}
