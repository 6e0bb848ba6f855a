/*
 * Runs an audio playlist screen: tracks are listed in a RecyclerView, playback goes to a bound
 * AudioService, and the playlist is either built straight from resource arrays or loaded, expanded
 * and saved by the Audio282840_PlaylistManager service. The playlist field is shared with the
 * service and reconciled on bind and on each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The
 * service binding and three broadcast receivers are set up in onStart and torn down in onStop.
 * Context-menu actions set ringtones after permission prompts, share text, drive the cache service
 * and fetch track info into dialogs.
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

import com.mivatra.sdfawertasdafasd.AudioService.PlaybackState;
import com.mivatra.sdfawertasdafasd.CacheItem.CacheState;
import com.mivatra.sdfawertasdafasd.Playlist.RepeatMode;
import com.mivatra.sdfawertasdafasd.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Row taps come back through onTrackSelected and long-presses through onCreateTrackContextMenu,
 * both called by the PlaylistAdapter that refreshList builds with this activity as its listeners.
 * The play, pause, previous and next buttons and the shuffle and repeat indicators all route to
 * onClick.
 */
public class Audio282840 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean shouldAutoStart = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable is its
     * only use here.
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

    /**
     * Last swatch colour received in onToolbarSwatchReady, painted as the background of the music
     * controls. It is not what applyColorTheme receives: that method's parameter of the same name
     * is given the title colour instead.
     */
    private int toolbarColor;

    /**
     * Root view of the track-info dialog (id 2), kept from onCreateDialog so onPrepareDialog can
     * fill its sections and onSaveInstanceState can read the scroll offset of its ScrollView.
     */
    private View trackInfoView;
    /**
     * These strings are the snapshot the track-info dialog shows. showTrackInfo or the
     * TrackInfoCallback fill them, onPrepareDialog reads them, and onSaveInstanceState and
     * onCreate carry them across recreation. A null or empty string hides its section, and
     * trackInfoScrollY is reapplied once the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; non-null means a fetch is in
     * flight. It is saved as a Parcelable so a recreated activity fetches again. The success
     * paths, the asset IOException path and a cancel while a task exists set it back to null.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task doing the current fetch, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text reported by the metadata fetch when it fails with code -1 or -3. isNewBadHtml compares
     * a stream URI with it to decide whether to fetch again. It is declared volatile so a write
     * from the fetch callback is seen by the thread that reads it next. Saved under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the PlaylistManager.
     * It turns on the load, expand and save paths in onCreate, onRestart and onStop, and survives
     * recreation through instance state.
     */
    private boolean playlistExpandable;
    /**
     * Pending auto-start of the first track. onServiceConnected plays track 0 outright, while
     * refreshList does so only when the service is stopped, or paused on another playlist. Both
     * clear the flag, so it is acted on at most once; onCreate resets it to false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh-animation request made before the options menu
     * created refreshMenuItem, and onCreateOptionsMenu replays it. needRefreshAction decides
     * whether the refresh item stays in the menu at all. Both are saved in instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheSession pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver is created and registered in onStart, then unregistered and nulled in onStop.
     * The null checks in onStart prevent a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet resolved. onCreate fills it once from ColorUtils.getAppNameResId, and both
     * share paths pass it to ColorUtils.getAppName for their fallback text.
     */
    int defaultColor = -1;
    /**
     * Ringtone-type code and list row carried across the asynchronous permission prompts. The
     * codes are 1 for ringtone, 2 for notification and 3 for alarm, as setAudioWithPermission
     * switches on them. -1 means nothing is pending, and the handlers that finish or abandon a
     * request reset both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It stays set after
     * onStop unbinds, so callers test it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tints for highlighted and dimmed controls. applyColorTheme recomputes them at the end of
     * onCreate and on each toolbar swatch. These starting values remain only when no toolbar theme
     * attribute resolves and no colour is passed.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceStartRequested is set before bindService so onStart does not bind twice while a
     * connection is pending. onStop resets both flags after unbinding so the next onStart binds
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so the runnables posted
     * to it run where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Reconciles this screen's playlist with whatever the service already holds. An empty or
     * missing service playlist receives ours. An equivalent one replaces ours, so both sides share
     * one object and the adapter shows it. An unrelated one is left playing untouched. Auto-play
     * is switched off in both adopting cases, so handing over the list does not by itself start
     * playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder rawBinder) {
            // The binder carries a reference to the service instance; the cast assumes this
            // connection is only ever bound to AudioService.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // If playback was already paused before this bind, no STATE_CHANGED broadcast will
            // announce it, so the blinking of the time text is started here.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's list, starting
                // from index 0 without auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // An equivalent list already in the service replaces ours, so index, shuffle
                    // and state changes the service makes to that object show in this screen's
                    // list.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-start plays the first track now that both the playlist and the
                // service exist.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons are refreshed after the playlist hand-off because getShuffleMode and
            // getRepeatMode can fall back to the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Once bound, the cache service is asked to load its saved records from Audio282840_cache.dat.
     * Losing the connection also drops pendingCacheTask.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component,
                                             IBinder rawBinder) {
            cacheService =
                    (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheServiceBound = true;

            cacheService.queueLoad("Audio282840_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    /**
     * Builds share text from an item's tags: the title, then whichever of artist, album and year
     * exist in parentheses joined by commas, then the URI after a space when hasShareableUri is
     * true. For title Intro, no artist, album Live and year 1999 the value is "Intro (Live,
     * 1999)". The result is always wrapped in the listening_to string, even for a null item.
     */
    private String formatNowPlaying(AudioItem selected) {
        String value = "";
        if (selected != null) {
            String title = selected.title;
            if (title != null && title.length() > 0) {
                String artist = selected.artist;
                String album = selected.album;
                String year = selected.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    value = title + " (";
                    if (haveArtist) {
                        value += artist;
                        if (haveAlbum) {
                            value += ", " + album;
                        }
                        if (haveYear) {
                            value += ", " + year;
                        }
                    } else if (haveAlbum) {
                        value += album;
                        if (haveYear) {
                            value += ", " + year;
                        }
                    } else if (haveYear) {
                        value += year;
                    }
                    value += ")";
                } else {
                    value = title;
                }
                if (selected.hasShareableUri()) {
                    if (value.length() > 0) {
                        value += " ";
                    }
                    value += selected.uri;
                }
            } else {
                // Without a title the URI alone is used; a null or empty URI leaves the value
                // blank inside listening_to.
                String uri = selected.uri;
                if (uri != null && uri.length() > 0) {
                    value = selected.uri;
                }
            }
        }

        return getString(R.string.listening_to, value);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().
                getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio282840_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Below Android M (API 23) writing system settings needs no runtime grant, so it is assumed
     * allowed. From M on, the user must have granted it on the system settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Second step of the set-sound flow, after write-settings access. With storage write granted
     * it calls setAsRingtone at once, mapping code 1, 2 or 3 to the ringtone, notification or
     * alarm type; other codes do nothing. Otherwise it stores the code and row, may first explain
     * the need in a dialog, and requests the permission with the same code so
     * onRequestPermissionsResult can finish the job.
     */
    private void setAudioWithPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        int granted = PackageManager.PERMISSION_GRANTED;
        Context context = this;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(context, permission) != granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int buttonId)
                            {
                                switch (buttonId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The ringtone-type code doubles as the permission request
                                        // code; onRequestPermissionsResult switches on it to pick
                                        // the sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio282840.this,
                                                new String[]{
                                                        Manifest.permission
                                                                .WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(itemPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared after the synchronous call, since a finished request leaves nothing pending.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package with request code 50. onActivityResult then re-checks access and resumes
     * setAudioWithPermission with the stored code and row. Cancel or dismiss forgets them.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int buttonId)
                    {
                        switch (buttonId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package URI points the settings screen at this app's own
                                // entry.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.mivatra.sdfawertasdafasd"));
                                Audio282840.this.startActivityForResult(
                                        intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                });
    }

    /**
     * Asks the PlaylistManager service to read the saved playlist file, accepting a copy up to
     * maxAge milliseconds old. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, and NOT_LOADED falls through to expandPlaylist. onCreate and
     * onRestart pass 86400000 ms, one day, except that onCreate passes 0 while track info is
     * showing or pending.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.action.LOAD", null,
                this, Audio282840_PlaylistManager.class);
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282840_playlist.json");
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Makes preferredPlaylist the service's playlist while carrying over where the service is. If
     * the service holds a list that neither matches the activity's playlist nor is the same as the
     * preferred one, the method returns and leaves the service alone. Otherwise the service's
     * index is reused when it still points at the service's current item. If it does not, that
     * item is looked up in the preferred list, first as an item, then by URI.
     */
    private void syncServicePlaylist(Playlist preferredPlaylist) {
        if (audioService != null && preferredPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(preferredPlaylist)) {
                        return;
                    }
                    // Example: the service's list reports index 4, but its current item now sits
                    // elsewhere. If preferredPlaylist.indexOf finds that item at 2, index 2
                    // becomes current. When both lookups give -1, isValidIndex fails and the
                    // preferred list keeps its own index.
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = preferredPlaylist.indexOf(
                                    serviceItem);
                            if (currentIndex == -1) {
                                currentIndex =
                                        preferredPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (preferredPlaylist.isValidIndex(currentIndex)) {
                        preferredPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied so the new list reports the same playing,
                // paused or stopped state.
                preferredPlaylist.playbackState =
                        audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist at all, in which case the list is
            // handed over with no index or state copied.
            audioService.setPlaylist(preferredPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stores the text in statusText even when the view is missing. Instance state saves that
     * field, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no_track
     * string. The view is looked up lazily; playTrackAt and onStop null it so the next lookup
     * finds the current one.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Makes position the current index, hands the whole playlist to the service with auto-play
     * off, and sends the play action with TRACK_INDEX set to position. The item is checked through
     * the adapter, so nothing is sent when no adapter exists, the row has no item or the service
     * is not yet set. In those cases only the playlist's index moves.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selected =
                adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (selected != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",
                    position);
            startService(intent);
            // Nulling the cached title view makes the next updateSeekBar treat the title as unset
            // and fill it from the service's now-playing text.
            trackTitleView = null;

            // When unbound, binding with the same play intent lets onServiceConnected finish the
            // setup; an existing binding only needs the seek bar refreshed.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True only when the service holds a playlist equivalent to this screen's. The seek bar, the
     * play and pause buttons, the previous and next routing and every AudioServiceReceiver update
     * are gated on it, so a different list playing in the service does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when the service is playing
     * and the playlist is this screen's, so a foreign list that is playing still shows play here.
     */
    private void updatePlayPauseButtons(boolean playerIsPlaying) {
        boolean isPlaying = playerIsPlaying && isPlayingCurrentPlaylist();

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
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and,
     * for the ringtone type, a phone radio. Each failure shows a long toast naming the problem.
     * When all pass, SetRingtoneService receives the item, the playlist's folder and the type, and
     * it reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int itemPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selected = playlist.isValidIndex(itemPosition) ?
                        playlist.getItem(itemPosition) : null;

                if (selected != null) {
                    // Live-stream items are refused with a toast that names the sound type through
                    // getSoundTypeName.
                    if (selected.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.
                                                unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM",
                                selected);
                        intent.putExtra(
                                "com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's, stores its name under
     * PLAYLIST_MODE for getShuffleMode, updates the icon, and toasts only a non-empty message; the
     * menu path passes null. Turning shuffle on shuffles the local list, and shuffles the
     * service's list too unless hasSameOrder reports it already has the local order.
     */
    private void setPlaylistMode(ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (
                    playlist == null ||
                            !servicePlaylist.hasSameOrder(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The modes live in the named shared file, separate from the activity-private preferences
        // that saveListPosition uses; commit updates the stored value before returning.
        SharedPreferences preferences = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern for repeat. The service and the local playlist get the mode, its name is stored
     * under REPEAT_MODE, and the icon reflects it. The onClick cycle passes a toast message; the
     * menu handlers pass null and call this only while a playlist exists.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint to activeColor and keeps the current drawable. Every other
     * mode resets the drawable to the plain shuffle icon and uses inactiveColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat drawable and differ only by tint, dimmed versus
     * highlighted. ONE_TRACK switches to the repeat-one drawable in the highlighted tint.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeUtils.getAttributeColor(this,
                                    R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Creates the PlaylistAdapter on first use and afterwards swaps the playlist into it. It then
     * scrolls to the row saveListPosition stored under listIndex, or row 0 when none is stored. A
     * pending auto-start plays track 0 only if the service is stopped, or paused on another
     * playlist, so music already playing is not interrupted; the flag is cleared either way.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter listAdapter =
                        new PlaylistAdapter(this, this, this, playlist,
                                R.layout.audio_list_row_audio282840);
                recyclerView.setAdapter(listAdapter);
            } else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Reads the activity's own preferences, the file saveListPosition writes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int savedPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(savedPosition);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean isSameServicePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isSameServicePlaylist))
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Re-reads the seek bar. When the service holds this playlist, the bar is enabled and filled
     * from the service: max and total time from getDuration, progress and current time from
     * getPosition, with 0 and 0:00 standing in for -1. While playing, progressUpdater is scheduled
     * one second later and keeps rescheduling itself. Otherwise the bar is disabled and left as it
     * was.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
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
                // A user drag seeks only when this playlist is the service's, while the time label
                // follows the drag either way. setProgress calls made by the code arrive with
                // fromTouch false and are ignored.
                seekBar.setOnSeekBarChangeListener
                        (new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onProgressChanged(
                                    SeekBar seekBar, int progress,
                                    boolean fromTouch)
                            {
                                if (fromTouch && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormatter.
                                            format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(
                                    SeekBar seekBar)
                            {
                            }

                            @Override
                            public final void onStopTrackingTouch(
                                    SeekBar seekBar)
                            {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Coming back from the stopped state with an expandable playlist, ads are refreshed and the
     * manager's status picks the follow-up. EXPANDED triggers a fresh expansion; SAVED triggers a
     * reload accepting a one-day-old copy. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status =
                    Audio282840_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stores the scroll row and playback details before the screen may be destroyed, so
     * refreshList can scroll back later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binding with the START action creates the service if needed, and onServiceConnected does the
     * rest of the setup. Three receivers then listen for playback, ringtone and playlist-manager
     * broadcasts until onStop, and updateSeekBar paints whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent startIntent =
                    new Intent("com.mivatra.sdfawertasdafasd.audio.action.START",
                            null, this, AudioService.class);
            startIntent.putExtra(
                    "com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",
                    0);

            bindService(startIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reverses onStart so nothing updates this screen while it is stopped. An expandable playlist
     * is saved, the cache sync is cancelled, the service is unbound with both flags reset,
     * receivers are unregistered and nulled, and the refresh animation is collapsed. Unbinding
     * does not stop a service that was also started with startService, so a track started through
     * playTrackAt keeps playing.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding, leaving that
        // operation to write the file.
        if (playlistExpandable) {
            if (!Audio282840_PlaylistManager.
                    isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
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

        // Dropping the cached views makes the next lookups find them again in whatever layout is
        // current.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any track-info fetch so its callback does not open a dialog on a destroyed activity,
     * drops the pending item and releases the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        blinker.stop();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, under listIndex in
     * this activity's own preferences. With a playlist it also saves the playback state name and
     * the current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.
                    findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs are shown again after recreation, so these fields let onPrepareDialog
     * rebuild them: a pending item makes dialog 3 restart its fetch, and the info strings refill
     * dialog 2. The scroll offset is read from the live view only while dialog 2 is showing;
     * otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view =
                    trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * The order of setup matters. The controls stub is inflated before the buttons are looked up,
     * the recycler and layout manager exist before refreshList runs, and saved state is restored
     * before the playlist source is chosen. Three sources follow: a manager load or expansion
     * already running, whose broadcast delivers the list; a load from the saved file for
     * expandable playlists; or a list built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio282840_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = ColorUtils.getAppNameResId(this);
        }

        boolean isGettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            isGettingTrackInfo = pendingTrackInfoItem != null;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            // Redisplays the restored status at once, before the service reconnects and sends
            // fresh text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.
                            getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any auto-start request is forgotten when the activity is created.
        refreshPending = false;

        boolean isLoadingOrExpanding = Audio282840_PlaylistManager.
                isLoadingOrExpanding(this);
        if (isLoadingOrExpanding) {
            // Only a fresh start computes these; after recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio282840_track_types,
                        R.array.Audio282840_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh animation runs only for an expansion; a plain load in progress shows
            // none.
            if (Audio282840_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio282840_track_types,
                    R.array.Audio282840_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                long maxAge = 0L;
                // A day-old saved copy is normally acceptable, but while track info is showing or
                // being fetched the call passes 0 instead.
                if (!showingTrackInfo && !isGettingTrackInfo) {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the files, titles,
                // descriptions and types arrays, with the persisted modes and this class as owner,
                // so the list appears straight away without a manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio282840/playlist_768762_703316_282840";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio282840_track_files,
                        R.array.Audio282840_track_titles,
                        R.array.Audio282840_track_descriptions,
                        R.array.Audio282840_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means the toolbar theme's colours are used until onToolbarSwatchReady supplies a
        // colour.
        applyColorTheme(-1);
    }

    /**
     * Hands the current playlist to the manager through its static setPlaylist, then starts the
     * SAVE action. The intent carries only the filename, so the list travels through that static
     * slot and must be set first. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.action.SAVE", null,
                this, Audio282840_PlaylistManager.class);
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282840_playlist.json");
        Audio282840_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when nothing is stored; a stored
     * string that is not a ShuffleMode name makes valueOf throw. The playlist, service and
     * SEQUENTIAL fallbacks below are reached only when getSharedPreferences returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = ShuffleMode.valueOf(preferences.getString(
                    "PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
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
     * Same as getShuffleMode for the repeat mode: the REPEAT_MODE name from the shared file, OFF
     * when absent, and the playlist, service and OFF fallbacks only when the preferences object is
     * null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivatra.sdfawertasdafasd.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = RepeatMode.valueOf(preferences.getString(
                    "REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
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
     * Builds the two managed dialogs. Id 2 shows track info from the inflated layout kept in
     * trackInfoView; id 3 is an indeterminate progress dialog shown while info is fetched. Closing
     * dialog 2 by OK or back clears showingTrackInfo. Cancelling dialog 3 cancels the task and
     * removes the dialog so it is built afresh next time. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: // track info
                // Inflated with no parent because the AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3: // getting track info
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 the title always shows; every other
     * section shows its heading, rule and text only when its field is non-empty, and hides all
     * three otherwise. For dialog 3, being shown is what starts the fetch, so a dialog shown again
     * after recreation restarts it from the restored pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title falls back to the track_has_no_title string rather
                    // than hiding the line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(
                                R.string.track_has_no_title));
                    }
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll happens after the new text has been laid out;
                            // scrolling earlier would be limited by the old content height.
                            scroll.post(new Runnable() {
                                             @Override
                                             public final void run() {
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
        } else if (id == 3) {
            // Live streams fetch stream metadata unless their URI is null or equals lastBadHtml,
            // in which case the info dialog opens at once with no stream section. Other items read
            // their tags from the packaged asset or the remote file.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataFetchTask.LoadCallback callback = new MetadataFetchTask.LoadCallback() {
                            @Override
                            public final void onResult(
                                    ShoutcastInfo info)
                            {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public final void onError(String text, int code)
                            {
                                // Only codes -1 and -3 record the reported text; other errors
                                // record nothing.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = text;
                                }
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    // For items that are not live, the callback shows the fetched tags, and no
                    // stream section appears.
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(
                                TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
                    // Asset paths are resolved inside the playlist's folder: folder music with uri
                    // a.mp3 opens music/a.mp3, while an empty folder leaves the uri as it is.
                    // Without a playlist the constant folder is used. An asset that cannot be
                    // opened still shows the dialog, with no tags.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : "Audio282840/playlist_768762_703316_282840";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(getAssets().openFd(uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                                 @Override
                                                 public final void run() {
                                                     showTrackInfo(item, null);
                                                 }
                                             });
                            }
                        }
                    } else {
                        // Other items are fetched by URI in the background, and the same callback
                        // fills the dialog.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item means the fetch already ended or was cancelled before this show,
                // so the progress dialog is removed; posting defers that until the current show
                // has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. A null URI gives false, so such a
     * live item opens the dialog without fetching.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Finishes a live-stream fetch, a skipped stream fetch or a failed asset open. It clears the
     * in-flight state at once, then on the main thread swaps the progress dialog for dialog 2. The
     * artist, album and year sections are always hidden on this path. With metadata, the song
     * title follows after a blank line: item Radio and song Tune give Radio, two line separators,
     * then Tune.
     */
    void showTrackInfo(
            final AudioItem item,
            final ShoutcastInfo shoutcastInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String nl = System.getProperty("line.separator");
                    // Compared by reference with ShoutcastInfo.empty(), not by content, so any
                    // other instance fills the stream section even if its fields are blank.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl +
                                    shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline, and any other value as online.
                        // Listener counts and bitrate follow, one per line.
                        trackInfoShoutcast =
                                (shoutcastInfo.status != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                        nl +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                        nl +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                        nl +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                        nl +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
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

    /**
     * Lower-cases the constant prefix, giving audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Request 50 returns from the write-settings screen. If access is now granted and a request is
     * stored, it resumes through setAudioWithPermission; if access is still missing, the stored
     * request is dropped. Every result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingItemPosition != -1)
                {
                    setAudioWithPermission(pendingRequestCode,
                            pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ringtone-type codes reused as request codes. A grant finishes with
     * setAsRingtone for the stored row, while a denial or an empty result array, as from an
     * interrupted request, does nothing. Unknown codes go to the superclass, and the stored
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemPosition,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemPosition,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * A PHONE_TYPE_NONE device counts as having no telephony, which hides the ringtone menu entry
     * and refuses the ringtone type. A missing TelephonyManager is treated as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types have names; anything else throws. The callers here pass
     * only those three.
     */
    private String getSoundTypeName(int type) {
        String value;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                value = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                value = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                value = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return value;
    }

    /**
     * Reuses one Toast so quick taps replace its text instead of queueing separate toasts.
     */
    private void showToast(String message) {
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
     * If the menu item exists, its action view is expanded now; otherwise the request is
     * remembered and onCreateOptionsMenu replays it.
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
     * Collapses the action view when present and forgets any remembered start request.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // The track-info helpers call these around filling the fields; onPrepareDialog shows them.
    void updateTrackInfoViews() {
    }

    void prepareTrackInfoDialog() {
    }

    /**
     * One click listener serves OK and Cancel and tells them apart by button id. Dismissing with
     * back goes to the cancel listener, so callers clear pending state in all three paths.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).
                setMessage(message).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                    show();
    }

    /**
     * With -1, the highlight colour is the toolbar theme's primary text colour; otherwise the
     * given colour is used. The dimmed colour is the theme's secondary text colour derived from
     * it, or equal to it when no theme resolves. Transport icons and time texts get the highlight,
     * and the shuffle and repeat indicators get the dimmed tint until their update methods tint
     * them by mode.
     */
    private void applyColorTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId =
                    ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = toolbarColor;
        }
        inactiveColor = activeColor;
        int themeId =
                ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeId),
                    activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // These locals shadow the cached view fields, which stay untouched.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch other than -1 paints the controls background. The title colour then drives
     * applyColorTheme, where -1 again means the theme's colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(titleColor);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id carries the row, and onContextItemSelected
     * reads both back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info
     * needs a non-null item, and the ringtone entry needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the row from the item id and the action from the group id. Sound actions check
     * write-settings access first and storage permission second, and either may finish
     * asynchronously. Groups 11 to 19 drive the cache and playback services for the row. Unknown
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                String nowPlaying = formatNowPlaying(selected);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            ColorUtils.getAppName(this,
                                                    defaultColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Showing dialog 3 is what starts the fetch, in onPrepareDialog, so the item is
                // stored first.
                case 6: // track info
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.type.isLiveStream();
                            pendingTrackInfoItem = selected;
                            showDialog(3);
                        }
                    }
                    break;

                // Streams a downloadable, non-live item through the cache service. When that
                // service is not set, the same request goes out as a DOWNLOAD intent with AUTOPLAY
                // true. Group 12 below makes the same request with AUTOPLAY false.
                case 11: // stream
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() &&
                                !selected.type.isLiveStream())
                        {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                        selected.uri);
                                intent.putExtra(
                                        "com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
                                        true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // cache
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() &&
                                !selected.type.isLiveStream())
                        {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                        selected.uri);
                                intent.putExtra(
                                        "com.mivatra.sdfawertasdafasd.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;

                case 14: // play in background
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // play in foreground
                    playTrackAt(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the row is the current item of the playlist the
                // service holds, so a long-press on another row leaves playback alone.
                case 16: // pause
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets a row's saved position. For the service's current track it also seeks to
                // 0, and a set cache service gets progress 0 for that URI either way. The list
                // redraws only when one of these happened.
                case 18: // reset position
                    if (audioService != null && playlist != null) {
                        boolean isSameServicePlaylist =
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean needAdapterUpdate = false;
                        if (isSameServicePlaylist &&
                                playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(
                                        playlist.getUri(position), 0);
                            }
                            needAdapterUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                    playlist.getUri(position), 0);
                            needAdapterUpdate = true;
                        }
                        if (needAdapterUpdate) {
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file through the set cache service, or with a DELETE intent
                // when there is none.
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selected.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.mivatra.sdfawertasdafasd.extra.FROM_URI",
                                        selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * When enabled, the share item is forced onto the toolbar with its icon; otherwise it is
     * removed. The refresh item exists only when needRefreshAction is set, and an animation
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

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

    /**
     * Marks the submenu entries matching the persisted modes; any shuffle mode other than
     * SEQUENTIAL checks shuffle on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == ShuffleMode.
                        SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning false passes the item to the superclass as well. The shuffle entries do this even
     * after handling; the repeat entries do it when no playlist exists, leaving the mode
     * unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Share text prefers the service's now-playing text, ignored when it equals no_track,
            // plus a shareable URI. Without a service track it is built from the playlist's
            // current item, and an empty result falls back to the app name inside listening_to.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    int color = defaultColor;
                    nowPlaying = getString(R.string.listening_to,
                            ColorUtils.getAppName(this, color));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Asks the PlaylistManager to expand the resource arrays into a full playlist. A freshly built
     * list carrying the key, the persisted modes and this class as owner goes into the manager's
     * static slot first. The intent then names the four arrays and the file, and asks for a save
     * afterwards. The reply arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs
     * until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio282840_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio282840/playlist_768762_703316_282840";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Set before startService because the intent carries only resource ids and file settings,
        // not the list.
        Audio282840_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio282840_track_files);
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio282840_track_titles);
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio282840_track_descriptions);
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio282840_track_types);
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                "Audio282840_playlist.json");
        intent.putExtra(
                "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Play hands this playlist to the service and starts at the current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist; otherwise they
     * only move the local cursor and redraw the list, without starting playback. Shuffle toggles
     * and toasts the new state, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(
                            "com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records with the playlist and the service. It
     * returns whether any record changed, so onPostExecute can redraw the list. It reads the outer
     * activity through its activity field, which must be set before execute, and tests isCancelled
     * between items, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio282840 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheModified = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cleanup = CacheSettings.isStorageAvailable();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());

                    // Rows are compared with the service's current item only when the service
                    // holds this playlist; otherwise they are compared with AudioItem.empty().
                    AudioItem serviceItem = AudioItem.empty();
                    if (isSamePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameTrack(serviceItem);

                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem fileInfo = activity.cacheService.getItem(uri);
                                if (fileInfo.downloaded) {
                                    // A record marked downloaded is unmarked when storage is
                                    // unavailable or its file is missing. For example, with
                                    // storage available but no file at the cache path, downloaded
                                    // becomes false and the list will redraw.
                                    boolean cacheExists = cleanup && isCachedFile(uri);
                                    if (!cacheExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheModified = true;
                                    }
                                }
                                CacheState cacheState = fileInfo.state;
                                // Queued records start downloading when auto-download is on and
                                // the item is downloadable and not live. Records left PLAYING or
                                // STREAMING for any row other than the service's current one are
                                // reset to STOPPED.
                                if (autoDownload &&
                                        cacheState == CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(uri, false, false);
                                    }
                                } else if ((cacheState == CacheState.PLAYING
                                        || cacheState == CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isServiceItem))
                                {
                                    activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                    cacheModified = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // service's state; a stopped service leaves the record unchanged.
                            if (isSamePlaylist && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                        cacheModified = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                        cacheModified = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    cacheModified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem fileInfo = activity.cacheService.getItem(uri);
                                if (fileInfo.downloaded) {
                                    boolean cacheExists = cleanup && isCachedFile(uri);
                                    if (!cacheExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheModified = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheModified);
        }

        /**
         * Exists only for a non-empty URI whose cache path names an existing file.
         */
        private boolean isCachedFile(String uri) {
            boolean exists = false;

            if (activity.cacheService != null && uri != null && uri.length() > 0) {
                String path = activity.cacheService.getFilePath(uri);
                File file = new File(path);
                exists = file.exists();
            }

            return exists;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for a run that was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean cacheModified = ((Boolean) result).booleanValue();
            if (!isCancelled() && cacheModified) {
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
     * Polls the service once per second while it plays. When playback stops the chain ends, and
     * updateSeekBar or a Playing broadcast starts it again.
     */
    private class SeekBarUpdater implements Runnable {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows 0:00 in the time text.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    }

    private Runnable progressUpdater = new SeekBarUpdater();

    /**
     * Each tick flips the current-time text between visible and invisible to mark a paused track.
     * The state handlers stop it and force the text visible on Preparing, Stopped and Playing. The
     * tick interval is set inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist with
     * the persisted modes, sync it into the service and redraw. LOADED also saves and restarts the
     * paused blink; EXPANDED stops the refresh animation. NOT_LOADED starts an expansion, SAVED is
     * ignored, and ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // Computed before playlist is replaced. No service gives false, while a service
                // with no playlist or an equivalent one gives true, in which case the new list is
                // also handed to the service below.
                boolean isSamePlaylist = true;
                if (audioService == null) {
                    isSamePlaylist = false;
                } else {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        isSamePlaylist = false;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio282840_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's position and state into the new
                    // list when the lists correspond.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after a load rewrites the file with the modes just applied.
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean isSamePlaylist = true;
                if (audioService == null) {
                    isSamePlaylist = false;
                } else {
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSameAs(playlist)) {
                        isSamePlaylist = false;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio282840_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs even when the manager returned no playlist, so the animation never stays on
                // after an expansion reply.
                stopRefreshAnimation();
            } else if (!"com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivatra.sdfawertasdafasd.Audio282840.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status extra must name a PlaylistStatus constant; valueOf throws otherwise.
                String statusName = intent.getStringExtra(
                        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
     * All service broadcasts are ignored unless the service holds this playlist. STATE_CHANGED
     * updates the title, buttons, seek bar and blinking for the new state and redraws the rows.
     * NOW_PLAYING_TEXT_CHANGED sets the title, POSITION_CHANGED moves the bar, and ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(
                            "com.mivatra.sdfawertasdafasd.extra.STATE");
                    intent.getIntExtra(
                            "com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",
                            0);
                    // The STATE extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    PlaybackState state = PlaybackState.valueOf(stateName);
                    switch (state) {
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

                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)
                                        findViewById(R.id.seekbar);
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
                            // A stop blanks the title unless it already reads no_track.
                            if (statusText != null &&
                                    !statusText.equals(getString(
                                            R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Paused keeps the position, shows play again and starts the time blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                    // The rows are redrawn after every state change so row content that depends on
                    // playback state follows.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".
                        equals(action))
                {
                    // Empty text becomes no_track. Otherwise, while the service is stopped and the
                    // title shows something other than no_track, the title is blanked, matching
                    // the Stopped handler.
                    String nowPlaying = intent.getStringExtra(
                            "com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra counts as 0.
                    if (seekBar != null) {
                        int pos = intent.getIntExtra(
                                "com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra(
                            "com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
