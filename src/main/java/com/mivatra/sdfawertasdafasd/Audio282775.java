/*
 * Shows one playlist of audio tracks with play, pause, stop, previous, next, shuffle and repeat
 * controls, a seek bar and a per-track context menu, and drives playback by sending action intents
 * to a bound audio service. onStart binds that service and registers receivers for playback,
 * ringtone and playlist-manager broadcasts, and onStop undoes each of these. The playlist is
 * either built at once from resource arrays or loaded and expanded by a playlist manager service
 * whose broadcasts make the activity swap in the new list and pass it to the audio service.
 * Shuffle and repeat modes live in a shared preferences file and are read back on each use. The
 * track info dialog and the ringtone permission steps keep their progress in fields that outlive
 * dialogs, permission prompts and configuration changes.
 */
package com.mivatra.sdfawertasdafasd;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.AssetManager;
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
 * Activity that is its own click listener for the music controls and its own item and context-menu
 * listener for the playlist adapter; its constants and fields are declared further down, after the
 * nested classes.
 */
public class Audio282775 
  extends AndromoActivity
  implements View.OnClickListener,
  PlaylistAdapter.ItemClickListener,
  PlaylistAdapter.ContextMenuListener {
      
  /**
   * Negative positions do nothing; any other position goes to playTrackAt, which makes it the
   * current index and sends a play intent to the audio service.
   */
  @Override
  public final void onTrackSelected(final int position) {
    if (position >= 0) {
      playTrackAt(position);        
      
      String eventName = getEventName();
      String label = getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's group id names the action and its item id carries the playlist position;
   * onContextItemSelected reads both back. Nothing is added when there is no playlist or the
   * position is out of range.
   */
  @Override
  public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        
        if (item != null) {
          // The track's title heads the menu; only a null item falls back to the generic menu
          // title.
          menu.setHeaderTitle(item.title);
          // Group 6 opens the track info dialog and is added only when the item exists.
          menu.add(6, position, 
                   Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone) {
          // A ringtone entry is offered only on devices whose telephony manager reports a phone
          // type, or that have no telephony manager at all.
          if (isPhoneCapable()) {
            menu.add(1, position, 
                     Menu.NONE, R.string.audio_context_menu_ringtone);
          }
        }

        if (allowNotificationSound) {
          // Groups 2, 3 and 4 (notification sound, alarm sound, share) depend only on their allow
          // flags, which all start true.
          menu.add(2, position, 
                   Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (allowAlarmSound) {
          menu.add(3, position, 
                   Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (allowShare) {
          menu.add(4, position, 
                   Menu.NONE, R.string.audio_context_menu_share);
        }
      }
    }
  }
  
  /**
   * The analytics label is the activity title string resource, the same one set as the toolbar
   * title in onCreate.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio282775_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Parent activity class names come from a string array resource rather than from code.
   */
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
    // The checker is a static shared by every instance; the string argument is passed as it
    // stands.
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
    /*
     * On return from the write settings screen, test the setting and,
     * if writing is now allowed, go on with the pending sound setting.
     */
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        // Both values are -1 whenever no sound request is in flight, so a stray result from the
        // settings screen starts nothing.
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          // The storage permission step follows; the stored code (1, 2 or 3) picks ringtone,
          // notification or alarm.
          setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
        }
      } else {
        // Clearing both values means a later permission result cannot act on this abandoned
        // request.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    // The superclass sees every result, including the write settings one handled above.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches on the clicked view's id; play, pause and stop need a bound service, while previous
   * and next work on the local playlist when the service is busy with another list.
   */
  @Override
  public void onClick(final View v) { 
    if (v == null) {
      return;
    }
    
    int id = v.getId();

    if (id == R.id.play) {         // play
      if (audioService != null) {
        // Handing over the list before the play intent makes the service play this activity's
        // playlist even if it was playing another one.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Activity activity = this;
        Intent intent = 
            new Intent(audioService.getPlayAction(), 
                       null, activity, audioService.getClass());
        // The track index is the playlist's current index, or 0 when no playlist has been built
        // yet.
        intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", 
                        playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
        startService(intent);
        
        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
      }        
    } else if (id == R.id.pause) {  // pause
      if (audioService != null) {
        Activity activity = this;
        Intent intent = 
            new Intent(audioService.getPauseAction(), 
                       null, activity, audioService.getClass());
        startService(intent);
      }        

    } else if (id == R.id.stop) {   // stop
      if (audioService != null) {
        Activity activity = this;
        Intent intent = 
            new Intent(audioService.getStopAction(), 
                       null, activity, audioService.getClass());
        startService(intent);
      }        

    } else if (id == R.id.prev) {  // previous
      // While the service plays this list, previous is sent to the service; otherwise only the
      // local cursor moves and the list is redrawn so the highlighted row follows, without
      // starting playback.
      if (isPlayingThisPlaylist()) {
        Activity activity = this;
        Intent intent = 
              new Intent(audioService.getPreviousAction(), 
                         null, activity, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // Reached only when the playlist is null and the service is not playing it.
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
             .show(); 
      }
    } else if (id == R.id.next) {   // next
      if (isPlayingThisPlaylist()) {
        Activity activity = this;
        Intent intent = 
              new Intent(audioService.getNextAction(), 
                         null, activity, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // MANUAL marks a user-requested step rather than an end-of-track advance, as opposed to
        // whatever other reasons the playlist distinguishes.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
             .show(); 
      }
    } else if (id == R.id.indicator_shuffle) {   // shuffle
      // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE and any other stored mode becomes
      // SEQUENTIAL, each with a toast.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                       getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                       getString(R.string.audio_shuffle_is_off));
      }        

    } else if (id == R.id.indicator_repeat) {   // repeat
      // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a
      // toast for each new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                        getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                        getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }        
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    boolean processed = false;
    int which = item.getItemId();
    
    // Track entries carry their playlist position as the item id and the action as the group id,
    // as set in onCreateTrackContextMenu. An id of -1 goes to the superclass.
    if (which != -1) {
      int type = item.getGroupId();
        
      switch(type) {
        // Group 14 plays the chosen track exactly as a tap on the row does.
        case 14: {   // play
          playTrackAt(which);
          
          String eventName = getEventName();
          String label = getActivityTitleForAnalytics();
        } break;
        
        case 17: {   // stop
          // Stop and pause act only when the chosen row is the current track of the very list the
          // service is playing; other rows are ignored silently.
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && 
                playlist.isCurrentIndex(which)) {
              audioService.startIndex = 0;
              // Autoplay is turned off before stopping, so the service does not move on to the
              // next track by itself.
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getStopAction(), 
                         null, this, audioService.getClass());
              startService(intent);
            }
          }
        } break;

        case 16: {   // pause
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) && 
                playlist.isCurrentIndex(which)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(audioService.getPauseAction(), 
                                         null, this, audioService.getClass());
              startService(intent);
            }
          }
        } break;

        // Restart rewinds the service to 0 when the row is the playing track, and in every case
        // with a bound cache service resets that track's saved progress to 0 so the row redraws
        // from the start.
        case 18: {   // restart
          if (audioService != null && playlist != null) {
            boolean shouldUpdateList = false;
            
            if (playlist.isSameAs(audioService.getPlaylist()) && 
                playlist.isCurrentIndex(which)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUri(which), 0);
              }

              shouldUpdateList = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(which), 0);
              shouldUpdateList = true;
            }
            if (shouldUpdateList) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
        } break;
        
        case 15: {   // play a played track
          // Group 15 plays a track that was already played; it uses the same path as group 14.
          playTrackAt(which);
          
          String eventName = getEventName();
          String label = getActivityTitleForAnalytics();
        } break;
        
        case 1: {   // ringtone
          // On API 23 and later the app must be allowed to change system settings; when it is not,
          // the user is sent to the system screen and onActivityResult resumes the request.
          if (allowRingtone) {
            if (canWriteSettings()) {
              // The request code passed here (1) is later matched in onRequestPermissionsResult to
              // RingtoneManager.TYPE_RINGTONE.
              setRingtoneWithPermission(REQUEST_CHANGE_RINGTONE, which);
            } else {
              requestWriteSettingsPermission(REQUEST_CHANGE_RINGTONE, which);
            }
          }
        } break;
      
        case 2: {   // notification sound
          if (allowNotificationSound) {
            if (canWriteSettings()) {
              // Same two-step path as the ringtone entry, with request code 2 for the notification
              // sound.
              setRingtoneWithPermission(REQUEST_CHANGE_NOTIFICATION, which);
            } else {
              requestWriteSettingsPermission(REQUEST_CHANGE_NOTIFICATION, which);
            }
          }
        } break;
      
        case 3: {   // alarm sound
          if (allowAlarmSound) {
            if (canWriteSettings()) {
              // Same two-step path, with request code 3 for the alarm sound.
              setRingtoneWithPermission(REQUEST_CHANGE_ALARM, which);
            } else {
              requestWriteSettingsPermission(REQUEST_CHANGE_ALARM, which);
            }
          }
        } break;
      
        case 4: {   // share
          if (allowShare) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem item2 = playlist.getItem(which);
              if (item2 != null) {
                // describeTrack returns the formatted listening text, including the uri when the
                // item allows sharing it.
                String string = describeTrack(item2);
                
                if (string.length() == 0) {
                  /*
                   * Provide a default message with the accent color
                   * as the only text.
                   */
                  string = getString(R.string.listening_to,
                      ColorUtils.getAppName(this, accentColor));
                }
                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, string);
              } else {
                Toast.makeText(
                    this, 
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show(); 
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                             Toast.LENGTH_LONG).show(); 
            }
            
            if (intent != null) {
              // The chooser starts only when an item was found; the toasts above cover the null
              // cases.
              startActivity(intent);
            }
          }
        } break;
      
        case 11: {   // download and play
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(which);
            if (item2 != null) {
              // Only downloadable items that are not live streams are queued; others are ignored
              // without a message.
              if (item2.isDownloadable()) {
                if (!item2.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    // With the cache service bound the call is direct; its third argument mirrors
                    // the AUTOPLAY extra used on the intent path below, true here and false for a
                    // plain download.
                    audioCacheService.download(
                        item2.uri, false, true);
                  } else {
                    // Without a bound cache service the request goes through a DOWNLOAD intent
                    // that starts the cache service instead.
                    Intent intent = 
                        new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", 
                                   null, getApplicationContext(), 
                                   AudioCacheService.class);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", 
                                    item2.uri);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", 
                                    true);
                    startService(intent);
                  }
                  String eventName = getEventName();
                  String label = getActivityTitleForAnalytics();
                }
              }
            }
          }
        } break;
      
        case 12: {   // download
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(which);
            if (item2 != null) {
              if (item2.isDownloadable()) {
                if (!item2.type.isLiveStream()) {
                  if (audioCacheService != null) {
                    // Plain download: same checks as group 11, but nothing plays when the download
                    // ends.
                    audioCacheService.download(item2.uri, false, false);
                  } else {
                    Intent intent = 
                        new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DOWNLOAD", 
                                   null, getApplicationContext(), 
                                   AudioCacheService.class);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", 
                                    item2.uri);
                    intent.putExtra("com.mivatra.sdfawertasdafasd.extra.AUTOPLAY", false);
                    startService(intent);
                  }
                }
              }
            }
          }
        } break;
      
        case 13: {   // stop download
          // Cancelling needs a bound cache service; there is no intent fallback for this action.
          if (playlist != null && audioCacheService != null) {
            AudioItem item2 = playlist.getItem(which);
            if (item2 != null) {
              audioCacheService.cancelDownload(item2.uri);
            }
          }
        } break;
      
        case 19: {   // delete cached file
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(which);
            if (item2 != null) {
              if (audioCacheService != null) {
                // Deleting works both ways: directly through the bound service or through a DELETE
                // intent carrying the uri.
                audioCacheService.deleteCachedFile(item2.uri);
              } else {
                Intent intent = 
                    new Intent("com.mivatra.sdfawertasdafasd.AudioCache.action.DELETE", 
                               null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivatra.sdfawertasdafasd.extra.FROM_URI", item2.uri);
                startService(intent);
              }
            }
          }
        } break;

        case 6: {   // track info
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(which);
            if (item2 != null) {
              boolean isLiveStream = item2.type.isLiveStream();
              
              // The item is parked in pendingTrack because the lookup only starts in
              // onPrepareDialog, and the field is saved across rotation so the lookup can resume.
              pendingTrack = item2;
              
              showDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        } break;

        // Returning here skips setting processed, so unknown groups yield whatever the superclass
        // decides.
        default: return super.onContextItemSelected(item);
      }
      processed = true;
    } else {
      processed = super.onContextItemSelected(item);
    }
    return processed;
  }

  /**
   * Builds the screen in a fixed order: the superclass sets the content view, the controls stub is
   * inflated, buttons get this listener, the list is set up, saved state is restored, and only
   * then is the playlist built, loaded or awaited.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio282775_activity_title);
    
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    // The controls come from a ViewStub; with an inflated id of View.NO_ID the inflated root keeps
    // the id from its own layout.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View layout = stub.inflate();
      if (layout == null) {
        stub.setVisibility(View.GONE);
      }
    }
    
    // The button fields may already hold views, since updatePlayPauseButtons looks them up lazily
    // too.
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
    
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler; the next line dereferences it without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true); 
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    // accentColor stays -1 until this point; it is later handed to ColorUtils.getAppName to build
    // the default share text.
    if (accentColor == -1) {
      accentColor = ColorUtils.getAppNameResId(this);
    }
    /*
     * True if the track info dialog was showing or being prepared
     * when the state was saved.
     */
    boolean trackInfoPending = false;

    if (savedInstanceState != null) {
      // Every key read here must match the one written in onSaveInstanceState; a missing key
      // yields false, null or the given 0.
      showingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      
      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup counts as pending if it was in flight when state was saved, or if the dialog was
      // already showing.
      trackInfoPending = pendingTrack != null ? true : showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = 
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        // Restoring through setStatusText puts the text back into the title view as well as the
        // field.
        setStatusText(statusText);
      }
      
      progressPending =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded =
          savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    
    // A pending play-from-top request never survives recreation.
    refreshPending = false;
    
    // When the manager is already loading, starting another load would duplicate work, so this
    // instance waits for its broadcast instead.
    if (!Audio282775_PlaylistManager.isLoading(this)) {
      playlistExpandable = 
      Playlist.isExpandable(this, R.array.Audio282775_track_types, 
                            R.array.Audio282775_track_files);
      if (playlistExpandable) {
        // refreshNeeded keeps the refresh entry in the options menu.
        refreshNeeded = true;
        /*
         * If the track info dialog was showing, load regardless of age.
         * Otherwise, only accept a saved playlist up to a day old.
         */
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        // Non-expandable playlists are built at once from the four parallel resource arrays and
        // need no manager round trip.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This key must match the one used in expandPlaylist so both paths name the same playlist.
        expander.key = "Audio282775/playlist_768762_703316_282775";
        Playlist.PlaylistExpander expander2 = 
            expander.fromResources(this,
                R.array.Audio282775_track_files,
                R.array.Audio282775_track_titles,
                R.array.Audio282775_track_descriptions,
                R.array.Audio282775_track_types);
        expander2.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from preferences so the new list starts in the user's last shuffle and repeat
        // choice.
        expander2.shuffleMode = getShuffleMode();
        expander2.repeatMode = getRepeatMode();
        expander2.ownerClassName = getClass().getName();
        playlist = expander2.build();
        setupAdapter();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = 
            Playlist.isExpandable(this, R.array.Audio282775_track_types, 
                                  R.array.Audio282775_track_files);
        // With saved state present the restored value is kept; only a fresh start recomputes it.
        refreshNeeded = playlistExpandable;
      }
      
      if (Audio282775_PlaylistManager.isExpanding(this)) {
        // Shows the refresh spinner while the manager is still expanding from an earlier instance.
        startRefreshing();
      }
    }
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      // The rotation is read once here; nothing in this class reads it afterwards.
      rotation = display.getRotation();
    }
    
    // -1 asks applyTheme to derive the text color from the toolbar theme.
    applyTheme(-1);
  }

  /**
   * Creates the two managed dialogs; showDialog reuses the created instance until removeDialog
   * drops it, and onPrepareDialog fills it each time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    View view;
    Dialog dialog;
    
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.audio_track_info, null);
        // Kept so onPrepareDialog can fill the fields and onSaveInstanceState can read the scroll
        // offset.
        trackInfoView = view;
        
        dialog = 
        new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
          .setView(view)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog,
                                  final int which) {
                // Clearing the flag on OK or cancel stops the dialog from reappearing after a
                // rotation.
                showingTrackInfo = false;
              }
            }     
          )
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialog) {
                showingTrackInfo = false;
              }
            }     
          )
          .create();
      } break;
      
      case DIALOG_GET_TRACK_INFO: {
        // An indeterminate progress dialog stands while the track info lookup runs.
        ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        
        String message = getString(R.string.getting_track_info);
        progress.setMessage(message);
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
             new DialogInterface.OnCancelListener() { 
              @Override
              public void onCancel(final DialogInterface dialog) {
                // Cancelling does anything only while a task is running; removeDialog forces a
                // fresh dialog, and so a fresh lookup, next time.
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingTrack = null;
                  removeDialog(DIALOG_GET_TRACK_INFO);
                }
              }
            }
          );
      } break;
      
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Inflates the full menu, then removes the share and refresh entries this screen should not
    // show.
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        // The share action is pinned to the toolbar with its own icon.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (refreshNeeded) {
      // The item is stored so startRefreshing can expand its action view later.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending) {
        // A spinner requested before the menu existed (progressPending) starts now.
        startRefreshing();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The superclass's three-argument overload finishes the menu with this inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The blink timer stops here so no callbacks reach the views of a destroyed activity.
    blinkHelper.stop();
    
    /*
     * Forget any running track info task.
     */
    if (infoTask != null) {
      // A running lookup is cancelled so its callback does not show dialogs for this instance.
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean processed = false;
    
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // This entry shows the same toast in every case.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
             .show(); 
        processed = true;
      } break;
      
      case R.id.refresh: {
        // The scroll position and playback state are saved before a fresh expansion replaces the
        // list.
        savePreferences();
        expandPlaylist();        
        
        String eventName = getEventName();
        String label = getActivityTitleForAnalytics();
        processed = true;
      } break;
      
      case R.id.repeat_mode_all: {
        // Repeat entries need a playlist and pass no message, so no toast appears.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          processed = true;
        }
      } break;
      
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          processed = true;
        }
      } break;
      
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          processed = true;
        }
      } break;
      
      case R.id.share: {
        String string = "";
        
        // With a service track, the text is the listening string for the now-playing text unless
        // that text is empty or equals the no_track string, followed by a space and the item's uri
        // when it is shareable.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 &&
              !nowPlaying.equals(getString(R.string.no_track))) {
            string = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            if (string.length() > 0) {
              string += " ";
            }
            string += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Without a service track, the playlist's current item is described instead, provided an
          // index is set.
          AudioItem currentItem = playlist.getCurrentItem();
          string = describeTrack(currentItem);
        }

        if (string.length() == 0) {
          /*
           * Provide a default message with the accent color
           * as the only text.
           */
          string = getString(R.string.listening_to,
              ColorUtils.getAppName(this, accentColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, string);
        startActivity(shareIntent);
        
        processed = true;
      } break;
      
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      } break;
      
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      } break;
      
      case R.id.stop: {
        // Stop is sent only with a bound service, yet the item counts as handled either way.
        if (audioService != null) {
          Activity activity = this;
          Intent intent = 
              new Intent(audioService.getStopAction(), 
                         null, activity, audioService.getClass());
          startService(intent);
        }        
        processed = true;
      } break;
    }
    return processed || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    // Saves the scroll position, playback state and current index each time the activity leaves
    // the foreground.
    super.onPause();
    
    savePreferences();
    
    // retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared here.
    retainingInstance = false;   // reset for next time
  }
  
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    /*
     * These items need to be refreshed every time the dialog is brought up,
     * because they may have changed since the dialog was created. 
     */
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Nothing is filled unless the dialog is meant to be showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = 
            (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // An empty or null title shows the track_has_no_title string instead.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              textView.setText(trackInfoTitle);
            } else {
              textView.setText(getString(R.string.track_has_no_title));
            }
          }
          View headingView = 
              trackInfoView.findViewById(R.id.artist_heading);
          View lineView = 
              trackInfoView.findViewById(R.id.artist_line);
          
          textView = 
            (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Each optional field toggles its heading, divider line and text together; a null or
          // empty value hides all three.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = 
              trackInfoView.findViewById(R.id.album_heading);
          lineView = 
              trackInfoView.findViewById(R.id.album_line);
          
          textView = 
            (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = 
              trackInfoView.findViewById(R.id.year_heading);
          lineView = 
              trackInfoView.findViewById(R.id.year_line);
          
          textView = 
            (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = 
              trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = 
              trackInfoView.findViewById(R.id.shoutcast_line);
          
          textView = 
            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          headingView = 
              trackInfoView.findViewById(R.id.description_heading);
          lineView = 
              trackInfoView.findViewById(R.id.description_line);
          
          textView = 
            (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && 
              trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after the dialog has laid out its text; the offset
              // is read when the runnable runs.
              final ScrollView scrollView = (ScrollView)trackInfoView
                  .findViewById(R.id.scrollview);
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
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      } break;
      
      case DIALOG_GET_TRACK_INFO: {
        // Each preparation of the progress dialog starts a lookup for pendingTrack: stream
        // metadata for live streams, tags from an asset file, or tags from a remote uri.
        final AudioItem queryItem = pendingTrack;
        if (queryItem != null) {
          if (queryItem.type.isLiveStream()) {
            String html = queryItem.uri;
            // The metadata fetch is skipped when this uri is the last one that failed, and the
            // dialog then opens with empty stream info.
            if (isNewHtml(html)) {
              pendingTrack = queryItem;
              MetadataFetchTask.LoadCallback onQueryDone = 
                  new MetadataFetchTask.LoadCallback() {
                    @Override
                    public void onResult(final
                                                    ShoutcastInfo queryResult) {
                      // The result is shown through a handler post so the dialog swap happens on
                      // the main thread.
                      showTrackInfoDialogLater(queryItem, queryResult);
                    }

                    @Override
                    public void onError(String text, int code) {
                      // Codes -3 and -1 record the uri so the next request for the same stream
                      // skips the fetch.
                      if (code == -3 || code == -1) {
                        lastBadHtml = text;
                      }
                    }
                  };
              MetadataFetchTask task =
                  new MetadataFetchTask(onQueryDone);
              infoTask = task;
              task.execute(new String[]{html});
            } else {
              showTrackInfoDialogLater(queryItem, 
                                       ShoutcastInfo.empty());
            }
          } else {    // recorded audio
            pendingTrack =
                queryItem;
            TrackInfoCallback onQueryDone = 
                new TrackInfoCallback() {
                  @Override
                  public void onTrackInfo(final
                                                  TrackInfo queryResult) {
                    // Order matters here: showTrackInfo blanks artist, album and year, and only
                    // afterwards are they overwritten from the tag result.
                    infoTask = null;
                    pendingTrack = null;
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    showTrackInfo(queryItem, null);
                    if (queryResult != null) {
                      trackInfoArtist = queryResult.artist;
                      trackInfoAlbum = queryResult.album;
                      trackInfoYear = queryResult.year;
                    }
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                  }
                };
            String itemUri = queryItem.uri;
            
            // Assets are opened through AssetManager.openFd, and its descriptor is given to the
            // task.
            if (queryItem.isAsset()) {
              AssetInfoTask task =
                  new AssetInfoTask(onQueryDone);
              infoTask =
                  task;
              try {
                AssetManager manager = getAssets();
                String assetPath = itemUri;
                // The playlist folder, when set, is put in front of the asset path. For example,
                // folder "music" and uri "a.mp3" open "music/a.mp3". Before the playlist has loaded
                // (after a rotation) its id, which is its folder, is used.
                String folder = playlist != null ? playlist.folder : "Audio282775/playlist_768762_703316_282775";
                if (folder != null && !"".equals(folder)) {
                  assetPath = folder + "/" + assetPath;
                }
                AssetFileDescriptor assetFD = manager.openFd(assetPath);
                
                task.execute(new AssetFileDescriptor[]{assetFD});
              } catch (IOException e) {
                // When the asset cannot be opened, the dialog still opens with the item's title
                // and description and no tags.
                e.printStackTrace();
                infoTask = null;
                pendingTrack = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(queryItem, 
                          ShoutcastInfo.empty());
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(DIALOG_TRACK_INFO);
                    }
                  });
                }
              }
            } else {   // remote audio
              RemoteInfoTask task =
                  new RemoteInfoTask(onQueryDone);
              
              infoTask = task;
              task.execute(new String[]{queryItem.uri});
            }
          }
        } else {
          // With no pending item, for example after a lookup finished before a rotation, the
          // progress dialog is removed on the next main-thread turn.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                showingTrackInfo = false;
              }
            });
          }
        }
      } break;
    }
  }
  
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
        MenuItem checkItem = 
            subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                             R.id.shuffle_mode_off :
                             R.id.shuffle_mode_on);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuID = R.id.repeat_mode_off;
        
        // A mode without its own entry falls back to the off entry.
        switch (repeatMode) {
          case OFF:
            menuID = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            menuID = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            menuID = R.id.repeat_mode_all;
            break;

          default:
            menuID = R.id.repeat_mode_off;
        }
        MenuItem checkItem = 
            subMenu.findItem(menuID);
        if (checkItem != null) {
          checkItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults) {
    /*
     * Callback for the request to write files to external storage.
     * If the user checked "Don't Ask Again", grantResults is empty,
     * so the length is checked every time.
     */
    switch (requestCode) {
      case REQUEST_CHANGE_RINGTONE: {
        // The grant applies to pendingTrackIndex, stored by setRingtoneWithPermission before
        // asking; codes 1, 2 and 3 map to ringtone, notification and alarm.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      } break;

      case REQUEST_CHANGE_NOTIFICATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      } break;

      case REQUEST_CHANGE_ALARM: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      } break;
      
      default: {
        // Other codes go to the superclass, yet the pending values below are still cleared.
        super.onRequestPermissionsResult(requestCode, permissions, 
                                         grantResults);
      }
    }
    /*
     * Revert to -1 so the request state is ready again.
     */
    permissionRequestCode = -1;
    // Both values go back to -1 after every result, granted or not.
    pendingTrackIndex = -1;
  }
  
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are reconciled with the manager after the activity comes back.
    if (playlistExpandable) {
      AdHelper.refreshAds();
      PlaylistStatus status = Audio282775_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // EXPANDED starts a new expansion; SAVED reloads the saved file if it is at most 86400000
        // ms (24 × 60 × 60 × 1000, one day) old.
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
 
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume() {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that this instance is being retained across a configuration change; onPause clears it
    // again.
    retainingInstance = true;
    
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Writes every key onCreate reads back; the two must stay in step.
    super.onSaveInstanceState(outState);

    /*
     * Lets the track information dialog come back after a configuration
     * change.
     */
    if (pendingTrack != null) {
      // pendingTrack is written as a Parcelable, so AudioItem must implement Parcelable for this
      // call to compile.
      outState.putParcelable("GettingTrackInfo", 
          pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the key is not written and onCreate defaults it to 0.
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    
    // The default play mode is read into streamType on every start.
    streamType = PodcastPreferences.getDefaultPlayMode(this);
    
    // serviceBinding stops a second bindService call while the first connection is still pending;
    // onStop clears both flags.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Activity activity = this;
      Intent serviceIntent = 
          new Intent("com.mivatra.sdfawertasdafasd.audio.action.START", null, activity,
                     AudioService.class);

      serviceIntent.putExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
      
      // BIND_AUTO_CREATE creates the service if needed; audioConnection receives it and fills
      // audioService.
      bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      // Playback state, now-playing text, position, track change and error broadcasts reach
      // AudioServiceReceiver.
      IntentFilter audioFilter = new IntentFilter
          ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivatra.sdfawertasdafasd.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      audioReceiver = new AudioServiceReceiver();
      
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      // Results from the ringtone service arrive as RINGTONE_SET or ERROR broadcasts.
      IntentFilter ringtoneFilter = new IntentFilter
          ("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new SetRingtoneReceiver();
      
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      // The playlist manager reports loaded, not loaded, saved, expanded and error outcomes
      // through these actions.
      IntentFilter playlistFilter = new IntentFilter
          ("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.ERROR");
      
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistReceiver = new PlaylistManagerReceiver();
      
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    
    /*
     * Set up the seek bar & time displays from any existing service. 
     */
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    
    // An expandable playlist is saved on stop unless the manager is already saving.
    if (playlistExpandable && !Audio282775_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    
    if (cacheTask != null) {
      // Cancelling the cache sync task stops its per-track loop at its next isCancelled check.
      cacheTask.cancel(true);  // stop lengthy processing
      cacheTask = null;
    }
    
    if (serviceBound) {
      // Only a bound connection is unbound; both flags reset so the next onStart binds again.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Clearing titleView also makes the next updateSeekBar refresh the status text from the
    // service.
    titleView = null;
    seekBar = null;
    
    // The refresh spinner never outlives the visible activity.
    stopRefreshing();
  }  
  
  @Override
  protected void onToolbarSwatchReady(final int windowColor, 
                                      final int textColor) {
    // A window color of -1 leaves the music controls' background unchanged.
    if (windowColor != -1) {
      toolbarColor = windowColor;
      
      LinearLayout musicControls = 
          (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    
    // A text color of -1 falls back to the toolbar theme inside applyTheme.
    applyTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  @Override
  protected void setContentView() {
    // audio_main is the layout that every findViewById in this class searches.
    setContentView(R.layout.audio_main);
  }

/*********************************** INNER CLASSES ************************************/

  public class SetRingtoneReceiver extends BroadcastReceiver {
    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
     */
    @Override 
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
    
      if (!"com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivatra.sdfawertasdafasd.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
 
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Loaded and expanded broadcasts swap in the manager's current playlist, not loaded triggers
     * an expansion, and an ERROR broadcast with ERROR_EXPANDING status stops the spinner.
     */
    @Override 
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
    
      if ("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
        // Worked out before the playlist field is replaced, because isSameAs must compare against
        // the old list.
        boolean restart = audioService != null && 
                (audioService.getPlaylist() == null ||
                 audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        
        // The manager hands the playlist over through a static field rather than in the intent.
        Playlist newPlaylist = Audio282775_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // Modes are reapplied from preferences so a loaded list follows the user's current
          // choices.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // setupSameAs runs before setupAdapter so the service and the list agree on the current
          // track before rows are drawn.
          setupSameAs(playlist);
          
          setupAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // The loaded list is written straight back through the manager.
          savePlaylist();
              
          // The service receives the new list only if it had none or was playing the list being
          // replaced.
          if (restart) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          // A paused service on this list restarts the blinking time display.
          if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused) {
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
          }
        }
      } else if ("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        // When no saved list could be loaded, the list is rebuilt from resources.
        expandPlaylist();
      } else if ("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        // Same handover as the loaded case, but without saving here, since the expand request
        // already asked the manager to save afterwards.
        boolean restart = audioService != null && 
                (audioService.getPlaylist() == null ||
                 audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        
        repeatMode = getRepeatMode();
        shuffleMode = getShuffleMode();
        
        Playlist newPlaylist = Audio282775_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          setupSameAs(playlist);
      
          setupAdapter();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
              
          if (restart) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner stops whether or not a new playlist was available.
        stopRefreshing();
      } else if (!"com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)
          && "com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        String status = 
            intent.getStringExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus stateValue;
          
          // The status extra must name a PlaylistStatus constant; valueOf throws
          // IllegalArgumentException for any other name.
          stateValue = PlaylistStatus.valueOf(status);
          switch (stateValue) {
            case ERROR_EXPANDING: {
              stopRefreshing();
            } break;
            
            default: {
            }
          }
        }
      }      
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override 
    public void onReceive(final Context context, final Intent intent) {
    }
  }

/******************************** NESTED CLASSES **************************************/

  /*
   * Brings the cache status of the playlist's tracks in line with the
   * cached files and with what the audio service is doing.
   */
  final class CacheSyncTask extends AsyncTask {
    
    /**
     * Must be set before execute; doInBackground and onPostExecute dereference it without checks.
     */
    Audio282775 activity;
    
    /**
     * Walks the playlist and returns a Boolean telling whether any cache entry changed: downloaded
     * entries whose file is missing are reset, queued ones start downloading when auto-download is
     * on, and the current track's status follows the audio service.
     */
    @Override
    protected final Object doInBackground(final Object... params) {
      boolean changed = false;
      
      if (activity.playlist != null && 
          activity.audioCacheService != null) {
        // Both settings are read once per run, not per track.
        boolean cacheEnabled = CacheSettings.isStorageAvailable();
        boolean downloadAutomatically = 
            CacheSettings.isAutoDownloadEnabled();
        
        if (activity.audioService != null) {
          // isCurrent below is only used together with playingAList, so when the service plays
          // another list no track is treated as current.
          boolean playingAList = activity.playlist
              .isSameAs(activity.audioService.getPlaylist());
          AudioItem currentAudio = 
              playingAList ? activity.audioService.getCurrentItem()
                           : AudioItem.empty();
          
          int numTracks = activity.playlist.size();
          for (int i = 0; i < numTracks; i++) {
            if (isCancelled()) break;
            
            AudioItem thisAudio = activity.playlist.getItem(i);
            
            if (thisAudio != null) {
              String fileURI = thisAudio.uri;
              
              boolean isCurrent = thisAudio.isSameTrack(currentAudio);
              
              if (activity.audioCacheService.hasItem(fileURI)) {
                CacheItem cacheItem = 
                    activity.audioCacheService.getItem(fileURI);
                // fileFound is false whenever storage is unavailable, so every downloaded entry is
                // marked not downloaded in that case.
                if (cacheItem.downloaded) {
                  /*
                   * Make sure that the file exists.  If not, set the status
                   * back so that it can be downloaded again.
                   */
                  boolean fileFound = cacheEnabled &&
                                      activity.audioCacheService != null &&
                                      fileURI != null &&
                                      fileURI.length() > 0 &&
                                      (new File(
                                          activity.audioCacheService
                                              .getFilePath(fileURI)
                                      )).exists();
                  if (!fileFound) {
                    activity.audioCacheService
                        .setDownloaded(fileURI, false);
                    changed = true;
                  }
                }
                // Status is read from the entry fetched before setDownloaded, so a reset above
                // does not change this step.
                CacheItem.CacheState fileStatus = (cacheItem.state);
                
                if (downloadAutomatically &&
                    fileStatus == CacheItem.CacheState.QUEUED) {
                  if (thisAudio.isDownloadable()) {
                    if (!thisAudio.type.isLiveStream()) {
                      activity.audioCacheService.download(
                          thisAudio.uri, false, false);
                    }
                  }
                } else if (fileStatus == CacheItem.CacheState.PLAYING ||
                           fileStatus == CacheItem.CacheState.STREAMING) {
                  // A track left marked PLAYING or STREAMING that is no longer current goes back
                  // to STOPPED.
                  if (!playingAList || !isCurrent) {
                    activity.audioCacheService.setStatus(
                        fileURI, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // For the current track, the service decides between STREAMING, PLAYING and PAUSED;
              // any other service state leaves the entry as it is.
              if (playingAList && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(
                        fileURI, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCacheService.setStatus(
                        fileURI, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(
                      fileURI, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without an audio service, only the missing-file check runs.
          int numTracks = activity.playlist.size();
          for (int i = 0; i < numTracks; i++) {
            if (isCancelled()) break;
            
            AudioItem thisAudio = activity.playlist.getItem(i);
            
            if (thisAudio != null) {
              String fileURI = thisAudio.uri;

              if (activity.audioCacheService.hasItem(fileURI)) {
                CacheItem cacheItem = 
                    activity.audioCacheService.getItem(fileURI);
                if (cacheItem.downloaded) {
                  boolean fileFound = cacheEnabled &&
                                      activity.audioCacheService != null &&
                                      fileURI != null &&
                                      fileURI.length() > 0 && 
                                      (new File(
                                          activity.audioCacheService
                                              .getFilePath(fileURI)
                                      )).exists();
                  if (!fileFound) {
                    activity.audioCacheService
                        .setDownloaded(fileURI, false);
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      // Boxed so it can pass through the untyped AsyncTask result.
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }
    
    @Override
    protected final void onPostExecute(final Object result) {
      Boolean changed = (Boolean) result;

      // The list is redrawn only for a finished, uncancelled run that changed something.
      if (!isCancelled() && changed) {
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

/******************************* CONSTANTS ********************************************/

  static final int REQUEST_CHANGE_RINGTONE = 1;
  /**
   * Codes 1 to 3 are passed to requestPermissions and come back in onRequestPermissionsResult;
   * onContextItemSelected uses the same numbers as menu group ids.
   */
  static final int REQUEST_CHANGE_NOTIFICATION = 2;
  static final int REQUEST_CHANGE_ALARM = 3;
  /**
   * Request code for the write settings screen, distinct from the 1 to 3 used for storage
   * permission requests.
   */
  static final int REQUEST_WRITE_SETTINGS = 50;
  
  /**
   * Managed dialog ids passed to showDialog and removeDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  
  /**
   * Holds the PLAYLIST_MODE and REPEAT_MODE strings; list position and playback state go to the
   * activity's own getPreferences file instead.
   */
  private static final String PREFERENCES_FILE_NAME = 
      "com.mivatra.sdfawertasdafasd.AudioActivity";

  private static boolean sAutoplay = true;

  private static AndromoActivity.NavigationChecker sParentChecker =
      new AndromoActivity.NavigationChecker();

/********************************** FIELDS ********************************************/  
  
  private AudioService audioService;
  /**
   * The receivers are non-null exactly while registered, between onStart and onStop.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private boolean cacheBound;
  /**
   * Set by cacheConnection; while it is null, several context menu actions fall back to intents to
   * AudioCacheService.
   */
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheTask;
  
  private int toolbarColor;
  
  private boolean retainingInstance;
  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;
  /**
   * -1 marks the value as not yet set; onCreate replaces it.
   */
  int accentColor = -1;

  /**
   * Null until built in onCreate or delivered by the manager; most handlers check it before use.
   */
  private Playlist playlist;

  private boolean playlistExpandable;
  /**
   * refreshNeeded keeps the refresh menu entry, refreshPending asks for play from the top once
   * list and service are ready, and progressPending remembers a spinner request made before the
   * menu existed.
   */
  private boolean refreshNeeded;
  private boolean refreshPending;
  private boolean progressPending;
  private MenuItem refreshMenuItem;
  private boolean showShareAction = true;

  /**
   * These flags gate both adding a context menu entry and acting on it.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  
  /**
   * Both are -1 when no sound request is in flight; the permission steps set them and every
   * outcome clears them.
   */
  private int pendingTrackIndex = -1;
  private int permissionRequestCode = -1;
  
  /**
   * Item whose info the progress dialog is fetching; saved across rotation so the lookup can
   * restart.
   */
  AudioItem pendingTrack;
  
  /*
   * The dialog for track information.
   */
  private View trackInfoView;
  
  /**
   * Texts the info dialog shows, written by showTrackInfo and the tag callback and saved in
   * instance state.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  
  /**
   * Uri of the last stream whose metadata fetch failed with code -1 or -3; isNewHtml compares
   * against it.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;
  int trackInfoScrollY;

  /**
   * The running lookup, if any; it is cleared when a result arrives and cancelled on dialog cancel
   * or destroy.
   */
  TrackInfoTask infoTask;
  
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheSession playlistHelper;
  
  /**
   * Builds share text: a title with any of artist, album and year in parentheses, e.g. title
   * "Song", artist "Band", album "Live" gives "Song (Band, Live)", plus a space and the uri when
   * shareable. Without a title the uri alone is used, and a null item gives an empty string; each
   * result goes through the listening_to format string.
   */
  private String describeTrack(final AudioItem trackItem) {
    String trackDescription = "";
    
    if (trackItem != null) {
      trackDescription = trackItem.title;
      
      if (trackDescription != null && trackDescription.length() > 0) {
        String sArtist = trackItem.artist;
        String sAlbum = trackItem.album;
        String sYear = trackItem.year;
        
        boolean showArtist = sArtist != null && sArtist.length() > 0;
        boolean showAlbum = sAlbum != null && sAlbum.length() > 0;
        boolean showYear = sYear != null && sYear.length() > 0;
        
        // Parentheses appear only when at least one of the three fields is non-empty; separators
        // go only between present fields.
        if (showArtist || showAlbum || showYear) {
          trackDescription += " (";
          if (showArtist) {
            trackDescription += sArtist;
            if (showAlbum) {
              trackDescription += ", " + sAlbum;
            }
            if (showYear) {
              trackDescription += ", " + sYear;
            }
          } else if (showAlbum) {
            trackDescription += sAlbum;
            if (showYear) {
              trackDescription += ", " + sYear;
            }
          } else if (showYear)  {
            trackDescription += sYear;
          }
          trackDescription += ")";
        }
        
        // The uri is added after one space only for items whose hasShareableUri() is true. This applies
        // only on the path where there is a title.
        if (trackItem.hasShareableUri()) {
          if (trackDescription.length() > 0) {
            trackDescription += " ";
          }
          trackDescription += trackItem.uri;
        }
      } else {
        String trackURI = trackItem.uri;
        
        if (trackURI != null && trackURI.length() > 0) {
          trackDescription = trackItem.uri;
        } else {
          trackDescription = "";
        }
      }
    }
    return getString(R.string.listening_to, trackDescription);
  }
  
  /**
   * Asks the manager to load the saved JSON file no older than maxAge milliseconds; callers pass
   * 86400000 (one day) or 0, and the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast.
   */
  private void loadPlaylist(final long maxAge) {
    Activity activity = this;
    Intent manageIntent =
        new Intent("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.action.LOAD", 
                   null, activity, Audio282775_PlaylistManager.class);
    manageIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                          "Audio282775_playlist.json");
    manageIntent.putExtra(
        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(manageIntent);
  }
  
  /**
   * Fills the dialog fields for an item; with stream info the title gains the current song, e.g.
   * title "Radio" and song "Tune" give "Radio", two line breaks, "Tune", and a five-line block of
   * status, listeners, peak, maximum and bitrate fills the stream field.
   */
  void showTrackInfo(final AudioItem queryItem, 
                     final ShoutcastInfo queryResult) {
    
    // A null result or the object returned by ShoutcastInfo.empty() (compared with !=) gives the
    // title alone and an empty stream field.
    if (queryResult != null && queryResult != ShoutcastInfo.empty()) {
      String newLine = System.getProperty("line.separator");
      
      String streamName = queryResult.getSongTitle();
      
      if (streamName.length() > 0) {
        trackInfoTitle =
            queryItem.title + newLine + newLine + streamName;
      } else {
        trackInfoTitle =
            queryItem.title;
      }
      StringBuilder trackInfoBuilder;
      // A non-zero status field counts as online.
      String sOnlineStatus =
          queryResult.status != 0 ? 
              getString(R.string.metadata_status_online ) :
              getString(R.string.metadata_status_offline);
      trackInfoBuilder =
          new StringBuilder(sOnlineStatus);
      trackInfoBuilder.append(newLine);
      // Current and unique listener counts share one line through a two-argument format string.
      trackInfoBuilder.append(getString(R.string.metadata_current_listeners, 
                           Integer.valueOf(queryResult.currentListeners),
                           Integer.valueOf(queryResult.uniqueListeners)));
      trackInfoBuilder.append(newLine);
      trackInfoBuilder.append(getString(R.string.metadata_peak_listeners, 
                           Integer.valueOf(queryResult.peakListeners)));
      trackInfoBuilder.append(newLine);
      trackInfoBuilder.append(getString(R.string.metadata_max_listeners, 
                           Integer.valueOf(queryResult.maxListeners)));
      trackInfoBuilder.append(newLine);
      trackInfoBuilder.append(getString(R.string.metadata_bitrate, 
                           Integer.valueOf(queryResult.bitrate)));
      trackInfoShoutcast =
        trackInfoBuilder.toString();
    } else {
      trackInfoTitle =
          queryItem.title;
      trackInfoShoutcast =
          "";
    }
    // Artist, album and year are always blanked here, so onPrepareDialog hides their rows unless
    // the tag lookup's callback fills them in afterwards.
    trackInfoArtist =
        "";
    trackInfoAlbum =
        "";
    trackInfoYear =
        "";
    trackInfoDescription =
        queryItem.description;
  }
  
  /**
   * Clears the task state at once, then swaps the progress dialog for the info dialog on the main
   * thread through the handler; with no handler nothing is shown.
   */
  void showTrackInfoDialogLater(final AudioItem queryItem, 
                                        final ShoutcastInfo queryResult) {
    infoTask = null;
    pendingTrack = null;
    
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);
          showTrackInfo(queryItem, queryResult);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(queryItem.uri);
        }
      });
    }
  }
  
  /**
   * Updates the shuffle icon to show whether shuffle is on.
   */
  private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
    // SEQUENTIAL sets the shuffle drawable and the inactive tint; SHUFFLE only changes the tint,
    // keeping whatever drawable is present.
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } break;
        
        case SHUFFLE: {
          shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        } break;
        
        default: {
          shuffleButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } break;
      }
    }
  }
  
  /**
   * Applies a shuffle mode to the local list and the service's list, stores its name under
   * PLAYLIST_MODE and shows the message as a toast when it is non-empty.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, 
                              final String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is reshuffled only when its order differs from the freshly shuffled
        // local list, or when there is no local list.
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);
    
    SharedPreferences settings = 
        getSharedPreferences(PREFERENCES_FILE_NAME, 0);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", 
                         shuffleMode.name());
        // commit writes synchronously, so getShuffleMode sees the new value at once.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Updates the repeat icon to show the current repeat mode.
   * 
   * @param repeatMode The current repeat mode.
   */
  private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
    // ONE_TRACK uses the repeat-one drawable; OFF and other modes get the inactive tint, while the
    // two active modes end up tinted with textColor.
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      switch (repeatMode) {
        case OFF: {
          repeatButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } break;
        
        case ONE_TRACK: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(
                  R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        } break;
        
        case ALL_TRACKS: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        } break;
      
        default: {
          repeatButton.setImageDrawable(
              getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        } break;
      }
    }
  }
  
  /**
   * Pushes the repeat mode to the service and the local list, updates the icon, stores the name
   * under REPEAT_MODE and shows a toast for a non-empty message.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, 
                             final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    
    SharedPreferences settings = 
        getSharedPreferences(PREFERENCES_FILE_NAME, 0);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", 
                         repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }
  
  /**
   * Sets the sound once writing to external storage is allowed, asking
   * for the permission first if it hasn't been granted.
   */ 
  private void setRingtoneWithPermission(final int which, 
                                         final int index) {
    // Stored first so the asynchronous callbacks (rationale dialog, permission result) know which
    // sound and track to set.
    permissionRequestCode = which;
    pendingTrackIndex = index;
    
    if (ContextCompat.checkSelfPermission(this, 
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
        PackageManager.PERMISSION_GRANTED) {
      
      // When the system says a rationale is due, the user first sees an explanation and the
      // request follows only on OK.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        
        /*
         * Show an explanation first; the permission is requested
         * if the user accepts.
         */
        String message = 
            getString(R.string.file_save_permission_request);
          
        showConfirmDialog(message, 
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, 
                                  final int button) {
                switch (button) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;

                    break;
                    
                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the field set above as the request code, which
                    // onRequestPermissionsResult maps to a sound type.
                    ActivityCompat.requestPermissions(Audio282775.this, new 
                            String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                            permissionRequestCode);
                    break;

                  default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;

                    break;
                }
              }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        );
      } else {
        // No rationale needed: the system prompt appears at once and answers in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new 
                String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                which);
      }
    } else {
      /*
       * Permission has already been granted.
       */
      switch (which) {
        // Already granted: the sound is set at once and the pending values are cleared.
        case REQUEST_CHANGE_RINGTONE: {
          setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
        } break;

        case REQUEST_CHANGE_NOTIFICATION: {
          setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        } break;

        case REQUEST_CHANGE_ALARM: {
          setAsRingtone(index, RingtoneManager.TYPE_ALARM);
        } break;

        default:
          break;
      }
      
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the user to allow this app to write system settings; the
   * settings screen reports back in onActivityResult().
   */
  private void requestWriteSettingsPermission(final int which,
                                              final int index) {
    // Remembers the request, then asks the user to open the system screen that grants write
    // settings access for this package; every answer other than OK clears the request.
    permissionRequestCode = which;
    pendingTrackIndex = index;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog,
                              final int button) {
            switch (button) {
              case DialogInterface.BUTTON_NEGATIVE:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
                
              case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivatra.sdfawertasdafasd"));
                // The screen's result returns in onActivityResult under request code 50.
                Audio282775.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
              } break;
              
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }
  
  /**
   * Returns the shuffle mode from the saved preferences.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Reads preferences on every call; a missing key yields SEQUENTIAL, and the playlist and
    // service are consulted only if the preferences object is null.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = 
        getSharedPreferences(PREFERENCES_FILE_NAME, 0);
    if (settings != null) {
      // A stored name matching no constant makes valueOf throw IllegalArgumentException.
      shuffleMode = Playlist.ShuffleMode.valueOf(
          settings.getString("PLAYLIST_MODE", 
                             Playlist.ShuffleMode.SEQUENTIAL.name()));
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
  
  /**
   * Returns the repeat mode from the saved preferences.
   * 
   * @return The current repeat mode.
   */
  private Playlist.RepeatMode getRepeatMode() {
    // Same lookup as getShuffleMode for the repeat mode, defaulting to OFF when the key is
    // missing.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences settings = 
        getSharedPreferences(PREFERENCES_FILE_NAME, 0);
    if (settings != null) {
      repeatMode = Playlist.RepeatMode.valueOf(
          settings.getString("REPEAT_MODE", 
                             Playlist.RepeatMode.OFF.name()));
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
   * The same listener serves OK and Cancel, telling them apart by the button constant; dismissing
   * the dialog otherwise calls onCancel.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener onOK,
                                 final DialogInterface.OnCancelListener onCancel) {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onOK)
      .setNegativeButton(android.R.string.cancel, onOK)
      .setOnCancelListener(onCancel)
      .create()
      .show();
  }
  
  /**
   * The first call creates the adapter with this activity as context and both listeners; later
   * calls only hand it the new playlist. Then it scrolls to the row saved by savePreferences.
   */
  private void setupAdapter() {
    if (recyclerView != null) {
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter == null) {
        adapter = 
          new PlaylistAdapter(
              this,
              this, 
              this, 
              playlist,
              R.layout.audio_list_row_audio282775);
        recyclerView.setAdapter(adapter);
      } else {
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
          ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }
      }
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null) {
        int listIndex = 
            settings.getInt("listIndex", 0);
        
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
    
      /*
       * Start playing from the top if a refresh was requested and the
       * service isn't already busy with this playlist.
       */
      if (refreshPending && playlist != null && audioService != null) {
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        
        // Play from track 0 starts when the service is stopped, or paused on a different list; a
        // busy service is left alone, and the request is cleared either way.
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isSame)) {
          playTrackAt(0);
        }
        refreshPending = false;
      }
    }
  }
  
  /*
   * Hands the new playlist to the audio service, carrying over the
   * service's current track and playback state.
   */
  private void setupSameAs(final Playlist other) {
    // Hands the new playlist to the audio service after carrying over the service's current track
    // and playback state. matches checks the field playlist while isSameAs and the index work use
    // other; both shown callers pass the field itself. When the service's list is neither the same
    // as this one nor a match, the method returns before calling setPlaylist, so the service keeps
    // its own list.
    if (audioService != null && other != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // prepare is called right before matches; keep the two together if this block is
        // moved.
        Playlist.prepare();
        if (!servicePlaylist.matches((Object) playlist)) {
          if (!servicePlaylist.isSameAs(other)) {
            return;
          }
          // When the service's own current index is unset or points at another item than it is
          // playing, the index is found in the new list by item first and by uri second.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(index),
                                      audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = other.indexOf(currentItem);
              if (index == -1) {
                index = other.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or out of range leaves the new list's current index unchanged.
          if (other.isValidIndex(index)) {
            other.setCurrentIndex(index);
          }
        }
        // The new list takes the service's playback state so its rows draw the right state.
        other.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(other);
      audioService.startIndex = 0;
    }
  }
    
  /**
   * The text is also kept in statusText, which is saved across rotation.
   */
  private void setStatusText(final String newText) {
    statusText = newText;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(newText);
    }
  }
  
  /**
   * Exactly one of play and pause is visible; pause shows only while playing and the service is on
   * this list.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    boolean showPause = 
        isPlaying && isPlayingThisPlaylist();
    
    if (playButton == null) {         // play
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {        // pause
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /*
   * Updates the state of the seek bar to accommodate the track's duration.
   */
  private void updateSeekBar() {
    // Enabled only while the service plays this list; otherwise the bar is disabled and left as it
    // is.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
    
        if (audioService.hasTrack()) {
          // The bar's maximum is the track duration, so progress values are positions on the same
          // scale.
          seekBar.setMax(audioService.getDuration());
          
          // The status text is refreshed from the service only when titleView was cleared, as
          // onStop and playTrackAt do.
          if (titleView == null) {
            setStatusText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          
          // A position or duration of -1 shows "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else{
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
            // Starts the once-a-second progress loop while playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(final SeekBar seekBar, 
                                        final int progress, 
                                        final boolean fromUser) {
            // Only user drags seek the service, and only while it plays this list; the time label
            // follows the drag either way.
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(final SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(final SeekBar seekBar) {
          }
        });
    
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }
  
  private boolean isNewHtml(final String html) {
    // Null is never new; any other uri is new unless it equals the last failed one.
    return html != null && !html.equals(lastBadHtml);
  }
  
  private boolean isPlayingThisPlaylist() {
    // True only when both exist and the service's list is the same as this activity's.
    return audioService != null && playlist != null &&
        playlist.isSameAs(audioService.getPlaylist());
  }
  
  private boolean canWriteSettings() {
    // Before API 23 there is no separate write settings permission, so true is returned.
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * Returns true unless the device is known to have no phone.
   */
  private boolean isPhoneCapable() {
    TelephonyManager manager = 
        (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    // A missing telephony manager counts as phone capable; only PHONE_TYPE_NONE counts as no
    // phone.
    return manager == null ||
           manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  private void expandPlaylist() {
    // Publishes a freshly built list through the manager's static field, then asks the manager to
    // expand the track arrays, save the result to the JSON file afterwards and broadcast
    // PLAYLIST_EXPANDED.
    Intent manageIntent =
        new Intent("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.action.EXPAND", 
                   null, getApplicationContext(), Audio282775_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio282775/playlist_768762_703316_282775";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    
    // The list is built without fromResources; the manager fills it from the resource ids in the
    // intent.
    Audio282775_PlaylistManager.setCurrentPlaylist(expander.build());
    
    manageIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILES_RES_ID",
                          R.array.Audio282775_track_files);
    manageIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TITLES_RES_ID",
                          R.array.Audio282775_track_titles);
    manageIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                          R.array.Audio282775_track_descriptions);
    manageIntent.putExtra(
        "com.mivatra.sdfawertasdafasd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio282775_track_types);
    manageIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                          "Audio282775_playlist.json");
    
    manageIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(manageIntent);
    
    startRefreshing();
  }
  
  private void startRefreshing() {
    // With no menu item yet, the request is remembered and onCreateOptionsMenu starts the spinner.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    } else {
      progressPending = true;
    }
  }
  
  // The track-info helpers' view and dialog steps: onPrepareDialog fills the dialog from the
  // trackInfo fields.
  void updateTrackInfoView() {
  }
  
  void prepareTrackInfoDialog() {
  }
  
  void stopRefreshing() {
    // Collapsing the action view stops the spinner, and the pending flag is cleared in every case.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }
  
  /**
   * Reuses one Toast so a new message replaces the shown one instead of queueing behind it; null
   * or empty messages show nothing.
   */
  private void showToast(final String message) {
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

  private void savePreferences() {
    if (layoutManager == null) return;
      
    // NO_POSITION (-1), e.g. for an empty list, is stored as 0.
    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == RecyclerView.NO_POSITION) {
      index = 0;
    }
    SharedPreferences settings = getPreferences(MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          // Playback state name and current index are stored next to the list position in the
          // activity's own preferences.
          editor.putString("playerState", 
                           playlist.playbackState.name());
          editor.putInt("currentTrack", 
                        playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private void savePlaylist() {
    Activity activity = this;
    Intent manageIntent =
        new Intent("com.mivatra.sdfawertasdafasd.Audio282775.PlaylistManager.action.SAVE", null, 
                   activity, Audio282775_PlaylistManager.class);
    manageIntent.putExtra("com.mivatra.sdfawertasdafasd.PlaylistManager.extra.FILENAME",
                          "Audio282775_playlist.json");
    
    // The manager reads the list from its static field, since the intent carries only the file
    // name.
    Audio282775_PlaylistManager.setCurrentPlaylist(playlist);
    
    startService(manageIntent);
  }
  
  private static String getEventName() {
    // Yields "audio_event".
    return "Audio".toLowerCase() + "_event"; 
  }

  /**
   * The view is looked up once and cached; a missing view is skipped.
   */
  private void setTotalTime(final String totalTime) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(totalTime);
    }
  }
  
  private void setCurrentTime(final String currentTime) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(currentTime);
    }
  }
  
  /*
   * Colors the music controls; -1 takes the text color from the toolbar
   * theme.
   */
  private void applyTheme(int textColor) {
    // -1 takes the text color from the toolbar theme, keeping the previous color when the theme
    // attribute is 0. Because -1 is also the int value of opaque white, 0xFFFFFFFF, a white
    // argument is treated the same way.
    if (textColor == -1) {
      int theme;
      
      theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      
      if (theme != 0) {
        this.textColor = 
            ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      this.textColor = textColor;
    }
    // The inactive color equals the text color unless the toolbar theme supplies a secondary text
    // color.
    inactiveColor = this.textColor;
    
    int theme;
    
    theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    
    if (theme != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), 
          this.textColor);
    }
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    }
    // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon tint
    // active modes with textColor later.
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(this.textColor);
    }
  }

  private void setAsRingtone(final int index, 
                            final int ringtoneType) {
    String externalStorageState = Environment.getExternalStorageState();
    // "mounted" is the value of Environment.MEDIA_MOUNTED; without it the toast names the sound
    // type through getTypeName.
    if ("mounted".equals(externalStorageState)) {
      AudioItem audioItem = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          // Live streams cannot become a sound; ringtones also need a phone-capable device.
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, 
              getString(R.string.unable_to_set_live_stream, 
                        getTypeName(ringtoneType)), Toast.LENGTH_LONG)
            .show(); 
          } else if (!isPhoneCapable() && 
                     ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, 
              R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
            .show(); 
          } else {
            Activity activity = this;
            // The service receives the item, the playlist folder and the RingtoneManager type, and
            // reports back through the broadcasts SetRingtoneReceiver listens for.
            Intent intent = new Intent(activity, SetRingtoneService.class); 
            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivatra.sdfawertasdafasd.SetRingtoneService.RINGTONE_TYPE", 
                            ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 
                         Toast.LENGTH_LONG)
          .show(); 
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
             .show(); 
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show(); 
    }
  }
  
  /**
   * Maps the three RingtoneManager types to display strings; any other value throws
   * IllegalArgumentException, and the callers here pass only these three.
   */
  private String getTypeName(final int type) {
    String typeName = null;
    
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
        
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
        
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
        
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return typeName;
  }
  
  /**
   * Sets the current index, then starts the service on this list at that index; nothing is sent
   * unless the adapter yields an item and the service is bound. recyclerView must not be null.
   */
  private void playTrackAt(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    
    PlaylistAdapter adapter = 
              (PlaylistAdapter)recyclerView.getAdapter();
    
    AudioItem trackItem = adapter != null ? 
            (AudioItem)adapter.getItem(index) : null;
        
    if (trackItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      // Autoplay is turned off for a track chosen by hand.
      audioService.setAutoPlay(false);

      Activity activity = this;
      Intent intent = new Intent(audioService.getPlayAction(), 
                 null, activity, audioService.getClass());
      intent.putExtra("com.mivatra.sdfawertasdafasd.extra.TRACK_INDEX", index);
      startService(intent);
      
      // Forces updateSeekBar to refresh the status text from the service.
      titleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        // If the service is not bound yet, the play intent doubles as the bind intent and
        // audioConnection finishes the setup.
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

/********************************** FIELDS **********************************************/
  
  private ImageButton playButton;
  /**
   * Views looked up lazily and cached; onStop clears titleView and seekBar so they are found
   * again.
   */
  private ImageButton pauseButton;
  private TextView titleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private SeekBar seekBar;
  private String statusText;
  
  private Toast toast = null;
  
  private boolean blinkVisible = false;
  
  /**
   * Used until applyTheme sets colors from the theme or the toolbar.
   */
  private int textColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;
  
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * -1 until onCreate reads the display rotation.
   */
  private int rotation = -1;
  
  /**
   * serviceBound is true between connect and unbind or disconnect; serviceBinding is true from
   * bindService until onStop.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  
  /**
   * Created with the activity on the main thread, so posted runnables run there.
   */
  private final Handler handler = new Handler();

  /*
   * Blinks the current time while playback is paused.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    // Each tick shows or hides the current time and then flips blinkVisible, so the time
    // alternates while paused.
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (blinkVisible) ?
                       !blinkVisible : true;
      }
    }
  });
  
  /**
   * Defines callbacks for service binding, passed to bindService().
   */
  private ServiceConnection audioConnection = new ServiceConnection() { 
    @Override
    public final void onServiceConnected(final ComponentName className, 
        final IBinder binder) {
      // The binder exposes the service through its serviceReference; binding sets serviceBound and
      // refreshes the seek bar.
      audioService = 
          (AudioService) ((ServiceBinder)binder).serviceReference.get();
      
      serviceBound = true;
      
      updateSeekBar();
      
      // A service that is already paused starts the blinking time display.
      if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkHelper != null) {
          blinkHelper.start();
        }
      }
      
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = 
                            audioService.getPlaylist();
        if (servicePlaylist != null && 
            servicePlaylist.size() != 0) {
          // A service list that is the same as this one replaces the local instance so both share
          // its current index and state.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = 
              (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          // A service without a list, or with an empty one, receives this activity's playlist.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        if (refreshPending) {
          // A pending refresh starts playback from track 0 once the service is connected.
          playTrackAt(0);
          refreshPending = false;
        }
      }
      // Icons follow the stored modes once the service is known.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(final ComponentName name, 
                                         final IBinder binder) {
      // When connected, the cache service is told to queue loading of this activity's cache file.
      audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.queueLoad("Audio282775_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName name) {
      cacheBound = false;
      // The helper is dropped along with the connection.
      playlistHelper = null;
    }
  };
  
  /**
   * Updates the controls when the audio service reports a playback
   * state change, a new position, new text or an error.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override 
    public void onReceive(final Context context, final Intent intent) {
      // Every broadcast is ignored unless the service is playing this activity's list.
      String action = intent.getAction();
      
      /*
       * Only broadcasts about this activity's playlist matter here.
       */
      if (isPlayingThisPlaylist()) {
        if ("com.mivatra.sdfawertasdafasd.broadcast.STATE_CHANGED".equals(action)) {
          String nowPlayingText = "";
          
          String state = 
              intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.STATE");
          int playerType =
              intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.PLAYER_TYPE", 0);
          
          AudioService.PlaybackState stateValue;
          
          // The state extra must name a PlaybackState constant; valueOf throws otherwise.
          stateValue = AudioService.PlaybackState.valueOf(state);
          switch (stateValue) {
            // Preparing shows the new track's text, the pause button and a steady time of 0:00.
            case Preparing: {
              if (audioService != null) {
                setStatusText(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTime("0:00");
            } break;
            
            case Playing: {
              // Playing refreshes the seek bar, which also restarts the progress loop.
              updateSeekBar();

              updatePlayPauseButtons(true);
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
            } break;

            case Paused: {
              updatePlayPauseButtons(false);
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            } break;

            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              
              setCurrentTime("0:00");
              updatePlayPauseButtons(false);
              if (blinkHelper != null && currentTimeView != null) {
                blinkHelper.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // On stop the status text is blanked unless it is already the no_track string.
              if (statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  setStatusText(nowPlayingText);
                }
              }
            } break;

            default:
              break;
          }
          
          // The list is redrawn after every state change so row states follow playback.
          RecyclerView.Adapter adapter = 
              recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivatra.sdfawertasdafasd.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int position = 
              intent.getIntExtra("com.mivatra.sdfawertasdafasd.extra.SEEK_POSITION", 0);
            // Position broadcasts move the bar and the time label directly, with 0 when the extra
            // is missing.
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        } else if ("com.mivatra.sdfawertasdafasd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlayingText = 
               intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.NOW_PLAYING_TEXT");
          
          // Empty text shows no_track; with the service stopped, text arriving while the status is
          // not no_track is blanked.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            AudioService.PlaybackState state = null;
            
            if (audioService != null) {
              state = audioService.getPlaybackState();
              if (state == AudioService.PlaybackState.Stopped &&
                  statusText != null) {
                if (!statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
                }
              }
            }
          }
          setStatusText(nowPlayingText);
        } else if (!"com.mivatra.sdfawertasdafasd.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivatra.sdfawertasdafasd.broadcast.ERROR".equals(action)) {
          String errorMessage = 
              intent.getStringExtra("com.mivatra.sdfawertasdafasd.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            // Only a non-null error message replaces the status text.
            setStatusText(errorMessage);
          }
        }
      }
    }
  }
  
  /*
   * Periodically updates the seek bar while the audio service is playing. 
   */  
  private Runnable progressUpdater = new Runnable() {
    // Each run reposts itself 1000 ms later while the service is playing, so the loop ends when
    // playback stops or seekBar is cleared in onStop.
    @Override
    public void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getPosition();

        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          // A position of -1 still goes to the bar, while the label shows "0:00".
          setCurrentTime("0:00");
        }
        
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
}
