/*
 * Runs an audio playlist screen: a RecyclerView of tracks above a control bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and time texts. Playback itself happens in
 * AudioService, which the activity binds in onStart and unbinds in onStop. The playlist is either
 * built straight from four resource arrays or, when Playlist.isExpandable says so, loaded or
 * expanded by the Audio282785_PlaylistManager service, whose broadcasts hand a Playlist back
 * through its static current-playlist slot. Service broadcasts drive the seek bar, title,
 * play/pause swap and pause blinking, but only while the service holds this activity's playlist.
 * Shuffle and repeat modes persist in a shared preferences file, and per-track context-menu items
 * set ringtones through SetRingtoneService after a permission chain, share text, show a track-info
 * dialog or act on AudioCacheService.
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

public class Audio282785 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean firstRun = true;
  /**
   * Static, so one checker serves every instance of this activity; isParentReachable queries it.
   */
  private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();
  private int toolbarColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
   * instance state and compared with the no_track string by AudioServiceReceiver before the title
   * is cleared.
   */
  private String statusText;
  /**
   * Stays null until playerConnection receives the binder and is nulled again in onDestroy, so
   * code that can run before the connection, such as clicks, receivers and onStart, has to handle
   * null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private CacheCheckTask cacheSyncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields are what onPrepareDialog writes into dialog 2; onSaveInstanceState stores
   * each under its own key and onCreate reads them back, so an open info dialog is refilled after
   * recreation. trackInfoScrollY is the description scroll offset restored by a posted scrollTo.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info lookup runs behind progress dialog 3; set before showDialog(3), cleared
   * when a result arrives or the lookup is cancelled or fails, and saved as a parcelable so
   * onCreate can tell a lookup was running.
   */
  AudioItem pendingTrackItem;
  /**
   * The lookup task started in onPrepareDialog(3); onDestroy and the progress dialog's cancel
   * listener call cancel(true) on it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Set from MetadataFetchTask's onError when the code is -3 or -1; hasNewBadHtml compares a
   * live-stream URI with it, and on a match onPrepareDialog(3) skips the fetch and shows the item
   * with empty metadata. It is saved across recreation.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need the playlist manager; it decides whether onCreate loads
   * through the manager, whether onStop saves the playlist and whether onRestart reloads it.
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshList or onServiceConnected start track 0 and then clear it.
   */
  private boolean pendingPlaylistRefresh;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh action found in onCreateOptionsMenu, or null when the menu is not built yet or has
   * no refresh item; startRefreshAnimation and stopRefreshAnimation act on it.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested while refreshMenuItem was still null;
   * onCreateOptionsMenu replays it once the item exists, and it is saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is meant to be up; cleared by its OK button and cancel listener, saved
   * across recreation, and it gates both filling the dialog and saving its scroll offset.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSession cacheObserver;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate stores ColorUtils.getAppNameResId in it; both share paths pass it to
   * ColorUtils.getAppName for their fallback text.
   */
  int themeColor = -1;
  /**
   * These two fields carry a ringtone request across the permission dialogs, the write-settings
   * screen and the permission result; -1 in either means nothing is pending. pendingRequestCode
   * holds the context-menu group (1 ringtone, 2 notification, 3 alarm), and pendingRingtoneType
   * holds the chosen track's playlist position, which becomes setRingtoneFromItem's first
   * argument.
   */
  private int pendingRequestCode = -1;
  private int pendingRingtoneType = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tint colors for the control bar, replaced by applyToolbarColors; the shuffle and repeat
   * indicators use activeColor for an enabled mode and inactiveColor otherwise.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound follows the player connection; serviceBindRequested stops onStart from binding
   * again after playTrack or an earlier onStart already asked. onStop resets both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * These flags gate the ringtone, notification, alarm and share context-menu entries and their
   * handling in onContextItemSelected; shareMenuShown keeps or removes the share action in the
   * options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuShown = true;
  /**
   * The visibility the next blink tick applies to the current-time text; each tick flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that creates
   * the activity; task callbacks use it to remove and show dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * On connect it takes the service, refreshes the seek bar, blinks if paused, and then reconciles
   * playlists so the activity and the service share one Playlist where possible.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // A non-empty service playlist that isSameAs this one replaces the activity's copy, so
          // the service, the activity and the adapter share one object with its current index and
          // playback state. A non-empty service playlist that differs is left alone, and
          // isCurrentPlaylistPlaying then stays false.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // An empty or missing service playlist receives this one. In both branches startIndex is
          // reset and auto-play is turned off, so connecting does not itself start audio.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        // Reached only when both playlist and service exist, so a pending start waits for the
        // connection.
        if (pendingPlaylistRefresh) {
          playTrack(0);
          pendingPlaylistRefresh = false;
        }
      }
      // Icons are retinted from the stored modes after every connection, since the service may
      // report other modes than the ones shown.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // The cache service is told to load its stored state from this data file as soon as it
      // connects.
      audioCacheService.queueLoad("Audio282785_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The cache session belongs to the connection, so it is dropped with it.
      cacheObserver = null;
    }
  };
  // Toggles the current time text on and off while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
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
   * Reposts itself every 1000 ms through the seek bar while the service reports playing, moving
   * the progress and the current-time text; once playback stops it is not reposted until
   * updateSeekBar posts it again. A position of -1 shows the text 0:00.
   */
  private final Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int i = audioService.getPosition();
          if (i != -1) {
            seekBar.setProgress(i);
            setCurrentTimeText(TimeFormatter.format(i));
          } else {
            seekBar.setProgress(i);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when the key is absent.
   * Enum valueOf does not return null (it throws on an unknown name), so the playlist, service and
   * OFF fallbacks below apply only if getSharedPreferences returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (sharedPreferences != null) {
      repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
   * Same lookup for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode playlistMode = null;
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (sharedPreferences != null) {
      playlistMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (playlist != null) {
        playlistMode = playlist.shuffleMode;
      } else if (audioService != null) {
        playlistMode = audioService.getShuffleMode();
      } else {
        playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playlistMode;
  }
  /**
   * Pushes the mode to the service and the playlist, retints the repeat indicator and stores the
   * name with commit, which writes synchronously. The toast shows only for a non-empty msg, so the
   * options-menu callers, which pass null, change the mode silently.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (msg != null) {
      if (msg.length() > 0) {
        showToast(msg);
        return;
      }
    }
  }
  /**
   * Choosing SHUFFLE reorders this activity's playlist in place; for SEQUENTIAL only the mode
   * field is set here.
   */
  private void setShuffleMode(final Playlist.ShuffleMode playlistMode, String msg) {
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    // The local playlist shadows the field from here on; the field is reached as this.playlist.
    Playlist playlist;
    if (audioService != null) {
      playlist = audioService.getPlaylist();
    } else {
      playlist = null;
    }
    if (playlist != null) {
      playlist.shuffleMode = playlistMode;
      if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's playlist is reshuffled only when hasSameOrder says its order differs from
        // this activity's list, or when the activity has no list; a matching order is kept so both
        // lists stay in one order.
        boolean flag;
        if (this.playlist != null) {
          flag = !playlist.hasSameOrder(this.playlist);
        } else {
          flag = true;
        }
        if (flag) {
          playlist.shuffle();
        }
      }
    }
    updateShuffleIcon(playlistMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivatra.sdfawertasdafasd.AudioActivity", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }
    if (msg != null) {
      if (msg.length() > 0) {
        this.showToast(msg);
        return;
      }
    }
  }
  /**
   * Lowercases the literal and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
    return ("Audio").toLowerCase() + "_event";
  }
  /**
   * True only for a non-null string that differs from lastBadHtml; a null URI counts as not new,
   * so no stream fetch starts for it.
   */
  private boolean hasNewBadHtml(String s) {
    if (s == null) {
      return false;
    }
    return !s.equals(lastBadHtml);
  }
  /**
   * Builds the text for the listening_to string: the title followed by any non-empty artist, album
   * and year in parentheses, joined by ", ", then a space and the URI when it is shareable.
   * Example: title "Song", empty artist, album "Best", year "1999" gives "Song (Best, 1999)". With
   * no title, only the URI is used.
   */
  private String describeTrack(AudioItem audioItem) {
    String s;
    if (audioItem != null) {
      s = audioItem.title;
      if (s != null && s.length() > 0) {
        String s1 = audioItem.artist;
        String s2 = audioItem.album;
        String s3 = audioItem.year;
        boolean flag;
        if (s1 != null) {
          flag = (s1.length() > 0);
        } else {
          flag = false;
        }
        boolean flag1;
        if (s2 != null) {
          flag1 = (s2.length() > 0);
        } else {
          flag1 = false;
        }
        boolean flag2;
        if (s3 != null) {
          flag2 = (s3.length() > 0);
        } else {
          flag2 = false;
        }
        // The parentheses appear only when at least one of the three parts is non-empty, so a bare
        // title stays bare.
        if (flag || flag1 || flag2) {
          s = s + " (";
          if (flag) {
            s = s + s1;
            if (flag1) {
              s = s + ", " + s2;
            }
            if (flag2) {
              s = s + ", " + s3;
            }
          } else {
            if (flag1) {
              s = s + s2;
              if (flag2) {
                s = s + ", " + s3;
              }
            } else if (flag2) {
              s = s + s3;
            }
          }
          s = s + ")";
        }
        // s already holds the non-empty title here, so the separating space is added before the
        // URI.
        if (audioItem.hasShareableUri()) {
          if (s.length() > 0) {
            s = s + " ";
          }
          s = s + audioItem.uri;
        }
      } else {
        String s4 = audioItem.uri;
        if (s4 != null && s4.length() > 0) {
          s = audioItem.uri;
        } else {
          s = "";
        }
      }
    } else {
      s = "";
    }
    // A null item, or one with neither title nor URI, passes "" into the format string.
    return getString(R.string.listening_to, s);
  }
  /**
   * Reuses one Toast created lazily with empty text and LENGTH_SHORT (0), setting new text on it
   * each call; null or empty messages are ignored.
   */
  private void showToast(String msg) {
    if (msg != null) {
      if (msg.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText((Context)this, "", 0);
        }
        if (toast != null) {
          toast.setText((CharSequence)msg);
          toast.show();
        }
        return;
      }
    }
  }
  /**
   * Storage step of the ringtone chain, reached once writing system settings is allowed. If
   * WRITE_EXTERNAL_STORAGE is held, the request code is mapped to a ringtone type and handled at
   * once; otherwise the system permission dialog is requested with requestCode, possibly after a
   * rationale dialog, and onRequestPermissionsResult finishes the job from the pending fields
   * stored first.
   */
  private void requestRingtonePermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
    if (ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale((android.app.Activity)this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // -1 is the positive and -2 the negative dialog button; OK asks for the permission,
            // while any other choice drops the pending request.
            switch (which) {
              case -2: {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
              case -1: {
                ActivityCompat.requestPermissions((android.app.Activity)Audio282785.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                break;
              }
              default: {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
        return;
      }
      // Without a rationale the system dialog is requested directly, and the pending fields stay
      // set for the result callback.
      ActivityCompat.requestPermissions((android.app.Activity)this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. Example: the alarm entry for
    // track 5 arrives as requestRingtonePermission(3, 5) and becomes setRingtoneFromItem(5, 4),
    // labelled alarm_sound. The pending fields are cleared after this direct path.
    switch (requestCode) {
      case 1: {
        setRingtoneFromItem(ringtoneType, 1);
        break;
      }
      case 2: {
        setRingtoneFromItem(ringtoneType, 2);
        break;
      }
      case 3: {
        setRingtoneFromItem(ringtoneType, 4);
        break;
      }
      default: {
        break;
      }
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  /**
   * First step when the app may not write system settings: after OK it opens the system
   * write-settings screen for this package with request code 50, and onActivityResult resumes the
   * chain. The negative button, any other button and a cancel all clear the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
    pendingRequestCode = requestCode;
    pendingRingtoneType = ringtoneType;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case -2: {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          }
          case -1: {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
            startActivityForResult(intent, 50);
            break;
          }
          default: {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }
  /**
   * Settings.System.canWrite exists from API 23, so older versions count as allowed.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite((Context)this);
    }
    return true;
  }
  /**
   * Validates the request and hands the work to SetRingtoneService. External storage must be
   * mounted, a playlist must exist, the index must be valid, the item must not be a live stream,
   * and type 1 needs a phone-capable device. Each failure shows a long toast and returns; only the
   * success path starts the service with the item, the playlist folder and the type.
   */
  private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
    String extStorageState = Environment.getExternalStorageState();
    if ("mounted".equals(extStorageState)) {
      if (playlist != null) {
        AudioItem audioItem;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        } else {
          audioItem = null;
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText((Context)this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!this.isPhoneCapable() && ringtoneType == 1) {
            Toast.makeText((Context)this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent((Context)this, SetRingtoneService.class);
          intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        } else {
          Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      String s = this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(ringtoneType));
      Toast.makeText((Context)this, s, Toast.LENGTH_LONG).show();
      return;
    }
  }
  /**
   * Only types 1, 2 and 4 have labels; any other value throws IllegalArgumentException. The
   * request-code mapping above produces only these three.
   */
  private String getRingtoneTypeLabel(int type) {
    String label;
    switch (type) {
      case 1: {
        label = getString(R.string.ringtone);
        break;
      }
      case 2: {
        label = getString(R.string.notification_sound);
        break;
      }
      case 4: {
        label = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return label;
  }
  /**
   * Re-finds the seek bar on each call because onStop clears the cached reference. The bar is
   * enabled only when the service holds this playlist; then max, progress and both times come from
   * the service, progressUpdater restarts while playing, and the play and pause buttons are
   * swapped.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is read from the service only when trackTitleView is null, which holds after
          // onStop and after playTrack clears it.
          if (this.trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            seekBar.setProgress(currentPosition);
            setCurrentTimeText(TimeFormatter.format(currentPosition));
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
          // Posting the updater here is what resumes the once-per-second progress after a Playing
          // broadcast or a new bind.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener reacts only to user drags: it seeks the service only while the service
        // still holds this playlist, but updates the time text for any drag while a service
        // exists.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                  audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormatter.format(progress));
              }
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  /**
   * SEQUENTIAL and any other mode tint the shuffle icon inactive; SHUFFLE tints it active.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (mode) {
        case SEQUENTIAL: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case SHUFFLE: {
          imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
  /**
   * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
   * repeat icon active.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (mode) {
        case OFF: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ONE_TRACK: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        case ALL_TRACKS: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttributeColor((Context)this, R.attr.colorPrimary));
          imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        }
        default: {
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }
  private void updateModeIcons() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }
  /**
   * Forces the text visible because a stop can land on the hidden half of a blink; nothing happens
   * until the current-time view has been found.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  /**
   * Needs a connected cache service and a non-empty URI; true when a file exists at the path the
   * service maps that URI to.
   */
  private boolean isCachedFileAvailable(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
  }
  /**
   * Stores the first fully visible row into this activity's private preferences, saving -1 (no row
   * fully visible) as 0; refreshList scrolls back to it. The playlist's playback state and current
   * index are stored alongside.
   */
  private void savePosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * Compares playlist identity only; whether audio is actually playing is asked separately, as
   * updatePlayPauseButtons does.
   */
  private boolean isCurrentPlaylistPlaying() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }
  /**
   * PHONE_TYPE_NONE is 0, so devices without telephony report false; a missing TelephonyManager
   * counts as capable.
   */
  private boolean isPhoneCapable() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() == 0) {
        return false;
      }
    }
    return true;
  }
  /**
   * When the menu item does not exist yet, the request is kept in refreshAnimating, and
   * onCreateOptionsMenu starts the animation once it finds the item.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
      return;
    }
    refreshAnimating = true;
  }
  /**
   * Called when expansion finishes or fails and from onStop; it also clears any pending start
   * request.
   */
  void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }
  /**
   * Asks the playlist manager to load the saved JSON playlist, passing maxAge as
   * MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver handles the
   * reply, where PLAYLIST_NOT_LOADED leads to expandPlaylist.
   */
  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.action.LOAD", null, (Context)this, Audio282785_PlaylistManager.class);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282785_playlist.json");
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }
  /**
   * Builds a playlist from only the key, the saved modes and this class name, parks it in the
   * manager's static slot, then sends the four track resource arrays so the manager expands them
   * and saves the result. The receiver's PLAYLIST_EXPANDED branch adopts the result and stops the
   * refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio282785_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander((Context)this);
    expander.key = "Audio282785/playlist_768762_703316_282785";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = (this.getClass().getName());
    Audio282785_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio282785_track_files);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio282785_track_titles);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio282785_track_descriptions);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio282785_track_types);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282785_playlist.json");
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  // Hands the given playlist to the service, keeping the service's current track selected in it
  private void syncPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      // With no service playlist, the new list is handed over without carrying over an index or
      // playback state.
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The receivers set the field playlist to newPlaylist before calling, so this asks whether
        // the service copy matches the incoming list. When it does not, the service must still
        // hold a playlist that isSameAs newPlaylist, or nothing is handed over and the service
        // keeps its own list.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service playlist's current index is kept if it still points at the item being
          // played; otherwise that item is looked up in the new list, first as an item and then by
          // URI. Example: the service plays the URI of old track 3, now at position 5, which gives
          // index 5. An index isValidIndex rejects leaves newPlaylist's own index in place.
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
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the playback state lets the new list report the service's playing, paused or
        // stopped status.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // startIndex is reset after each hand-over, as at the other setPlaylist calls.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }
  /**
   * Creates the adapter on first use, passing this activity as its selection and context-menu
   * listeners, or swaps the playlist into the existing adapter; then it scrolls to the row
   * savePosition stored.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio282785));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // Handles a pending start: a stopped service starts track 0, a paused one starts it only
      // when it holds a different playlist, and a playing one is left alone. The flag is cleared
      // only when playlist and service both exist, so a later call can still act on it.
      if (pendingPlaylistRefresh) {
        if (playlist != null) {
          if (audioService != null) {
            boolean same = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
              playTrack(0);
            } else if (audioService.isPaused()) {
              if (!same) {
                playTrack(0);
              }
            }
            pendingPlaylistRefresh = false;
          }
        }
      }
    }
  }
  /**
   * statusText is updated even when the view cannot be found, so the title still reaches instance
   * state.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText((CharSequence)title);
    }
  }
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText((CharSequence)text);
    }
  }
  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText((CharSequence)text);
    }
  }
  /**
   * Makes the track current in the playlist, then sends the service a play intent carrying
   * TRACK_INDEX. Nothing is sent when the adapter has no item at that position or the service is
   * not connected. recyclerView must already be set by onCreate.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        // startService carries the play command; bindService with the same intent below connects
        // the activity when it is not bound yet, and onServiceConnected then refreshes the seek
        // bar.
        Intent intent = new Intent(audioService.getPlayAction(), null, (Context) this, audioService.getClass());
        intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Clearing the cached title view makes the next updateSeekBar fetch the now-playing text
        // from the service.
        trackTitleView = null;
        if (!serviceBound) {
          serviceBindRequested = true;
          bindService(intent, playerConnection, 1);
        } else {
          updateSeekBar();
        }
      }
    }
  }
  /**
   * color -1 means use the primary text color of the toolbar theme, and if that theme attribute is
   * 0 activeColor keeps its previous value; any other color is used directly. inactiveColor is the
   * theme's secondary text color derived against activeColor, or equals activeColor without the
   * attribute. Transport buttons and texts get activeColor; the shuffle and repeat indicators
   * start with inactiveColor until updateModeIcons retints them.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbar = ThemeUtils.getAttributeResourceId((Context)this, R.attr.toolbar_theme);
      if (toolbar != 0) {
        this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext((Context)this, toolbar));
      }
    } else {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbar = ThemeUtils.getAttributeResourceId((Context)this, R.attr.toolbar_theme);
    if (toolbar != 0) {
      this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext((Context)this, toolbar), this.activeColor);
    }
    ImageView img = (ImageView)findViewById(R.id.play);
    if (img != null) {
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)findViewById(R.id.pause);
    if (img != null) {
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView title = (TextView)findViewById(R.id.track_title);
    if (title != null) {
      title.setTextColor(this.activeColor);
    }
    TextView time = (TextView)findViewById(R.id.time_current);
    if (time != null) {
      time.setTextColor(this.activeColor);
    }
    img = (ImageView)findViewById(R.id.prev);
    if (img != null) {
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.next);
    if (img != null) {
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)findViewById(R.id.indicator_shuffle);
    if (img != null) {
      img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)findViewById(R.id.indicator_repeat);
    if (img != null) {
      img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    time = (TextView)findViewById(R.id.time_total);
    if (time != null) {
      time.setTextColor(this.activeColor);
    }
  }
  /**
   * Negative positions are ignored.
   */
  @Override
  public final void onTrackSelected(int position) {
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }
  /**
   * Each entry uses its menu group as the action and the track position as its item id;
   * onContextItemSelected switches on the group and reads the position back from the id. Group 6
   * is track info, 1 ringtone (phone-capable devices only), 2 notification sound, 3 alarm sound
   * and 4 share. An invalid position gives an empty menu.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && isPhoneCapable()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio282785_activity_title);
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
    return navigationHelper.isReachable(this, "material");
  }
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  /**
   * Request code 50 comes from the write-settings screen opened by requestWriteSettingsPermission.
   * If writing is now allowed and a request is pending, the chain moves on to the storage step;
   * otherwise the pending request is dropped. Every code also reaches super.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
          requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
        }
      } else {
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  /**
   * Play hands this playlist to the service and starts it at the playlist's current index, or 0
   * without a playlist. Previous and next go through the service only while it holds this
   * playlist; otherwise they just move the playlist's current index and redraw the list. Shuffle
   * toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, (Context)this, audioService.getClass());
          intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
          startService(intent);
          Audio282785.getEventName();
          this.getActivityTitleForAnalytics();
        }
        return;
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        return;
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        return;
      } else if (id == R.id.prev) {
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return;
          }
          return;
        } else {
          Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
            return;
          }
          return;
        } else {
          Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
      } else if (id == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          return;
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          return;
        }
      } else {
        if (id == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = getRepeatMode();
          switch (repeatMode) {
            case OFF: {
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
              break;
            }
            case ONE_TRACK: {
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
              break;
            }
            case ALL_TRACKS: {
              setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
              break;
            }
            default: {
              break;
            }
          }
        }
        return;
      }
    }
  }
  /**
   * The menu group selects the action and the item id is the track position. Groups 1 to 3 start
   * the ringtone chain, asking for write-settings access first when it is missing. Each recognised
   * group reports handled even when its guard skipped the action; unknown groups and an id of -1
   * go to super.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    boolean handled;
    if (itemId != -1) {
      switch (item.getGroupId()) {
        case 1: {
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(1, itemId);
              break;
            }
            requestWriteSettingsPermission(1, itemId);
          }
          break;
        }
        case 2: {
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(2, itemId);
              break;
            }
            requestWriteSettingsPermission(2, itemId);
          }
          break;
        }
        case 3: {
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestRingtonePermission(3, itemId);
              break;
            }
            requestWriteSettingsPermission(3, itemId);
          }
          break;
        }
        // Shares plain text built by describeTrack, or the listening_to text with the app name
        // when that comes back empty.
        case 4: {
          if (shareEnabled) {
            Intent intent;
            if (playlist != null) {
              AudioItem track = playlist.getItem(itemId);
              if (track != null) {
                String descr = describeTrack(track);
                String text = descr.length() == 0
                  ? getString(R.string.listening_to, ColorUtils.getAppName(this, themeColor)) : descr;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
              } else {
                Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                intent = null;
              }
            } else {
              Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        }
        // Starts the info lookup by storing the item and showing dialog 3, whose onPrepareDialog
        // launches the task.
        case 6: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              track.type.isLiveStream();
              pendingTrackItem = track;
              showDialog(3);
            }
          }
          break;
        }
        // Groups 11 and 12 download a downloadable, non-live track through the connected cache
        // service or, before it connects, through a DOWNLOAD intent to AudioCacheService; 11
        // passes true and 12 false as the last download argument and as the AUTOPLAY extra.
        case 11: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.download(track.uri, false, false);
                break;
              }
              Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", track.uri);
              intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
          break;
        }
        // Cancelling needs the connected cache service; without it this entry does nothing.
        case 13: {
          if (playlist != null && audioCacheService != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
            }
          }
          break;
        }
        // Groups 14 and 15 both play the track at that position.
        case 14: {
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: {
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }
        // Pause (16) and stop (17) apply only when the service holds this playlist and the
        // position is its current track.
        case 16: {
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
        }
        case 17: {
          if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
        }
        // Restarts a track: if it is the service's current track the service seeks to 0, and with
        // a connected cache service the saved progress for its URI is set to 0. The list is
        // redrawn only if one of these happened.
        case 18: {
          if (audioService != null && playlist != null) {
            boolean changed;
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(itemId), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        // Deletes the cached file directly, or before the cache service connects, through a DELETE
        // intent.
        case 19: {
          if (playlist != null) {
            AudioItem track = playlist.getItem(itemId);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(track.uri);
                break;
              }
              Intent intent = new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", track.uri);
              startService(intent);
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      handled = true;
    } else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    int layoutId = R.id.music_controls;
    setToolbarTitle(R.string.Audio282785_activity_title);
    // Replaces the music_controls stub with the control layout; an inflated id of -1 (View.NO_ID)
    // leaves the inflated root with its own id. If inflation yields no view, the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(layoutId);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      View mainView = stub.inflate();
      if (mainView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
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
    // Other methods use recyclerView without a null check, so the layout must contain
    // R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager((Context)this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeColor == -1) {
      themeColor = ColorUtils.getAppNameResId(this);
    }
    boolean async = false;
    // Restores what onSaveInstanceState wrote, so the keys must match those used there. async
    // becomes true when a lookup was pending or the info dialog was showing before recreation.
    Bundle extras = savedInstanceState;
    if (extras != null) {
      this.showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = extras.getString("LastBad7Html");
      this.pendingTrackItem = (AudioItem)extras.getParcelable("GettingTrackInfo");
      async = this.pendingTrackItem != null ? true : this.showingTrackInfo;
      this.trackInfoTitle = extras.getString("TrackInfoTitle");
      this.trackInfoAlbum = extras.getString("TrackInfoAlbum");
      this.trackInfoArtist = extras.getString("TrackInfoArtist");
      this.trackInfoYear = extras.getString("TrackInfoYear");
      this.trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
      this.trackInfoDescription = extras.getString("TrackInfoDescription");
      this.trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
      statusText = extras.getString("StatusText");
      if (statusText != null) {
        this.setTrackTitle(statusText);
      }
      this.refreshAnimating = extras.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = extras.getBoolean("NeedRefreshAction");
      this.playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
    }
    // The manager answers through broadcasts that onStart registers; when it is idle a fresh load
    // or build starts here, and when it is busy the activity only waits for its result.
    this.pendingPlaylistRefresh = false;
    if (!Audio282785_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio282785_track_types, R.array.Audio282785_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // The load gets a 24-hour max age normally and 0 when a track-info dialog or lookup is
        // being restored.
        this.startPlaylistLoad(!this.showingTrackInfo && !async ? 86400000L : 0L);
      } else {
        // Without expansion the playlist is built straight from the four resource arrays with the
        // saved modes and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander((Context)this);
        builder.key = "Audio282785/playlist_768762_703316_282785";
        builder = builder.fromResources((Context)this, R.array.Audio282785_track_files, R.array.Audio282785_track_titles, R.array.Audio282785_track_descriptions, R.array.Audio282785_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        this.playlist = builder.build();
        this.refreshList();
      }
    } else {
      // Only a fresh start recomputes expandability; after recreation the restored flags are kept.
      // An expansion already running restarts the refresh animation.
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio282785_track_types, R.array.Audio282785_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio282785_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }
    // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on
    // this screen.
    this.setVolumeControlStream(3);
    AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 asks applyToolbarColors for theme-derived colors; onToolbarSwatchReady may apply other
    // colors later.
    this.applyToolbarColors(-1);
  }
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2: {
        // Dialog 2 is the track-info view; trackInfoView is kept so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll view. OK and cancel both mark it
        // closed.
        trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder((Context) this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(this.trackInfoView)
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
                })
                .create();
        break;
      }
      // Dialog 3 is an indeterminate progress dialog shown during the info lookup. Cancelling it
      // stops the task, drops the pending item and removes the dialog so the next lookup builds a
      // fresh one; with no running task the cancel does nothing further.
      case 3: {
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(this.getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is pinned to the toolbar when enabled and removed otherwise.
    if (this.shareMenuShown) {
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
    // The refresh item stays only when needRefreshAction is set, and a refresh animation requested
    // before the menu existed is started now.
    if (this.needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshAnimating) {
        this.startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  /**
   * Stops the blink timer, cancels a running lookup and drops the service reference; unbinding
   * already happened in onStop.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    blinker.stop();
    if (this.trackInfoTask != null) {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // b is the handled result, and false lets super.onOptionsItemSelected run as well. The shuffle
    // items set it false after acting, and the repeat items set it false only when there is no
    // playlist.
    boolean b = true;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        b = false;
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        b = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          b = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          b = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          b = false;
        }
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText((Context)this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.stop: {
        if (this.audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      // Prefers the service's now-playing text, skipping the no_track text, plus the current
      // item's URI when shareable. Without a service track it describes the playlist's current
      // item; an empty result falls back to the listening_to text with the app name.
      case R.id.share: {
        String descr = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
          String trackTitle = this.audioService.getNowPlayingText();
          if (trackTitle != null) {
            if (trackTitle.length() > 0) {
              if (!trackTitle.equals(this.getString(R.string.no_track))) {
                descr = this.getString(R.string.listening_to, trackTitle);
              }
            }
          }
          AudioItem track = this.audioService.getCurrentItem();
          if (track != null && track.hasShareableUri()) {
            if (descr.length() > 0) {
              descr = descr + " ";
            }
            descr = descr + track.uri;
          }
        } else {
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            AudioItem item2 = this.playlist.getCurrentItem();
            descr = this.describeTrack(item2);
          }
        }
        if (descr.length() == 0) {
          descr = this.getString(R.string.listening_to, ColorUtils.getAppName((Context) this, themeColor));
        }
        Intent share = new Intent("android.intent.action.SEND");
        share.setType("text/plain");
        share.putExtra("android.intent.extra.TEXT", descr);
        this.startActivity(share);
        break;
      }
      // The scroll position is saved first so refreshList can restore it when the expanded list
      // arrives.
      case R.id.refresh: {
        this.savePosition();
        this.expandPlaylist();
        Audio282785.getEventName();
        this.getActivityTitleForAnalytics();
        break;
      }
      default: {
        b = false;
        break;
      }
    }
    return b || super.onOptionsItemSelected(item);
  }
  @Override
  protected void onPause() {
    super.onPause();
    // Saving here keeps the list position current each time the screen leaves the foreground.
    this.savePosition();
    this.configChanging = false;
  }
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: {
        // Dialog 2 is filled only while it is meant to be showing and its view exists. The title
        // falls back to track_has_no_title when null or empty.
        if (this.showingTrackInfo && this.trackInfoView != null) {
          TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (view != null) {
            if (this.trackInfoTitle != null) {
              int len = trackInfoTitle.length();
              if (len > 0) {
                view.setText(this.trackInfoTitle);
              } else {
                view.setText(this.getString(R.string.track_has_no_title));
              }
            } else {
              view.setText(this.getString(R.string.track_has_no_title));
            }
          }
          // Artist, album, year, metadata and description follow one pattern: a non-empty value
          // shows its heading, divider line and text, while a null or empty value hides all three
          // with GONE so no empty section remains.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (this.trackInfoArtist != null) {
            int len = trackInfoArtist.length();
            if (len > 0) {
              if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
              }
              if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
              }
              if (artistText != null) {
                artistText.setText(this.trackInfoArtist);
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
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (this.trackInfoAlbum != null) {
            int len = trackInfoAlbum.length();
            if (len > 0) {
              if (albumHeading != null) {
                albumHeading.setVisibility(View.VISIBLE);
              }
              if (albumLine != null) {
                albumLine.setVisibility(View.VISIBLE);
              }
              if (albumText != null) {
                albumText.setText(this.trackInfoAlbum);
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
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (this.trackInfoYear != null) {
            int len = trackInfoYear.length();
            if (len > 0) {
              if (yearHeading != null) {
                yearHeading.setVisibility(View.VISIBLE);
              }
              if (yearLine != null) {
                yearLine.setVisibility(View.VISIBLE);
              }
              if (yearText != null) {
                yearText.setText(this.trackInfoYear);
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
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (this.trackInfoShoutcast != null) {
            int len = trackInfoShoutcast.length();
            if (len > 0) {
              if (shoutcastHeading != null) {
                shoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (shoutcastLine != null) {
                shoutcastLine.setVisibility(View.VISIBLE);
              }
              if (shoutcastText != null) {
                shoutcastText.setText(this.trackInfoShoutcast);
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
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (this.trackInfoDescription != null) {
            int len = trackInfoDescription.length();
            if (len > 0) {
              if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
              }
              if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
              }
              if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The saved offset is applied in a posted runnable, which runs later on the UI
                // thread, after the text set here.
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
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
      }
      // Picks the info source: a metadata task for a live stream whose URI passes hasNewBadHtml,
      // otherwise an empty result. Asset tracks are read from the app's assets and other tracks by
      // URI. Stream results end in showTrackInfoDialog; the tag callback fills and shows dialog 2.
      case 3: {
        // The callbacks below use this final local rather than the field, so they still know the
        // track after pendingTrackItem is cleared.
        final AudioItem trackItem = this.pendingTrackItem;
        if (trackItem != null) {
          if (trackItem.type.isLiveStream()) {
            if (this.hasNewBadHtml(trackItem.uri)) {
              this.pendingTrackItem = trackItem;
              MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
                @Override
                public void onResult(ShoutcastInfo result) {
                  showTrackInfoDialog(trackItem, result);
                }
                @Override
                public void onError(String text, int code) {
                  // The task still ends with onResult, which shows the item without metadata.
                  if (code == -3 || code == -1) {
                    lastBadHtml = text;
                  }
                }
              });
              trackInfoTask = metadataTask;
              metadataTask.execute(new String[]{trackItem.uri});
            } else {
              this.showTrackInfoDialog(trackItem, ShoutcastInfo.empty());
            }
          } else {
            this.pendingTrackItem = trackItem;
            // The callback dismisses the progress dialog, calls showTrackInfo with no metadata to
            // set title and description, and only then copies artist, album and year from the
            // result. This order matters because showTrackInfo resets those three fields to "".
            TrackInfoCallback trackInfoHandler = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo result) {
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(3);
                showTrackInfo(trackItem, null);
                if (result != null) {
                  trackInfoArtist = result.artist;
                  trackInfoAlbum = result.album;
                  trackInfoYear = result.year;
                }
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (trackItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(trackInfoHandler);
              trackInfoTask = assetTask;
              try {
                String assetName = trackItem.uri;
                // The asset path is the playlist folder, or the fixed key when there is no
                // playlist, joined to the item URI with "/"; an empty folder uses the URI alone.
                // Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                String folder = playlist != null ? playlist.folder : "Audio282785/playlist_768762_703316_282785";
                String filename;
                if (folder != null && !"".equals(folder)) {
                  filename = folder + "/" + assetName;
                } else {
                  filename = assetName;
                }
                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
              } catch (IOException ex) {
                // If the asset cannot be opened, the lookup is abandoned; removing dialog 3 is
                // posted so it runs after this prepare call returns.
                ex.printStackTrace();
                trackInfoTask = null;
                this.pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              // Tracks that are neither assets nor live streams are read by URI through the same
              // callback.
              RemoteInfoTask itemTask = new RemoteInfoTask(trackInfoHandler);
              trackInfoTask = itemTask;
              itemTask.execute(new String[]{trackItem.uri});
            }
          }
        } else if (this.handler != null) {
          // With no pending item there is nothing to look up, so the progress dialog is removed on
          // a later loop turn.
          this.handler.post(new Runnable() {
            @Override
            public final void run() {
              Audio282785.this.removeDialog(3);
            }
          });
        }
        break;
      }
    }
  }
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the radio item that matches the stored shuffle and repeat modes each time the menu
    // opens.
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode currentMode = getShuffleMode();
        int onOff = (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
          ? R.id.shuffle_mode_off
          : R.id.shuffle_mode_on;
        MenuItem radioItem = subMenu.findItem(onOff);
        if (radioItem != null) {
          radioItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        int radioMode;
        Playlist.RepeatMode currentMode = getRepeatMode();
        switch (currentMode) {
          case OFF: {
            radioMode = R.id.repeat_mode_off;
            break;
          }
          case ONE_TRACK: {
            radioMode = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS: {
            radioMode = R.id.repeat_mode_all;
            break;
          }
          default: {
            radioMode = R.id.repeat_mode_off;
            break;
          }
        }

        MenuItem radioItem = subMenu.findItem(radioMode);
        if (radioItem != null) {
          radioItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Completes a storage-permission request: codes 1, 2 and 3 map to types 1, 2 and 4 with the
    // pending track position, but only when the first result is 0 (PERMISSION_GRANTED). An empty
    // result array changes nothing. The pending fields are cleared for every code.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0) {
          if (grantResults[0] == 0) {
            setRingtoneFromItem(pendingRingtoneType, 1);
          }
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0) {
          if (grantResults[0] == 0) {
            setRingtoneFromItem(pendingRingtoneType, 2);
          }
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0) {
          if (grantResults[0] == 0) {
            setRingtoneFromItem(pendingRingtoneType, 4);
          }
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingRequestCode = -1;
    pendingRingtoneType = -1;
  }
  @Override
  protected void onRestart() {
    super.onRestart();
    // Returning from being stopped: an expanded playlist is expanded again and a saved one is
    // reloaded with the 24-hour max age; other statuses change nothing. Only expandable playlists
    // are touched.
    if (playlistExpandable) {
      AdHelper.refreshAds();
      PlaylistStatus status = Audio282785_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000L);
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
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The pending track is written only when set, so onCreate reads null otherwise.
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is measured live from the dialog while it shows; otherwise the key is not
    // written and onCreate reads its default of 0.
    if (this.showingTrackInfo) {
      if (this.trackInfoView != null) {
        View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          this.trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    // refreshAnimating is stored under StartProgressWhenActionReady and read back into the same
    // field.
    outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    // Binds the player once per start, unless bound or a bind is already pending, using the START
    // action and player type 0.
    if (!serviceBound) {
      if (!serviceBindRequested) {
        serviceBindRequested = true;
        Intent intent = new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection, 1);
      }
    }
    // Each receiver is registered only while its field is null, so a repeated onStart cannot
    // register it twice; onStop unregisters them and nulls the fields.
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
      IntentFilter filter = new IntentFilter("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // The service may not be connected yet, in which case the seek bar stays disabled until
    // onServiceConnected calls updateSeekBar again.
    updateSeekBar();
  }
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding.
    if (playlistExpandable) {
      if (!Audio282785_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding resets both binding flags so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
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
    // The cached views are dropped so the setters and updateSeekBar look them up again after a
    // restart.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }
  @Override
  protected void onToolbarSwatchReady(int swatch, int textColor) {
    // -1 means no swatch, which leaves the control bar background as is; textColor then drives
    // applyToolbarColors, where -1 selects the theme colors.
    if (swatch != -1) {
      toolbarColor = swatch;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument.
    new android.support.v7.app.AlertDialog.Builder((Context)this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  private void savePlaylist() {
    // The current playlist goes into the manager's static slot before the SAVE command starts,
    // since the intent carries only the file name.
    Intent intent = new Intent("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.action.SAVE", null, this, Audio282785_PlaylistManager.class);
    intent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME", "Audio282785_playlist.json");
    Audio282785_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }
  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of play and pause is visible: pause only when isPlaying is true and the service
    // holds this playlist, play in every other case, including another playlist playing.
    boolean currentPlaylistPlaying =  (isPlaying && isCurrentPlaylistPlaying()) ? true : false;
    if (this.playButton == null) {
      this.playButton = (ImageButton)findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (currentPlaylistPlaying) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (currentPlaylistPlaying) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }
  void showTrackInfoDialog(final AudioItem trackItem, final ShoutcastInfo trackResult) {
    // Called from the metadata callback and from onPrepareDialog(3); it clears the lookup state at
    // once and posts the dialog work to handler, so dismissing dialog 3 and showing dialog 2
    // happen later on the handler's thread.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          showTrackInfo(trackItem, trackResult);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBadHtml(trackItem.uri);
        }
      });
    }
  }
  // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
  // trackInfo fields.
  void refreshTrackInfoViews() {
  }
  void prepareTrackInfoDialog() {
  }
  /**
   * Fills the info fields from a metadata result. The result is compared by identity with
   * ShoutcastInfo.empty(). Example: title "X" with song title "Y" gives "X", two line separators,
   * then "Y". Artist, album and year are always cleared.
   */
  private void showTrackInfo(AudioItem trackItem, ShoutcastInfo trackResult) {
    if (trackResult != null && trackResult != ShoutcastInfo.empty()) {
      String lineSep = System.getProperty("line.separator");
      if (trackResult.getSongTitle().length() > 0) {
        trackInfoTitle = trackItem.title + lineSep + lineSep + trackResult.getSongTitle();
      } else {
        trackInfoTitle = trackItem.title;
      }
      // Multi-line metadata text: online or offline by whether status is non-zero, then current
      // and unique listeners, peak listeners, maximum listeners and bitrate, each on its own line.
      trackInfoShoutcast = new StringBuilder()
        .append(trackResult.status != 0
          ? getString(R.string.metadata_status_online)
          : getString(R.string.metadata_status_offline))
        .append(lineSep)
        .append(getString(R.string.metadata_current_listeners,
          Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners)))
        .append(lineSep)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners)))
        .append(lineSep)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners)))
        .append(lineSep)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate)))
        .toString();
    } else {
      trackInfoTitle = trackItem.title;
      trackInfoShoutcast = "";
    }
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    // The description comes from the item in both branches.
    trackInfoDescription = trackItem.description;
  }
  /**
   * Background pass that reconciles cache records with the playlist and the player. Downloads
   * whose file is missing or whose storage is unavailable lose their downloaded flag, queued items
   * start downloading when auto-download is on, stale PLAYING or STREAMING marks become STOPPED,
   * and the service's current item gets STREAMING, PLAYING or PAUSED. It returns whether anything
   * changed, and onPostExecute redraws the list for true; all state is reached through the
   * activity field.
   */
  final class CacheCheckTask extends AsyncTask {
    Audio282785 activity;
    @Override
    protected final Object doInBackground(Object[] objects) {
      boolean result;
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isStorageAvailable();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean currentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service holds another playlist, the current item is AudioItem.empty(), and
          // each check below also requires currentPlaylist before treating a row as current.
          AudioItem currentItem = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int itemCount = this.activity.playlist.size();
          result = false;
          // isCancelled is checked on every pass, so a cancelled task stops early.
          for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
            AudioItem playlistItem = this.activity.playlist.getItem(i);
            if (playlistItem != null) {
              String uri = playlistItem.uri;
              boolean itemIsCurrent = playlistItem.isSameTrack(currentItem);
              if (this.activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // Example: a record marked downloaded while storage is unavailable, or whose file
                // is gone, is set back to not downloaded and result becomes true.
                if (cacheItem.downloaded && !(cacheEnabled && this.activity.isCachedFileAvailable(uri))) {
                  this.activity.audioCacheService.setDownloaded(uri, false);
                  result = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                    this.activity.audioCacheService.download(playlistItem.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !itemIsCurrent)) {
                  // A row marked PLAYING or STREAMING that is not the current track of the
                  // service's playlist is set to STOPPED.
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  result = true;
                }
              }
              // The current row's status follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; otherwise it is left as it was.
              if (currentPlaylist && itemIsCurrent) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    result = true;
                  } else {
                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    result = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a player only the downloaded flags are checked.
          int itemCount = this.activity.playlist.size();
          result = false;
          for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
            AudioItem playlistItem = this.activity.playlist.getItem(i);
            if (playlistItem != null) {
              String uri = playlistItem.uri;
              if (this.activity.audioCacheService.hasItem(uri) && this.activity.audioCacheService.getItem(uri).downloaded
                  && !(cacheEnabled && this.activity.isCachedFileAvailable(uri))) {
                this.activity.audioCacheService.setDownloaded(uri, false);
                result = true;
              }
            }
          }
        }
      } else {
        if (this.activity.playlist != null) {
          AudioCacheService service = this.activity.audioCacheService;
        }
        result = false;
      }
      return new Boolean(result);
    }
    @Override
    protected final void onPostExecute(Object item) {
      Boolean result = (Boolean)item;
      // Nothing is redrawn after cancellation or when no record changed.
      if (!this.isCancelled() && result && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    @Override
    protected final void onCancelled() {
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
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Playlist newPlaylist;
      String action = intent.getAction();
      // wasPlaying is worked out before the field is replaced: false when there is no service or
      // the service holds a different non-null playlist, true when the service has no playlist or
      // the same one. Only in the true case is the service handed the new list again below.
      boolean wasPlaying = true;
      if ("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          wasPlaying = false;
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        // The manager hands the playlist over through its static slot, not the intent; the stored
        // repeat and shuffle modes are applied before syncPlaylist pushes it to the service.
        newPlaylist = Audio282785_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylist(playlist);
          refreshList();
          updateModeIcons();
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // Restarts the blink when the adopted list is paused in the service.
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing saved playlist falls back to expanding from the resources.
        expandPlaylist();
      } else if ("com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          wasPlaying = false;
        }
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        newPlaylist = Audio282785_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncPlaylist(playlist);
          refreshList();
          updateModeIcons();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The refresh animation stops after PLAYLIST_EXPANDED even when the slot held no playlist.
        stopRefreshAnimation();
      } else if (!"com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivatra.sdfawertasdafasd.Audio282785.PlaylistManager.broadcast.ERROR".equals(action)) {
        // For ERROR, the STATUS extra names a PlaylistStatus, and valueOf throws on any other
        // name. Only ERROR_EXPANDING has an effect, stopping the refresh animation; PLAYLIST_SAVED
        // gets no handling.
        String statusStr = intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service holds this activity's playlist, so another list
      // playing does not move this screen's controls.
      if (isCurrentPlaylistPlaying()) {
        if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
          String state = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
          intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
          // The STATE extra must be present and name an AudioService.PlaybackState constant; valueOf
          // throws on null or any other name.
          switch (AudioService.PlaybackState.valueOf(state)) {
            // Preparing clears progress and shows pause; Stopped resets progress and shows play;
            // Playing calls updateSeekBar, which restarts the progress updater; Paused shows play
            // and starts the blink.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              resetSeekBar();
              updatePlayPauseButtons(false);
              stopBlinking();
              // The title is cleared on stop unless it already shows the no_track text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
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
          // The adapter rebinds its rows after every state change.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // SEEK_POSITION defaults to 0 when the extra is absent.
            int position = intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
          // A missing or empty text becomes the no_track string; a non-empty text that arrives
          // while the service is stopped is blanked unless the title already shows no_track.
          if (text != null && text.length() != 0) {
            if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          } else {
            text = getString(R.string.no_track);
          }
          setTrackTitle(text);
        } else if (!"com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
          // TRACK_CHANGED gets no handling; ERROR puts its message in the title line when the
          // extra is present.
          String errorMessage = intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }
}
