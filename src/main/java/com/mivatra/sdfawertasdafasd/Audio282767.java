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

public class Audio282767
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
  private static boolean sFirstRun;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
   * under the "material" key.
   */
  private static AndromoActivity.NavigationChecker navigationHelper;
  private int toolbarColor;
  /**
   * Null until playerConnection connects, and cleared in onDestroy; onServiceDisconnected only
   * clears serviceBound, so this reference outlives a dropped connection.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Set only by cacheConnection; while it is null, cache actions fall back to starting
   * AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text of the track-info dialog (id 2); they are saved and
   * restored across recreation so onPrepareDialog can refill the dialog, and trackInfoScrollY
   * keeps the description's scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog (id 3) is up; it is saved as
   * "GettingTrackInfo" so a pending fetch survives recreation, and onPrepareDialog reads it to
   * start the fetch.
   */
  AudioItem pendingInfoItem;
  /**
   * The running info task, kept so cancelling the progress dialog or onDestroy can cancel it.
   */
  TrackInfoTask infoTask;
  /**
   * Error text recorded by the live-stream metadata callback for error codes -3 and -1;
   * isNewBadHtml compares a stream uri with it to decide whether to fetch again. Saved under the
   * "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need the manager service to expand them; it chooses between
   * manager loading and building from resources, and gates the manager calls in onRestart and
   * onStop.
   */
  private boolean playlistExpandable;
  /**
   * When set, the first connection or list refresh that finds both a playlist and the service
   * plays track 0 and clears the flag.
   */
  private boolean pendingStart;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh-progress request made before the options menu existed, so
   * onCreateOptionsMenu can expand the refresh action later; saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps its refresh item; set for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the info dialog is up; its OK and cancel handlers clear it, and onPrepareDialog
   * fills the dialog only while it is set.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSession artLoader;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means unset; onCreate replaces it with ColorUtils.getAppNameResId, and share text later
   * passes it to ColorUtils.getAppName.
   */
  int defaultColor = -1;
  /**
   * Last text given to setTrackTitle, saved as "StatusText" and compared with the no_track string
   * when playback stops.
   */
  private String statusText;
  /**
   * With pendingRequestType, holds a set-as-sound request across permission prompts: this field
   * gets the menu type (1 ringtone, 2 notification, 3 alarm) and the other the track position; -1
   * in either means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tints for active and idle controls; both start at the same constant and are recomputed by
   * applyToolbarTheme, which onCreate always calls.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound tracks a live connection and bindRequested a bind already asked for; onStart
   * binds only when both are false, and onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * The first four flags gate the track context-menu entries both when the menu is built and when
   * an entry is chosen; shareActionEnabled decides whether the toolbar share action is kept.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  /**
   * Phase of the time blink: each blinker tick applies it to currentTimeView and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread; background callbacks post their dialog and field
   * updates through it.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Adopts the AudioService once bound and matches its playlist with this screen's.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be a ServiceBinder; the service object itself is read from its
      // serviceReference.
      Audio282767.this.audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      Audio282767.this.serviceBound = true;
      Audio282767.this.setupSeekBar();
      // A service that is already paused when the connection forms gets the blinking time display
      // at once.
      if (Audio282767.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (Audio282767.this.blinker != null) {
          Audio282767.this.blinker.start();
        }
      }
      if ((Audio282767.this.playlist != null) && (Audio282767.this.audioService != null))
      {
        Playlist locPlaylist = Audio282767.this.audioService.getPlaylist();
        // An idle service with no tracks receives this screen's playlist without starting
        // playback.
        if ((locPlaylist == null) || (locPlaylist.size() == 0))
        {
          Audio282767.this.audioService.setPlaylist(Audio282767.this.playlist);
          Audio282767.this.audioService.startIndex = 0;
          Audio282767.this.audioService.setAutoPlay(false);
        }
        else if (Audio282767.this.playlist.isSameAs(locPlaylist))
        {
          Audio282767.this.playlist = locPlaylist;
          Audio282767.this.audioService.startIndex = 0;
          Audio282767.this.audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)Audio282767.this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(locPlaylist);
          }
        }
        if (Audio282767.this.pendingStart)
        {
          Audio282767.this.playTrackAt(0);
          Audio282767.this.pendingStart = false;
        }
      }
      // The icons reflect the stored preferences, which getShuffleMode and getRepeatMode read
      // before any playlist or service value.
      Audio282767.this.updateShuffleIcon(Audio282767.this.getShuffleMode());
      Audio282767.this.updateRepeatIcon(Audio282767.this.getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio282767.this.serviceBound = false;
    }
  };
  /**
   * On connect, asks the cache service to load this screen's cache data file; on disconnect, also
   * drops the art loader.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio282767.this.cacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      Audio282767.this.cacheBound = true;
      Audio282767.this.cacheService.queueLoad("Audio282767_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio282767.this.cacheBound = false;
      Audio282767.this.artLoader = null;
    }
  };
  /**
   * Runs on each BlinkTimer tick while playback is paused, alternating currentTimeView between
   * VISIBLE (0) and INVISIBLE (4); every stop call site forces the view back to visible.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio282767.this.currentTimeView != null)
      {
        if (Audio282767.this.blinkVisible) {
          Audio282767.this.currentTimeView.setVisibility(0);
        } else {
          Audio282767.this.currentTimeView.setVisibility(4);
        }
        Audio282767.this.blinkVisible = !Audio282767.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service once a second; it reschedules itself only while the service reports playing,
   * so a pause or stop ends the loop until setupSeekBar posts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio282767.this.audioService != null) {
        if (Audio282767.this.seekBar != null)
        {
          int position = Audio282767.this.audioService.getPosition();
          // A position of -1 means none is known; the bar is given -1 and the label shows 0:00.
          if (position != -1)
          {
            Audio282767.this.seekBar.setProgress(position);
            Audio282767.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            Audio282767.this.seekBar.setProgress(position);
            Audio282767.this.setCurrentTime("0:00");
          }
          if (!Audio282767.this.audioService.isPlaying()) {
            return;
          }
          Audio282767.this.seekBar.postDelayed(this, 1000L);
          return;
        }
      }
    }
  };
  
  static
  {
    sFirstRun = true;
    navigationHelper = new AndromoActivity.NavigationChecker();
  }
  
  /**
   * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Without a title, the URI
   * alone is used and hasShareableUri is not consulted. A null item or an empty one still goes through
   * the listening_to format with an empty description.
   */
  private String describeTrack(AudioItem item)
  {
    String trackDescription = "";
    if (item != null)
    {
      String title = item.title;
      String artist;
      if ((title != null) && (title.length() > 0))
      {
        trackDescription = title;
        artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean displayArtist = (artist != null) && (artist.length() > 0);
        boolean displayAlbum = (album != null) && (album.length() > 0);
        boolean displayYear = (year != null) && (year.length() > 0);
        if ((displayArtist) || (displayAlbum) || (displayYear))
        {
          trackDescription = trackDescription + " (";
          if (displayArtist)
          {
            trackDescription = trackDescription + artist;
            if (displayAlbum) {
              trackDescription = trackDescription + ", " + album;
            }
            if (displayYear) {
              trackDescription = trackDescription + ", " + year;
            }
          }
          else if (displayAlbum)
          {
            trackDescription = trackDescription + album;
            if (displayYear) {
              trackDescription = trackDescription + ", " + year;
            }
          }
          else if (displayYear)
          {
            trackDescription = trackDescription + year;
          }
          trackDescription = trackDescription + ")";
        }
        // Example: title "T" with no metadata and a shareable uri "u" gives "T u" before the
        // listening_to formatting.
        if (item.hasShareableUri())
        {
          if (trackDescription.length() > 0) {
            trackDescription = trackDescription + " ";
          }
          trackDescription = trackDescription + item.uri;
        }
      }
      else
      {
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          trackDescription = item.uri;
        }
      }
    }
    String result = getString(R.string.listening_to, new Object[] { trackDescription });
    return result;
  }
  
  /**
   * Sets a track as ringtone (type 1), notification (2) or alarm (3) once WRITE_EXTERNAL_STORAGE
   * is granted. The pending fields are written first so a dialog or permission callback can finish
   * the request. Without the permission it either explains through a confirm dialog or asks
   * directly, using type as the request code that onRequestPermissionsResult switches on. With it,
   * menu types 1, 2, 3 become sound types 1, 2, 4 and the pending fields are cleared.
   */
  private void ensureStorageThenSet(final int type, final int index)
  {
    this.pendingRequestCode = type;
    this.pendingRequestType = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // which is -1 for the OK (positive) button and -2 for Cancel (negative); any other
            // value also drops the request.
            switch (which)
            {
            default: 
              Audio282767.this.pendingRequestCode = -1;
              Audio282767.this.pendingRequestType = -1;
              break;
            case -2: 
              Audio282767.this.pendingRequestCode = -1;
              Audio282767.this.pendingRequestType = -1;
              break;
            case -1: 
              // The request code is the stored menu type, so onRequestPermissionsResult can map it
              // back to a sound type.
              ActivityCompat.requestPermissions(Audio282767.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio282767.this.pendingRequestCode);
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio282767.this.pendingRequestCode = -1;
            Audio282767.this.pendingRequestType = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // Menu type 3 becomes sound type 4 (alarm); any other type sets nothing but still clears the
      // pending request.
      switch (type)
      {
      case 1: 
        setTrackAsSound(index, 1);
        break;
      case 2: 
        setTrackAsSound(index, 2);
        break;
      case 3: 
        setTrackAsSound(index, 4);
      }
      this.pendingRequestCode = -1;
      this.pendingRequestType = -1;
    }
  }
  
  /**
   * Starts the manager's LOAD action for the saved playlist JSON; callers pass 86400000 ms (24
   * hours) normally and 0 when track info is pending. The outcome returns to
   * PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers an expansion)
   * or ERROR.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.action.LOAD", null, this, Audio282767_PlaylistManager.class);
    loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282767_playlist.json");
    loadIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }
  
  /**
   * Completes a track-info fetch: clears the task and pending item at once, then on the main
   * thread closes the progress dialog (3), fills the trackInfo fields and opens the info dialog
   * (2). Artist, album and year are always blanked here, so only title, stream status and
   * description appear; a null or empty ShoutcastInfo yields the plain track title.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    this.infoTask = null;
    this.pendingInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio282767.this.removeDialog(3);
          String separator = System.getProperty("line.separator");
          if ((info == null) || (info == ShoutcastInfo.empty()))
          {
            Audio282767.this.trackInfoTitle = item.title;
            Audio282767.this.trackInfoShoutcast = "";
          }
          else
          {
            String metaTitle = info.getSongTitle();
            // The stream's song title goes two line separators below the track title, e.g. "Radio"
            // and "Song" give "Radio", a blank line, then "Song".
            if (metaTitle.length() > 0) {
              Audio282767.this.trackInfoTitle = (item.title + separator + separator + metaTitle);
            } else {
              Audio282767.this.trackInfoTitle = item.title;
            }
            String metaStatus;
            // Any nonzero status counts as online.
            if (info.status != 0) {
              metaStatus = Audio282767.this.getString(R.string.metadata_status_online);
            } else {
              metaStatus = Audio282767.this.getString(R.string.metadata_status_offline);
            }
            metaStatus = metaStatus + separator;
            // The status block has five lines: online state, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each from its own string resource.
            metaStatus = metaStatus + Audio282767.this.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners) });
            metaStatus = metaStatus + separator;
            metaStatus = metaStatus + Audio282767.this.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(info.peakListeners) });
            metaStatus = metaStatus + separator;
            metaStatus = metaStatus + Audio282767.this.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(info.maxListeners) });
            metaStatus = metaStatus + separator;
            metaStatus = metaStatus + Audio282767.this.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(info.bitrate) });
            Audio282767.this.trackInfoShoutcast = metaStatus;
          }
          Audio282767.this.trackInfoArtist = "";
          Audio282767.this.trackInfoAlbum = "";
          Audio282767.this.trackInfoYear = "";
          Audio282767.this.trackInfoDescription = item.description;
          Audio282767.this.trackInfoScrollY = 0;
          Audio282767.this.showingTrackInfo = true;
          Audio282767.this.showDialog(2);
          Audio282767.this.isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  /**
   * Applies a shuffle mode to both this screen's playlist and the service's, reshuffling on
   * SHUFFLE, then updates the icon, stores the mode as PLAYLIST_MODE in the shared AudioActivity
   * preferences and toasts when a message is given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    Playlist audioList = null;
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    if (this.audioService != null) {
      audioList = this.audioService.getPlaylist();
    }
    // The service list is shuffled again only when hasSameOrder reports that it differs from the
    // local list, or when there is no local list to compare with.
    if (audioList != null)
    {
      audioList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean changedPlaylist = false;
        if (this.playlist != null) {
          changedPlaylist = !audioList.hasSameOrder(this.playlist);
        } else {
          changedPlaylist = true;
        }
        if (changedPlaylist) {
          audioList.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * SHUFFLE only retints to activeColor and keeps the current drawable; every other mode resets
   * the drawable and tints it inactive.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode)
      {
      default: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL: 
        shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted activeColor, while
   * OFF and any other mode use inactiveColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode)
      {
      default: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        int primary = ThemeUtils.getAttributeColor(this, R.attr.colorPrimary);
        repeatButton.setColorFilter(primary);
        repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF: 
        repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * Pushes the mode to the service and the local playlist, updates the icon and stores it as
   * REPEAT_MODE beside PLAYLIST_MODE; getRepeatMode reads that key back, so the stored value, not
   * the service, decides the mode shown later.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * Both buttons share onYesNo, which tells them apart by its which argument; onCancel covers
   * dismissal by back press or outside touch.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener onYesNo, DialogInterface.OnCancelListener onCancel)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onYesNo).setNegativeButton(android.R.string.cancel, onYesNo).setOnCancelListener(onCancel).create().show();
  }
  
  /**
   * Shows one of play and pause: pause (VISIBLE, 0) only when isActive and the service holds this
   * screen's playlist, otherwise play, with the other GONE (8). Both buttons are looked up lazily
   * and cached.
   */
  private void updatePlayPauseButtons(boolean isActive)
  {
    boolean bool = false;
    if ((isActive) && (isPlayingPlaylist())) {
      bool = true;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (bool) {
        this.playButton.setVisibility(8);
      } else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      if (bool) {
        this.pauseButton.setVisibility(0);
      } else {
        this.pauseButton.setVisibility(8);
      }
    }
  }
  
  /**
   * True only with a connected cache service, a non-empty uri and an existing file at the path the
   * service maps that uri to; CacheSyncTask uses it to find downloads whose file has vanished.
   */
  private boolean cachedFileExists(String uri)
  {
    return (this.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(this.cacheService.getFilePath(uri)).exists());
  }
  
  /**
   * True when url is non-null and differs from lastBadHtml; a null url is never new.
   * onPrepareDialog uses it to skip a metadata fetch for a stream whose uri equals the recorded
   * value.
   */
  private boolean isNewBadHtml(String url)
  {
    boolean newBadHtml = false;
    if ((url != null) && (!url.equals(this.lastBadHtml))) {
      newBadHtml = true;
    }
    return newBadHtml;
  }
  
  /**
   * Used when Settings.System.canWrite is false: stores the request, confirms with the user, then
   * opens the system write-settings screen for this package with request code 50. onActivityResult
   * rechecks and, if access was granted, resumes through ensureStorageThenSet; every other outcome
   * clears the pending fields.
   */
  private void requestWriteSettings(final int requestCode, final int soundType)
  {
    this.pendingRequestCode = requestCode;
    this.pendingRequestType = soundType;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        default: 
          Audio282767.this.pendingRequestCode = -1;
          Audio282767.this.pendingRequestType = -1;
          break;
        case -2: 
          Audio282767.this.pendingRequestCode = -1;
          Audio282767.this.pendingRequestType = -1;
          break;
        case -1: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
          Audio282767.this.startActivityForResult(intent, 50);
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio282767.this.pendingRequestCode = -1;
        Audio282767.this.pendingRequestType = -1;
      }
    });
  }
  
  // Hands the loaded playlist to the service, keeping the service's current track selected.
  private void syncWithService(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // A service still playing this screen's previous list gets the new list without index
        // recovery; otherwise the new list must be equivalent to the service's, or the method
        // returns before setPlaylist and the service keeps its own list.
        if (!servicePlaylist.matches((Object)this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is trusted only if it points at the service's current item;
          // otherwise that item is looked up in the new list with indexOf and then by uri.
          // Example: if the current item sits at 5 in the new list, index becomes 5; if neither
          // lookup finds it, index stays -1, isValidIndex rejects it and the new list keeps its
          // own index.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * Reuses a single short Toast and replaces its text, so repeated calls update one message; null
   * or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * toolbarColor -1 means no explicit color: activeColor then comes from the toolbar theme's
   * primary text color, and stays as it was if the theme attribute is missing (0). inactiveColor
   * starts equal to activeColor and becomes the theme's secondary text color derived from it.
   * Playback buttons, title and times take activeColor; shuffle and repeat start inactive until
   * their update methods retint them.
   */
  private void applyToolbarTheme(int toolbarColor)
  {
    if (toolbarColor == -1)
    {
      int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    }
    else
    {
      this.activeColor = toolbarColor;
    }
    this.inactiveColor = this.activeColor;
    int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.activeColor);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(this.activeColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.activeColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.activeColor);
    }
  }
  
	/**
	 * soundType is 1 ringtone, 2 notification or 4 alarm, matching soundTypeName. Checks run in
	 * order: external storage mounted, playlist present, valid position, not a live stream, and
	 * telephony for ringtones; each failure ends in a long toast. On success SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setTrackAsSound(int trackPosition, int soundType) {
		AudioItem audioItem;
		Intent intent;
		String externalStorage = Environment.getExternalStorageState();
		if ("mounted".equals(externalStorage)) {
			if (this.playlist != null) {
				audioItem = null;
				if (this.playlist.isValidIndex(trackPosition)) {
					audioItem = this.playlist.getItem(trackPosition);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										new Object[] { soundTypeName(soundType) }),
								1).show();
					} else {
						if ((!hasTelephony()) && (soundType == 1)) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi, 1)
									.show();
						} else {
							intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM",
									audioItem);
							intent.putExtra(
									"com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER",
									this.playlist.folder);
							intent.putExtra(
									"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, 1)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 1).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							new Object[] { soundTypeName(soundType) }), 1)
					.show();
		}
	}

  private void setTotalTime(String timeString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(timeString);
    }
  }
  
  /**
   * Selects pos in the local list, hands the list to the service and sends its play action with
   * TRACK_INDEX. The adapter item is only read to check that pos exists; with no item or no
   * service, only the local index changes. Depends on onCreate having set recyclerView.
   */
  private void playTrackAt(int pos)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(pos);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(pos);
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", pos);
      startService(intent);
      // Dropping the cached title view makes the next setupSeekBar reload the now-playing title.
      this.trackTitleView = null;
      if (!this.serviceBound)
      {
        this.bindRequested = true;
        // Without a binding, it binds with the same intent and onServiceConnected runs
        // setupSeekBar later.
        bindService(intent, this.playerConnection, 1);
      }
      else
      {
        setupSeekBar();
      }
    }
  }
  
  private void setCurrentTime(String timeString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(timeString);
    }
  }
  
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Expects the converted sound types 1, 2 and 4, not the menu types 1 to 3; any other value, 3
   * included, throws IllegalArgumentException.
   */
  private String soundTypeName(int soundType)
  {
    String result = "";
    switch (soundType)
    {
    default: 
      throw new IllegalArgumentException("Invalid type: " + soundType);
    case 1: 
      result = getString(R.string.ringtone);
      break;
    case 2: 
      result = getString(R.string.notification_sound);
      break;
    case 4: 
      result = getString(R.string.alarm_sound);
    }
    return result;
  }
  
  /**
   * Records the text in statusText even when the view is missing, so it can be saved and
   * reapplied; the view is cached after its first lookup and dropped in onStop and playTrackAt.
   */
  private void setTrackTitle(String trackTitle)
  {
    this.statusText = trackTitle;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(trackTitle);
    }
  }
  
  /**
   * Builds a playlist carrying only the key, stored modes and owner class, publishes it through
   * the manager's static setCurrentPlaylist, then starts the EXPAND action with the four resource
   * arrays and asks for a save afterwards. The manager's reply arrives as PLAYLIST_EXPANDED or an
   * ERROR status, and the refresh action marks the work meanwhile.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio282767_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Audio282767/playlist_768762_703316_282767";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio282767_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282767_track_files);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282767_track_titles);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282767_track_descriptions);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282767_track_types);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282767_playlist.json");
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    expandRefreshAction();
  }
  
  /**
   * Creates the adapter on first use and later only swaps its playlist, so the RecyclerView keeps
   * one adapter. The scroll position comes from "listIndex" in the activity's private preferences,
   * written by saveListState.
   */
  private void refreshList()
  {
    if (this.recyclerView != null)
    {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio282767));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        int index = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(index);
        }
      }
      if ((this.pendingStart) && (this.playlist != null) && (this.audioService != null))
      {
        boolean locIsPlayingPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        // Starts track 0 only when the service is stopped, or paused on some other list; a service
        // playing or paused on this list is left alone. pendingStart is cleared either way.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!locIsPlayingPlaylist))) {
          playTrackAt(0);
        }
        this.pendingStart = false;
      }
    }
  }
  
  /**
   * The stored REPEAT_MODE wins, defaulting to OFF when unset. Enum valueOf never returns null and
   * throws IllegalArgumentException for an unknown name, so the fallbacks below run only when
   * getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  /**
   * Same order as getRepeatMode: the stored PLAYLIST_MODE, SEQUENTIAL when unset, and the playlist
   * or service only without preferences.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (prefs != null) {
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Stores the first fully visible row (0 when none is fully visible) plus the playlist's playback
   * state name and current index in the activity's private preferences; onPause and the refresh
   * action call it, and refreshList reads "listIndex" back.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", index);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True only when the service is bound and its playlist isSameAs this screen's; most
   * service-driven UI updates are gated on it.
   */
  private boolean isPlayingPlaylist()
  {
    boolean isPlaying = false;
    if ((this.audioService != null) && (this.playlist != null)) {
      isPlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    return isPlaying;
  }
  
  /**
   * Below API 23 writing system settings needs no runtime grant, so it returns true.
   */
  private boolean canWriteSettings()
  {
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }
  
  /**
   * Only a TelephonyManager reporting phone type 0 (none) counts as no telephony; a missing
   * manager counts as having it. The ringtone menu entry and action depend on it.
   */
  private boolean hasTelephony()
  {
    boolean hasTelephony = true;
    TelephonyManager manager = (TelephonyManager)getSystemService("phone");
    if ((manager != null) && (manager.getPhoneType() == 0)) {
      hasTelephony = false;
    }
    return hasTelephony;
  }
  
  /**
   * Marks work in progress by expanding the refresh item's action view; if the menu isn't built
   * yet, startProgressWhenReady defers the request to onCreateOptionsMenu.
   */
  private void expandRefreshAction()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }
  
  // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
  // trackInfo fields.
  static void refreshTrackInfoViews(Audio282767 activity) {}
  
  static void prepareTrackInfoDialog(Audio282767 activity) {}
  
  /**
   * Also clears the deferred flag so a later menu creation won't re-expand the item; called when
   * expansion finishes or fails, and in onStop.
   */
  void collapseRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Re-finds the seek bar on each call, since onStop drops it. It is enabled only while the
   * service holds this screen's playlist: max becomes the track duration, progress and labels
   * mirror the service, and progressUpdater starts if playing. The title is filled only when
   * trackTitleView is unset, which playTrackAt and onStop arrange. Otherwise the bar is just
   * disabled.
   */
  private void setupSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      if ((this.audioService != null) && (isPlayingPlaylist()))
      {
        this.seekBar.setEnabled(true);
        String title;
        String timeString;
        if (this.audioService.hasTrack())
        {
          int maxLength = this.audioService.getDuration();
          this.seekBar.setMax(maxLength);
          if (this.trackTitleView == null)
          {
            title = this.audioService.getNowPlayingText();
            setTrackTitle(title);
          }
          int seekPos = this.audioService.getPosition();
          // A position or duration of -1 shows 0:00.
          if (seekPos != -1)
          {
            this.seekBar.setProgress(seekPos);
            timeString = TimeFormatter.format(seekPos);
            setCurrentTime(timeString);
          }
          else
          {
            this.seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int totalSeconds = this.audioService.getDuration();
          if (totalSeconds != -1)
          {
            title = TimeFormatter.format(totalSeconds);
            setTotalTime(title);
          }
          else
          {
            setTotalTime("0:00");
          }
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            // Only user drags seek, and only while the service plays this list; otherwise the time
            // label follows the thumb without seeking.
            if ((fromUser) && (Audio282767.this.audioService != null))
            {
              if (Audio282767.this.isPlayingPlaylist()) {
                Audio282767.this.audioService.seekTo(progress);
              }
              String time = TimeFormatter.format(progress);
              Audio282767.this.setCurrentTime(time);
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * Publishes this.playlist through the manager's static slot before starting SAVE, so the manager
   * saves this object to the JSON file.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.action.SAVE", null, this, Audio282767_PlaylistManager.class);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282767_playlist.json");
    Audio282767_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * Adapter callback; negative positions are ignored.
   */
  @Override
  public final void onTrackSelected(int position)
  {
    if (position >= 0)
    {
      playTrackAt(position);
      eventName();
      getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Each entry's group id selects the action and its item id carries the position, which
   * onContextItemSelected decodes: 6 track info, 1 ringtone (only with telephony), 2 notification,
   * 3 alarm, 4 share. An invalid position adds nothing; a null item gets the generic header and no
   * info entry.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    String activityTitle = getString(R.string.Audio282767_activity_title);
    return activityTitle;
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    String[] result = null;
    result = getResources().getStringArray(R.array.activity_000_classes);
    return result;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    boolean reachable = false;
    reachable = navigationHelper.isReachable(this, "material");
    return reachable;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettings; if access now
   * holds, the stored menu type and track position resume through ensureStorageThenSet, otherwise
   * the pending request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingRequestType != -1)) {
          ensureStorageThenSet(this.pendingRequestCode, this.pendingRequestType);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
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
   * Routes control-bar taps. Play hands the list to the service and plays the list's current index
   * (0 without a list) with player type 0; pause and stop send their actions only when a service
   * is set. Prev and next go to the service when it holds this list, otherwise they move the local
   * selection and redraw the list.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (this.audioService != null)
        {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          int currentTrack;
          if (this.playlist != null) {
            currentTrack = this.playlist.getCurrentIndex();
          } else {
            currentTrack = 0;
          }
          intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", currentTrack);
          intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
          startService(intent);
          eventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (this.audioService != null)
        {
          Intent stopIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (this.audioService != null)
        {
          Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(stopIntent);
        }
      }
      else
      {
        Intent nextIntent;
        if (id == R.id.prev)
        {
          if (isPlayingPlaylist())
          {
            nextIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
            startService(nextIntent);
          }
          else if (this.playlist != null)
          {
            this.playlist.previous();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
        }
        else if (id == R.id.next)
        {
          if (isPlayingPlaylist())
          {
            nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
            startService(nextIntent);
          }
          else if (this.playlist != null)
          {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
        }
        else if (id == R.id.indicator_shuffle)
        {
          // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        }
        else if (id == R.id.indicator_repeat)
        {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, toasting
          // each new mode.
          switch (repeatMode)
          {
          default: 
            break;
          case OFF: 
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ALL_TRACKS: 
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          case ONE_TRACK: 
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          }
        }
      }
    }
  }
  
  /**
   * The item id is the track position and the group id the action. Any position other than -1
   * counts as handled, except an unknown group, which super decides.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    int trackPosition = item.getItemId();
    if (trackPosition != -1)
    {
      Intent startIntent;
      String infoToShare;
      Intent intent;
      switch (item.getGroupId())
      {
      default: 
        return super.onContextItemSelected(item);
      // Deletes the track's cached file, directly when the cache service is bound, otherwise
      // through a DELETE intent to AudioCacheService.
      case 19: 
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(trackPosition);
          if (trackItem != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.deleteCachedFile(trackItem.uri);
            }
            else
            {
              startIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", trackItem.uri);
              startService(startIntent);
            }
          }
        }
        break;
      case 18: 
        // Resets saved progress to 0. For the track the service is playing from this list it also
        // seeks to 0; other tracks only get their cache progress reset, and only when the cache
        // service is bound.
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean locIsCurrentTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackPosition));
          boolean needUpdate = false;
          if (locIsCurrentTrack)
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.setProgress(this.playlist.getUri(trackPosition), 0);
            }
            needUpdate = true;
          }
          else if (this.cacheService != null)
          {
            this.cacheService.setProgress(this.playlist.getUri(trackPosition), 0);
            needUpdate = true;
          }
          if (needUpdate)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 17: 
        // Stop (17) and pause (16) act only on the service's current track of this list; any other
        // position does nothing.
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean locIsCurrentTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackPosition));
          if (locIsCurrentTrack)
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      case 16: 
        if ((this.audioService != null) && (this.playlist != null))
        {
          boolean locIsCurrentTrack = (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(trackPosition));
          if (locIsCurrentTrack)
          {
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent stopIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            startService(stopIntent);
          }
        }
        break;
      case 15: 
        // Groups 15 and 14 both play the chosen track.
        playTrackAt(trackPosition);
        eventName();
        getActivityTitleForAnalytics();
        break;
      case 14: 
        playTrackAt(trackPosition);
        eventName();
        getActivityTitleForAnalytics();
        break;
      case 13: 
        // Cancelling a download needs the bound cache service; there is no intent fallback here.
        if ((this.playlist != null) && (this.cacheService != null))
        {
          AudioItem trackItem = this.playlist.getItem(trackPosition);
          if (trackItem != null) {
            this.cacheService.cancelDownload(trackItem.uri);
          }
        }
        break;
      case 12: 
        // Downloads a non-live downloadable track without playing it afterwards; the third
        // download argument matches the AUTOPLAY extra of the intent fallback. Group 11 below does
        // the same with autoplay on.
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(trackPosition);
          if ((trackItem != null) && (trackItem.isDownloadable()))
          {
            boolean locIsLiveStream = trackItem.type.isLiveStream();
            if (!locIsLiveStream) {
              if (this.cacheService != null)
              {
                this.cacheService.download(trackItem.uri, false, false);
              }
              else
              {
                startIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", trackItem.uri);
                startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                startService(startIntent);
              }
            }
          }
        }
        break;
      case 11: 
        if (this.playlist != null)
        {
          AudioItem trackItem = this.playlist.getItem(trackPosition);
          if ((trackItem != null) && (trackItem.isDownloadable()))
          {
            boolean locIsLiveStream = trackItem.type.isLiveStream();
            if (!locIsLiveStream)
            {
              if (this.cacheService != null)
              {
                this.cacheService.download(trackItem.uri, false, true);
              }
              else
              {
                startIntent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", trackItem.uri);
                startIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                startService(startIntent);
              }
              eventName();
              getActivityTitleForAnalytics();
            }
          }
        }
        break;
      case 6: 
        if (this.playlist != null)
        {
          AudioItem trackItem2 = this.playlist.getItem(trackPosition);
          if (trackItem2 != null)
          {
            trackItem2.type.isLiveStream();
            // The item is stored and the progress dialog opened; onPrepareDialog for dialog 3
            // starts the actual fetch.
            this.pendingInfoItem = trackItem2;
            showDialog(3);
          }
        }
        break;
      case 1: 
        // Ringtone, notification and alarm need write-settings access first; without it
        // requestWriteSettings asks, and onActivityResult resumes the request.
        if (this.ringtoneMenuEnabled)
        {
          if (canWriteSettings()) {
            ensureStorageThenSet(1, trackPosition);
          } else {
            requestWriteSettings(1, trackPosition);
          }
        }
        break;
      case 2: 
        if (this.notificationMenuEnabled)
        {
          if (canWriteSettings()) {
            ensureStorageThenSet(2, trackPosition);
          } else {
            requestWriteSettings(2, trackPosition);
          }
        }
        break;
      case 3: 
        if (this.alarmMenuEnabled)
        {
          if (canWriteSettings()) {
            ensureStorageThenSet(3, trackPosition);
          } else {
            requestWriteSettings(3, trackPosition);
          }
        }
        break;
      case 4: 
        // Shares describeTrack text, falling back to a listening_to line naming the app; a missing
        // list or item toasts and shares nothing.
        if (this.shareMenuEnabled)
        {
          AudioItem trackItem = null;
          if (this.playlist != null)
          {
            AudioItem item2 = this.playlist.getItem(trackPosition);
            if (item2 != null) {
              trackItem = item2;
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
          if (trackItem != null)
          {
            infoToShare = describeTrack(trackItem);
            if (infoToShare.length() == 0) {
              infoToShare = getString(R.string.listening_to, new Object[] { ColorUtils.getAppName(this, this.defaultColor) });
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", infoToShare);
          }
          else {
            intent = null;
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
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
   * Wires the control bar, restores dialog and menu state, then obtains the playlist either
   * directly from resources or through the manager; service binding and receivers wait for
   * onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    boolean trackInfoPending = false;
    setToolbarTitle(R.string.Audio282767_activity_title);
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null)
    {
      // Inflates the controls into the stub; setInflatedId(-1), View.NO_ID, keeps the inflated
      // layout's own id.
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(-1);
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.defaultColor == -1) {
      this.defaultColor = ColorUtils.getAppNameResId(this);
    }
    if (savedInstanceState != null)
    {
      // These keys must match onSaveInstanceState, including the "LastBad7Html" spelling.
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      trackInfoPending = (this.pendingInfoItem != null) || (this.showingTrackInfo);
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    this.pendingStart = false;
    // Unless the manager is already loading or expanding, an expandable playlist is loaded through the
    // manager service from its saved JSON. A fixed one is built straight from the resource arrays.
    if (!Audio282767_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio282767_track_types, R.array.Audio282767_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        long maxAge = 86400000L;
        // When a track-info dialog is shown or being fetched, the load passes a max age of 0
        // instead of 24 hours (86400000 ms).
        if ((this.showingTrackInfo) || (trackInfoPending)) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio282767/playlist_768762_703316_282767";
        builder = builder.fromResources(this, R.array.Audio282767_track_files, R.array.Audio282767_track_titles, R.array.Audio282767_track_descriptions, R.array.Audio282767_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        this.playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      // While the manager is already busy, its broadcast will deliver the list; a fresh start only
      // recomputes the flags, and an expansion in progress shows refresh progress again.
      if (savedInstanceState == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio282767_track_types, R.array.Audio282767_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio282767_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume on this screen.
    setVolumeControlStream(3);
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, adLayout);
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 selects the theme-derived colors until onToolbarSwatchReady supplies one.
    applyToolbarTheme(-1);
  }
  
  /**
   * Dialog 2 is the track-info view, whose OK or cancel clears showingTrackInfo; dialog 3 is an
   * indeterminate progress dialog whose cancel aborts a running info task. Both are managed
   * dialogs filled by onPrepareDialog each time they are shown.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    default: 
      dialog = super.onCreateDialog(id);
      break;
    case 2: 
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio282767.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio282767.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if (Audio282767.this.infoTask != null)
          {
            Audio282767.this.infoTask.cancel(true);
            Audio282767.this.infoTask = null;
            Audio282767.this.pendingInfoItem = null;
            Audio282767.this.removeDialog(3);
          }
        }
      });
    }
    return dialog;
  }
  
  /**
   * When enabled, the share item is kept as an always-shown action (2 is SHOW_AS_ACTION_ALWAYS);
   * the refresh item exists only when needRefreshAction is set and picks up any deferred progress
   * request.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareActionEnabled)
    {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null)
      {
        shareMenuItem.setShowAsAction(2);
        if (shareMenuItem != null)
        {
          shareMenuItem.setShowAsAction(2);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        expandRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    blinker.stop();
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingInfoItem = null;
    this.audioService = null;
  }
  
  /**
   * Repeat items need a playlist; shuffle items apply the mode but report unhandled, so super
   * still runs for them. Any item left unhandled goes to super, whose answer becomes the result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
    default: 
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    // Prefers the service's now-playing text, ignoring the no_track placeholder, plus a shareable
    // uri; otherwise describes the list's current item; if that leaves nothing, shares a
    // listening_to line naming the app.
    case R.id.share: 
      String titleToShare = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getNowPlayingText();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
        {
          titleToShare = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem pendingItem = this.audioService.getCurrentItem();
        if ((pendingItem != null) && (pendingItem.hasShareableUri()))
        {
          if (titleToShare.length() > 0) {
            titleToShare = titleToShare + " ";
          }
          titleToShare = titleToShare + pendingItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        titleToShare = describeTrack(this.playlist.getCurrentItem());
      }
      if (titleToShare.length() == 0) {
        titleToShare = getString(R.string.listening_to, new Object[] { ColorUtils.getAppName(this, this.defaultColor) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", titleToShare);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, 1).show();
      handled = true;
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    case R.id.refresh: 
      // The scroll position is saved before a re-expansion replaces the list.
      saveListState();
      expandPlaylist();
      eventName();
      getActivityTitleForAnalytics();
      handled = true;
    }
    if ((!handled) && (!super.onOptionsItemSelected(item))) {
      handled = false;
    } else {
      handled = true;
    }
    return handled;
  }
  
  @Override
  protected void onPause()
  {
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }
  
  /**
   * For dialog 2 fills the title and five optional rows from the trackInfo fields; for dialog 3
   * starts the fetch for pendingInfoItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    TextView view;
    if (id == 2)
    {
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        view = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (view != null) {
          // An empty or missing title shows the track_has_no_title text instead.
          if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {
            view.setText(this.trackInfoTitle);
          } else {
            view.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading;
        View line;
        // Each optional row (artist, album, year, stream status, description) shows its heading,
        // divider and text only for a non-empty value and hides all three with GONE (8) otherwise.
        View heading1 = this.trackInfoView.findViewById(R.id.artist_heading);
        View line1 = this.trackInfoView.findViewById(R.id.artist_line);
        view = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (heading1 != null) {
            heading1.setVisibility(0);
          }
          if (line1 != null) {
            line1.setVisibility(0);
          }
          if (view != null)
          {
            view.setText(this.trackInfoArtist);
            view.setVisibility(0);
          }
        }
        else
        {
          if (heading1 != null) {
            heading1.setVisibility(8);
          }
          if (line1 != null) {
            line1.setVisibility(8);
          }
          if (view != null) {
            view.setVisibility(8);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        view = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (view != null)
          {
            view.setText(this.trackInfoAlbum);
            view.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (view != null) {
            view.setVisibility(8);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        view = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (view != null)
          {
            view.setText(this.trackInfoYear);
            view.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (view != null) {
            view.setVisibility(8);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        view = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (view != null)
          {
            view.setText(this.trackInfoShoutcast);
            view.setVisibility(0);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (view != null) {
            view.setVisibility(8);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        view = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(0);
          }
          if (line != null) {
            line.setVisibility(0);
          }
          if (view != null)
          {
            view.setText(this.trackInfoDescription);
            view.setVisibility(0);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posting waits for layout, so the restored scroll offset applies to the filled
              // description.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio282767.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(8);
          }
          if (line != null) {
            line.setVisibility(8);
          }
          if (view != null) {
            view.setVisibility(8);
          }
        }
      }
    }
    else if (id == 3)
    {
      final AudioItem pending = this.pendingInfoItem;
      if (pending != null) {
        // Live streams query stream metadata, unless the uri equals the last recorded error value;
        // then the dialog opens at once with the title alone.
        if (pending.type.isLiveStream()) {
          if (isNewBadHtml(pending.uri))
          {
            this.pendingInfoItem = pending;
            MetadataFetchTask.LoadCallback handler = new MetadataFetchTask.LoadCallback()
            {
              @Override
              public final void onResult(ShoutcastInfo info)
              {
                Audio282767.this.showTrackInfo(pending, info);
              }
              
              @Override
              public final void onError(String text, int code)
              {
                // Only error codes -3 and -1 are recorded.
                if ((code == -3) || (code == -1)) {
                  Audio282767.this.lastBadHtml = text;
                }
              }
            };
            MetadataFetchTask task = new MetadataFetchTask(handler);
            this.infoTask = task;
            task.execute(new String[] { pending.uri });
          }
          else
          {
            showTrackInfo(pending, ShoutcastInfo.empty());
          }
        } else {
          this.pendingInfoItem = pending;
          TrackInfoCallback handler = new TrackInfoCallback()
          {
            @Override
            public final void onTrackInfo(TrackInfo remoteItemInfo)
            {
              // A null result means no tags: artist, album and year become empty and their rows
              // hide.
              final String artist = (remoteItemInfo != null) ? remoteItemInfo.artist : "";
              final String album = (remoteItemInfo != null) ? remoteItemInfo.album : "";
              final String year = (remoteItemInfo != null) ? remoteItemInfo.year : "";
              Audio282767.this.infoTask = null;
              Audio282767.this.pendingInfoItem = null;
              // Dialog changes go through the main-thread handler rather than running inline in
              // the callback.
              if (Audio282767.this.handler != null) {
                Audio282767.this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio282767.this.removeDialog(3);
                    Audio282767.this.trackInfoTitle = pending.title;
                    Audio282767.this.trackInfoArtist = artist;
                    Audio282767.this.trackInfoAlbum = album;
                    Audio282767.this.trackInfoYear = year;
                    Audio282767.this.trackInfoShoutcast = "";
                    Audio282767.this.trackInfoDescription = pending.description;
                    Audio282767.this.trackInfoScrollY = 0;
                    Audio282767.this.showingTrackInfo = true;
                    Audio282767.this.showDialog(2);
                  }
                });
              }
            }
          };
          // Bundled assets open under the playlist folder, e.g. folder "f" and uri "a.mp3" give
          // "f/a.mp3"; without a playlist the key string serves as folder, and an empty folder
          // leaves the uri as is.
          if (pending.isAsset())
          {
            AssetInfoTask task = new AssetInfoTask(handler);
            this.infoTask = task;
            try
            {
              String path = pending.uri;
              String folder = this.playlist != null ? this.playlist.folder : "Audio282767/playlist_768762_703316_282767";
              if ((folder != null) && (!"".equals(folder))) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor afd = getAssets().openFd(path);
              task.execute(new AssetFileDescriptor[] { afd });
            }
            catch (IOException e)
            {
              // An unreadable asset still opens the dialog, with title and description only.
              e.printStackTrace();
              this.infoTask = null;
              this.pendingInfoItem = null;
              if (this.handler != null) {
                this.handler.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    Audio282767.this.showTrackInfo(pending, null);
                  }
                });
              }
            }
          }
          else
          {
            RemoteInfoTask task = new RemoteInfoTask(handler);
            this.infoTask = task;
            task.execute(new String[] { pending.uri });
          }
        }
      } else if (this.handler != null) {
        // Nothing pending, as after a cancelled fetch: only the progress dialog is closed.
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio282767.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
   * modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem mode = menu.findItem(R.id.shuffle_mode);
    if (mode != null)
    {
      SubMenu submenu = mode.getSubMenu();
      if (submenu != null)
      {
        MenuItem item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeat = menu.findItem(R.id.repeat_mode);
    if (repeat != null)
    {
      SubMenu submenu = repeat.getSubMenu();
      if (submenu != null)
      {
        MenuItem item = null;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        default: 
        	menuId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          menuId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          menuId = R.id.repeat_mode_all;
          break;
        case OFF: 
          menuId = R.id.repeat_mode_off;
        }
        item = submenu.findItem(menuId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
	/**
	 * Request codes 1 to 3 are the menu types from ensureStorageThenSet and map to sound types 1,
	 * 2 and 4, while pendingRequestType holds the track position. A denial sets nothing, and the
	 * pending request is cleared in every case, including unknown codes passed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingRequestType, 1);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingRequestType, 2);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAsSound(pendingRequestType, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;
	}

  /**
   * For expandable lists, refreshes ads and re-syncs with the manager: an EXPANDED status triggers
   * another expansion, SAVED a reload with the 24-hour max age.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdHelper.refreshAds();
      PlaylistStatus status = Audio282767_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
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
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The info dialog's scroll offset is read live and saved only while the dialog shows; otherwise
   * no offset is written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds to AudioService once, with flag 1 (BIND_AUTO_CREATE), registers each receiver not yet
   * registered and syncs the seek bar; onStop undoes these steps.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    if ((!this.serviceBound) && (!this.bindRequested))
    {
      this.bindRequested = true;
      Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
      bindService(intent, this.playerConnection, 1);
    }
    if (this.audioReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
      filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null) {
        registerReceiver(this.audioReceiver, filter);
      }
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        registerReceiver(this.playlistReceiver, filter);
      }
    }
    setupSeekBar();
  }
  
  /**
   * Saves an expandable list unless a save is already running, cancels the cache sync, unbinds,
   * unregisters the receivers and drops cached views so onStart finds them again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio282767_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.bindRequested = false;
    }
    if (this.audioReceiver != null)
    {
      unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    this.trackTitleView = null;
    this.seekBar = null;
    collapseRefreshAction();
  }
  
  /**
   * vibrant -1 means no swatch color, so the controls keep their background; light goes to
   * applyToolbarTheme, where -1 falls back to theme colors.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrant, int light)
  {
    if (vibrant != -1)
    {
      this.toolbarColor = vibrant;
      LinearLayout masterControls = (LinearLayout)findViewById(R.id.music_controls);
      if (masterControls != null) {
        masterControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(light);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  // Reconciles the cache service's per-track state with the playlist and the player.
  final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean>
  {
    /**
     * Must be assigned before execute; the task reads the activity's playlist and services through
     * it.
     */
    Audio282767 owner;
    
    @Override
    protected final Boolean doInBackground(Object... params)
    {
      boolean changed;
      if ((this.owner.playlist != null) && (this.owner.cacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.owner.audioService != null)
        {
          boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.owner.playlist.size();
          changed = false;
          // Cancellation is checked per track, so cancel(true) in onStop ends the loop early.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.owner.playlist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.uri;
              boolean isCurrentItem = trackItem.isSameTrack(currentItem);
              if (this.owner.cacheService.hasItem(uri))
              {
                CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                // A record marked downloaded is cleared when caching storage is unavailable or its
                // file is gone.
                if ((cacheItem.downloaded) && (!((cacheEnabled) && (this.owner.cachedFileExists(uri)))))
                {
                  this.owner.cacheService.setDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a queued downloadable non-live track starts downloading;
                // otherwise a PLAYING or STREAMING mark on any track but the service's current one
                // is reset to STOPPED.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                    this.owner.cacheService.download(trackItem.uri, false, false);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentItem)))
                {
                  this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // Only when this list is the service's does its current track get STREAMING, PLAYING
              // or PAUSED from the live player state.
              if ((isCurrentPlaylist) && (isCurrentItem))
              {
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming())
                  {
                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  }
                  else
                  {
                    this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                }
                else if (this.owner.audioService.isPaused())
                {
                  this.owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Without the player, only the downloaded flags are checked.
          int count = this.owner.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = this.owner.playlist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.uri;
              if ((this.owner.cacheService.hasItem(uri)) && (this.owner.cacheService.getItem(uri).downloaded) && (!((cacheEnabled) && (this.owner.cachedFileExists(uri)))))
              {
                this.owner.cacheService.setDownloaded(uri, false);
                changed = true;
              }
            }
          }
        }
      }
      else
      {
        if (this.owner.playlist != null) {
          AudioCacheService service = this.owner.cacheService;
        }
        changed = false;
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Boolean success)
    {
      // Redraws the list only when something changed and the task wasn't cancelled.
      if ((!isCancelled()) && (success.booleanValue()) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
	/**
	 * Turns player broadcasts into control-bar updates, ignoring all of them while the service
	 * plays some other list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED"
						.equals(action)) {
					String stateStr = intent
							.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
					intent.getIntExtra(
							"com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE",
							0);
					// Preparing resets the time and shows pause; Stopped resets it, shows play and
					// blanks the title unless it is the no_track text; Paused shows play and
					// starts the blink; Playing re-syncs the seek bar, restarting progress
					// polling. Every state then redraws the list.
					switch (AudioService.PlaybackState.valueOf(stateStr)) {
					case Preparing:
						if (audioService != null) {
							statusText = audioService.getNowPlayingText();
							setTrackTitle(statusText);
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(0);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = ((SeekBar) findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						setupSeekBar();
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					RecyclerView.Adapter adapter = Audio282767.this.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position = intent
								.getIntExtra(
										"com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION",
										0);
						seekBar.setProgress(position);
						String timeString = TimeFormatter.format(position);
						setCurrentTime(timeString);
					}
				} else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String status = intent
							.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track; non-empty text is blanked while the service is
					// stopped and the shown title isn't no_track.
					if (status != null && status.length() != 0) {
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					} else {
						status = getString(R.string.no_track);
					}
					setTrackTitle(status);
				} else {
					if ("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED"
							.equals(action)) {
						return;
					}
					if ("com.mivatra.sdfawertasdafasd.broadcast.ERROR"
							.equals(action)) {
						String errorMessage = intent
								.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
						if (errorMessage != null) {
							// An error message replaces the title line.
							setTrackTitle(errorMessage);
						}
					}
				}
			}
		}
	}
  
  /**
   * Loaded or expanded lists replace this screen's playlist; NOT_LOADED triggers an expansion,
   * SAVED is ignored, and an ERROR with ERROR_EXPANDING stops the refresh progress.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      PlaylistStatus status;
      if ("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        boolean checkCurrentTrack = false;
        // Decided before the list is replaced: the service gets the new list afterwards if it had
        // none or held the old one.
        if ((Audio282767.this.audioService != null) && ((Audio282767.this.audioService.getPlaylist() == null) || (Audio282767.this.audioService.getPlaylist().isSameAs(Audio282767.this.playlist)))) {
          checkCurrentTrack = true;
        }
        Playlist.RepeatMode repeatMode = Audio282767.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio282767.this.getShuffleMode();
        Playlist audioList = Audio282767_PlaylistManager.getCurrentPlaylist();
        if (audioList != null)
        {
          Audio282767.this.playlist = audioList;
          // The stored modes override whatever the loaded list carried.
          Audio282767.this.playlist.repeatMode = repeatMode;
          Audio282767.this.playlist.shuffleMode = shuffleMode;
          
          Audio282767.this.syncWithService(Audio282767.this.playlist);
          Audio282767.this.refreshList();
          
          Audio282767.this.updateShuffleIcon(Audio282767.this.getShuffleMode());
          Audio282767.this.updateRepeatIcon(Audio282767.this.getRepeatMode());
          
          // The loaded list is saved straight back through the manager.
          Audio282767.this.savePlaylist();
          if (checkCurrentTrack)
          {
            Audio282767.this.audioService.setPlaylist(Audio282767.this.playlist);
            Audio282767.this.audioService.startIndex = 0;
          }
          // Brings the seek bar and blink in line with a service already paused on this list.
          Audio282767.this.setupSeekBar();
          if ((Audio282767.this.audioService != null) && (Audio282767.this.isPlayingPlaylist()))
          {
            AudioService.PlaybackState playerState = Audio282767.this.audioService.getPlaybackState();
            if (playerState == AudioService.PlaybackState.Paused) {
              if (Audio282767.this.blinker != null) {
                Audio282767.this.blinker.start();
              }
            }
          }
        }
      }
      else if ("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio282767.this.expandPlaylist();
      }
      else if ("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        Playlist audioList;
        boolean checkCurrentTrack = false;
        if ((Audio282767.this.audioService != null) && ((Audio282767.this.audioService.getPlaylist() == null) || (Audio282767.this.audioService.getPlaylist().isSameAs(Audio282767.this.playlist)))) {
          checkCurrentTrack = true;
        }
        Playlist.RepeatMode repeatMode = Audio282767.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio282767.this.getShuffleMode();
        audioList = Audio282767_PlaylistManager.getCurrentPlaylist();
        if (audioList != null)
        {
          Audio282767.this.playlist = audioList;
          Audio282767.this.playlist.repeatMode = repeatMode;
          Audio282767.this.playlist.shuffleMode = shuffleMode;
          
          Audio282767.this.syncWithService(Audio282767.this.playlist);
          Audio282767.this.refreshList();
          
          Audio282767.this.updateShuffleIcon(Audio282767.this.getShuffleMode());
          Audio282767.this.updateRepeatIcon(Audio282767.this.getRepeatMode());
          
          if (checkCurrentTrack)
          {
            Audio282767.this.audioService.setPlaylist(Audio282767.this.playlist);
            Audio282767.this.audioService.startIndex = 0;
          }
        }
        // Progress stops even when the manager returned no list.
        Audio282767.this.collapseRefreshAction();
      }
      else
      {
        if (!"com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
          if ("com.mivatra.sdfawertasdafasd.Audio282767.PlaylistManager.broadcast.ERROR".equals(action))
          {
            String statusStr = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
            if (statusStr != null)
            {
              status = PlaylistStatus.valueOf(statusStr);
              switch (status)
              {
              default: 
                break;
              case ERROR_EXPANDING: 
                Audio282767.this.collapseRefreshAction();
              }
            }
          }
        }
      }
    }
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      intent.getAction();
    }
  }
}
