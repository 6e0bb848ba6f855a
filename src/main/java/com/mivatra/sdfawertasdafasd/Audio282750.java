/*
 * Drives a screen that lists an audio playlist and controls playback through a bound AudioService,
 * mirroring the service's broadcasts in a seek bar, time labels, play and pause buttons and
 * shuffle and repeat indicators. onCreate builds the playlist straight from resource arrays, or
 * asks the Audio282750_PlaylistManager service to load or expand it; the manager answers with
 * broadcasts that replace the playlist, restore the service's current track and refresh the list.
 * onStart binds the player service and registers the receivers, and onStop saves, unbinds and
 * unregisters them. Shuffle and repeat modes live in a shared preferences file and are copied into
 * both the local and the service playlist. Track context menu choices lead through permission
 * steps to a ringtone service, share intents, cache actions, or a track info fetch that shows
 * dialog 3 while it runs and dialog 2 with the results.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The activity is itself the click, track-selection and context-menu listener, so refreshList
 * passes `this` three times to the PlaylistAdapter and track rows call back into onTrackSelected
 * and onCreateTrackContextMenu here.
 */
public class Audio282750 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Both are created in onCreate; the first fully visible position of the layout manager is
   * written to preferences by saveListState and scrolled back to by refreshList.
   */
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * Filled in by cacheConnection; every cache path checks it for null, and the download and delete
   * actions fall back to sending intents to AudioCacheService when it is absent.
   */
  private AudioCacheService cacheService;
  private boolean cacheBound = false;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSession listTask;
  /**
   * These views are looked up lazily with findViewById on first use; onStop sets trackTitleView
   * and seekBar back to null so the next lookup finds the views again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private View trackInfoView;


  /**
   * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
   * expands the refresh item. It is also kept across recreation through the saved instance state.
   */
  private boolean startProgressWhenReady;
  /**
   * True while dialog 2 shows track info; together with trackInfoScrollY it is saved and restored
   * so the dialog and its scroll position come back after recreation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;

  /**
   * -1 means the value has not been fetched yet; onCreate fills it once, and the share actions use
   * it to pick the app name for the fallback text.
   */
  int iconColorIndex = -1;

  /**
   * The two pending codes carry the chosen action (1 ringtone, 2 notification, 3 alarm) and the
   * track index across the rationale dialog, the write-settings screen and the permission result;
   * -1 in either means nothing is pending.
   */
  private int pendingRequestCode1 = -1;

  private int pendingRequestCode2 = -1;
  /**
   * Current playlist of this screen; it is null until built in onCreate or delivered by the
   * playlist manager, and many actions show an error toast or do nothing while it is null.
   */
  private Playlist playlist;
  /**
   * Overwritten in onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;


  /**
   * Receivers are created and registered in onStart only when null, and unregistered and set back
   * to null in onStop, so each start/stop pair registers them exactly once.
   */
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Controls whether the refresh item stays in the options menu; it follows playlistExpandable and
   * is saved across recreation.
   */
  private boolean needRefreshAction;
  /**
   * Cancelled with cancel(true) and dropped in onStop.
   */
  private CacheStateTask cacheStateTask;
  /**
   * The item whose track info is being fetched; it is saved as a parcelable so the fetch can
   * resume after recreation, and cleared when the fetch ends, fails or is cancelled.
   */
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;

  // Declaration of string variables
  String trackInfoTitle;
  /**
   * The track info fields are filled by setTrackInfo and the track info callbacks, read by
   * onPrepareDialog for dialog 2, and saved in onSaveInstanceState; an empty or null field hides
   * its section in the dialog.
   */
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Last text written to the track title view; it survives recreation through the saved state and
   * is compared with the no_track string to decide whether a stopped state clears the title.
   */
  private String statusText;

  /**
   * Compared by isNewBadHtml against a live stream's uri; saved and restored under the key
   * "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainedInstance;

  /**
   * Whether the playlist comes from the playlist manager; it decides between loading and building
   * in onCreate, and drives the reload in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set false in onCreate; while true, refreshList and onServiceConnected start the first track
   * and then clear it.
   */
  private boolean needsPlaylistLoad;
  /**
   * Last toolbar swatch color received in onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Initial tint values; applyThemeColors replaces both from the toolbar theme during onCreate.
   */
  private int themeColor = -536870913;
  private int iconColor = -536870913;

  private boolean shareActionEnabled = true;


  private static boolean debugEnabled = true;

  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed, so it posts to the main thread; track info results
   * and failures are posted through it before touching dialogs.
   */
  private final Handler handler = new Handler();

  /**
   * Display rotation recorded at the end of onCreate.
   */
  private int lastRotation = -1;

  // Navigation checker
  private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

  // Defines a Service Connection for binding to the audio cache service
  private ServiceConnection cacheConnection = new ServiceConnection() {

    // Called when the service is connected
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {

      // Get a reference to the service
      ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      // Takes the service instance from the binder's reference, marks the cache as bound and
      // queues the load of this screen's cache file.
      cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
      cacheBound = true;

      // Queue cache load
      cacheService.queueLoad("Audio282750_cache.dat");
    }

    // Called when the service is disconnected
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flags are reset; cacheService keeps its last reference.
      cacheBound = false;
      listTask = null;
    }
  };

  /**
   * serviceBinding is set when a bind is requested and serviceBound when playerConnection reports
   * the connection; onStart binds only when both are false so repeated starts do not bind twice,
   * and onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  /**
   * The menu flags gate both adding the context menu entries and acting on them in
   * onContextItemSelected.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again when the item is
   * removed; showRefreshAction and hideRefreshAction test it before touching the action view.
   */
  private MenuItem refreshMenuItem;

  // Toggles the visibility of the current time
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      // Each run flips the current time label; since blinkVisible starts false the first run hides
      // it and the next shows it, which gives the blinking time while paused.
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
   * Reads the mode from the shared preferences file under REPEAT_MODE with OFF as default. valueOf
   * either returns a constant or throws for an unknown name, so the fallback through the playlist,
   * the service and OFF runs only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode() {

    Playlist.RepeatMode repeatMode = null;

    // Get preferences
    SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (preferences != null) {
        String key = "REPEAT_MODE";
        String defaultMode = Playlist.RepeatMode.OFF.name();
        String modeName = preferences.getString(key, defaultMode);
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
   * Same scheme as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default; a stored name
   * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode shuffleMode = null;

    // Get preferences
    SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (preferences != null) {
        String key = "PLAYLIST_MODE";
        String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
        String modeName = preferences.getString(key, defaultMode);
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

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
   * manager counts as having a phone. The ringtone menu entry and setRingtoneFromItem both depend
   * on it.
   */
  private boolean hasPhoneService() {
    String phoneService = Context.TELEPHONY_SERVICE;
    Object systemService = getSystemService(phoneService);
    TelephonyManager telephonyManager = (TelephonyManager) systemService;
    if (telephonyManager != null) {
        int phoneType = telephonyManager.getPhoneType();
        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
    }
    return true;
  }

  /**
   * True only for a non-null html that differs from lastBadHtml; a null argument always gives
   * false. Example: lastBadHtml "u1" and html "u2" give true, html "u1" gives false and
   * onPrepareDialog then shows empty stream info without fetching.
   */
  private boolean isNewBadHtml(String html) {
    boolean isNew;

    if (html != null && !html.equals(lastBadHtml)) {
      isNew = true;
    } else {
      isNew = false;
    }

    return isNew;
  }

  /**
   * Needs a cache service and a non-empty uri, then asks the service for the local path of that
   * uri and checks the file on disk; the disk check is why CacheStateTask calls it from its
   * background thread.
   */
  private boolean isCachedFileAvailable(String uri) {
    return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Lowercases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Reconciles the cache service's per-item state with the player and with the files on disk on a
   * background thread, returning whether anything changed so onPostExecute can redraw the list.
   * The activity field must be set before execute, because every access goes through it.
   */
  final class CacheStateTask extends AsyncTask {
    // Member variables
    Audio282750 activity;

    @Override
    protected final Object doInBackground(Object[] parameters) {
      boolean hasChange;

      // Nothing can be compared without both a playlist and a cache service, so that case reports
      // no change.
      if (activity.playlist != null && activity.cacheService != null) {
        // Read once before the loop so every item is judged with the same storage and
        // auto-download settings.
        boolean checkAutoDelete = CacheSettings.isStorageAvailable();
        boolean doAutoDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          // Get current item from the audio service
          boolean isServicePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentPlayerItem;
          if (isServicePlaying) {
            currentPlayerItem = activity.audioService.getCurrentItem();
          } else {
            currentPlayerItem = AudioItem.empty();
          }

          int playlistSize = activity.playlist.size();
          hasChange = false;
          // isCancelled is checked on every iteration, so onStop's cancel(true) ends the scan
          // between items.
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);

            if (playlistItem != null) {
              String playlistItemUri = playlistItem.uri;
              boolean isCurrent = playlistItem.isSameTrack(currentPlayerItem);

              if (activity.cacheService.hasItem(playlistItemUri)) {
                // Reset the downloaded state unless the downloaded file can be found
                CacheItem cacheItem = activity.cacheService.getItem(playlistItemUri);
                // A downloaded flag survives only when storage is available and the cached file
                // exists; with storage unavailable every downloaded item is reset.
                if (cacheItem.downloaded && !(checkAutoDelete && activity.isCachedFileAvailable(playlistItemUri))) {
                  activity.cacheService.setDownloaded(playlistItemUri, false);
                  hasChange = true;
                }

                CacheItem.CacheState currentState = cacheItem.state;
                // Only items still in the QUEUED state are started, and only when they are
                // downloadable and not live streams; the download call passes false for its last
                // argument, unlike the download-and-play menu entry.
                if (doAutoDownload && currentState == CacheItem.CacheState.QUEUED) {
                  // Check whether we should auto-download this item
                  boolean needsDownload = playlistItem.isDownloadable() && !playlistItem.type.isLiveStream();
                  if (needsDownload) {
                    activity.cacheService.download(playlistItem.uri, false, false);
                  }
                } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                  // A PLAYING or STREAMING mark is stale when the service plays another playlist
                  // or another track, so it is reset to STOPPED.
                  if (!isServicePlaying || !isCurrent) {
                    // Reset cache state to stopped
                    activity.cacheService.setStatus(playlistItemUri, CacheItem.CacheState.STOPPED);
                    hasChange = true;
                  }
                }
              }

              // Check whether we should show that this is the currently playing item
              if (isServicePlaying && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    // Set cache state to streaming
                    activity.cacheService.setStatus(playlistItemUri, CacheItem.CacheState.STREAMING);
                    hasChange = true;
                  } else {
                    // Set cache state to playing
                    activity.cacheService.setStatus(playlistItemUri, CacheItem.CacheState.PLAYING);
                    hasChange = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(playlistItemUri, CacheItem.CacheState.PAUSED);
                  hasChange = true;
                }
              }
            }
          }
        } else {
          // Check whether any files have been deleted and thus the downloaded state should be reset
          int playlistSize = activity.playlist.size();
          hasChange = false;
          for (int i = 0; i < playlistSize && !isCancelled(); i++) {
            AudioItem playlistItem = activity.playlist.getItem(i);
            if (playlistItem != null) {
              String playlistItemUri = playlistItem.uri;
              if (activity.cacheService.hasItem(playlistItemUri)
                  && activity.cacheService.getItem(playlistItemUri).downloaded
                  && !(checkAutoDelete && activity.isCachedFileAvailable(playlistItemUri))) {
                activity.cacheService.setDownloaded(playlistItemUri, false);
                hasChange = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.cacheService;
        }
        // No playlist or no cache service means nothing was checked.
        hasChange = false;
      }

      // Boxed so it fits the raw AsyncTask result type; onPostExecute casts it back.
      return new Boolean(hasChange);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object parameter) {
      Boolean hasChange = (Boolean) parameter;

      // A cancelled task or an unchanged state leaves the list alone.
      if (!isCancelled() && hasChange && activity.recyclerView != null) {
        RecyclerView recyclerView = activity.recyclerView;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Pause shows and play hides only when isPlaying is true and the service holds this screen's
   * playlist. Example: the service plays another screen's list and isPlaying is true, yet play
   * stays visible here.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    final boolean showPlaying;
    if (isPlaying && isServicePlayingPlaylist()) {
      showPlaying = true;
    } else {
      showPlaying = false;
    }

    // Update play icon
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Update pause icon
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Builds an empty automatic playlist with the stored modes and hands it to the playlist manager
   * through its static setter before starting the EXPAND action, so the manager finds it when it
   * handles the intent. The extras name the resource arrays for files, titles, descriptions and
   * types, and ask for the result to be saved to Audio282750_playlist.json; the PLAYLIST_EXPANDED
   * broadcast later replaces this.playlist.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282750_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio282750.this);
    expander.key = "Audio282750/playlist_768762_703316_282750";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist automaticPlaylist = expander.build();
    Audio282750_PlaylistManager.setPlaylist(automaticPlaylist);

    expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282750_track_files);
    expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282750_track_titles);
    expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282750_track_descriptions);
    expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282750_track_types);

    expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282750_playlist.json");
    expandIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(expandIntent);

    // The refresh progress is hidden again by the receiver on PLAYLIST_EXPANDED or on an
    // ERROR_EXPANDING status.
    showRefreshAction();
  }

  /**
   * Creates the adapter on the first call, with this activity as its three listeners, and
   * afterwards only swaps the playlist into it; then scrolls to the index saved under listIndex in
   * the activity's own preferences, defaulting to 0.
   */
  void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282750));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Scroll to last known position
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        int defValue = 0;
        String key = "listIndex";
        int listScrollIndex = preferences.getInt(key, defValue);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listScrollIndex);
        }
      }

      // Runs only while needsPlaylistLoad is set and both playlist and service exist. Track 0
      // starts when the service is stopped, or paused on different tracks; example: paused on the
      // same tracks means nothing starts. The flag is cleared in every case so this happens once.
      if (needsPlaylistLoad && playlist != null && audioService != null) {
        Playlist newPlaylist = audioService.getPlaylist();
        boolean sameTracks = playlist.isSameAs(newPlaylist);

        // Check whether service is new or starting or has changed playlist
        boolean serviceIsStartingOrStarted = audioService.isStopped();
        boolean serviceIsNewOrHasNewPlaylist = audioService.isPaused() && !sameTracks;

        if (serviceIsStartingOrStarted || serviceIsNewOrHasNewPlaylist) {
          // Start playing playlist from the first track
          playTrackAt(0);
        }
        needsPlaylistLoad = false;
      }
    }
  }

  /**
   * Expands the refresh item's action view to show progress; if the menu is not built yet the
   * request is remembered for onCreateOptionsMenu.
   */
  private void showRefreshAction() {
    // Show progress on refresh icon
    if (refreshMenuItem != null) {
      MenuItem menuItem = refreshMenuItem;
      android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  /**
   * Always clears the deferred request, even when there is no menu item yet, so a later menu
   * creation does not show stale progress.
   */
  void hideRefreshAction() {
    // Clear progress on refresh icon
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Discards the track info dialog, so that the next showDialog builds it with the new fields.
   */
  void prepareTrackInfoDialog() {
    // removeDialog drops the cached dialog 2, so onCreateDialog inflates a new view on the next
    // showDialog.
    removeDialog(2);
  }

  /**
   * Writes the first fully visible row, the playback state name and the current index to the
   * activity's preferences; -1 from the layout manager (no row fully visible) is stored as 0.
   * commit writes synchronously, so the values are on disk when onPause returns.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == -1) {
        firstVisiblePosition = 0;
      }

      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor preferencesEditor = preferences.edit();
        if (preferencesEditor != null) {
          preferencesEditor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            preferencesEditor.putString("playerState", playlist.playbackState.name());
            preferencesEditor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          preferencesEditor.commit();
        }
      }
    }
  }

  /**
   * Sets the playlist's current index first, then plays only if the adapter has an item at that
   * index; recyclerView must already exist because getAdapter is called on it directly. The
   * service gets this playlist, start index 0 and autoplay off, then a play intent carrying
   * TRACK_INDEX.
   */
  private void playTrackAt(int listIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(listIndex);
    }
    boolean hasItem = false;

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    PlaylistAdapter playlistAdapter;
    if (adapter != null) {
      playlistAdapter = (PlaylistAdapter) adapter;
    } else {
      playlistAdapter = null;
    }
    AudioItem item;
    if (playlistAdapter != null) {
      Object trackItem = playlistAdapter.getItem(listIndex);
      item = (AudioItem) trackItem;
    } else {
      item = null;
    }
    if (item != null) {
      hasItem = true;
    }

    if (hasItem && audioService != null) {
      // Refresh state
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      String serviceAction = audioService.getPlayAction();
      Class<? extends AudioService> serviceClass = audioService.getClass();
      Context applicationContext = Audio282750.this;
      Intent playIntent = new Intent(serviceAction, null, applicationContext, serviceClass);

      playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", listIndex);
      startService(playIntent);

      // Update now playing text
      trackTitleView = null;

      // Bind to player service if not already bound
      if (!serviceBound) {
        serviceBinding = true;
        ServiceConnection connection = playerConnection;
        int bindFlags = BIND_AUTO_CREATE;
        bindService(playIntent, connection, bindFlags);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it with themeColor to highlight it; SEQUENTIAL
   * and any other mode reset the shuffle icon and tint it with iconColor.
   */
  private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          // Highlight the shuffle icon
          shuffleIndicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Sets the mode on the local playlist and reshuffles it for SHUFFLE. The service playlist gets
   * the same mode but is reshuffled only when hasSameOrder reports an order different from the
   * local one, so one that already matches keeps that order. The mode is then shown, stored under
   * PLAYLIST_MODE, and a non-empty message is toasted.
   */
  private void setShuffleMode(final Playlist.ShuffleMode newShuffleMode, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = newShuffleMode;

      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newShuffleMode;

      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean sameTracks;
        if (playlist != null) {
          sameTracks = servicePlaylist.hasSameOrder(playlist);
        } else {
          sameTracks = false;
        }
        if (!sameTracks) {
          servicePlaylist.shuffle();
        }
      }
    }

    // Refresh shuffle indicator
    updateShuffleIndicator(newShuffleMode);

    // Save setting
    SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (preferences != null) {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        Playlist.ShuffleMode shuffleMode = newShuffleMode;
        String modeName = shuffleMode.name();
        preferencesEditor.putString("PLAYLIST_MODE", modeName);
        preferencesEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ALL_TRACKS and ONE_TRACK end up tinted with themeColor and OFF with iconColor, because the
   * final setColorFilter replaces any earlier filter; only ONE_TRACK switches to the repeat-one
   * icon.
   */
  private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      Drawable repeatIcon;
      int repeatColor;
      switch (repeatMode) {
        case ALL_TRACKS:
          repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          // Highlight the repeat icon
          repeatColor = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
          repeatIndicator.setColorFilter(repeatColor);
          repeatColor = themeColor;
          break;
        case ONE_TRACK:
          // Highlight the repeat icon
          repeatColor = themeColor;
          repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          break;
        case OFF:
          repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatColor = iconColor;
          break;
        default:
          repeatIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          repeatColor = iconColor;
          break;
      }
      repeatIndicator.setImageDrawable(repeatIcon);
      repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service is told first, then the local playlist; the indicator, the REPEAT_MODE preference
   * and the optional toast follow as in setShuffleMode.
   */
  private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(newRepeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newRepeatMode;
    }

    // Refresh repeat indicator
    updateRepeatIndicator(newRepeatMode);

    // Save setting
    SharedPreferences preferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (preferences != null) {
      SharedPreferences.Editor preferencesEditor = preferences.edit();
      if (preferencesEditor != null) {
        Playlist.RepeatMode repeatMode = newRepeatMode;
        String modeName = repeatMode.name();
        preferencesEditor.putString("REPEAT_MODE", modeName);
        preferencesEditor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The playlist goes through the manager's static setter before the SAVE intent starts, so the
   * manager saves this exact object to Audio282750_playlist.json.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.action.SAVE", null, this, Audio282750_PlaylistManager.class);

    saveIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282750_playlist.json");
    Audio282750_PlaylistManager.setPlaylist(playlist);

    startService(saveIntent);
  }

  /**
   * Asks the manager to load Audio282750_playlist.json with the given maximum age in milliseconds;
   * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
   * onCreate passes 86,400,000 (24 hours) or 0.
   */
  private void loadPlaylist(final long maxAgeMilliSeconds) {
    Intent loadIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.action.LOAD", null, this, Audio282750_PlaylistManager.class);
    loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282750_playlist.json");
    loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
    startService(loadIntent);
  }

  /**
   * Copies the service's position into a freshly loaded playlist. When the service playlist does
   * not match the current one and is not the same as the new one, it returns without touching the
   * service. Otherwise the service index is kept if its item equals the service's current item,
   * else the new list is searched by item and then by uri. Example: service index 3 while its
   * current item sits at 5 in the new list, so indexOf gives 5.
   */
  private void restoreCurrentTrack(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Prepare playlist
        Playlist.prepare();

        // Restore current track (so that proper highlighting appears)
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // First try the same index
          int trackIndex = servicePlaylist.getCurrentIndex();
          // -1 from the search leaves the new playlist's index unchanged, because isValidIndex
          // rejects it.
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              trackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // Restore playback state
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      // Update service
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Handles the player service connection: it stores the service, syncs the seek bar and blinker,
   * merges playlists, and refreshes both indicators from the stored modes.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    // Called when the service is connected
    @Override
    public final void onServiceConnected(ComponentName name, IBinder iBinder) {

      // Get a reference to the service
      ServiceBinder serviceBinder = (ServiceBinder) iBinder;
      // From here on audioService is non-null, which updateSeekBar and the checks below rely on.
      audioService = (AudioService) serviceBinder.serviceReference.get();
      serviceBound = true;

      // Update the seek bar
      updateSeekBar();

      // Paused starts the blinker, while the Stopped, Playing and Preparing broadcasts stop it.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        // Set playlist
        Playlist newPlaylist = audioService.getPlaylist();
        // A non-empty service playlist with the same tracks replaces the local one, so the list
        // and the service share one object; a missing or empty service playlist receives the local
        // one instead.
        if (newPlaylist != null && newPlaylist.size() != 0) {
          // Check whether the playlists are the same
          if (playlist.isSameAs(newPlaylist)) {
            // Replace old playlist
            playlist = newPlaylist;

            // Update service
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // recyclerView must exist here, since getAdapter is called without a null check.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(newPlaylist);
            }
          }
        } else {
          // Update service
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // A pending first play waits for the service, because playTrackAt does nothing while
        // audioService is null.
        if (needsPlaylistLoad) {
          // Start playing
          playTrackAt(0);
          needsPlaylistLoad = false;
        }
      }

      // Refresh shuffle indicator
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      updateShuffleIndicator(shuffleMode);

      // Refresh repeat indicator
      Playlist.RepeatMode repeatMode = getRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    // Called when the service is disconnected
    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };

  // Service receivers

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isDone = "com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action);
      boolean isError = "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies the playlist manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED
   * triggers an expansion, and an ERROR with the ERROR_EXPANDING status hides the refresh
   * progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean isLoaded = "com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean notLoaded = "com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
      boolean isExpanded = "com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
      boolean isSaved = "com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
      boolean hasError = "com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.ERROR".equals(action);

      if (isLoaded) {
        // updateService starts true when a service exists; if the service holds a playlist it
        // becomes whether that playlist isSameAs the current one, compared before the replacement,
        // so a service playing another list keeps it.
        boolean updateService = audioService != null;
        if (audioService != null && audioService.getPlaylist() != null) {
          // Check whether this is the active playlist
          updateService = audioService.getPlaylist().isSameAs(playlist);
        }
        // The stored modes are read first and copied into the new playlist, since the loaded file
        // may carry other modes.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio282750_PlaylistManager.getPlaylist();

        if (newPlaylist != null) {
          // Replace old playlist
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Restore current track from service
          restoreCurrentTrack(playlist);

          // Refresh list
          refreshList();

          // Refresh shuffle indicator
          Playlist.ShuffleMode tmpShuffleMode = getShuffleMode();
          updateShuffleIndicator(tmpShuffleMode);

          // Refresh repeat indicator
          Playlist.RepeatMode tmpRepeatMode = getRepeatMode();
          updateRepeatIndicator(tmpRepeatMode);

          // Save playlist
          savePlaylist();

          // Update service
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          // Update the seek bar
          updateSeekBar();

          // Restarts the blinker when the service is paused on this playlist, since the receiver
          // may have missed the Paused broadcast.
          if (audioService != null && isServicePlayingPlaylist()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinker != null) {
                blinker.start();
              }
            }
          }
        }
      } else if (notLoaded) {
        // No saved playlist could be loaded; expand the playlist
        expandPlaylist();
      } else if (isExpanded) {
        // Same merge as for LOADED without the explicit save, because the expansion request
        // already asked the manager to save the result.
        boolean updateService = audioService != null;
        if (audioService != null && audioService.getPlaylist() != null) {
          // Check whether this is the active playlist
          updateService = audioService.getPlaylist().isSameAs(playlist);
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist newPlaylist = Audio282750_PlaylistManager.getPlaylist();

        if (newPlaylist != null) {
          // Replace old playlist
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Restore current track from service
          restoreCurrentTrack(playlist);

          // Refresh list
          refreshList();

          // Refresh shuffle indicator
          Playlist.ShuffleMode tmpShuffleMode = getShuffleMode();
          updateShuffleIndicator(tmpShuffleMode);

          // Refresh repeat indicator
          Playlist.RepeatMode tmpRepeatMode = getRepeatMode();
          updateRepeatIndicator(tmpRepeatMode);

          // Update service
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // Hide the refresh progress
        hideRefreshAction();
      } else if (!isSaved && hasError) {
        // Check what error occurred
        String statusName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status name that is not a PlaylistStatus constant; only
          // ERROR_EXPANDING has an effect.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              // Clear refresh progress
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
   * Every player broadcast is ignored unless the service holds this screen's playlist, so another
   * screen's playback does not move these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isServicePlayingPlaylist()) {

        if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
          intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);

          // The STATE extra must name a PlaybackState constant; valueOf throws for a missing or
          // unknown name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
            case Stopped:
              // Stopped resets the bar and time to zero, shows play, stops blinking with the label
              // left visible, and blanks the title unless it already shows the no_track text.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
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

              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                String clearText = "";
                setTrackTitle(clearText);
              }
              break;
            case Playing:
              // Playing re-reads duration and position, which also restarts the one-second
              // progress updates.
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
            case Preparing:
              // Preparing shows the new now playing text and the pause button at once, and zeroes
              // the position for the incoming track.
              if (audioService != null) {
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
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
            default:
              break;
          }

          // Redraws the list so row state follows the new playback state; recyclerView must exist
          // here.
          RecyclerView.Adapter adapter = Audio282750.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
          // Position updates only land when a seek bar has been cached by an earlier lookup;
          // onStop clears it.
          if (seekBar != null) {
            int defValue = 0;
            String key = "com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION";
            int pos = intent.getIntExtra(key, defValue);
            seekBar.setProgress(pos);
            String posText = TimeFormatter.format(pos);
            setCurrentTimeText(posText);
          }
        } else if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)) {

        } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
          // An empty text shows the no_track string; otherwise, while the service is stopped and
          // the title shows something other than no_track, the title is blanked instead.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else if (audioService != null) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              // Don't update if service has been stopped
              nowPlayingText = "";
            }
          }
          setTrackTitle(nowPlayingText);
        } else if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
          String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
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
   * Stores the text in statusText first so it is saved and restored across recreation even when
   * the view is missing.
   */
  private void setTrackTitle(String title) {
    // Store title for later
    statusText = title;

    // Show the now playing title
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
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

  private void setTotalTimeText(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Looks the seek bar up again on each call. It is enabled only when the service holds this
   * playlist; with a track the maximum is the duration, -1 positions and durations show 0:00, and
   * while playing progressUpdater is scheduled after 1000 ms. The change listener is replaced on
   * every call.
   */
  private void updateSeekBar() {
    // Get the seekbar
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean hasTrack = true;

      if (audioService == null || !isServicePlayingPlaylist()) {
        // No playlist is playing or playlist is not started yet
        hasTrack = false;
      }
      if (hasTrack) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          // Set max for the seek bar
          int seekBarMax = audioService.getDuration();
          seekBar.setMax(seekBarMax);

          // Fills the title only when the cached title view was dropped, as playTrackAt and onStop
          // do.
          if (trackTitleView == null) {
            String titleText = audioService.getNowPlayingText();
            setTrackTitle(titleText);
          }

          // Player has started
          int position = audioService.getPosition();
          boolean isValidPosition = position != -1;
          if (isValidPosition) {
            seekBar.setProgress(position);
            String currentTimeText = TimeFormatter.format(position);
            setCurrentTimeText(currentTimeText);
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int trackDuration = audioService.getDuration();
          isValidPosition = trackDuration != -1;
          if (isValidPosition) {
            String totalTimeText = TimeFormatter.format(trackDuration);
            setTotalTimeText(totalTimeText);
          } else {
            setTotalTimeText("0:00");
          }

          // Check if we are playing
          if (audioService.isPlaying()) {
            // Update seek bar every second
            long updateFrequencyMilliSeconds = 1000;
            seekBar.postDelayed(progressUpdater, updateFrequencyMilliSeconds);
          }
        } else {
          seekBar.setProgress(0);
        }

        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

          @Override
          public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isServicePlayingPlaylist()) {
                // Seek to the selected position
                audioService.seekTo(progress);
              }
              String progressText = TimeFormatter.format(progress);
              setCurrentTimeText(progressText);
            }
          }

          @Override
          public final void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(final SeekBar seekBar) {
          }
        };
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        // audioService is non-null here, because hasTrack is true only when the service exists.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Refreshes position and time text once per second; it reposts itself only while the service is
   * playing, so pausing, stopping or onStop clearing seekBar ends the chain.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          boolean isValidPosition = position != -1;
          if (isValidPosition) {
            seekBar.setProgress(position);
            String positionText = TimeFormatter.format(position);
            setCurrentTimeText(positionText);
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // Update seek bar every second
            long updateFrequencyMilliSeconds = 1000;
            seekBar.postDelayed(progressUpdater, updateFrequencyMilliSeconds);
          }
        }
      }
    }
  };

  /**
   * Inflates the music controls, wires the buttons, restores saved fields, and then obtains the
   * playlist: it waits on a running manager job, asks the manager to load, or builds the playlist
   * from resource arrays.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Initialize the Andromo activity
    super.onCreate(savedInstanceState);

    // Set the title for the activity
    setToolbarTitle(R.string.Audio282750_activity_title);

    // Get the music control view
    ViewStub layout = (ViewStub) findViewById(R.id.music_controls);
    if (layout != null) {
      // Inflate music control view
      layout.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout rather than
      // taking the stub's.
      layout.setInflatedId(-1);
      View inflatedView = layout.inflate();
      if (inflatedView == null) {
        layout.setVisibility(View.GONE);
      }
    }

    // Set up playback control listeners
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

    // Set up shuffle and repeat icons
    ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setOnClickListener(this);
    }
    ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setOnClickListener(this);
    }

    // Get the list view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // Create the layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get color index
    if (iconColorIndex == -1) {
      iconColorIndex = ColorUtils.getAppNameResId(Audio282750.this);
    }

    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      // Restore showing track info
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      // Restore last attempt to get bad ShoutCast HTML for item
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // Restore the item whose track info was being fetched
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

      // A pending fetch, or a dialog that was showing, counts as restoring track info and changes
      // the load age below.
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      } else {
        restoringTrackInfo = showingTrackInfo;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      int defaultScrollPosition = 0;
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", defaultScrollPosition);

      // Restore status text
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is put back on the title view straight away.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    // Retrieve the playlist
    needsPlaylistLoad = false;

    // While the manager is already loading or expanding, no new request is sent; its broadcast
    // will deliver the playlist, and only the expandable flag and the refresh progress are set up.
    boolean isPlaylistManager = Audio282750_PlaylistManager.isLoadingOrExpanding(Audio282750.this);
    if (!isPlaylistManager) {
      // Store whether the playlist is expandable
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio282750_track_types, R.array.Audio282750_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;
        // 86,400,000 ms is 24 hours; a max age of 0 is passed instead when track info was shown or
        // being fetched.
        long expirationMs = 86400000;
        if (showingTrackInfo || restoringTrackInfo) {
          expirationMs = 0;
        }

        // Attempt to load the playlist
        loadPlaylist(expirationMs);
      } else {
        // Create the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio282750.this);
        expander.key = "Audio282750/playlist_768762_703316_282750";

        expander = expander.fromResources(Audio282750.this, R.array.Audio282750_track_files, R.array.Audio282750_track_titles, R.array.Audio282750_track_descriptions, R.array.Audio282750_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();

        // Refresh list
        refreshList();
      }
    } else {
      // Get whether the playlist is expandable
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio282750_track_types, R.array.Audio282750_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio282750_PlaylistManager.isExpanding(Audio282750.this)) {
        showRefreshAction();
      }
    }

    // Let the volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Inject an ad
    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      int rotation = display.getRotation();
      lastRotation = rotation;
    }

    // -1 tells applyThemeColors to derive the colors from the toolbar theme.
    applyThemeColors(-1);
  }

  /**
   * Pins the share item with its icon when sharing is enabled, otherwise removes it; keeps the
   * refresh item only while needRefreshAction is true, remembering it for the progress calls.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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
      // Find the refresh menu item
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A refresh progress requested before the menu existed is applied now that the item is
      // available.
      if (startProgressWhenReady) {
        // Show progress on refresh icon when playlist is being expanded
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    boolean handled = false;
    return super.onCreateOptionsMenu(menuInflater, menu, handled);
  }

  /**
   * Shuffle items set hasHandled false, so the super implementation also runs and its result is
   * returned; repeat items with a playlist return true without calling super. Example:
   * shuffle_mode_on runs setShuffleMode, then returns whatever super.onOptionsItemSelected
   * returns.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean hasHandled = true;
    final int itemId = item.getItemId();

    switch (itemId) {
      case R.id.refresh: {
        // Store list position
        saveListState();

        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case R.id.goto_current_track: {
        // Display a message about this not being supported yet
        Toast.makeText(Audio282750.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        final String message = null;
        setShuffleMode(shuffleMode, message);
        hasHandled = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        final String message = null;
        setShuffleMode(shuffleMode, message);
        hasHandled = false;
        break;
      }
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          final String message = null;
          setRepeatMode(repeatMode, message);
        } else {
          hasHandled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          final String message = null;
          setRepeatMode(repeatMode, message);
        } else {
          hasHandled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          final String message = null;
          setRepeatMode(repeatMode, message);
        } else {
          hasHandled = false;
        }
        break;
      case R.id.share: {
        // Include currently playing track (if any)
        String nowPlaying = "";
        // With a playing track the text is the listening_to string around the now playing text,
        // plus the item uri when it is shareable; without a service track, the local current item
        // is formatted by buildNowPlayingText.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, nowPlayingText);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.hasShareableUri()) {
              if (nowPlaying.length() > 0) {
                nowPlaying = nowPlaying + " ";
              }
              nowPlaying = nowPlaying + currentItem.uri;
            }
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
        }

        // Nothing to share falls back to listening_to with the app name chosen by iconColorIndex.
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to, ColorUtils.getAppName(this, iconColorIndex));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(shareIntent);
        break;
      }
      case R.id.stop:
        if (audioService != null) {
          String stopAction = audioService.getStopAction();
          Class<? extends AudioService> audioClass = audioService.getClass();
          Intent stopIntent = new Intent(stopAction, null, this, audioClass);
          startService(stopIntent);
        }
        break;
      default:
        hasHandled = false;
        break;
    }

    if (!hasHandled && !super.onOptionsItemSelected(item)) {
      hasHandled = false;
    } else {
      hasHandled = true;
    }

    return hasHandled;
  }

  /**
   * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
   * is shown; an unknown repeat mode checks repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set correct check box for shuffle
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    boolean hasSubMenu = shuffleItem != null;
    if (hasSubMenu) {
      Menu shuffleSubMenu = shuffleItem.getSubMenu();
      hasSubMenu = shuffleSubMenu != null;
      if (hasSubMenu) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        boolean isShuffleOff = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
        int checkedItemId;
        if (isShuffleOff) {
          checkedItemId = R.id.shuffle_mode_off;
        } else {
          checkedItemId = R.id.shuffle_mode_on;
        }
        MenuItem checkedItem = shuffleSubMenu.findItem(checkedItemId);

        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    // Set correct check boxes for repeat
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    hasSubMenu = repeatItem != null;
    if (hasSubMenu) {
      Menu repeatSubMenu = repeatItem.getSubMenu();
      hasSubMenu = repeatSubMenu != null;
      if (hasSubMenu) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedItemId;
        switch (repeatMode) {
          case OFF:
            checkedItemId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            checkedItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            checkedItemId = R.id.repeat_mode_all;
            break;
          default:
            checkedItemId = R.id.repeat_mode_off;
            break;
        }
        MenuItem checkedItem = repeatSubMenu.findItem(checkedItemId);

        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Stops the blinker, cancels any running track info fetch and forgets the service reference, so
   * later callbacks see audioService as null.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    blinker.stop();

    // Cancel any outstanding track info task
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    audioService = null;
  }

  /**
   * Only expandable playlists react when the activity comes back: the ads are refreshed, and a
   * manager status of EXPANDED triggers a new expansion while SAVED triggers a reload with a
   * 24-hour max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refreshAds();
      PlaylistStatus playlistStatus = Audio282750_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the audio service
    if (!serviceBound && !serviceBinding) {
      // The flag is set before bindService so another onStart before the connection does not bind
      // twice.
      serviceBinding = true;
      Intent startIntent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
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

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282750.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Before the connection arrives audioService may still be null, which disables the seek bar;
    // onServiceConnected runs updateSeekBar again.
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding it, cancels the
   * cache task, unbinds the player, unregisters the three receivers, drops cached views and clears
   * refresh progress.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio282750_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheStateTask != null) {
      cacheStateTask.cancel(true);
      cacheStateTask = null;
    }

    // Unbind from the audio service
    if (serviceBound) {
      unbindService(playerConnection);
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

    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  /**
   * Keys here must match those read in onCreate, including "LastBad7Html". The dialog scroll
   * position is captured only while track info is shown and its view exists; otherwise no scroll
   * key is written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Remember that we were getting track info
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    // Remember last attempt to get bad ShoutCast HTML for item
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    // Remember showing track info
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      // Remember current scroll position if components exist
      if (trackInfoView != null) {
        int id = R.id.scrollview;
        View scrollView = trackInfoView.findViewById(id);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }

    // Remember track info
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Store status text
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Saves the list position and playback state each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();

    saveListState();
    retainedInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Dialog 2 inflates a fresh track info view and clears showingTrackInfo on OK or cancel. Dialog
   * 3 is an indeterminate progress dialog; cancelling it stops the running fetch and removes the
   * dialog so the next showDialog(3) builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    if (id == 2) {
      LayoutInflater inflater = LayoutInflater.from(this);
      int resourceNum = R.layout.audio_track_info;
      trackInfoView = inflater.inflate(resourceNum, null);
      DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(final DialogInterface dialog, final int button) {
          showingTrackInfo = false;
        }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(final DialogInterface dialog) {
          showingTrackInfo = false;
        }
      };
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, positiveListener).setOnCancelListener(cancelListener).create();
    } else if (id == 3) {
      Context context = this;
      final ProgressDialog fetchingDialog = new ProgressDialog(context);
      int resourceId = R.string.getting_track_info;
      String trackInfoText = getString(resourceId);
      fetchingDialog.setMessage(trackInfoText);
      fetchingDialog.setIndeterminate(true);
      DialogInterface.OnCancelListener fetchingListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(final DialogInterface dialog) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      };
      fetchingDialog.setOnCancelListener(fetchingListener);
      return fetchingDialog;
    } else {
      return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 is filled from the track info fields: a missing title shows track_has_no_title, and
    // the artist, album, year, stream and description sections each hide their heading, line and
    // text when their field is null or empty.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        int viewId = R.id.title_text;
        TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(viewId);
        if (trackInfoTitleView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            trackInfoTitleView.setText(trackInfoTitle);
          } else {
            int resourceId = R.string.track_has_no_title;
            String trackInfoText = getString(resourceId);
            trackInfoTitleView.setText(trackInfoText);
          }
        }

        viewId = R.id.artist_heading;
        View trackInfoArtistHeading = trackInfoView.findViewById(viewId);
        viewId = R.id.artist_line;
        View trackInfoArtistLine = trackInfoView.findViewById(viewId);
        viewId = R.id.artist_text;
        TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(viewId);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (trackInfoArtistHeading != null) {
            trackInfoArtistHeading.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistLine != null) {
            trackInfoArtistLine.setVisibility(View.VISIBLE);
          }
          if (trackInfoArtistView != null) {
            trackInfoArtistView.setText(trackInfoArtist);
            trackInfoArtistView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoArtistHeading != null) {
            trackInfoArtistHeading.setVisibility(View.GONE);
          }
          if (trackInfoArtistLine != null) {
            trackInfoArtistLine.setVisibility(View.GONE);
          }
          if (trackInfoArtistView != null) {
            trackInfoArtistView.setVisibility(View.GONE);
          }
        }

        viewId = R.id.album_heading;
        View trackInfoAlbumHeading = trackInfoView.findViewById(viewId);
        viewId = R.id.album_line;
        View trackInfoAlbumLine = trackInfoView.findViewById(viewId);
        viewId = R.id.album_text;
        TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(viewId);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (trackInfoAlbumHeading != null) {
            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
          }
          if (trackInfoAlbumLine != null) {
            trackInfoAlbumLine.setVisibility(View.VISIBLE);
          }
          if (trackInfoAlbumView != null) {
            trackInfoAlbumView.setText(trackInfoAlbum);
            trackInfoAlbumView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoAlbumHeading != null) {
            trackInfoAlbumHeading.setVisibility(View.GONE);
          }
          if (trackInfoAlbumLine != null) {
            trackInfoAlbumLine.setVisibility(View.GONE);
          }
          if (trackInfoAlbumView != null) {
            trackInfoAlbumView.setVisibility(View.GONE);
          }
        }

        viewId = R.id.year_heading;
        View trackInfoYearHeading = trackInfoView.findViewById(viewId);
        viewId = R.id.year_line;
        View trackInfoYearLine = trackInfoView.findViewById(viewId);
        viewId = R.id.year_text;
        TextView trackInfoYearView = (TextView) trackInfoView.findViewById(viewId);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (trackInfoYearHeading != null) {
            trackInfoYearHeading.setVisibility(View.VISIBLE);
          }
          if (trackInfoYearLine != null) {
            trackInfoYearLine.setVisibility(View.VISIBLE);
          }
          if (trackInfoYearView != null) {
            trackInfoYearView.setText(trackInfoYear);
            trackInfoYearView.setVisibility(View.VISIBLE);
          }
        } else {
          if (trackInfoYearHeading != null) {
            trackInfoYearHeading.setVisibility(View.GONE);
          }
          if (trackInfoYearLine != null) {
            trackInfoYearLine.setVisibility(View.GONE);
          }
          if (trackInfoYearView != null) {
            trackInfoYearView.setVisibility(View.GONE);
          }
        }

        viewId = R.id.shoutcast_heading;
        View shoutcastHeading = trackInfoView.findViewById(viewId);
        viewId = R.id.shoutcast_line;
        View shoutcastLine = trackInfoView.findViewById(viewId);
        viewId = R.id.shoutcast_text;
        TextView shoutcastView = (TextView) trackInfoView.findViewById(viewId);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        viewId = R.id.description_heading;
        final View descriptionHeading = trackInfoView.findViewById(viewId);
        viewId = R.id.description_line;
        final View descriptionLine = trackInfoView.findViewById(viewId);
        viewId = R.id.description_text;
        final TextView descriptionView = (TextView) trackInfoView.findViewById(viewId);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            viewId = R.id.scrollview;
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(viewId);
            if (scrollView != null) {
              // The scroll is posted so it runs after the new text has been laid out; scrolling
              // right away would clamp to the old content height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  int yPosition = trackInfoScrollY;
                  scrollView.scrollTo(0, yPosition);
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
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Preparing dialog 3 starts the fetch for gettingTrackInfoItem; a null item posts
      // TrackInfoErrorTask.
      final AudioItem audioItem = gettingTrackInfoItem;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // For a live stream whose uri equals lastBadHtml, empty stream info is shown without a
          // network request; other live streams start a MetadataFetchTask on the uri.
          if (!isNewBadHtml(audioItem.uri)) {
            ShoutcastInfo emptyInfo = ShoutcastInfo.empty();
            showTrackInfo(audioItem, emptyInfo);
          } else {
            gettingTrackInfoItem = audioItem;
            MetadataFetchTask.LoadCallback shoutcastCallback = new MetadataLoadListener(Audio282750.this, audioItem);
            MetadataFetchTask task = new MetadataFetchTask(shoutcastCallback);
            trackInfoTask = task;
            String url = audioItem.uri;
            task.execute(new String[]{url});
          }
        } else {
          gettingTrackInfoItem = audioItem;
          TrackInfoCallback trackInfoCallback = new Audio282750_TrackInfoCallback(Audio282750.this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
            trackInfoTask = assetTask;
            try {
              String uri = audioItem.uri;
              final String FOLDER_SEPARATOR = "/";
              // Asset uris are resolved under the playlist folder, or this screen's default folder
              // when there is no playlist, and an empty folder leaves the uri as is. Example:
              // folder "f" and uri "a.mp3" open "f/a.mp3".
              String folder = this.playlist != null ? this.playlist.folder : "Audio282750/playlist_768762_703316_282750";
              if (folder != null && !"".equals(folder)) {
                uri = folder + FOLDER_SEPARATOR + uri;
              }
              AssetFileDescriptor fileDescriptor = getAssets().openFd(uri);
              assetTask.execute(new AssetFileDescriptor[]{fileDescriptor});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                Runnable failureHandler = new TrackInfoDisplayTask(this, audioItem);
                handler.post(failureHandler);
              }
            }
          } else {
            // Non-asset uris are read by a RemoteInfoTask with the same callback.
            RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoCallback);
            trackInfoTask = remoteTask;
            String url = audioItem.uri;
            remoteTask.execute(new String[]{url});
          }
        }
      } else {
        if (handler != null) {
          Runnable clearTrackInfo = new TrackInfoErrorTask(this);
          handler.post(clearTrackInfo);
        }
      }
    }
  }

  /**
   * ShoutcastInfo.empty() is compared by identity, so only that instance or null gives the plain
   * title and an empty stream section. Otherwise the title gets the song title after two line
   * separators, e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune"; the stream
   * section lists status, listeners, peak, maximum and bitrate. Artist, album and year are always
   * cleared.
   */
  private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
    if (info != null && info != ShoutcastInfo.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      trackInfoShoutcast = new StringBuilder()
          .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
          .append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    } else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the fetch state immediately, then on the handler removes the progress dialog, fills the
   * fields, resets the scroll to the top and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Play gives the service this playlist and starts at its current index, or 0 with no playlist.
   * Prev and next go to the service only when it holds this playlist; otherwise they move the
   * local index and redraw the list, and with no playlist they toast an error.
   */
  @Override
  public void onClick(View item) {
    if (item != null) {
      int viewId = item.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          String playAction = audioService.getPlayAction();
          Class<? extends AudioService> audioClass = audioService.getClass();
          final Intent playIntent = new Intent(playAction, null, this, audioClass);

          int currentIndex;
          if (playlist != null) {
            currentIndex = playlist.getCurrentIndex();
          } else {
            currentIndex = 0;
          }
          playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", currentIndex);
          playIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
          startService(playIntent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        String pauseAction;
        Class<? extends AudioService> pauseClass;
        if (audioService != null) {
          pauseAction = audioService.getPauseAction();
          pauseClass = audioService.getClass();
          Intent pauseIntent = new Intent(pauseAction, null, this, pauseClass);
          startService(pauseIntent);
        }
      } else if (viewId == R.id.stop) {
        String stopAction;
        Class<? extends AudioService> stopClass;
        if (audioService != null) {
          stopAction = audioService.getStopAction();
          stopClass = audioService.getClass();
          Intent stopIntent = new Intent(stopAction, null, this, stopClass);
          startService(stopIntent);
        }
      } else if (viewId == R.id.prev) {
        if (isServicePlayingPlaylist()) {
          String prevAction = audioService.getPreviousAction();
          Class<? extends AudioService> prevClass = audioService.getClass();
          Intent prevIntent = new Intent(prevAction, null, this, prevClass);
          startService(prevIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Context context = Audio282750.this;
          int messageId = R.string.error_no_playlist;
          int length = Toast.LENGTH_LONG;
          Toast.makeText(context, messageId, length).show();
        }
      } else if (viewId == R.id.next) {
        if (isServicePlayingPlaylist()) {
          String nextAction = audioService.getNextAction();
          Class<? extends AudioService> nextClass = audioService.getClass();
          Intent nextIntent = new Intent(nextAction, null, this, nextClass);
          startService(nextIntent);
        } else if (playlist != null) {
          Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
          playlist.advance(advanceReason);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Context context = Audio282750.this;
          int messageId = R.string.error_no_playlist;
          int length = Toast.LENGTH_LONG;
          Toast.makeText(context, messageId, length).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        boolean isShuffleOff = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
        int resourceId;
        String message;
        if (isShuffleOff) {
          shuffleMode = Playlist.ShuffleMode.SHUFFLE;
          resourceId = R.string.audio_shuffle_is_on;
          message = getString(resourceId);
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
          resourceId = R.string.audio_shuffle_is_off;
          message = getString(resourceId);
        }
        setShuffleMode(shuffleMode, message);
      } else if (viewId == R.id.indicator_repeat) {
        // The repeat icon cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int resourceId;
        String message;
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            resourceId = R.string.repeating_current_song;
            message = getString(resourceId);
            setRepeatMode(repeatMode, message);
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            resourceId = R.string.repeating_all_songs;
            message = getString(resourceId);
            setRepeatMode(repeatMode, message);
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            resourceId = R.string.repeat_is_off;
            message = getString(resourceId);
            setRepeatMode(repeatMode, message);
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * True when both exist and the local playlist isSameAs the service's; the playback state is not
   * checked, so a paused or stopped service on this playlist also counts.
   */
  private boolean isServicePlayingPlaylist() {
    boolean isPlaying = false;

    // Check whether the service is playing this playlist
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      isPlaying = playlist.isSameAs(servicePlaylist);
    }

    return isPlaying;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio282750_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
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
    boolean isReachable = parentChecker.isReachable(this, "material");
    return isReachable;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Negative indexes are ignored; others start playback of that row.
   */
  @Override
  public void onTrackSelected(final int index) {
    if (index >= 0) {
      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
    }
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
   * Checks, in order, that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream, and for the ringtone type that the device has a phone; each failure
   * shows its own toast. Only then is SetRingtoneService started with the item, its folder and the
   * type.
   */
  private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
    String stateName = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(stateName)) {
      if (playlist != null) {
        AudioItem audioItem = null;
        boolean hasAudioItem = playlist.isValidIndex(itemIndex);
        if (hasAudioItem) {
          audioItem = playlist.getItem(itemIndex);
        }

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Context context = Audio282750.this;
            int resourceId = R.string.unable_to_set_live_stream;
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(resourceId, ringtoneTypeName);
            int length = Toast.LENGTH_LONG;
            Toast.makeText(context, message, length).show();
          } else {
            final int RINGTONE_TYPE = RingtoneManager.TYPE_RINGTONE;
            if (!hasPhoneService() && ringtoneType == RINGTONE_TYPE) {
              Context context = Audio282750.this;
              int messageId = R.string.unable_to_set_ringtone_on_wifi;
              int length = Toast.LENGTH_LONG;
              Toast.makeText(context, messageId, length).show();
            } else {
              Intent ringtoneIntent = new Intent(Audio282750.this, SetRingtoneService.class);
              ringtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
              ringtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              ringtoneIntent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(ringtoneIntent);
            }
          }
        } else {
          Context context = Audio282750.this;
          int messageId = R.string.error_could_not_get_selected_item;
          int length = Toast.LENGTH_LONG;
          Toast.makeText(context, messageId, length).show();
        }
      } else {
        Context context = Audio282750.this;
        int messageId = R.string.error_no_playlist;
        int length = Toast.LENGTH_LONG;
        Toast.makeText(context, messageId, length).show();
      }
    } else {
      Context context = Audio282750.this;
      int resourceId = R.string.unable_to_set_no_external_storage;
      String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
      String message = getString(resourceId, ringtoneTypeName);
      int length = Toast.LENGTH_LONG;
      Toast.makeText(context, message, length).show();
    }
  }

  /**
   * Maps the three RingtoneManager types to display strings; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String ringtoneTypeName;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        int ringtoneResourceId = R.string.ringtone;
        ringtoneTypeName = getString(ringtoneResourceId);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        int notificationResourceId = R.string.notification_sound;
        ringtoneTypeName = getString(notificationResourceId);
        break;
      case RingtoneManager.TYPE_ALARM:
        int alarmResourceId = R.string.alarm_sound;
        ringtoneTypeName = getString(alarmResourceId);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return ringtoneTypeName;
  }

  /**
   * Example: title "Song", artist "A", no album, year "1970" gives "Song (A, 1970)". The uri is
   * appended when hasShareableUri is true. With no title the uri alone is used. The text is always
   * wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Display current track
    int nowPlayingResourceId = R.string.listening_to;
    String trackText = "";
    if (item != null) {
      String itemTitle = item.title;
      if (itemTitle != null && itemTitle.length() > 0) {
        String itemArtist = item.artist;
        String itemAlbum = item.album;
        String itemYear = item.year;
        boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
        boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
        boolean hasYear = itemYear != null && itemYear.length() > 0;
        // The bracket lists whichever of artist, album and year are present, separated by commas;
        // example: title "T" with only album "B" gives "T (B)".
        if (hasArtist || hasAlbum || hasYear) {
          trackText = itemTitle + " (";
          if (hasArtist) {
            trackText = trackText + itemArtist;
            if (hasAlbum) {
              trackText = trackText + ", " + itemAlbum;
            }
            if (hasYear) {
              trackText = trackText + ", " + itemYear;
            }
          } else if (hasAlbum) {
            trackText = trackText + itemAlbum;
            if (hasYear) {
              trackText = trackText + ", " + itemYear;
            }
          } else if (hasYear) {
            trackText = trackText + itemYear;
          }
          trackText = trackText + ")";
        } else {
          trackText = itemTitle;
        }
        if (item.hasShareableUri()) {
          if (trackText.length() > 0) {
            trackText = trackText + " ";
          }
          trackText = trackText + item.uri;
        }
      } else {
        trackText = "";
        String itemUri = item.uri;
        if (itemUri != null && itemUri.length() > 0) {
          trackText = item.uri;
        }
      }
    }

    String trackTitle = getString(nowPlayingResourceId, trackText);

    return trackTitle;
  }

  /**
   * Stores the two codes for later use. With the permission granted, the action runs at once from
   * the first code (1 ringtone, 2 notification, 3 alarm) using the second as track index, and the
   * codes are cleared. Otherwise the first code is the request code, so onRequestPermissionsResult
   * maps 1, 2 or 3 back to a ringtone type.
   */
  private void requestStoragePermission(final int requestCodeIndex1, final int requestCodeIndex2) {
    // Store the request codes; they are used when the permission result arrives
    pendingRequestCode1 = requestCodeIndex1;
    pendingRequestCode2 = requestCodeIndex2;

    // Check permission
    int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain why the permission is needed before asking again
        int title = R.string.file_save_permission_request;
        String message = getString(title);

        // Create listeners
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int button) {
            switch (button) {
              case DialogInterface.BUTTON_POSITIVE: // Yes button
                // Attempt to request permission again
                ActivityCompat.requestPermissions(Audio282750.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode1);
                break;

              case DialogInterface.BUTTON_NEGATIVE: // No button
              default:
                // Remove extra info
                pendingRequestCode1 = -1;
                pendingRequestCode2 = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            // Remove extra info
            pendingRequestCode1 = -1;
            pendingRequestCode2 = -1;
          }
        };

        // Show a dialog explaining why this permission is needed
        showConfirmDialog(message, listener, onCancelListener);
      } else {
        // Request storage access permission
        ActivityCompat.requestPermissions(Audio282750.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodeIndex1);
      }
    } else {
      // Set ringtone immediately
      switch (requestCodeIndex1) {
        case 1:
          setRingtoneFromItem(requestCodeIndex2, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFromItem(requestCodeIndex2, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFromItem(requestCodeIndex2, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      // Clear requested codes
      pendingRequestCode1 = -1;
      pendingRequestCode2 = -1;
    }
  }

  /**
   * The same click listener serves OK and Cancel; it tells them apart by the button value.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();

  }

  /**
   * One Toast is created and reused, so a new message replaces the text of the one shown instead
   * of queuing behind it.
   */
  private void showToast(final String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        Context context = Audio282750.this;
        int length = Toast.LENGTH_SHORT;
        toast = Toast.makeText(context, "", length);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private Toast toast = null;

  /**
   * Each entry uses the track index as its item id and the action as its group id, which
   * onContextItemSelected reads back. The track info entry needs an item at that index, and the
   * ringtone entry also needs a phone.
   */
  @Override
  public void onCreateTrackContextMenu(final ContextMenu menu, final int contextMenuInfo) {
    if (playlist != null && playlist.isValidIndex(contextMenuInfo)) {
      AudioItem item = playlist.getItem(contextMenuInfo);
      if (item != null) {
        // Use track title as menu title
        menu.setHeaderTitle(item.title);

        // Add menu option to display track info
        int TRACK_INFO_GROUP = 6;
        int order = 0;
        int titleId = R.string.audio_context_menu_track_info;
        menu.add(TRACK_INFO_GROUP, contextMenuInfo, order, titleId);
      } else {
        // Use generic title
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      // Add menu option to set audio track as ringtone
      final int RINGTONE_GROUP = 1;
      if (ringtoneMenuEnabled && hasPhoneService()) {
        int order = 0;
        int titleId = R.string.audio_context_menu_ringtone;
        menu.add(RINGTONE_GROUP, contextMenuInfo, order, titleId);
      }

      // Add menu option to set audio track as notification sound
      final int NOTIFICATION_GROUP = 2;
      if (notificationMenuEnabled) {
        int order = 0;
        int titleId = R.string.audio_context_menu_notification_sound;
        menu.add(NOTIFICATION_GROUP, contextMenuInfo, order, titleId);
      }

      // Add menu option to set audio track as alarm sound
      final int ALARM_GROUP = 3;
      if (alarmMenuEnabled) {
        int order = 0;
        int titleId = R.string.audio_context_menu_alarm_sound;
        menu.add(ALARM_GROUP, contextMenuInfo, order, titleId);
      }

      // Add menu option to share the track
      final int SHARE_GROUP = 4;
      if (shareMenuEnabled) {
        int order = 0;
        int titleId = R.string.audio_context_menu_share;
        menu.add(SHARE_GROUP, contextMenuInfo, order, titleId);
      }
    }
  }

  /**
   * The item id is the track index and the group picks the action; -1 and unknown groups go to the
   * super implementation. Groups 1 to 3 request write-settings access first and then storage
   * access. Example: notification on track 4 with settings writable calls
   * requestStoragePermission(2, 4), which sets the notification sound from track 4 once granted.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean hasHandled;
    int itemIndex = item.getItemId();

    if (itemIndex != -1) {
      // Get group for menu item
      int groupId = item.getGroupId();

      switch (groupId) {
        case 1:
          if (ringtoneMenuEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              final int requestCodeIndex1 = 1;
              final int requestCodeIndex2 = itemIndex;
              requestStoragePermission(requestCodeIndex1, requestCodeIndex2);
            } else {
              final int requestCodeIndex1 = 1;
              final int requestCodeIndex2 = itemIndex;
              requestWriteSettingsPermission(requestCodeIndex1, requestCodeIndex2);
            }
          }
          break;
        case 2:
          if (notificationMenuEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              final int requestCodeIndex1 = 2;
              final int requestCodeIndex2 = itemIndex;
              requestStoragePermission(requestCodeIndex1, requestCodeIndex2);
            } else {
              final int requestCodeIndex1 = 2;
              final int requestCodeIndex2 = itemIndex;
              requestWriteSettingsPermission(requestCodeIndex1, requestCodeIndex2);
            }
          }
          break;
        case 3:
          if (alarmMenuEnabled) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
              final int requestCodeIndex1 = 3;
              final int requestCodeIndex2 = itemIndex;
              requestStoragePermission(requestCodeIndex1, requestCodeIndex2);
            } else {
              final int requestCodeIndex1 = 3;
              final int requestCodeIndex2 = itemIndex;
              requestWriteSettingsPermission(requestCodeIndex1, requestCodeIndex2);
            }
          }
          break;
        case 4:
          if (shareMenuEnabled) {
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem shareItem = playlist.getItem(itemIndex);
              if (shareItem != null) {
                String trackTitle = buildNowPlayingText(shareItem);

                if (trackTitle.length() == 0) {
                  int resourceId = R.string.listening_to;
                  String colorName = ColorUtils.getAppName(this, iconColorIndex);
                  trackTitle = getString(resourceId, colorName);
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
              } else {
                Context context = Audio282750.this;
                int messageId = R.string.error_could_not_get_selected_item;
                int length = Toast.LENGTH_LONG;
                Toast.makeText(context, messageId, length).show();
              }
            } else {
              Context context = Audio282750.this;
              int messageId = R.string.error_no_playlist;
              int length = Toast.LENGTH_LONG;
              Toast.makeText(context, messageId, length).show();
            }

            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem trackInfoItem = playlist.getItem(itemIndex);
            if (trackInfoItem != null) {
              trackInfoItem.type.isLiveStream();
              // Show the progress dialog while the track info is fetched
              gettingTrackInfoItem = trackInfoItem;
              showDialog(3);
            }
          }
          break;
        // Groups 11 and 12 download downloadable, non-live items with and without playing after
        // download, through the bound cache service or a DOWNLOAD intent when none is bound.
        case 11:
          if (playlist != null) {
            AudioItem downloadItem = playlist.getItem(itemIndex);
            if (downloadItem != null) {
              if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                // Download and play
                if (cacheService != null) {
                  cacheService.download(downloadItem.uri, false, true);
                } else {
                  Intent downloadIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  String externalLink = "com.mivatra.sdfawertasdafasd.extra.FROM_URI";
                  downloadIntent.putExtra(externalLink, downloadItem.uri);
                  boolean autoPlay = true;
                  downloadIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", autoPlay);
                  startService(downloadIntent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem downloadItem = playlist.getItem(itemIndex);
            if (downloadItem != null) {
              if (downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                // Download only
                if (cacheService != null) {
                  boolean autoPlay = false;
                  cacheService.download(downloadItem.uri, false, autoPlay);
                } else {
                  Intent predownloadIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  String fromUri = "com.mivatra.sdfawertasdafasd.extra.FROM_URI";
                  predownloadIntent.putExtra(fromUri, downloadItem.uri);
                  boolean autoPlay = false;
                  predownloadIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", autoPlay);
                  startService(predownloadIntent);
                }
              }
            }
          }
          break;
        // Group 13 cancels a download, which needs the bound cache service.
        case 13:
          if (playlist != null && cacheService != null) {
            AudioItem downloadItem = playlist.getItem(itemIndex);
            if (downloadItem != null) {
              cacheService.cancelDownload(downloadItem.uri);
            }
          }
          break;
        case 14:
          // Play the selected track
          playTrackAt(itemIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 15:
          // Play the selected track
          playTrackAt(itemIndex);

          getEventName();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop act only when the service holds this playlist and the chosen row is its
        // current track.
        case 16:
          if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (isSamePlaylist && playlist.isCurrentIndex(itemIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              String pauseAction = audioService.getPauseAction();
              Class<? extends AudioService> audioServiceClass = audioService.getClass();
              Intent pauseIntent = new Intent(pauseAction, null, this, audioServiceClass);
              startService(pauseIntent);
            }
          }

          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (isSamePlaylist && playlist.isCurrentIndex(itemIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              String stopAction = audioService.getStopAction();
              Class<? extends AudioService> audioServiceClass = audioService.getClass();
              Intent stopIntent = new Intent(stopAction, null, this, audioServiceClass);
              startService(stopIntent);
            }
          }
          break;
        // For the current track the service seeks to 0 and the cached progress is zeroed; for
        // another track only the cached progress is zeroed, and the list is redrawn when something
        // changed.
        case 18:
          if (audioService != null && playlist != null) {
            boolean needNotify = false;
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
            if (isCurrent) {
              // Step back to the beginning of the track
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              int position = 0;
              audioService.seekTo(position);
              if (cacheService != null) {
                int progress = 0;
                String itemUrl = playlist.getUri(itemIndex);
                cacheService.setProgress(itemUrl, progress);
              }
              needNotify = true;
            } else {
              // Update the cached progress
              if (cacheService != null) {
                int progress = 0;
                String itemUrl = playlist.getUri(itemIndex);
                cacheService.setProgress(itemUrl, progress);
                needNotify = true;
              }
            }
            if (needNotify) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        // Deletes the cached file through the bound service, or with a DELETE intent when none is
        // bound.
        case 19:
          if (playlist != null) {
            AudioItem deleteItem = playlist.getItem(itemIndex);
            if (deleteItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(deleteItem.uri);
              } else {
                Intent deleteIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                String fromUri = "com.mivatra.sdfawertasdafasd.extra.FROM_URI";
                String itemUri = deleteItem.uri;
                deleteIntent.putExtra(fromUri, itemUri);
                startService(deleteIntent);
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      hasHandled = true;
    } else {
      hasHandled = super.onContextItemSelected(item);
    }

    return hasHandled;
  }

  /**
   * Stores the codes, then explains the request; OK opens the system write-settings screen for
   * this package with request code 50, and onActivityResult continues from there. No or cancel
   * clears the codes.
   */
  private void requestWriteSettingsPermission(final int requestCodeIndex1, final int requestCodeIndex2) {
    // Store the request codes; they are used when the settings screen returns
    pendingRequestCode1 = requestCodeIndex1;
    pendingRequestCode2 = requestCodeIndex2;

    // Explain why the permission is needed
    int resourceId = R.string.write_settings_permission_request;
    String message = getString(resourceId);

    // Create listeners
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialog, final int button) {
        switch (button) {
          case DialogInterface.BUTTON_POSITIVE:
            // The activity will receive the result in the onActivityResult method
            Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            String packageName = "package:com.mivatra.sdfawertasdafasd";
            Uri uri = Uri.parse(packageName);
            permissionIntent.setData(uri);
            startActivityForResult(permissionIntent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE: // No button
          default:
            // Remove extra info
            pendingRequestCode1 = -1;
            pendingRequestCode2 = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialog) {
        // Remove extra info
        pendingRequestCode1 = -1;
        pendingRequestCode2 = -1;
      }
    };

    // Show a dialog explaining why this permission is needed
    showConfirmDialog(message, listener, onCancelListener);
  }

  /**
   * Below Android M writing settings needs no runtime grant, so this returns true.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(Audio282750.this);
    } else {
      canWriteSettings = true;
    }

    return canWriteSettings;
  }

  /**
   * Codes 1 to 3 set the matching sound from the track index kept in pendingRequestCode2 when the
   * first result is a grant; the codes are cleared after every result, including those passed to
   * super.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // If the request is cancelled, the result arrays are empty
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestCode2, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestCode2, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFromItem(pendingRequestCode2, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Clear requested codes
    pendingRequestCode1 = -1;
    pendingRequestCode2 = -1;
  }

  /**
   * Back from the write-settings screen, a granted permission continues to the storage check with
   * the stored codes, while a refusal clears them.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the write settings screen
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode1 != -1 && pendingRequestCode2 != -1) {
          requestStoragePermission(pendingRequestCode1, pendingRequestCode2);
        }
      } else {
        // Remove extra info
        pendingRequestCode1 = -1;
        pendingRequestCode2 = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * -1 derives themeColor from the toolbar theme's primary text color, keeping the old value if
   * the attribute is missing; any other value is used as is. iconColor starts as themeColor and
   * becomes the theme's secondary text color when available. Play, pause, prev, next, title and
   * time labels get themeColor, the shuffle and repeat indicators iconColor.
   */
  private void applyThemeColors(int statusBarColor) {
    if (statusBarColor == -1) {
      int toolbarTheme = R.attr.toolbar_theme;
      int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, toolbarTheme);
      if (toolbarThemeAttr != 0) {
        themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
      }
    } else {
      themeColor = statusBarColor;
    }
    iconColor = themeColor;

    int toolbarIconsTheme = R.attr.toolbar_theme;
    int toolbarIconsThemeAttr = ThemeUtils.getAttributeResourceId(this, toolbarIconsTheme);
    if (toolbarIconsThemeAttr != 0) {
      iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarIconsThemeAttr), themeColor);
    }

    // Theme the icons using the theme color
    int mediaPlayButtonId = R.id.play;
    ImageView mediaPlayButton = (ImageView) findViewById(mediaPlayButtonId);
    if (mediaPlayButton != null) {
      int mediaColor = themeColor;
      PorterDuff.Mode mediaMode = PorterDuff.Mode.SRC_IN;
      mediaPlayButton.setColorFilter(mediaColor, mediaMode);
    }
    int mediaPauseButtonId = R.id.pause;
    ImageView mediaPauseButton = (ImageView) findViewById(mediaPauseButtonId);
    if (mediaPauseButton != null) {
      int mediaColor = themeColor;
      PorterDuff.Mode mediaMode = PorterDuff.Mode.SRC_IN;
      mediaPauseButton.setColorFilter(mediaColor, mediaMode);
    }
    int trackTitleViewId = R.id.track_title;
    // These local lookups shadow the cached view fields, so the fields stay as they were.
    TextView trackTitleView = (TextView) findViewById(trackTitleViewId);
    if (trackTitleView != null) {
      int mediaColor = themeColor;
      trackTitleView.setTextColor(mediaColor);
    }
    int currentTimeViewId = R.id.time_current;
    TextView currentTimeView = (TextView) findViewById(currentTimeViewId);
    if (currentTimeView != null) {
      int timeColor = themeColor;
      currentTimeView.setTextColor(timeColor);
    }
    int mediaPrevButtonId = R.id.prev;
    ImageView mediaPrevButton = (ImageView) findViewById(mediaPrevButtonId);
    if (mediaPrevButton != null) {
      int mediaColor = themeColor;
      PorterDuff.Mode mediaMode = PorterDuff.Mode.SRC_IN;
      mediaPrevButton.setColorFilter(mediaColor, mediaMode);
    }
    int mediaNextButtonId = R.id.next;
    ImageView mediaNextButton = (ImageView) findViewById(mediaNextButtonId);
    if (mediaNextButton != null) {
      int mediaColor = themeColor;
      PorterDuff.Mode mediaMode = PorterDuff.Mode.SRC_IN;
      mediaNextButton.setColorFilter(mediaColor, mediaMode);
    }
    int shuffleIndicatorId = R.id.indicator_shuffle;
    ImageView shuffleIndicator = (ImageView) findViewById(shuffleIndicatorId);
    if (shuffleIndicator != null) {
      int mediaColor = iconColor;
      PorterDuff.Mode mediaMode = PorterDuff.Mode.SRC_IN;
      shuffleIndicator.setColorFilter(mediaColor, mediaMode);
    }
    int repeatIndicatorId = R.id.indicator_repeat;
    ImageView repeatIndicator = (ImageView) findViewById(repeatIndicatorId);
    if (repeatIndicator != null) {
      int mediaColor = iconColor;
      PorterDuff.Mode mediaMode = PorterDuff.Mode.SRC_IN;
      repeatIndicator.setColorFilter(mediaColor, mediaMode);
    }
    int totalTimeViewId = R.id.time_total;
    TextView totalTimeView = (TextView) findViewById(totalTimeViewId);
    if (totalTimeView != null) {
      int timeColor = themeColor;
      totalTimeView.setTextColor(timeColor);
    }
  }

  /**
   * -1 means no swatch color, which leaves the controls' background alone; the status bar color is
   * passed on, with -1 again deriving the colors from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int statusBarColor) {
    if (color != -1) {
      toolbarColor = color;

      // Update music controls
      int musicControls = R.id.music_controls;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(musicControls);
      if (musicControlsLayout != null) {
        int toolbarColor = this.toolbarColor;
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(statusBarColor);
  }

}
